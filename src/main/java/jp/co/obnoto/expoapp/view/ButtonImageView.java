/*
 * Wraps every image given to the view, whether a resource, a bitmap or a drawable, in a
 * StateListDrawable that shows a darkened copy while pressed and the original otherwise. All three
 * setters route through setState, which calls makePressedDrawable to build the pressed image pixel
 * by pixel and then passes the combined drawable to ImageView's own setImageDrawable. Images are
 * stretched to the view's bounds by the FIT_XY scale type set in the constructor.
 */
package jp.co.obnoto.expoapp.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ButtonImageView extends ImageView {

	public ButtonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	@Override
	public void setImageResource(int resId) {
		setState(getResources().getDrawable(resId));
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		setState(new BitmapDrawable(this.getResources(), bm));
	}

	@Override
	public void setImageDrawable(Drawable normalState) {
		setState(normalState);
	}

	/**
	 * The pressed entry must be added before the empty state set, because StateListDrawable picks
	 * the first matching entry and an empty set matches every state.
	 */
	void setState(Drawable normalState) {

		StateListDrawable d = new StateListDrawable();

		Drawable pressedState = makePressedDrawable(getContext(), normalState);

		// pressしている状態
		d.addState(new int[] { android.R.attr.state_pressed }, pressedState);

		//Normal状態
		d.addState(new int[] {}, normalState);

		// Calls the superclass so the overridden setImageDrawable does not wrap the list a second
		// time.
		super.setImageDrawable(d);

	}

	/**
	 * 押下状態用に暗くしたDrawableを作成する。失敗時は元のDrawableを返す。
	 */
	static Drawable makePressedDrawable(Context context, Drawable d) {

		try {
			Bitmap enable_bmp = null;
			if (d instanceof BitmapDrawable) {

				enable_bmp = ((BitmapDrawable) d).getBitmap();

			} else {

				enable_bmp = getBitmap(d);
			}

			// The intrinsic size fixes the pixel buffer, so a drawable without one reports -1, the
			// array or bitmap creation throws, and the original drawable is returned.
			int w = d.getIntrinsicWidth();
			int h = d.getIntrinsicHeight();

			int[] buf_pix = new int[w * h];
			enable_bmp.getPixels(buf_pix, 0, w, 0, 0, w, h);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int buf_color = buf_pix[y * w + x];
					int a = Color.alpha(buf_color);
					int r = Color.red(buf_color);
					int g = Color.green(buf_color);
					int b = Color.blue(buf_color);
					// Each colour channel drops by 128 and clamps at 0 while alpha is kept, e.g.
					// (200,100,50) becomes (72,0,0).
					int offset = 128;

					buf_pix[y * w + x] = Color.argb(a, Math.max(r - offset, 0), Math.max(g - offset, 0),
							Math.max(b - offset, 0));
				}
			}
			Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			result.setPixels(buf_pix, 0, w, 0, 0, w, h);

			d = new BitmapDrawable(context.getResources(), result);
		} catch (Exception e) {
		}

		return d;
	}

	/**
	 * Drawableをbitmapに変換
	 */
    static Bitmap getBitmap(Drawable d) {

		// Renders the drawable at its intrinsic size onto a new ARGB_8888 bitmap; setBounds is
		// needed because draw paints into the drawable's bounds.
		int width = d.getIntrinsicWidth();
		int height = d.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        d.setBounds(0, 0, width, height);
        d.draw(canvas);

        return bitmap;
    }
}
