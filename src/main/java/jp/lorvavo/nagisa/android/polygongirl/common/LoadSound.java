/*
 * Reacts to every activity lifecycle callback to load the current screen's sound effects and
 * start, keep or stop its BGM through the shared SoundManager singleton. Each screen is identified
 * by its simple class name, and the name of the last resumed screen decides whether a resume
 * restarts the music or lets it keep playing. The resumed, paused and stopped counters feed
 * checkStopApplication, which the handler runs after stop, destroy and (on API 10 or lower) a
 * delayed pause. When those counts show nothing is in the foreground, it stops the BGM and clears
 * the last screen name. A later resume then counts as a fresh start.
 */
package jp.lorvavo.nagisa.android.polygongirl.common;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.ui.akihabara.AkihabaraActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.album.AlbumActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.howto.HowToUseActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.pr.AdvertiseActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.settings.SettingActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.story.EndingActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.story.StoryActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.lifecycle.LifecycleCallbacksSupportApplication;

public final class LoadSound implements LifecycleCallbacksSupportApplication.ActivityLifecycleCallbacksCompat {
    /**
     * The same SoundManager instance every other caller of getInstance gets, so loads and BGM
     * state here are shared with the screens themselves.
     */
    private SoundManager soundManager = SoundManager.getInstance();

    /**
     * Simple name of the last resumed screen. It is null before the first resume and after
     * checkStopApplication decides the app stopped, and playBGM treats null as a fresh launch.
     */
    private String lastClassName;

    /**
     * These counters only grow. checkStopApplication treats resumed equal to stopped or to paused
     * as every resume having been matched, meaning no screen is in front.
     */
    private int resumed;
    private int paused;
    private int stopped;

    private static final int MESSAGE_CHECK_STOP_APPLICATION = 1;

    private void log(Activity a, String type) {
    }

    private enum State {
        CREATE, START, RESUME, PAUSE, STOP, DESTROY;
    }

