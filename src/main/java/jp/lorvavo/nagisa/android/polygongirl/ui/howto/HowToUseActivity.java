/*
 * Shows a six-page pager of how-to pictures and texts, with a page indicator kept in step with the
 * selected page. Back opens MainActivity while the first-boot preference is still true, and the
 * activity finishes in every case.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.howto;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.common.PreferenceKey;
import jp.lorvavo.nagisa.android.polygongirl.model.HowTo;
import jp.lorvavo.nagisa.android.polygongirl.ui.common.BaseFragmentActivity;
import jp.lorvavo.nagisa.android.polygongirl.ui.stage.MainActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.SharedPreferencesCompat;
import jp.lorvavo.nagisa.android.polygongirl.view.GalleryPageIndicator;

/**
 * How to play: pages howto_0..5 with their texts. On first boot leaving it opens the stage,
 * which clears the first boot flag; from the settings it just closes.
 */
public class HowToUseActivity extends BaseFragmentActivity {

	/**
	 * Drives both the pager count and the indicator size, so HowTo must be able to build a page
	 * for every position from 0 to 5.
	 */
	private static final int PAGE_COUNT = 6;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_to_use);

		final GalleryPageIndicator indicator = (GalleryPageIndicator) findViewById(R.id.howto_indicator);
		indicator.setSize(PAGE_COUNT);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		// Pages are created lazily: instantiateItem builds and attaches one page for a position,
		// and destroyItem detaches it, so only pages near the current one stay in the container.
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return PAGE_COUNT;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				HowTo howTo = new HowTo(HowToUseActivity.this, position);
				// The page is inflated with attachToRoot false and then added by hand, because the
				// adapter must add the view itself and return it.
				View page = getLayoutInflater().inflate(R.layout.howto_layout, container, false);
				((ImageView) page.findViewById(R.id.how_to_picture)).setImageResource(howTo.getPicId());
				((TextView) page.findViewById(R.id.how_to_text)).setText(howTo.getGuideText());
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as the key object, so an identity
				// comparison matches a page to its key.
				return view == object;
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				indicator.setPosition(position);
				// Redraws the indicator so it shows the newly selected position.
				indicator.invalidate();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The default of true means an unset flag counts as a first boot and leads to the stage.
		if (SharedPreferencesCompat.getSharedPreferences(this, PreferenceKey.PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getBoolean(PreferenceKey.IS_FIRST_BOOT, true)) {
			startActivity(new Intent(this, MainActivity.class));
		}
		// Finishing without starting MainActivity returns to whatever screen opened this one, such
		// as the settings.
		finish();
	}
}
