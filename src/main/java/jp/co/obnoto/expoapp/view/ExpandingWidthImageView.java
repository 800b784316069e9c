/*
 * Stretches an image across the view's width and sets the view's height from the drawable's aspect
 * ratio. The constructor turns on bound adjustment and FIT_XY, and each size change recomputes the
 * scale and the layout height.
 */
package jp.co.obnoto.expoapp.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ExpandingWidthImageView extends ImageView {

    
    public ExpandingWidthImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_XY);

    }



    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        // 幅に合わせて縦横比を保ったまま拡大・縮小する
        try {
                        
            // Any exception in this block, such as getDrawable returning null because no image is
            // set, is caught and ignored, leaving the size as measured.
            int intrinsicWidth = getDrawable().getIntrinsicWidth();
            int intrinsicHeight = getDrawable().getIntrinsicHeight();
        
            // The scale maps the drawable's width onto the new view width. For w 720 and a 360 by
            // 120 drawable it is 2.0, giving a height of 240.
            float factor = (float)w/intrinsicWidth;
            
            Matrix mMatrix = getImageMatrix();
            mMatrix.postScale(factor, factor);
            
            getLayoutParams().width = w;
            getLayoutParams().height = (int)(intrinsicHeight*factor);
            
            invalidate();
        } catch (Exception e) {
        }
    }

}
