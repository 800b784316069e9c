/*
 * Holds one banner's settings as a mutable bean. Each field has a getter and setter that store
 * values as given, with no checks, so unset URLs and IDs stay null.
 */
package jp.co.obnoto.expoapp.data;

/**
 * バナー個別の設定データ
 */
public class BannerSettingList {

    /** バナー画像のURL */
    private String bannerUrl;
    /** バナーのリンク先URL */
    private String linkUrl;
    /** バナーID */
    private String bannerId;
    /** リンク先をアプリ内で表示するか */
    private boolean innerView;

    public String getBannerUrl() {
        return bannerUrl;
    }

    public void setBannerUrl(String bannerUrl) {
        this.bannerUrl = bannerUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getBannerId() {
        return bannerId;
    }

    public void setBannerId(String bannerId) {
        this.bannerId = bannerId;
    }

    /**
     * Returns false unless setInnerView(true) was called, since a boolean field starts as false.
     */
    public boolean isInnerView() {
        return innerView;
    }

    public void setInnerView(boolean innerView) {
        this.innerView = innerView;
    }
}
