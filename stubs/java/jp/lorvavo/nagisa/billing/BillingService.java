/*
 * Stand-in for the app store's billing service: no store is reached and no money moves. It gives
 * each product its price and answers every purchase unpaid. Only a test's own call to
 * setPaidForTest makes it answer paid.
 */
package jp.lorvavo.nagisa.billing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public final class BillingService {

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    private static final Map<String, String> PRICES = new HashMap<String, String>();
    static {
        PRICES.put("pr_flyers", "¥100");
        PRICES.put("pr_radio", "¥300");
        PRICES.put("pr_tv", "¥500");
    }

    private static boolean paidForTest;

    private BillingService() {
    }

    public static String getPrice(String productId) {
        return PRICES.get(productId);
    }

    public static void purchase(final String productId, final PurchaseListener listener) {
        final boolean paid = paidForTest && PRICES.containsKey(productId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(productId, paid);
            }
        });
    }

    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }
}
