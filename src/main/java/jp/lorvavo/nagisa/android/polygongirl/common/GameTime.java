/*
 * Timing constants used across the game, read straight from this interface. Values that mix with
 * FRAME_TIME are in milliseconds.
 */
package jp.lorvavo.nagisa.android.polygongirl.common;

public interface GameTime {
    int ADD_OTAKU_INTERVAL = 9000;
    int MAX_DISTANCE_WALK_TIME = 8000;

    int MAIN_TO_DARK_TIME = 500;

    int MAIN_WAIT_SHINKA_TIME = 1000;
    int MAIN_SHINKA_TIME = 1800;
    int[] MAIN_SHINKA_IMAGE_SWAP_SPAN = new int[]{
            300, 200, 150, 90, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70, 70
    };

    int NEXT_KUSSHIN_MIN_TIME = 3000;
    int NEXT_KUSSHIN_ADD_TIME = 120;

    int AKIHABARA_OTAKU_EXIT = 400;

    long FPS = 30;

    /**
     * With FPS = 30, this is 1000 / 30 in long integer arithmetic, which gives 33 rather than
     * 33.3.
     */
    long FRAME_TIME = 1000 / FPS;
    long MAIN_IDLE_HANDSHAKE = 400;
    long MAIN_IDLE_WALK_TO_OTAKU = 250;
    long MAIN_OTAKU_EXIT = 350;

    int OPENING_TEXT_TIME = 20000;

    int MONEY_TIME_UNIT = 80;

    int SWAP_LEG_TIME = 330;
    int SWAP_EXIT_LEG_TIME = 165;
    int SWAP_KUSSHIN_TIME = 132;

}
