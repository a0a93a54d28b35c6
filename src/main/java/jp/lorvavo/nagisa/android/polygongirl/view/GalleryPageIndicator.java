/*
 * Draws a row of heart icons as a page indicator, showing the icon at the current position as
 * active. Icon width, height and spacing come from XML attributes and are multiplied by the
 * display density. setSize and setPosition only change fields and call neither invalidate nor
 * requestLayout.
 */
package jp.lorvavo.nagisa.android.polygongirl.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import jp.lorvavo.nagisa.android.polygongirl.R;

public class GalleryPageIndicator extends View {

	private int width;
	private int height;

	private float density;
	private int space;

	private int mSize;
	private int mPosition;

	public GalleryPageIndicator(Context context, AttributeSet attributeSet,
			int defStyle) {
		super(context, attributeSet, defStyle);

		if (attributeSet != null) {
			// Read with a null namespace, so a plain width="12" is used, not android:width; any
			// missing attribute stays 0.
			width = attributeSet.getAttributeIntValue(null, "width", 0);
			height = attributeSet.getAttributeIntValue(null, "height", 0);
			space = attributeSet.getAttributeIntValue(null, "space", 0);
		}

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);

		// Example: with width 10, space 4 and density 2, icon i is drawn at x = 28 * i pixels.
		density = metrics.density;

	}

	public GalleryPageIndicator(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public GalleryPageIndicator(Context context) {
		this(context, null, 0);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Bitmaps are drawn unscaled at the top edge; width only sets the distance between icons.
		for (int i = 0; i < mSize; i++) {
			if (i == mPosition) {
				canvas.drawBitmap(getIndicatorActive(), (width + space) * i
						* density, 0, null);
			} else {
				canvas.drawBitmap(getIndicatorInActive(), (width + space) * i
						* density, 0, null);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the measure specs. Example: 5 pages, width 10, space 4 and density 2 give a
		// width of 140 pixels, trailing space included.
		setMeasuredDimension((int) (mSize * (width + space) * density),
				(int) (height * density));
	}

	public void setSize(int size) {
		mSize = size;
	}

	public void setPosition(int position) {
		mPosition = position;
	}

	private Bitmap getIndicatorActive() {
		return BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_hart_on);
	}

	private Bitmap getIndicatorInActive() {
		return BitmapFactory.decodeResource(getResources(),
				R.drawable.icon_hart_off);
	}

}
