/*
 * A lazily created singleton that owns one MediaPlayer for looping BGM and one SoundPool for short
 * effects and voices. loadSE collects a screen's raw resource IDs on a background thread, builds a
 * fresh SoundPool, maps each resource ID to its pool sound ID and then sets isSELoad. Until that
 * flag is set, playSoundEffect and stopSoundEffect do nothing. Every playback path first checks
 * the SOUND preference, which defaults to on. Stage numbers 1 to 10 pick the voice rows and the
 * stage BGM, and fadeHandler steps the BGM volume by 0.1 every 100 ms.
 */
package jp.lorvavo.nagisa.android.polygongirl.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

public class SoundManager {

    /**
     * SEをロードする画面
     */
    public enum Where {
        AKIHABARA, STAGE, ALBUM, PR, SETTING, STORY
    }

    /**
     * Created on the first getInstance call and kept in this static field from then on.
     */
    private static SoundManager soundManager;

    /**
     * playBGM compares its id against this value and, on a match, hands off to playStageBGM
     * instead of playing this resource directly.
     */
    public static final int BGM_AKUSYU = R.raw.stage1_6;
    public static final int BGM_AKIHABARA = R.raw.bushitu;
    public static final int BGM_OPENING = R.raw.opening;
    public static final int BGM_ENDING = R.raw.ending;

    /**
     * ステージ共通
     */
    public static final int SE_RUNNING = R.raw.running;
    public static final int SE_BUTTON = R.raw.button;
    public static final int SE_OTAKU_GET = R.raw.mekaotaku;
    public static final int SE_SHINKA = R.raw.shinka;
    public static final int SE_SHINKA_END = R.raw.levelup;

    /**
     * 握手のボイス
     */
    private int[][] akusyuVoice = new int[][] {
            // STAGE1,2
            {
                    R.raw.v01, R.raw.v02, R.raw.v03, R.raw.v04, R.raw.v05, R.raw.v06
            },
            // STAGE3,4,9
            {
                    R.raw.v01, R.raw.v02, R.raw.v03, R.raw.v04, R.raw.v05, R.raw.v06, R.raw.v07,
                    R.raw.v08, R.raw.v09, R.raw.v10, R.raw.v11
            },
            // STAGE 5, 6
            {
                    R.raw.v12, R.raw.v13, R.raw.v14, R.raw.v15, R.raw.v16, R.raw.v17, R.raw.v18,
                    R.raw.v19, R.raw.v20, R.raw.v21, R.raw.v22, R.raw.v23
            },
            // STAGE7,8
            {
                    R.raw.v24, R.raw.v25, R.raw.v26, R.raw.v27, R.raw.v28, R.raw.v29, R.raw.v30
            },
            // STAGE 10
            {
                    R.raw.v24, R.raw.v25, R.raw.v26, R.raw.v27, R.raw.v28, R.raw.v29, R.raw.v30,
                    R.raw.v31, R.raw.v32, R.raw.v33, R.raw.v34, R.raw.v35, R.raw.v36, R.raw.v37
            }
    };

    /**
     * 内心ボイス
     */
    private int[][] naishinVoice = new int[][] {
            // STAGE1-4,9
            {
                    R.raw.n01, R.raw.n02, R.raw.n03
            },
            // STAGE5-6
            {
                    R.raw.n04, R.raw.n05, R.raw.n06
            },
            // STAGE7-8,10
            {
                    R.raw.n07, R.raw.n08, R.raw.n09
            }
    };

    /**
     * Maps a raw resource ID to the SoundPool sound ID from the latest load. Entries are only
     * added or overwritten, never removed.
     */
    private Map<Integer, Integer> soundIdMap = new HashMap<Integer, Integer>();
    /**
     * Maps a raw resource ID to the stream ID of its most recent play. It is cleared on each load,
     * because stream IDs belong to one pool.
     */
    private Map<Integer, Integer> playMap = new HashMap<Integer, Integer>();

    private MediaPlayer mediaPlayer;
    /**
     * Upper volumes passed to MediaPlayer and SoundPool, in the 0 to 1 range those APIs use.
     */
    private float maxBGMVol = 0.55F;
    private float maxSEVol = 0.7F;
    private float maxVoiceVol = 0.99F;