    /**
     * Keyed by simple class name, so two instances of one activity class share a single entry.
     */
    private Map<String, State> stateMap = new HashMap<String, LoadSound.State>();

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        stateMap.put(activity.getClass().getSimpleName(), State.CREATE);
        log(activity, "created");
    }

    @Override
    public void onActivityStarted(Activity activity) {
        State now = stateMap.get(activity.getClass().getSimpleName());
        // The null test adds nothing beyond now != RESUME. A start for a class still recorded as
        // resumed is ignored.
        if (now == null || now != State.RESUME) {
            stateMap.put(activity.getClass().getSimpleName(), State.START);
            log(activity, "started");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        State now = stateMap.get(activity.getClass().getSimpleName());
        // A repeated resume for a class already recorded as RESUME is skipped, so the counter,
        // sound loading and BGM choice run once until a pause changes the state.
        if (now == null || now != State.RESUME) {
            stateMap.put(activity.getClass().getSimpleName(), State.RESUME);

            // This cancels a delayed stop check queued by a pause, so going from one screen to the
            // next within that second does not stop the music.
            handler.removeMessages(MESSAGE_CHECK_STOP_APPLICATION);

            resumed++;

            // 音のロード
            loadSounds(activity);

            // BGMを鳴らす
            playBGM(activity);

            lastClassName = activity.getClass().getSimpleName();
            log(activity, "resumed");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        stateMap.put(activity.getClass().getSimpleName(), State.PAUSE);

        paused++;

        // 音のリリース
        soundManager.releaseSounds();

        // BGMを止めるべきであれば止める
        stopBGMIfNeeded(activity);

        // API 10以下の場合、停止の判断を遅延させる
        if (Build.VERSION.SDK_INT <= 10) {
            // The message carries the paused activity and runs one second later unless a resume
            // removes it first. Only this path hands an activity to checkStopApplication.
            Message message = Message.obtain(handler, MESSAGE_CHECK_STOP_APPLICATION);
            message.obj = activity;
            handler.sendMessageDelayed(message, 1000);
        }
        log(activity, "paused");
    }

    @Override
    public void onActivityStopped(Activity activity) {
        stateMap.put(activity.getClass().getSimpleName(), State.PAUSE);

        stopped++;

        // An empty message has a null obj, so the check it triggers stops BGM if needed but never
        // reaches the lock-screen branch.
        handler.sendEmptyMessage(MESSAGE_CHECK_STOP_APPLICATION);

        log(activity, "stopped");
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        stateMap.put(activity.getClass().getSimpleName(), State.DESTROY);
        handler.sendEmptyMessage(MESSAGE_CHECK_STOP_APPLICATION);
        log(activity, "destroyed");
    }

    /**
     * Example: one screen is resumed and then paused, giving resumed = 1 and paused = 1, so the
     * BGM stops. If a second screen's resume has already been counted when the check runs, resumed
     * = 2 against paused = 1 and stopped = 1, and nothing happens.
     */
    public void checkStopApplication(Activity activity) {
        if (resumed == stopped || resumed == paused) {
            lastClassName = null;

            // アプリが停止されたので、BGMを停止する
            forceStopBGM();

            // The lock-screen handling only runs for the delayed pause message, which is the only
            // one carrying an activity, and only on API 10 or lower.
            if (activity != null && Build.VERSION.SDK_INT <= 10) {

                KeyguardManager keyguardManager = (KeyguardManager) activity
                        .getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager.inKeyguardRestrictedInputMode()) {
                    // ロック画面中ならタスクを背面に移す
                    activity.moveTaskToBack(true);
                }
            }
        }
    }

    /**
     * A Handler built with no Looper argument is bound to the thread that creates this object, so
     * checks run on that thread after the current callback returns.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == MESSAGE_CHECK_STOP_APPLICATION) {
                Activity activity = null;
                try {
                    // For empty messages obj is null, and the cast yields null rather than
                    // throwing.
                    activity = (Activity) msg.obj;
                } catch (Exception e) {
                }
                checkStopApplication(activity);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 画面ごとに必要なSEをロードする
     * 
     * @param activity
     */
    private void loadSounds(Activity activity) {
        // Screens not matched below, such as the ending and how-to screens, get no new pool after
        // the pause released the previous one. The story screen passes STORY, which loadSE handles
        // through its default branch.
        String name = activity.getClass().getSimpleName();
        try {
            if (name.equals(StoryActivity.class.getSimpleName())) {
                soundManager.loadSE(SoundManager.Where.STORY, activity);
            }

            else if (name.equals(MainActivity.class.getSimpleName())) {
                soundManager.loadSE(SoundManager.Where.STAGE, activity);
            }

            else if (name.equals(AkihabaraActivity.class.getSimpleName())) {
                soundManager.loadSE(SoundManager.Where.AKIHABARA, activity);
            }

            else if (name.equals(SettingActivity.class.getSimpleName())) {
                soundManager.loadSE(SoundManager.Where.SETTING, activity);
            }

            else if (name.equals(AdvertiseActivity.class.getSimpleName())) {
                soundManager.loadSE(SoundManager.Where.PR, activity);
            }

            else if (name.equals(AlbumActivity.class.getSimpleName())) {
                soundManager.loadSE(SoundManager.Where.ALBUM, activity);
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 画面ごとにBGMを再生開始する
     * 
     * @param activity
     */
    private void playBGM(Activity activity) {
        // The opening, Akihabara and ending screens always restart their own track. The other
        // screens start the stage track only in the cases below, and otherwise leave whatever is
        // playing.
        String name = activity.getClass().getSimpleName();
        if (name.equals(StoryActivity.class.getSimpleName())) {
            soundManager.stopBGM();
            soundManager.playBGM(activity, SoundManager.BGM_OPENING);
        }

        else if (name.equals(MainActivity.class.getSimpleName())) {
            // Arriving from a screen with its own track, the stage track is started afresh, which
            // SoundManager routes to the track for the saved stage.
            if (lastClassName != null
                    && (lastClassName.equals(AkihabaraActivity.class.getSimpleName())
                            || lastClassName.equals(StoryActivity.class.getSimpleName()) || lastClassName
                                .equals(EndingActivity.class.getSimpleName()))) {
                soundManager.stopBGM();
                soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
            } else if (lastClassName == null) {
                soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
            } else {
                // Arriving from another screen, such as settings, the running track continues, and
                // it is only restarted if nothing is playing.
                if (!soundManager.isBGMPlaying()) {
                    soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
                }
            }
        }

        else if (name.equals(AkihabaraActivity.class.getSimpleName())) {
            soundManager.stopBGM();
            soundManager.playBGM(activity, SoundManager.BGM_AKIHABARA);
        }

        else if (name.equals(SettingActivity.class.getSimpleName())
                || name.equals(AdvertiseActivity.class.getSimpleName())
                || name.equals(AlbumActivity.class.getSimpleName())) {
            // These screens leave the current track alone unless the app is starting fresh with no
            // last screen.
            if (lastClassName == null) {
                soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
            }
        }

        else if (name.equals(EndingActivity.class.getSimpleName())) {
            soundManager.stopBGM();
            soundManager.playBGM(activity, SoundManager.BGM_ENDING);
        }

        else if (name.equals(HowToUseActivity.class.getSimpleName())) {
            // The story screen's track was stopped when it paused, so coming from it the stage
            // track must be started here.
            if (lastClassName != null && lastClassName.equals(StoryActivity.class.getSimpleName())) {
                soundManager.playBGM(activity, SoundManager.BGM_AKUSYU);
            }
        }
    }

    /**
     * Only the story and Akihabara screens stop their track on pause. Other screens leave it
     * running so the next screen can keep it.
     */
    private void stopBGMIfNeeded(Activity activity) {
        String name = activity.getClass().getSimpleName();
        if (name.equals(StoryActivity.class.getSimpleName())
                || name.equals(AkihabaraActivity.class.getSimpleName())) {
            soundManager.stopBGM();
        }
    }

    private void forceStopBGM() {
        soundManager.stopBGM();
    }

}
