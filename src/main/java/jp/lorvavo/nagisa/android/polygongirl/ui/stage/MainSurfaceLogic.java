/*
 * Runs the stage screen. Surface callbacks load the bitmaps, place the fans from saved counts and
 * start a thread that redraws the background, fans, money and idol every frame. A Handler bound to
 * the looper of the thread that builds this object runs the capture and evolution steps by message
 * code. A touch stores one fan in the `remove` slot, and the handshake, exit and delete steps then
 * update the preference counts, add money and spawn a coin. When the money reaches the idle's
 * threshold, the evolution steps advance the stage and reload the idol images. The fan list, money
 * list and bitmap map are shared between the draw thread and the handler thread, and each is
 * guarded by its own lock.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.stage;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.GameTime;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.common.SoundManager;
import jp.lorvavo.nagisa.android.polygongirl.model.BitmapIndex;
import jp.lorvavo.nagisa.android.polygongirl.model.Idle;
import jp.lorvavo.nagisa.android.polygongirl.model.Money;
import jp.lorvavo.nagisa.android.polygongirl.model.SiteFan;
import jp.lorvavo.nagisa.android.polygongirl.model.SiteIdle;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;

/**
 * Surfaceの制御をするクラス。
 */
public class MainSurfaceLogic implements SurfaceHolder.Callback, Runnable {

    /**
     * ハンドシェイクメッセージ。
     */
    public static final int MESSAGE_HANDSHAKE = 1;
    /**
     * オタク退場メッセージ。
     */
    public static final int MESSAGE_OTAKU_EXIT = 2;
    /**
     * なぎさのまわりのファンを消すメッセージ。
     */
    public static final int MESSAGE_DELETE_OTAKU = 3;
    /**
     * 進化の演出を始めるメッセージ。
     */
    public static final int MESSAGE_START_SHINKA = 4;
    /**
     * 進化演出が終わったメッセージ。
     */
    public static final int MESSAGE_END_SHINKA = 5;
    /**
     * 移動を終えたマネーを消すメッセージ。
     */
    public static final int MESSAGE_DELETE_END_MOVING_MONEY = 6;
    /**
     * 進化演出の完了メッセージ。
     */
    public static final int MESSAGE_COMPLETE_SHINKA_TRIGGER = 7;

    /**
     * デバッグモード。
     */
    private final static boolean DEBUG_MODE = false;
    /**
     * デバッグ時の初期マネー。
     */
    private final static int DEBUG_START_MONEY = 0;
    /**
     * デバッグ時の開始ステージ数。
     */
    private final static int DEBUG_START_STAGE = 1;

    /**
     * 独自スレッド。
     */
    private Thread thread;
    /**
     * 独自スレッドの存続。
     */
    private volatile boolean isAlive = true;

    /**
     * アイドルの状態。
     */
    private Idle idle;
    /**
     * ユーザ環境のディスプレイの横幅。
     */
    private int displayWidth;
    /**
     * ユーザ環境のディスプレイの縦幅。
     */
    private int displayHeight;
    /**
     * 画像の表示倍率。
     */
    private float density;
    /**
     * なぎさのドローエリア。
     */
    private RectF area;
    /**
     * ファンの退場先。
     */
    private RectF exit;

    /**
     * ホルダ。
     */
    private SurfaceHolder holder;
    /**
     * ハンドシェイクをつけるオタク。
     */
    private AtomicReference<SiteFan> remove
            = new AtomicReference<SiteFan>();

    /**
     * あなたのアイドル。なぎさ～。のインスタンス。
     */
    private SiteIdle siteIdle;
    /**
     * オタクリスト
     */
    private final List<SiteFan> siteFans;
    /**
     * マネーリスト。
     */
    private final List<Money> moneyList;

