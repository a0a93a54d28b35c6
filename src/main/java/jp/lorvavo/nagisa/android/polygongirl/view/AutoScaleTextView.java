/*
 * Refits the text whenever the text or the view size changes. Each refit starts from the size
 * captured at construction and steps down one pixel at a time until the text fits the padded width
 * or reaches minTextSize.
 */
package jp.lorvavo.nagisa.android.polygongirl.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import jp.lorvavo.nagisa.android.polygongirl.R;

/**
 * A one-line TextView that shrinks its text until it fits its width, never below minTextSize.
 */
public class AutoScaleTextView extends TextView {

	private final float preferredTextSize;
	private final float minTextSize;

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.autoScaleTextViewStyle);
	}

	public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Read after super applies the style, so this is the size from XML or style. Because every
		// refit starts here, the text can grow back after being shrunk.
		preferredTextSize = getTextSize();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoScaleTextView, defStyle, 0);
		// getDimension returns pixels, and the fallback is 1 px when the attribute is absent.
		minTextSize = a.getDimension(R.styleable.AutoScaleTextView_minTextSize, 1f);
		a.recycle();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// getWidth is 0 before the first layout, so refitText returns early, and the first real
		// fit comes from onSizeChanged.
		refitText(text.toString(), getWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		refitText(getText().toString(), w);
	}

	private void refitText(String text, int width) {
		int available = width - getPaddingLeft() - getPaddingRight();
		if (available <= 0) {
			return;
		}
		// A copy is used so that trial sizes do not alter the paint the view draws with.
		Paint paint = new Paint(getPaint());
		float size = preferredTextSize;
		paint.setTextSize(size);
		// For example, with a preferred size of 30 px, a minimum of 12 px and text needing 300 px
		// in 250 px available, the size steps 29, 28 and so on until measureText is at most 250 or
		// the size reaches 12.
		while (size > minTextSize && paint.measureText(text) > available) {
			size = Math.max(minTextSize, size - 1);
			paint.setTextSize(size);
		}
		// The unit is pixels because the preferred and minimum sizes are pixel values.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
