package jp.lorvavo.nagisa.android.polygongirl.model;

import android.content.Context;
import android.content.res.Resources;

import java.util.Comparator;

/**
 * Model for a billing product.
 */
public class Advertise {
    /**
     * Title for products.
     */
    private final String title;
    /**
     * Resource number, which is also the order used by the comparator.
     * Resources are named as `billing%d_*`.
     */
    private int resourceNo;
    /**
     * Value set for the product after creation.
     */
    private String value;
    /**
     * Resource id for an image.
     */
    private final int resourceId;
    /**
     * Product id for billing.
     */
    private final String productId;
    /**
     * Number read from the `billing%d_otaku` integer resource.
     */
    private final int num;

    /**
     * Constructor.
     *
     * @param context Context.
     * @param resourceNo int. Resource number.
     * @param productId Product.
     */
    public Advertise(final Context context, final int resourceNo, final String productId) {
        String packageName = context.getPackageName();
        Resources res = context.getResources();
        this.resourceNo = resourceNo;
        // getIdentifier returns 0 when no drawable matches, so resourceId is 0 for a missing icon
        // instead of throwing.
        this.resourceId = res.getIdentifier(String.format("billing%d_icon", resourceNo), "drawable", packageName);
        // Unlike the icon, a missing name or otaku resource makes this lookup throw
        // Resources.NotFoundException, so construction fails.
        this.title = res.getString(res.getIdentifier(String.format("billing%d_name", resourceNo), "string", packageName));
        this.num = res.getInteger(res.getIdentifier(String.format("billing%d_otaku", resourceNo), "integer", packageName));
        this.productId = productId;
    }

    /**
     * Comparator for products.
     */
    public static class AdvertiseComparator implements Comparator<Advertise> {
        @Override
        public int compare(final Advertise adver1, final Advertise adver2) {
            // Sorts products in ascending resourceNo order, for example billing1 before billing2.
            return adver1.resourceNo - adver2.resourceNo;
        }
    }

    public String getTitle() {
        return title;
    }

    public int getNum() {
        return num;
    }

    public String getValue() {
        return value;
    }

    /**
     * value stays null until this is called.
     */
    public void setValue(final String value) {
        this.value = value;
    }

    public int getResourceId() {
        return resourceId;
    }

    public String getProductId() {
        return productId;
    }
}
