package jp.lorvavo.nagisa.android.polygongirl.model;

import android.content.Context;

import jp.lorvavo.nagisa.android.polygongirl.R;

/**
 * Resource ids of the idle for each stage.
 */
public class Idle {
    /**
     * String.
     */
    private static final String TYPE_STRING = "string";
    /**
     * Drawable.
     */
    private static final String TYPE_DRAWABLE = "drawable";
    /**
     * integer.
     */
    private static final String TYPE_INTEGER = "integer";

    /**
     * Same format as RESOURCE_ALBUM_TITLE.
     */
    private static final String RESOURCE_NAME = "stage%d_name";
    /**
     * Format of resource id of explanation,
     * refered by R.string id.
     * R.string is accessable with TYPE_STRING.
     */
    private static final String RESOURCE_DESCRIPTION = "stage%d_description";

    /**
     * Format of resource id of the money of the stage,
     * refered by R.integer id.
     * R.integer is accessable with TYPE_INTEGER.
     */
    private static final String RESOURCE_MONEY = "stage%d_money";

    /**
     * Format of resource id of left image of the idle.
     * R.drawable is accesable with TYPE_DRAWABLE.
     */
    private static final String RESOURCE_LEFT = "stage%d_left";

    /**
     * Format of resource id of right image of the idle.
     * R.drawable is accesable with TYPE_DRAWABLE.
     */
    private static final String RESOURCE_RIGHT = "stage%d_right";

    /**
     * Format of resource id of left handshake image of the idle.
     * R.drawable is accesable with TYPE_DRAWABLE.
     */
    private static final String RESOURCE_HANDSHAKE_LEFT = "stage%d_action_left";

    /**
     * Format of resource id of right handshake image of the idle.
     * R.drawable is accesable with TYPE_DRAWABLE.
     */
    private static final String RESOURCE_HANDSHAKE_RIGHT = "stage%d_action_right";

    /**
     * Format of resource id of the album image of the idle,
     * refered by R.drawable id.
     */
    private static final String RESOURCE_ALBUM = "stage%d_right";

    /**
     * Same name as RESOURCE_NAME, but setIds looks it up with TYPE_DRAWABLE, so it only resolves
     * to a drawable named stage%d_name, and to 0 if there is none.
     */
    private static final String RESOURCE_ALBUM_TITLE = "stage%d_name";


    /**
     * R.integer id of the money.
     */
    private int moneyId;

    /**
     * Current stage.
     */
    private int stage;

    /**
     * Drawable id of the left handshake image.
     */
    private int handShakeLeftImageId;

    /**
     * Drawable id of the right handshake image.
     */
    private int handShakeRightImageId;

    /**
     * Drawable id of the idle facing the right.
     */
    private int rightImageId;
    /**
     * Drawable id of the idle facing the left.
     */
    private int leftImageId;

    /**
     * Drawable id of the album image.
     */
    private int albumImageId;
    /**
     * Drawable id of the album title.
     */
    private int albumTitleId;

    /**
     * R.string refered by R.string id.
     */
    private int nameId;

    /**
     * Drawable id of the right image of the next stage.
     * 0 if there is no next stage.
     */
    private int nextLevelImageId;

    /**
     * True if you can't get any pictures and explanations.
     * Basically, this is for the question placeholder.
     */
    private boolean isUnknown = false;


    /**
     * R.string refered by R.string id.
     */
    private int descriptionId;

    /**
     * Current money.
     */
    private int currentMoney = 0;

    /**
     * True when stage + 1 has no stage%d_right drawable; set by setIds.
     */
    private boolean isGameCleared;

    /**
     * Constructor for stage.
     *
     * @param stage int.
     */
    public Idle(final Context context, final int stage) {
        this.setStage(context, stage);
    }

    /**
     * Constructor for Idle class only for question.
     *
     * @param isUnknown boolean.
     */
    private Idle(final boolean isUnknown) {
        // Used only for the shared question instance. setIds is never called, so stage and every
        // id stay 0 and isGameCleared stays false. Only getAlbumImageId substitutes a placeholder.
        this.isUnknown = isUnknown;
    }

    /**
     * Return the resource id built from the key format and the current stage.
     * For example, stage 1 and RESOURCE_NAME resolve to stage1_name.
     *
     * @param type String.
     * @param key String.
     * @return int.
     */
    private int getResource(final Context context, final String type, final String key) {
        String pkgName = context.getPackageName();
        // Formats with this.stage, so stage must be assigned before any lookup.
        return context.getResources().getIdentifier(String.format(key, this.stage), type, pkgName);
    }

    /**
     * Same lookup for an explicit stage; used to probe the next stage.
     */
    private int getResource(final Context context, final String type, final String key, final int newStage) {
        String pkgName = context.getPackageName();
        return context.getResources().getIdentifier(String.format(key, newStage), type, pkgName);
    }

