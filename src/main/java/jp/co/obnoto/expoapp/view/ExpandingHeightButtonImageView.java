/*
 * Keeps ButtonImageView's pressed-state image behaviour and, on every size change, sets the layout
 * width so the image fills the new height at its original aspect ratio.
 */
package jp.co.obnoto.expoapp.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;

public class ExpandingHeightButtonImageView extends ButtonImageView {

	
	public ExpandingHeightButtonImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAdjustViewBounds(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// 高さに合わせて縦横比を保ったまま拡大・縮小する
		try {
			int mImageWidth = getDrawable().getIntrinsicWidth();
			int mImageHeight = getDrawable().getIntrinsicHeight();
			// Example: a 100x40 image in a view 80 high gives ratio 2.0, so the layout width
			// becomes 200 while the height stays 80; any exception, such as no drawable being set,
			// is swallowed and the size is left as it was.
			float mHeightRatio = (float) h / mImageHeight;
			
			Matrix mMatrix = getImageMatrix();
			mMatrix.postScale(mHeightRatio, mHeightRatio);
	
			getLayoutParams().width = (int) (mImageWidth * mHeightRatio);
			getLayoutParams().height = h;
			
			invalidate();
		} catch (Exception e) {
		}
	}

}