    private SoundPool soundPool;
    /**
     * ロードが完了したかどうか
     */
    private AtomicBoolean isSELoad = new AtomicBoolean(false);

    /**
     * 現在の音量
     */
    private float mCurrentVolume = maxBGMVol;

    private static final int MESSAGE_FADEIN = 16;
    private static final int MESSAGE_FADEOUT = 17;

    // BGMのフェードイン・フェードアウト
    private Handler fadeHandler = new Handler() {
        private static final int INTERVAL = 100;

        public void handleMessage(android.os.Message msg) {
            if (mediaPlayer != null) {
                if (msg.what == MESSAGE_FADEIN) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mCurrentVolume += 0.1f;
                            if (mCurrentVolume < maxBGMVol) {
                                fadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEIN, INTERVAL);
                            } else {
                                mCurrentVolume = maxBGMVol;
                            }
                            mediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
                        }
                    } catch (IllegalStateException e) {
                    }
                } else if (msg.what == MESSAGE_FADEOUT) {
                    try {
                        if (mediaPlayer.isPlaying()) {
                            mCurrentVolume -= 0.1f;
                            if (mCurrentVolume > 0f) {
                                fadeHandler.sendEmptyMessageDelayed(MESSAGE_FADEOUT, INTERVAL);
                            } else {
                                mCurrentVolume = 0;
                            }
                            mediaPlayer.setVolume(mCurrentVolume, mCurrentVolume);
                        }
                    } catch (IllegalStateException e) {
                    }
                }
            }
        }
    };

    public static SoundManager getInstance() {
        if (soundManager == null) {
            soundManager = new SoundManager();
        }
        return soundManager;
    }

    private SoundManager() {

    }

    /**
     * SEをロードする
     * 
     * @param where
     * @param context
     * @throws IOException
     */
    public void loadSE(final Where where, final Context context) throws IOException {
        // The flag is cleared before the thread starts, so effects requested while loading are
        // ignored instead of hitting the old pool.
        isSELoad.set(false);
        new Thread(new Runnable() {

            @Override
            public void run() {
                List<Integer> loadList = new ArrayList<Integer>();
                // STORY has no case and falls into default, so its list stays empty.
                switch (where) {
                    case AKIHABARA:
                        loadAkihabaraSE(loadList);
                        break;

                    case STAGE:
                        loadStageSE(loadList);
                        break;

                    case ALBUM:
                        loadAlbumSE(loadList);
                        break;

                    case PR:
                        loadPRSE(loadList);
                        break;

                    case SETTING:
                        loadSettingsSE(loadList);
                        break;

                    default:
                        break;
                }

                // maxStreams equals the number of queued resources, for example 63 for the stage.
                // The new pool replaces the field without releasing the old one, which is left to
                // releaseSounds.
                soundPool = new SoundPool(loadList.size(), AudioManager.STREAM_MUSIC, 1);
                for (int resId : loadList) {
                    // SoundPool.load returns at once and decodes asynchronously, so a set flag
                    // means every load was requested, not that each sample is ready.
                    int soundId = soundPool.load(context, resId, 1);
                    soundIdMap.put(resId, soundId);
                }
                playMap.clear();

                isSELoad.set(true);
            }
        }).start();
    }

    private void loadAkihabaraSE(List<Integer> loadList) {
        loadList.add(R.raw.button);
        loadList.add(R.raw.mekaotaku);
    }

    /**
     * This queues 50 handshake voices, 9 naishin voices and 4 effects, 63 entries in all. For a
     * resource listed twice, the second load's ID overwrites the first in soundIdMap.
     */
    private void loadStageSE(List<Integer> loadList) {
        // ステージのボイスとSEをロード
        for (int[] voices : akusyuVoice) {
            for (int res : voices) {
                loadList.add(res);
            }
        }
        for (int[] voices : naishinVoice) {
            for (int res : voices) {
                loadList.add(res);
            }
        }
        loadList.add(R.raw.running);
        loadList.add(R.raw.button);
        loadList.add(R.raw.shinka);
        loadList.add(R.raw.levelup);
    }

    private void loadAlbumSE(List<Integer> loadList) {
        loadList.add(R.raw.button);
    }

    private void loadPRSE(List<Integer> loadList) {
        loadList.add(R.raw.button);
    }

    private void loadSettingsSE(List<Integer> loadList) {
        loadList.add(R.raw.button);
    }

    /**
     * SEを解放する
     */
    public void releaseSounds() {
        // The field keeps pointing at the released pool until the next loadSE replaces it.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * SEを鳴らす
     * 
     * @param context
     * @param resId
     */
    public void playSoundEffect(Context context, int resId) {
        // Plays at normal rate (1.0) and at maxSEVol.
        playSoundEffect(context, resId, 1.0F, maxSEVol);
    }

    /**
     * SEを鳴らす
     * 
     * @param context
     * @param resId
     * @param rate
     * @param volume
     */
    public void playSoundEffect(Context context,
                                int resId,
                                float rate,
                                float volume) {
        // Nothing plays until the background load has finished for the current screen.
        if (isSELoad.get()) {
            // resId must be in the current screen's load list, because unboxing a missing entry
            // throws NullPointerException.
            int soundId = soundIdMap.get(Integer.valueOf(resId));
            if (isSoundON(context)) {
                int streamId = soundPool.play(soundId,
                        volume, // left volume
                        volume, // right volume
                        1, // priority
                        0, // loop. 0=once, -1=forever
                        rate); // playing rate 0.5=half speed, 2.0=double speed
                // Only the newest stream per resource is kept, so stopSoundEffect stops the most
                // recent play of that sound.
                playMap.put(Integer.valueOf(resId), streamId);
            }
        }
    }

    /**
     * 再生をとめる
     * 
     * @param context
     * @param file
     */
    public void stopSoundEffect(Context context, int file) {
        // A resource that has not been played since the last load is ignored. Any exception from
        // the lookup or the stop is swallowed.
        if (isSELoad.get() && playMap.containsKey(Integer.valueOf(file))) {
            try {
                int streamId = playMap.get(file);
                if (isSoundON(context)) {
                    soundPool.stop(streamId);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stages 1 and 2 map to row 0, 3, 4 and 9 to row 1, 5 and 6 to row 2, 7 and 8 to row 3, and 10
     * to row 4. Any other stage gives -1, which the caller skips.
     */
    private int getAkushuStageIndex(int stage) {
        int index = -1;
        switch (stage) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 0;
                break;
            case 3:
                index = 1;
                break;
            case 4:
                index = 1;
                break;
            case 5:
                index = 2;
                break;
            case 6:
                index = 2;
                break;
            case 7:
                index = 3;
                break;
            case 8:
                index = 3;
                break;
            case 9:
                index = 1;
                break;
            case 10:
                index = 4;
                break;
        }

        return index;
    }

    /**
     * Stages 1 to 4 and 9 map to row 0, 5 and 6 to row 1, and 7, 8 and 10 to row 2. Anything else
     * gives -1.
     */
    private int getNaishinStageIndex(int stage) {
        int index = -1;
        switch (stage) {
            case 1:
                index = 0;
                break;
            case 2:
                index = 0;
                break;
            case 3:
                index = 0;
                break;
            case 4:
                index = 0;
                break;
            case 5:
                index = 1;
                break;
            case 6:
                index = 1;
                break;
            case 7:
                index = 2;
                break;
            case 8:
                index = 2;
                break;
            case 9:
                index = 0;
                break;
            case 10:
                index = 2;
                break;
        }

        return index;
    }

    /**
     * 握手のSEをならす
     * 
     * @param context
     * @param stage
     */
    public void playRandomHandShakeSE(Context context, int stage) {
        if (akusyuVoice != null) {
            // The generator is reseeded with the current time on every call, so two calls in the
            // same millisecond pick the same voice.
            Random random = new Random(System.currentTimeMillis());
            int index = getAkushuStageIndex(stage);
            if (index >= 0) {
                // nextInt(length) gives an index from 0 to length - 1. For stage 10 that is 0 to
                // 13 within the 14-entry row.
                int pos = random.nextInt(akusyuVoice[index].length);
                playSoundEffect(context, akusyuVoice[index][pos], 1.0F, maxVoiceVol);
            }
        }
    }

    public void playRandomNaishinSE(Context context, int stage) {
        if (naishinVoice != null) {
            Random random = new Random(System.currentTimeMillis());
            int index = getNaishinStageIndex(stage);
            if (index >= 0) {
                int pos = random.nextInt(naishinVoice[index].length);
                playSoundEffect(context, naishinVoice[index][pos], 1.0F, maxVoiceVol);
            }
        }
    }

    /**
     * BGMを鳴らす
     * 
     * @param context
     * @param id
     */
    public void playBGM(Context context, int id) {
        // Any current track is stopped and released first. The field still refers to that released
        // player if sound is off and nothing new is created.
        if (mediaPlayer != null) {
            stopBGM();
        }

        if (isSoundON(context)) {
            // A track started here plays at full volume, so a later fade-out starts from there.
            mCurrentVolume = maxBGMVol;
            // The stage track is not a fixed resource: playStageBGM picks it from the saved stage.
            if (id == BGM_AKUSYU) {
                playStageBGM(context);
            } else {
                mediaPlayer = MediaPlayer.create(context, id);
                mediaPlayer.setLooping(true);
                mediaPlayer.setVolume(maxBGMVol, maxBGMVol);
                mediaPlayer.start();
            }
        }
    }

    /**
     * 現在のステージによって自動的にBGMを変更する
     */
    public void playStageBGM(Context context) {
        if (mediaPlayer != null) {
            stopBGM();
        }
        if (isSoundON(context)) {
            SharedPreferences preferences = SharedPreferencesCompat.getSharedPreferences(context,
                    PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
            // An unset stage reads as 1. Stages 1 to 6 play stage1_6, stages 7 to 10 play
            // stage7_10, and any other value, such as 0, falls back to stage1_6.
            int currentStage = preferences.getInt(PreferenceKey.CURRENT_STAGE, 1);

            int res = -1;
            switch (currentStage) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    res = R.raw.stage1_6;
                    break;
                case 7:
                case 8:
                case 9:
                case 10:
                    res = R.raw.stage7_10;
                    break;
                default:
                    res = R.raw.stage1_6;
                    break;
            }
            mediaPlayer = MediaPlayer.create(context, res);
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(maxBGMVol, maxBGMVol);
            mediaPlayer.start();
        }

    }

    public boolean isBGMPlaying() {
        try {
            // isPlaying on a released player throws IllegalStateException, which is caught here
            // and reported as not playing.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return true;
            }
        } catch (IllegalStateException e) {
        }
        return false;
    }

    /**
     * BGMをとめる
     */
    public void stopBGM() {
        try {
            // A player that is not playing is released without a stop; one already released
            // throws IllegalStateException from isPlaying, which is caught below.
            if (mediaPlayer != null) {
                // A player that is not playing is released without stop(), since stop() is only
                // needed on a running one.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            }
        } catch (IllegalStateException e) {
        }
    }

    public void fadeInBGM() {
        // The hasMessages check keeps one fade-in chain at a time. It does not cancel a running
        // fade-out, so both chains can alternate.
        if (!fadeHandler.hasMessages(MESSAGE_FADEIN)) {
            fadeHandler.sendEmptyMessage(MESSAGE_FADEIN);
        }
    }

    public void fadeOutBGM() {
        // Likewise, at most one fade-out chain runs, and a pending fade-in is left in place.
        if (!fadeHandler.hasMessages(MESSAGE_FADEOUT)) {
            fadeHandler.sendEmptyMessage(MESSAGE_FADEOUT);
        }
    }

    /**
     * サウンドONかどうか
     * 
     * @param context
     * @return true ON, false OFF
     */
    private boolean isSoundON(Context context) {
        SharedPreferences preferences = SharedPreferencesCompat.getSharedPreferences(context,
                PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Sound counts as on when the key has never been written.
        boolean isSoundOn = preferences.getBoolean(PreferenceKey.SOUND, true);
        return isSoundOn;
    }

}