    /**
     * Set pictures and explanations.
     * Basically you refer to app's resource as Bitmap, String.
     */
    private void setIds(final Context context) {
        this.nameId = this.getResource(context, TYPE_STRING, RESOURCE_NAME);
        this.descriptionId = this.getResource(context, TYPE_STRING, RESOURCE_DESCRIPTION);
        this.moneyId = this.getResource(context, TYPE_INTEGER, RESOURCE_MONEY);

        this.rightImageId = this.getResource(context, TYPE_DRAWABLE, RESOURCE_RIGHT);
        this.leftImageId = this.getResource(context, TYPE_DRAWABLE, RESOURCE_LEFT);
        this.handShakeRightImageId = this.getResource(context, TYPE_DRAWABLE, RESOURCE_HANDSHAKE_RIGHT);
        this.handShakeLeftImageId = this.getResource(context, TYPE_DRAWABLE, RESOURCE_HANDSHAKE_LEFT);
        // RESOURCE_ALBUM equals RESOURCE_RIGHT, so albumImageId is always the same id as
        // rightImageId.
        this.albumImageId = this.getResource(context, TYPE_DRAWABLE, RESOURCE_ALBUM);
        this.albumTitleId = this.getResource(context, TYPE_DRAWABLE, RESOURCE_ALBUM_TITLE);

        // Stage 3 probes stage4_right. A result of 0 means there is no next stage, which counts as
        // the game being cleared.
        this.nextLevelImageId = this.getResource(context, TYPE_DRAWABLE, RESOURCE_RIGHT, this.stage + 1);
        this.isGameCleared = this.nextLevelImageId == 0;
    }


    /**
     * Sets current stage and refreshes the resource ids.
     *
     * @param stage int.
     */
    public void setStage(final Context context, final int stage) {
        // Must precede setIds, which reads this.stage. currentMoney is left unchanged when the
        // stage changes.
        this.stage = stage;
        this.setIds(context);
    }

    /**
     * Return the singleton Idle instance for Idle question.
     *
     * @return Idle.
     */
    public static Idle getQuestion() {
        // Every call returns the same shared instance.
        return question;
    }

    /**
     * Return current stage.
     *
     * @return int.
     */
    public int getStage() {
        return stage;
    }

    /**
     * Return the current nameId.
     *
     * @return int.
     */
    public int getNameId() {
        return nameId;
    }

    /**
     * Return the current descriptionId of your current stage.
     *
     * @return int.
     */
    public int getDescriptionId() {
        return descriptionId;
    }

    /**
     * Return the integer resource id of the money of the stage.
     *
     * @return int.
     */
    public int getMoneyId() {
        return moneyId;
    }

    /**
     * This method returns the right-facing image of the idle,
     * which is referred by drawable's id
     * @return drawable resource id (int)
     */
    public int getRightImageId() {
        return rightImageId;
    }


    /**
     * Getter for left-facing image.
     *
     * @return left-facing image resource.
     */
    public int getLeftImageId() {
        return leftImageId;
    }

    /**
     * Get a right-facing handshake image of the idle.
     *
     * @return drawable id.
     */
    public int getHandShakeRightImageId() {
        return handShakeRightImageId;
    }

    /**
     * Get a left-facing handshake image of the idle.
     *
     * @return drawable id.
     */
    public int getHandShakeLeftImageId() {
        return handShakeLeftImageId;
    }

    /**
     * Getter for album image.
     *
     * @return album image resource.
     */
    public int getAlbumImageId() {
        // The question instance shows the album_question placeholder; every other instance returns
        // its stage's album drawable.
        return this.isUnknown ? R.drawable.album_question : this.albumImageId;
    }

    /**
     * Return the right image of the next stage, 0 if there is none.
     *
     * @return nextLevelImageId.
     */
    public int getNextLevelImageId() {
        return this.nextLevelImageId;
    }

    /**
     * If it is an unknown IDLE,
     * this method returns true;
     *
     * @return boolean
     */
    public boolean isUnknown() {
        return isUnknown;
    }

    /**
     * Return current money.
     *
     * @return int.
     */
    public int getCurrentMoney() {
        return currentMoney;
    }

    /**
     * Set the currentMoney.
     *
     * @param money int.
     */
    public void setCurrentMoney(final int money) {
        // On the shared question instance this value is seen by every caller.
        this.currentMoney = money;
    }

    /**
     * Return true if there is no next stage.
     *
     * @return boolean true if game has cleared.
     */
    public boolean isGameCleared() {
        return this.isGameCleared;
    }

    public int getAlbumTitleId() {
        return albumTitleId;
    }

    /**
     * Created once when the class is initialized.
     */
    public static final Idle question = new Idle(true);
}
