/*
 * Tests the PR shop reached from the stage's PR button. Purchases are confirmed through a dialog,
 * and their outcome is set by BillingService's static paid flag. Each test starts with four fans
 * on stage, opens the shop from the stage and presses a product's buy button, then reads the fan
 * count, the toast and the last analytics hit.
 */
package jp.lorvavo.nagisa.android.polygongirl;

import static jp.lorvavo.nagisa.android.polygongirl.StageTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import jp.lorvavo.nagisa.android.polygongirl.ui.pr.AdvertiseActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.billing.BillingService;

/**
 * The PR shop (job 8), reached from the stage's PR button, buying through the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopTest {

    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("nagisa_49th_girl", Context.MODE_PRIVATE);
        // Four fans to start, so a purchase's effect shows as the difference from 4.
        pref.edit().putBoolean("is_first_boot", false).putInt("num_fan_on_stage", 4).commit();
    }

    @After
    public void tearDown() {
        // The paid flag is static in BillingService, so it is cleared after each test to keep it
        // from reaching the next one.
        BillingService.setPaidForTest(false);
    }

    private AdvertiseActivity openShop() throws Exception {
        MainActivity stage = Host.start(MainActivity.class, new Intent());
        tap(stage.findViewById(R.id.main_nav_pr), 1, 1);
        // The activity the PR tap started is cast to the shop.
        return (AdvertiseActivity) Host.follow(stage);
    }

    /**
     * product is the row index. The row view is built fresh from the adapter and its buy button
     * pressed, then the latest dialog's positive button confirms the purchase.
     */
    private void buy(AdvertiseActivity shop, int product) {
        ListView list = (ListView) shop.findViewById(R.id.pr_list);
        list.getAdapter().getView(product, null, list).findViewById(R.id.list_pr_buy).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void theShopListsTheProductsAndAnUnpaidPurchaseAddsNothing() throws Exception {
        AdvertiseActivity shop = openShop();
        ListView list = (ListView) shop.findViewById(R.id.pr_list);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) first.findViewById(R.id.list_pr_fan_wrap)).getText().toString().contains("10"));
        assertEquals("¥100", ((TextView) first.findViewById(R.id.list_pr_value)).getText().toString());

        // Without the paid flag the purchase fails with the failed-message toast, and the count
        // stays at 4.
        buy(shop, 2);
        assertEquals(shop.getString(R.string.pr_message_error_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(4, pref.getInt("num_fan_on_stage", 0));

        tap(shop.findViewById(R.id.pr_back), 1, 1);
        assertTrue(shop.isFinishing());
    }

    @Test
    public void aPaidPurchaseAddsTheProductsFans() throws Exception {
        AdvertiseActivity shop = openShop();
        BillingService.setPaidForTest(true);
        // Row 1 is worth 50 fans, so 4 + 50 = 54. The last analytics hit records the purchase with
        // event category buy and action pr_radio.
        buy(shop, 1);
        assertEquals(54, pref.getInt("num_fan_on_stage", 0));
        assertEquals(shop.getString(R.string.pr_purchased_otaku, 50), ShadowToast.getTextOfLatestToast());
        Map<String, String> hit = EasyTracker.getInstance(shop).getHits().get(EasyTracker.getInstance(shop).getHits().size() - 1);
        assertEquals("buy", hit.get("&ec"));
        assertEquals("pr_radio", hit.get("&ea"));
    }
}