    /**
     * ビットマップ。
     */
    private final Map<BitmapIndex, Bitmap> bitmapHashMap
            = new HashMap<BitmapIndex, Bitmap>(BitmapIndex.values().length * 4 / 3);
    /**
     * コンテキスト。
     */
    private Context context;
    /**
     * ActivityのHandler。
     */
    private Handler activityHandler;
    /**
     * メッセージハンドラ。
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each code calls one step of the capture or evolution sequence on this handler's
            // thread, so those steps never run at the same time as one another.
            switch (msg.what) {
                case MESSAGE_HANDSHAKE:
                    handShake();
                    break;
                case MESSAGE_OTAKU_EXIT:
                    otakuExit();
                    break;
                case MESSAGE_DELETE_OTAKU:
                    deleteOtaku();
                    break;
                case MESSAGE_START_SHINKA:
                    startShinka();
                    break;
                case MESSAGE_END_SHINKA:
                    endShinka();
                    break;
                case MESSAGE_DELETE_END_MOVING_MONEY:
                    deleteMoney();
                    break;
                case MESSAGE_COMPLETE_SHINKA_TRIGGER:
                    completeShinka();
                    break;
                default:
                    dispatchMessage(msg);
                    break;
            }

        }
    };
    /**
     * サウンドマネージャ。
     */
    private SoundManager soundManager;
    /**
     * プリファレンス。
     */
    private SharedPreferences preferences;

