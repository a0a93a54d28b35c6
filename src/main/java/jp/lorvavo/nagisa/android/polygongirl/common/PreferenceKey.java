/*
 * Names of the shared-preferences file and of the keys stored in it, shared so that readers and
 * writers use the same strings.
 */
package jp.lorvavo.nagisa.android.polygongirl.common;

public interface PreferenceKey {
    String PREFERENCE_NAME = "nagisa_49th_girl";

    String IS_FIRST_BOOT = "is_first_boot";
    String LAST_ADD_TIME = "last_captured_time";
    String IS_CLEARED = "is_cleared";
    String SOUND = "sound";
    String CURRENT_STAGE = "current_stage";

    /**
     * Looks like a key prefix rather than a full key, since it ends in an underscore, with the
     * distinguishing suffix appended by callers.
     */
    String OTAKU_POSITION = "otaku_position_";

    String NUM_FAN_ON_STAGE = "num_fan_on_stage";
    String NUM_50FAN_ON_STAGE = "num_50fan_on_stage";
    String NUM_TOTAL_CAPTURED = "num_total_captured";
}
