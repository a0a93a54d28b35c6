/*
 * Turns each Idle entry of the album into a gallery page with its picture. Known entries also get
 * a title image, a description, and share buttons for LINE, Facebook and Twitter. getView fills
 * either a recycled page or a newly inflated one, and the adapter itself is the click listener for
 * every page's share buttons. onClick picks the action from the clicked button's id, and for
 * Twitter it reads the 1-based picture number stored in the button's tag.
 */
package jp.lorvavo.nagisa.android.polygongirl.ui.album;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import jp.lorvavo.nagisa.android.polygongirl.R;
import jp.lorvavo.nagisa.android.polygongirl.model.Idle;
import jp.lorvavo.nagisa.android.polygongirl.ui.share.ShareTwitterActivity;
import jp.lorvavo.nagisa.android.polygongirl.util.common.DeviceInfoUtils;
import jp.lorvavo.nagisa.android.polygongirl.util.share.LineShare;

/**
 * Passes resource id 0 to ArrayAdapter because getView is overridden and inflates its own layout.
 */
public class AlbumAdapter extends ArrayAdapter<Idle> implements View.OnClickListener {
	
	private LayoutInflater inflater;
	/**
	 * Used for the package check, string lookups and starting activities; onClick casts it to
	 * Activity, so the adapter must be built with an Activity.
	 */
	private Context context;

	public AlbumAdapter(Context context, List<Idle> objects) {
		super(context, 0, objects);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		Idle idle = getItem(position);
		// Pages handed back by the gallery are reused, so every visibility and layout choice below
		// is set again on each call.
		if (view == null) {
			view = inflater.inflate(R.layout.gallery_album, null);
		}

		ImageView idleImage = (ImageView) view.findViewById(R.id.gallery_idle);
		LinearLayout detailWrap = (LinearLayout) view.findViewById(R.id.gallery_idle_detail_wrap);
		ImageView name = (ImageView) view.findViewById(R.id.gallery_idle_name);
		TextView description = (TextView) view.findViewById(R.id.gallery_idle_description);
		ImageButton line = (ImageButton) view.findViewById(R.id.gallery_line);
		// The LINE button is hidden when that package is not installed on the device.
		if (!DeviceInfoUtils.isExistApplication(context, "jp.naver.line.android")) {
			line.setVisibility(View.INVISIBLE);
		}
		ImageButton facebook = (ImageButton) view.findViewById(R.id.gallery_facebook);
		ImageButton twitter = (ImageButton) view.findViewById(R.id.gallery_twitter);

		// New params on each call, so rules added for one entry do not carry over when a page is
		// reused for another.
		RelativeLayout.LayoutParams imageLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		Resources r = getContext().getResources();
		// Converts 10 dp to pixels; the cast truncates, e.g. density 2.0 gives 20 px and density
		// 1.33 gives 13 px on each side.
		int margin = (int)(10 * r.getDisplayMetrics().density);
		imageLayoutParams.setMargins(margin, margin, margin, margin);

		idleImage.setImageResource(idle.getAlbumImageId());

		// Placeholder entries show only the centred picture; known entries place the picture above
		// the detail block and fill in the title and description.
		if (idle.isUnknown()) {
			detailWrap.setVisibility(View.GONE);
			imageLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			idleImage.setLayoutParams(imageLayoutParams);
		} else {
			detailWrap.setVisibility(View.VISIBLE);
			imageLayoutParams.addRule(RelativeLayout.ABOVE, R.id.gallery_idle_detail_wrap);
			imageLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			idleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			idleImage.setLayoutParams(imageLayoutParams);

			name.setImageResource(idle.getAlbumTitleId());
			description.setText(idle.getDescriptionId());
		}

		line.setOnClickListener(this);
		facebook.setOnClickListener(this);
		twitter.setOnClickListener(this);

		// position + 1 is the 1-based stage number, e.g. position 0 gives 1, matching how
		// AlbumActivity numbers Idle entries from 1.
		view.setTag(new Integer(position + 1));
		// onClick reads the picture id from the clicked button
		twitter.setTag(new Integer(position + 1));

		return view;
	}
	
	@Override
	public void onClick(View v) {
		// Stays null for LINE and Facebook, which return early, and for any other id, so only the
		// Twitter case reaches startActivity.
		Intent intent = null;
		
		switch (v.getId()) {
			case R.id.gallery_line:
				try {
					// If no activity can handle the share, the exception is swallowed and the tap
					// has no effect.
					LineShare.sendTextMessage((Activity) context, 0, context.getString(R.string.share_text_photo_album));
				}
				catch (ActivityNotFoundException e) {
				}
				return;
			
			case R.id.gallery_twitter:
				intent = new Intent(context, ShareTwitterActivity.class);
				// The tag was set in getView, so this is the stage number of the page the button
				// belongs to.
				intent.putExtra("share_picture_id", (Integer)v.getTag());
				break;
			
			case R.id.gallery_facebook:
				return;
		}
		
		if (intent != null) {
			// The same album share text is sent for every picture.
			intent.putExtra("share_message", context.getString(R.string.share_text_photo_album));
			context.startActivity(intent);
		}
		
	}

}