    /**
     * コンストラクター。
     * @param context コンテキスト。
     * @param handler ハンドラ。
     * @param surfaceView サーフェスのview
     */
    public MainSurfaceLogic(final Context context, final Handler handler, final SurfaceView surfaceView) {
        // The holder is kept for the draw thread. Registering this object as the callback lets the
        // surface lifecycle drive bitmap loading, fan placement and the thread's start and stop.
        this.holder = surfaceView.getHolder();
        surfaceView.getHolder().addCallback(this);

        this.context = context;
        this.activityHandler = handler;
        // The preferences must be opened before the Idle is built and before initBitmaps runs,
        // because both read CURRENT_STAGE from them.
        preferences = SharedPreferencesCompat.getSharedPreferences(
                context,
                PreferenceKey.PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        // Stage 1 is used when none is saved. The money set next is rebuilt from the saved capture
        // count, so 15 captured fans give 30 money.
        idle = new Idle(this.context, preferences.getInt(PreferenceKey.CURRENT_STAGE, 1));

        //捕獲したオタク1人につき2マネー。
        idle.setCurrentMoney(
                preferences.getInt(
                        PreferenceKey.NUM_TOTAL_CAPTURED,
                        0) * 2);

        // The map must be filled here, because the sizing below reads BACKGROUND and IDLE_RIGHT
        // from it.
        initBitmaps();

        //dpiによってボディを自動でフィッティングさせる処理。

        //ディスプレイのサイズを取得。
        displayWidth = context.getResources().getDisplayMetrics().widthPixels;
        displayHeight = context.getResources().getDisplayMetrics().heightPixels;
        density = context.getResources().getDisplayMetrics().density;

        //背景スケーリング。
        Bitmap bgBitmap = bitmapHashMap.get(BitmapIndex.BACKGROUND);
        // The ratio of display width to background width is computed in floating point, because
        // the +0.0 keeps it out of integer division. For example, a 1080 px display and a 720 px
        // bitmap give 1.5.
        float scaleBg = (float) ((displayWidth + 0.0) / bgBitmap.getWidth());

        //指定した座標に指定したスケールが当てられるように。
        int[] array = context.getResources().getIntArray(R.array.stage_area);
        int[] exitArray = context.getResources().getIntArray(R.array.stage_exit);
        // The left edge is taken raw, the top is scaled by density and background scale, the right
        // edge is the full display width, and the bottom margin is scaled by density only. For
        // example, a top of 100 with density 2 and scale 1.5 gives 300.
        area = new RectF(array[0],
                array[1] * density * scaleBg,
                displayWidth,
                displayHeight - array[3] * density);
        // All four exit edges are scaled by both density and background scale, so the exit follows
        // the stretched background image.
        exit = new RectF(exitArray[0] * density * scaleBg,
                exitArray[1] * density * scaleBg,
                exitArray[2] * density * scaleBg,
                exitArray[3] * density * scaleBg);

        //なぎさを画面中央に配置。
        Bitmap bt = bitmapHashMap.get(BitmapIndex.IDLE_RIGHT);
        // Integer halves centre the idol. A 301 px wide bitmap on a 1080 px display gives left 390
        // and right 690, so the rectangle is 300 wide.
        RectF idolRectF = new RectF(displayWidth / 2 - bt.getWidth() / 2,
                displayHeight / 2 - bt.getHeight() / 2,
                displayWidth / 2 + bt.getWidth() / 2,
                displayHeight / 2 + bt.getHeight() / 2);
        // The draw loop's frame interval.
        siteIdle = new SiteIdle(this.handler, idolRectF, area, GameTime.FRAME_TIME, bitmapHashMap);
        //ファンの設定
        siteFans = new ArrayList<SiteFan>();
        //マネーテーブルの設定
        moneyList = new ArrayList<Money>();
        handler.sendMessage(
                Message.obtain(
                        handler,
                        MESSAGE_HANDSHAKE, idle));

        // The sound manager is a shared singleton, so every sound call here works on the same
        // player state.
        soundManager = SoundManager.getInstance();

    }

    /**
     * ビットマップ群の初期化。
     */
    private void initBitmaps() {
        // Loading only happens when the map is empty. After surfaceDestroyed clears the map, the
        // next surfaceCreated reloads everything; a filled map is left as is.
        if (bitmapHashMap.size() == 0) {
            // Stage 7 or higher selects bg2. endShinka applies the same rule when the stage
            // changes.
            if (preferences.getInt(PreferenceKey.CURRENT_STAGE, 1) >= 7) {
                bitmapHashMap.put(BitmapIndex.BACKGROUND, BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.bg2));
            } else {
                bitmapHashMap.put(BitmapIndex.BACKGROUND, BitmapFactory.decodeResource(
                        context.getResources(),
                        R.drawable.bg1));
            }

            bitmapHashMap.put(BitmapIndex.MONEY, BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.main_money));

            // Each fan kind, normal and fifty-person, gets a pair of images, and the leaving fans
            // get a left and a right image.
            bitmapHashMap.put(BitmapIndex.FAN_KUSSHIN, BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.mekaotaku_a));
            bitmapHashMap.put(BitmapIndex.FAN_STANDING, BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.mekaotaku_b));

            bitmapHashMap.put(BitmapIndex.FAN_50_KUSSHIN, BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.mekaotaku_50_a));
            bitmapHashMap.put(BitmapIndex.FAN_50_STANDING, BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.mekaotaku_50_b));

            bitmapHashMap.put(BitmapIndex.FAN_OUTGOING_LEFT, BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.mekaotaku_back_a));
            bitmapHashMap.put(BitmapIndex.FAN_OUTGOING_RIGHT, BitmapFactory.decodeResource(
                    context.getResources(),
                    R.drawable.mekaotaku_back_b));

            // The idol images depend on the current Idle stage, so they are loaded through
            // setIdleImages. refreshHashImage finds no old entry to recycle at this point.
            setIdleImages();
        }
    }

    /**
     * ファンの初期化。
     */
    private void initFans() {
        // The fans are rebuilt from the saved counts on every surfaceCreated, so positions are
        // newly randomised each time the surface appears.
        siteFans.clear();
        // The seed mixes the clock with free memory.
        Random random = new Random(System.currentTimeMillis() + Runtime.getRuntime().freeMemory());
        // Grouping must run before the counts are read, so fifty normal fans are already merged
        // into one fifty-person fan here.
        checkOver50();
        Bitmap fanBitmap = bitmapHashMap.get(BitmapIndex.FAN_STANDING);
        Bitmap fan50Bitmap = bitmapHashMap.get(BitmapIndex.FAN_50_STANDING);
        // The total is fifty-person fans plus leftover normal fans. For example, 2 groups and 23
        // normal fans give 25 sprites.
        int numFan = preferences.getInt(PreferenceKey.NUM_50FAN_ON_STAGE,
                0)
                + preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE,
                0);
        // The number of leading indexes that get normal fans.
        int blueCount = preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE,
                0);
        //画像の縮小率。
        float scale = 0.8f;
        for (int i = 0; i < numFan; i++) {
            //通常ファンの後に50人ファンを並べる。
            boolean is50 = false;
            // With 3 normal fans and 2 groups, indexes 0 to 2 are normal and indexes 3 and 4 have
            // is50 set.
            if (blueCount - i <= 0) {
                is50 = true;
            }
            //大きさ
            int width = 0,
                    height = 0;
            if (is50) {
                width = fan50Bitmap.getWidth();
                height = fan50Bitmap.getHeight();
            } else {
                width = fanBitmap.getWidth();
                height = fanBitmap.getHeight();
            }

            //調整
            width *= scale;
            height *= scale;

            //ファンの座標
            int lastY = random.nextInt((int) (area.bottom - area.top - height));
            // X runs from 0 to area.right minus the fan width, so the left bound is 0 rather than
            // area.left.
            int lastX = random.nextInt((int) (area.right - width));
            RectF rect = new RectF(lastX, lastY + area.top, lastX + width, lastY + area.top + height);
            // Every fan shares this handler and the same bitmap map, so a later stage reload
            // reaches the fans without rebuilding them.
            SiteFan fan = new SiteFan(rect, area, GameTime.FRAME_TIME, handler, bitmapHashMap);
            //50フラグを立てる。
            fan.setIs50mode(is50);
            siteFans.add(fan);
        }
    }

    /**
     * 50人ごとの通常ファンを50人ファンにまとめます。
     */
    private void checkOver50() {
        // For example, 123 normal fans add 2 fifty-person fans and leave 23 normal ones. A count
        // below 50 changes nothing.
        int numFan = preferences.getInt(PreferenceKey.NUM_FAN_ON_STAGE, 0);
        if (numFan >= 50) {
            int num50 = numFan / 50;
            int numNot50 = numFan % 50;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(PreferenceKey.NUM_50FAN_ON_STAGE,
                    preferences.getInt(
                            PreferenceKey.NUM_50FAN_ON_STAGE,
                            0) + num50)
                    .commit();
            editor.putInt(PreferenceKey.NUM_FAN_ON_STAGE, numNot50).commit();
        }
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // The bitmaps are reloaded and the map is handed to the idol again, because
        // surfaceDestroyed recycled and cleared them.
        this.initBitmaps();

        siteIdle.setBitmapMap(bitmapHashMap);
        // Clearing the pending fan and the coins keeps a handshake or money started on an earlier
        // surface from carrying over.
        remove.set(null);
        synchronized (moneyList) {
            moneyList.clear();
        }

        // One background frame is drawn here, before the draw thread exists, so the surface is not
        // blank while the fans are placed.
        Canvas canvas = holder.lockCanvas();
        Paint paint = new Paint();

        this.drawBackground(canvas, paint);
        holder.unlockCanvasAndPost(canvas);
        // The fans are placed after the bitmaps are loaded, because their sizes come from the map.
        this.initFans();
    }

    /* (非 Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        // surfaceChanged can fire again on size changes; the null check keeps a second draw thread
        // from starting. isAlive is reset because surfaceDestroyed or finish set it false.
        if (thread == null) {
            isAlive = true;
            thread = new Thread(this);
            thread.start();
        }
    }

   /*
     * (非 Javadoc)
     * アセットを解放。
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        // Clearing the flag ends the loop. join waits for the current frame to finish, so no
        // bitmap is recycled while it is being drawn.
        isAlive = false;
        try {
            if (thread != null) {
                thread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        thread = null;
        // Every bitmap is recycled and the map is emptied, so the next initBitmaps sees size 0 and
        // decodes them again.
        Set<BitmapIndex> set = bitmapHashMap.keySet();
        for (BitmapIndex key : set) {
            Bitmap bitmap = bitmapHashMap.get(key);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapHashMap.clear();
    }

    /* (非 Javadoc)
    * 0.033秒置きに描画。
    * @see java.lang.Runnable#run()
    */
    @Override
    public void run() {
        // Each pass draws one frame. The loop ends once surfaceDestroyed or finish clears isAlive.
        while (isAlive) {
            Paint paint = new Paint();
            Canvas canvas = holder.lockCanvas();

            // lockCanvas returns null while the surface cannot be drawn on, so the thread waits
            // one frame interval and retries.
            if (canvas == null) {
                try {
                    Thread.sleep(GameTime.FRAME_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // The order sets the stacking: background, then fans and money, then the idol on top.
            // Held on the bitmap map, so a stage change cannot recycle a bitmap mid-frame.
            synchronized (bitmapHashMap) {
                this.drawBackground(canvas, paint);
                this.drawFan(canvas, paint);
                this.drawMoney(canvas, paint);
                this.drawIdle(canvas, paint);
            }
            // The frame is posted before the sleep, so each cycle lasts the drawing time plus
            // FRAME_TIME.
            holder.unlockCanvasAndPost(canvas);

            try {
                Thread.sleep(GameTime.FRAME_TIME);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Surfaceに背景を描画します。
     * @param canvas Canvas.
     * @param paint Paint.
     */
    private void drawBackground(final Canvas canvas, final Paint paint) {
        // The image is stretched to the display width and keeps its aspect ratio, anchored at the
        // top. A 720x1280 bitmap on a 1080 px display is drawn 1920 tall.
        Bitmap bg = bitmapHashMap.get(BitmapIndex.BACKGROUND);
        Rect fromRect = new Rect(0, 0, bg.getWidth(), bg.getHeight());
        //横幅をディスプレイにあわせる。
        Rect moveRect = new Rect(
                0, 0,
                displayWidth,
                (int) ((bg.getHeight() + 0.0) / bg.getWidth() * displayWidth));
        canvas.drawBitmap(bg, fromRect, moveRect, paint);
    }

    /**
     * Surfaceの全ファンを描画します。
     * @param canvas Canvas.
     * @param paint Paint.
     */
    private void drawFan(final Canvas canvas, final Paint paint) {
        //ファンの描画
        synchronized (siteFans) {
            // The list lock keeps deleteOtaku from removing a fan while this loop iterates, which
            // would otherwise cause a ConcurrentModificationException.
            for (SiteFan fan : siteFans) {
                // Each fan supplies its own bitmap and source and destination rectangles, so its
                // current pose and position decide what is drawn.
                if (fan.isDrawBitmap()) {
                    canvas.drawBitmap(fan.getBitmap(), fan.getFromRect(), fan.getMover(), paint);
                }
            }
        }
    }

    /**
     * 全マネーを描画します。
     * @param canvas Canvas.
     * @param paint Paint.
     */
    private void drawMoney(final Canvas canvas, final Paint paint) {
        // All coins use the single MONEY bitmap, and the lock shuts out otakuExit and deleteMoney
        // while the loop walks the list.
        synchronized (moneyList) {
            for (Money money : moneyList) {
                if (money.isDraw()) {
                    canvas.drawBitmap(
                            bitmapHashMap.get(BitmapIndex.MONEY),
                            money.getFromRect(), money.getMover(),
                            paint);
                }
            }
        }
    }

    /**
     * アイドルを描画します。
     * @param canvas    Canvas.
     * @param paint     Paint.
     */
    private void drawIdle(final Canvas canvas, final Paint paint) {
        // The dark layer is drawn after the background, fans and money but before the idol, so it
        // dims everything except her.
        if (siteIdle.isDrawDarkLayer()) {
            siteIdle.drawDarkLayer(canvas);
        }
        // The scale is reapplied from the saved stage on every frame, so it follows a stage change
        // without a separate update.
        siteIdle.setScale(preferences.getInt(PreferenceKey.CURRENT_STAGE, 1));
        canvas.drawBitmap(siteIdle.getBitmap(), siteIdle.getFromRect(), siteIdle.getMover(), paint);
    }

    /**
     * なぎさをタッチしたときの処理です。
     * @param x タッチしたX座標。
     * @param y タッチしたY座標。
     */
    public void onTouchIdol(final float x, final float y) {
        // Touches are ignored while the dark layer is up. Otherwise, a stage-dependent voice plays
        // only when the point lies inside the idol's drawn rectangle.
        if (!siteIdle.isDrawDarkLayer()) {
            //あたり判定と描画座標。
            if (siteIdle.getMover().contains(x, y)) {
                soundManager.playRandomNaishinSE(context,
                        preferences.getInt(PreferenceKey.CURRENT_STAGE, 1));
            }
        }
    }

    /**
     * タッチされたファンをハンドシェイク対象にします。
     * @param x X座標。
     * @param y Y座標。
     */
    public void removeOtaku(final float x, final float y) {
        // Only one fan is handled at a time. A touch is dropped while a fan is pending or while
        // the dark layer is shown.
        if (remove.get() != null || siteIdle.isDrawDarkLayer()) {
            return;
        }
        synchronized (siteFans) {
            // The first fan in list order whose rectangle contains the point is chosen, so the fan
            // drawn underneath wins where sprites overlap.
            for (SiteFan fan : siteFans) {
                if (fan.getMover().contains(x, y)) {
                    remove.set(fan);
                    break;
                }
            }
            if (remove.get() == null) {
                return;
            }
            // The chosen fan is put in its waiting state and passed to the idol. The lock is still
            // held, so the fan cannot be removed in between.
            remove.get().setStatusWaitRemove();
            siteIdle.removeMarkedOtaku(remove.get());
        }
    }

    /**
     * アイドルを返します。
     * @return アイドル。
     */
    public SiteIdle getIdol() {
        return siteIdle;
    }

    /**
     * ハンドシェイク対象のファンを捕獲し、マネーを加算します。
     */
    private void handShake() {
        // The step only acts while a fan is pending. The saved counts move that fan from on-stage
        // to captured.
        if (remove.get() != null) {
            soundManager.playRandomHandShakeSE(context,
                    preferences.getInt(PreferenceKey.CURRENT_STAGE, 1));
            remove.get().setStatusRemoving();
            SharedPreferences.Editor editor = preferences.edit();
            // A fifty-person fan lowers the group count by 1 and raises the captured total by 50.
            // A normal fan changes each count by 1.
            if (remove.get().is50mode()) {
                editor.putInt(PreferenceKey.NUM_50FAN_ON_STAGE,
                        preferences.getInt(
                                PreferenceKey.NUM_50FAN_ON_STAGE,
                                0) - 1)
                        .commit();
                editor.putInt(PreferenceKey.NUM_TOTAL_CAPTURED,
                        preferences.getInt(
                        PreferenceKey.NUM_TOTAL_CAPTURED,
                        0) + 50)
                        .commit();
            } else {
                editor.putInt(PreferenceKey.NUM_FAN_ON_STAGE,
                        preferences.getInt(
                        PreferenceKey.NUM_FAN_ON_STAGE,
                        0) - 1)
                        .commit();
                editor.putInt(PreferenceKey.NUM_TOTAL_CAPTURED,
                        preferences.getInt(
                        PreferenceKey.NUM_TOTAL_CAPTURED,
                        0) + 1)
                        .commit();
            }

            // The money matches the constructor's rule of 2 per captured fan, so a fifty-person
            // group gives 100.
            int money = 2;
            if (remove.get().is50mode()) {
                money = 100;
            }
            idle.setCurrentMoney(idle.getCurrentMoney() + money);
            // Sends the updated idle to the activity.
            activityHandler.sendMessage(Message.obtain(activityHandler, MainActivity.MESSAGE_IDLE_INFO_REFRESH, idle));
        }
    }

    /**
     * ファンを退場させ、マネーを発生させます。
     */
    private void otakuExit() {
        if (remove.get() != null) {
            SiteFan fan = remove.get();
            // The position is read before the fan starts leaving, so the coin appears where the
            // fan stood.
            PointF pf = fan.getPosition();
            fan.setStatusLeaving(exit);
            soundManager.playSoundEffect(context, R.raw.running);
            siteIdle.startMove();
            Bitmap bitmap = bitmapHashMap.get(BitmapIndex.MONEY);
            synchronized (moneyList) {
                // The coin rectangle is the money bitmap's own size, placed at the fan's top-left
                // corner.
                moneyList.add(new Money(handler, new RectF(
                        pf.x,
                        pf.y,
                        pf.x + bitmap.getWidth(),
                        pf.y + bitmap.getHeight()), GameTime.FRAME_TIME));
            }
        }
    }

    /**
     * ファンを消します。
     */
    private void deleteOtaku() {
        if (remove.get() != null) {
            synchronized (siteFans) {
                // The list lock keeps the draw thread from iterating while the fan is removed.
                siteFans.remove(remove.get());
            }
            synchronized (moneyList) {
                // Coins still waiting start moving only once their fan is gone.
                for (Money money : moneyList) {
                    if (money.isNotStart()) {
                        money.startMove();
                    }
                }
            }
            // Clearing the slot lets removeOtaku accept the next touch.
            remove.set(null);
            soundManager.stopSoundEffect(context, R.raw.running);

            // The threshold is a resource chosen by the current idle; reaching it tells the
            // activity the evolution starts, darkens the background, fades out the BGM and puts
            // every remaining fan into the evolution state.
            if (idle.getCurrentMoney() >= context.getResources().getInteger(idle.getMoneyId())) {
                activityHandler.sendEmptyMessage(MainActivity.MESSAGE_IDOL_START_SHINKA);
                siteIdle.startBackgroundDark();
                soundManager.fadeOutBGM();
                synchronized (siteFans) {
                    for (SiteFan fan : siteFans) {
                        fan.setStatusIdleShinka();
                    }
                }
            }
        }
    }

    /**
     * 進化のトリガーを引きます。
     */
    private void startShinka() {
        siteIdle.startShinka();
        // The evolution sound is posted to this handler to play 1000 ms after the idol begins
        // evolving.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                soundManager.playSoundEffect(context, R.raw.shinka);
            }
        }, 1000);
    }

    /**
     * エンディングに進出します。
     */
    private void startEnding() {
        // The Idle goes with the message so the activity can read the final state.
        activityHandler.sendMessage(
                Message.obtain(activityHandler, MainActivity.MESSAGE_SHOW_ENDING, idle));
    }

    /**
     * 進化を終了をし、次の女の子へ着せ替えます。
     */
    private void endShinka() {
        activityHandler.sendEmptyMessage(MainActivity.MESSAGE_IDOL_END_SHINKA);
        // The threshold is read before setStage, because getMoneyId belongs to the current stage.
        // With 130 money and a threshold of 100, 30 money is kept and 15 is stored as the captured
        // total.
        int oldCurrentMoney = idle.getCurrentMoney();
        int oldMax = context.getResources().getInteger(idle.getMoneyId());
        idle.setCurrentMoney(oldCurrentMoney - oldMax);
        //プリファレンスの値変更。
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(
                PreferenceKey.CURRENT_STAGE,
                preferences.getInt(PreferenceKey.CURRENT_STAGE, 1) + 1);
        //残ったマネーを捕獲数に換算して保存。
        editor.putInt(
                PreferenceKey.NUM_TOTAL_CAPTURED,
                (oldCurrentMoney - oldMax) / 2);
        // The commit must come before the stage is read back on the next line. Otherwise setStage
        // would load the old stage.
        editor.commit();

        //プリファレンスからステージ読み込み
        idle.setStage(context, preferences.getInt(PreferenceKey.CURRENT_STAGE, 1));
        //画像のロード
        setIdleImages();
        //idle画像セットするよ。
        siteIdle.setBitmapMap(bitmapHashMap);

        // A stage that is not cleared continues play with the next idol. A cleared game goes to
        // the ending instead.
        if (!idle.isGameCleared()) {
            //シンカフラグ下げる
            siteIdle.endShinka();
            activityHandler.sendMessage(Message.obtain(activityHandler, MainActivity.MESSAGE_IDLE_INFO_REFRESH, idle));
            if (!idle.isGameCleared()) {
                activityHandler.sendMessage(Message.obtain(activityHandler, MainActivity.MESSAGE_SHOW_SHINKAGO_DIALOG, idle));
            }
            // The new background is chosen by the same stage-7 rule as initBitmaps.
            if (preferences.getInt(PreferenceKey.CURRENT_STAGE, 1) >= 7) {
                bitmapHashMap.put(BitmapIndex.BACKGROUND, BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.bg2));
            } else {
                bitmapHashMap.put(BitmapIndex.BACKGROUND, BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.bg1));
            }
            //BGMの再生。
            soundManager.playStageBGM(context);
            // BGM fadeOutBGM was called when the evolution began, so the stage music restarts and
            // fades back in here.
            soundManager.fadeInBGM();
            synchronized (siteFans) {
                // Every fan was switched to the evolution state in deleteOtaku, so each is put
                // back to its default state.
                for (SiteFan fan : siteFans) {
                    fan.setStatusDefault();
                }
            }
        } else {
            //クリア処理
            startEnding();
            siteIdle.endFinalShinka();
        }
    }

    /**
     * なぎさ状態に合わせた画像を読み込みます
     */
    private void setIdleImages() {
        // The five idol images are taken from the current Idle's resource ids, so this must run
        // after the stage is set.
        refreshHashImage(BitmapIndex.IDLE_LEFT, this.idle.getLeftImageId());
        refreshHashImage(BitmapIndex.IDLE_RIGHT, this.idle.getRightImageId());
        refreshHashImage(BitmapIndex.IDLE_AKUSHU_LEFT, this.idle.getHandShakeLeftImageId());
        refreshHashImage(BitmapIndex.IDLE_AKUSHU_RIGHT, this.idle.getHandShakeRightImageId());
        refreshHashImage(BitmapIndex.SHINKA_IDLE_RIGHT, this.idle.getNextLevelImageId());
    }

    /**
     * Bitmapをリフレッシュします。
     * @param idx BitmapIndex。
     * @param resId 指定するリソースのドローエイブルID。
     */
    private void refreshHashImage(final BitmapIndex idx, final int resId) {
        Bitmap old = null;
        // The draw loop holds this same lock for a whole frame, so it never draws a bitmap that is
        // being recycled. The new image is stored before the old one is recycled.
        synchronized (bitmapHashMap) {
            if (bitmapHashMap.containsKey(idx)) {
                old = bitmapHashMap.get(idx);
            }
            bitmapHashMap.put(idx, BitmapFactory.decodeResource(
                    context.getResources(), resId));

            if (old != null) {
                old.recycle();
            }
        }
    }

    /**
     * 移動を終えたマネーを消します。
     */
    private void deleteMoney() {
        synchronized (moneyList) {
            // Removing through the iterator under the list lock drops finished coins without a
            // ConcurrentModificationException and without the draw thread seeing a half-changed
            // list.
            Iterator<Money> iterator = moneyList.iterator();
            while (iterator.hasNext()) {
                Money money = iterator.next();
                if (money.isFinished()) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * 進化完了の効果音を鳴らします。
     */
    private void completeShinka() {
        // The level-up sound plays through the shared sound manager.
        soundManager.playSoundEffect(context, R.raw.levelup);
    }

    /**
     * 終了アクションです。
     */
    public void finish() {
        //描画ループを止めます。
        isAlive = false;
    }
}
