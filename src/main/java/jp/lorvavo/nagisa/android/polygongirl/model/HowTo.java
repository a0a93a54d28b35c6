package jp.lorvavo.nagisa.android.polygongirl.model;

import android.content.Context;

/**
 * HowTo explanation text.
 *
 * R.string.how_to_text_x shows the explanation text and R.drawable.howto_x its image.
 *
 */
public class HowTo {

    /**
     * how_to_text_ * shows the explanation text.
     */
    private static final String TYPE_STRING = "string";

    /**
     * howto_ * shows their image as drawable.
     */
    private static final String TYPE_DRAWABLE = "drawable";

    /**
     * Format of resource id of guide text.
     */
    private static final String RESOURCE_HOW_TO_TEXT = "how_to_text_%d";

    /**
     * Format of resource id of Picture,
     * which means the explanation visually.
     */
    private static final String RESOURCE_HOW_TO_PIC = "howto_%d";

    /**
     * The id for drawable.
     */
    private int picId;

    /**
     * The id for explanation text.
     */
    private int guideText;

    /**
     * Constructor.
     *
     * @param stage int.
     */
    public HowTo(final Context context, final int stage) {
        // Ids are resolved once here and never refreshed.
        this.setHowTo(context, stage);
    }

    /**
     * Set strings or drawable.
     *
     * @param stage int.
     */
    private void setHowTo(final Context context, final int stage) {
        this.picId = this.getResourceId(context, TYPE_DRAWABLE, RESOURCE_HOW_TO_PIC, stage);
        this.guideText = this.getResourceId(context, TYPE_STRING, RESOURCE_HOW_TO_TEXT, stage);
    }

    /**
     * Return the actual resource id refered by type and format and stage number.
     *
     * @param type String.
     * @param format String.
     * @param stage int.
     * @return int.
     */
    private int getResourceId(final Context context, final String type, final String format, final int stage) {
        String pkgName = context.getPackageName();
        // For example, stage 3 and "howto_%d" resolve to howto_3. getIdentifier returns 0 when no
        // resource matches, so a missing stage yields 0 rather than an exception.
        return context.getResources().getIdentifier(String.format(format, stage), type, pkgName);
    }

    public int getPicId() {
        return picId;
    }

    public int getGuideText() {
        return guideText;
    }
}
