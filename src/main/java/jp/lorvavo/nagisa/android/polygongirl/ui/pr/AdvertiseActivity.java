/*
 * Lists the three PR products, priced by BillingService and ordered by Advertise's comparator.
 * Tapping a row's buy button opens a confirmation, and accepting it starts the purchase. A paid
 * result adds the product's fan count to the stored fans on stage, sends an analytics event and
 * shows a toast. The back button scales up while pressed and closes the screen on release.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.pr;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.model.Advertise;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.billing.BillingService;

/**
 * PR shop: each product brings its fans to the stage once it is paid for.
 */
public class AdvertiseActivity extends BaseFragmentActivity {

	/**
	 * The index plus one becomes the number given to each Advertise, so pr_flyers gets 1, pr_radio
	 * 2 and pr_tv 3.
	 */
	private static final String[] PRODUCT_IDS = { "pr_flyers", "pr_radio", "pr_tv" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_advertise);

		List<Advertise> products = new ArrayList<Advertise>();
		for (int i = 0; i < PRODUCT_IDS.length; i++) {
			Advertise advertise = new Advertise(this, i + 1, PRODUCT_IDS[i]);
			// The price is read once, when the screen is created, and that same text appears in
			// the row and in the confirmation.
			advertise.setValue(BillingService.getPrice(PRODUCT_IDS[i]));
			products.add(advertise);
		}
		// The rows show the comparator's order, not the order of PRODUCT_IDS.
		Collections.sort(products, new Advertise.AdvertiseComparator());

		ListView list = (ListView) findViewById(R.id.pr_list);
		// The layout id passed is 0 because getView inflates list_advertise itself and never uses
		// the adapter's default row.
		list.setAdapter(new ArrayAdapter<Advertise>(this, 0, products) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A recycled row is reused, and its buy listener is set again on every bind so it
				// targets this position's product, not the product the row showed before.
				View view = convertView != null ? convertView
						: getLayoutInflater().inflate(R.layout.list_advertise, parent, false);
				final Advertise advertise = getItem(position);
				((ImageView) view.findViewById(R.id.list_pr_image)).setImageResource(advertise.getResourceId());
				((TextView) view.findViewById(R.id.list_pr_fan_wrap)).setText(
						advertise.getTitle() + "\n" + getString(R.string.pr_fan, advertise.getNum()));
				((TextView) view.findViewById(R.id.list_pr_value)).setText(advertise.getValue());
				view.findViewById(R.id.list_pr_buy).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirm(advertise);
					}
				});
				return view;
			}
		});

		Button back = (Button) findViewById(R.id.pr_back);
		back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// Scales from 70% to full size around the view's centre over 400 ms;
					// setFillAfter keeps the final scale after the animation ends.
					ScaleAnimation scaleAnime = new ScaleAnimation(0.7f, 1f, 0.7f, 1f, v.getWidth() / 2, v.getHeight() / 2);
					scaleAnime.setDuration(400);
					scaleAnime.setFillAfter(true);
					scaleAnime.startNow();
					v.startAnimation(scaleAnime);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					finish();
					return true;
				}
				// Returning false for the press lets the button's own touch handling consume it,
				// so the release still reaches this listener.
				return false;
			}
		});
	}

	/**
	 * The message names the product and its price; the negative button has no listener, so it only
	 * closes the dialog.
	 */
	private void confirm(final Advertise advertise) {
		new AlertDialog.Builder(this)
				.setTitle(R.string.pr_confirm_dialog_title)
				.setMessage(getString(R.string.pr_confirm, advertise.getTitle(), advertise.getValue()))
				.setPositiveButton(R.string.pr_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						buy(advertise);
					}
				})
				.setNegativeButton(R.string.button_label_close, null)
				.show();
	}

	private void buy(final Advertise advertise) {
		BillingService.purchase(advertise.getProductId(), new BillingService.PurchaseListener() {
			@Override
			public void onPurchaseFinished(String productId, boolean paid) {
				// An unpaid result shows an error toast and leaves the stored fan count unchanged.
				if (!paid) {
					Toast.makeText(AdvertiseActivity.this, R.string.pr_message_error_failed, Toast.LENGTH_LONG).show();
					return;
				}
				SharedPreferences pref = SharedPreferencesCompat.getSharedPreferences(AdvertiseActivity.this,
						PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE);
				// Read, add and write back: for example, 5 fans on stage plus a product with 10
				// fans stores 15. An unset count starts at 0, and commit writes synchronously.
				pref.edit().putInt(PreferenceKey.NUM_FAN_ON_STAGE, pref.getInt(PreferenceKey.NUM_FAN_ON_STAGE, 0) + advertise.getNum()).commit();
				// Records the product id that the billing callback reports.
				sendAnalyticsEvent(CATEGORY_BUY_ITEM, productId, null, null);
				Toast.makeText(AdvertiseActivity.this, getString(R.string.pr_purchased_otaku, advertise.getNum()),
						Toast.LENGTH_LONG).show();
			}
		});
	}
}
