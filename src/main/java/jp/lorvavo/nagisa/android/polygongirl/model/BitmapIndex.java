package jp.lorvavo.nagisa.android.polygongirl.model;

/**
 * Enum for BitmapIndex list.
 *
 */
public enum BitmapIndex {
    /** 標準 */
    FAN_STANDING,

    /**  クッシン. */
    FAN_KUSSHIN,

    /** 自動走行ファン左移動中. */
    FAN_OUTGOING_LEFT,

    /** 自動走行ファン右移動中. */
    FAN_OUTGOING_RIGHT,

    FAN_50_STANDING,

    FAN_50_KUSSHIN,

    IDLE_LEFT,

    IDLE_RIGHT,

    IDLE_AKUSHU_LEFT,

    IDLE_AKUSHU_RIGHT,

    /** 背景. */
    BACKGROUND,

    /** 進化. */
    SHINKA_IDLE_RIGHT,

    /**
     * Ordinals follow declaration order, so a new constant inserted here shifts the ordinal of
     * every later one.
     */
    MONEY
}
