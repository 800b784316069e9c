/*
 * Extends the width-filling image view with a slot for the banner settings that belong to the
 * picture it shows. setSettingData stores the settings and getBannerData reads them back. The
 * inherited image setters are kept but marked deprecated.
 */
package jp.co.obnoto.expoapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;

import jp.co.obnoto.expoapp.data.BannerSettingList;

public class BannerImageView extends ExpandingWidthImageView {

    /*
     * (non-Javadoc)
     *
     * @see
     * android.widget.ImageView#setImageDrawable(android.graphics.drawable.
     * Drawable)
     */
    @Deprecated
    @Override
    public void setImageDrawable(Drawable drawable) {
        // Though deprecated, this still forwards unchanged to ImageView, so the parent's resizing
        // in onSizeChanged still works on the drawable.
        super.setImageDrawable(drawable);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ImageView#setImageResource(int)
     */
    @Deprecated
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.ImageView#setImageURI(android.net.Uri)
     */
    @Deprecated
    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
    }

    /**
     * Keeps the reference as passed; a later call replaces it, and null is accepted.
     */
    public void setSettingData(BannerSettingList bannerSettingList) {
        this.banner = bannerSettingList;
    }

    public BannerSettingList getBannerData() {
        // Null until setSettingData has been called.
        return banner;
    }

    private BannerSettingList banner;

    /**
     * コンストラクタ
     *
     * @param context
     * @param attrs
     */
    public BannerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
