/*
 * Parses a banner JSON text for one language into a list of banner entries and a per-banner
 * display time, then hands the entries out one at a time in a repeating cycle. The constructor
 * only stores the text. Nothing is parsed until initLanguage runs, so it must be called before
 * getNextBanner, getBanner or getShowTime return anything useful. getNextBanner and isLast share
 * currentBannerIndex, which walks the list and goes back to zero after the end.
 */
package jp.co.obnoto.expoapp.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.obnoto.expoapp.util.Logs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナーJSONの解析データ
 *
 */
public class BannerSetting {
    private static final String TAG = BannerSetting.class.getSimpleName();
    /** バナーJSON全文 */
    private String json;
    /** 次に表示するバナーの位置 */
    private int currentBannerIndex;
    /** バナー個別設定データ */
    private List<BannerSettingList> banner;
    /** バナー表示時間（ミリ秒） */
    private long showTime;

    /**
     * コンストラクタ
     *
     * @param json
     *            バナーJSON全文
     */
    public BannerSetting(String json) {
        this.json = json;
    }

    /**
     * 読み込んだ言語で解析をする
     *
     */
    public void initLanguage(String languageCode) {
        if (json != null) {
            try {
                // Expects banner.contents.<languageCode> to be an array. A missing level or
                // language key raises JSONException, which is caught below, and banner and
                // showTime keep their earlier values.
                JSONObject parentJson = new JSONObject(json).getJSONObject("banner");
                JSONObject langObject = parentJson.getJSONObject("contents");
                JSONArray bannerArray = langObject.getJSONArray(languageCode);
                List<BannerSettingList> bannerList = new ArrayList<>();
                for (int i = 0; i < bannerArray.length(); i++) {
                    JSONObject object = bannerArray.getJSONObject(i);
                    BannerSettingList setting = new BannerSettingList();
                    setting.setBannerUrl(object.getString("bannerUrl"));
                    setting.setLinkUrl(object.getString("linkUrl"));
                    setting.setBannerId(object.getString("bannerId"));
                    // innerView is optional. When it is absent or not a boolean, the setter is
                    // skipped and the entry keeps whatever value BannerSettingList starts with.
                    try {
                        setting.setInnerView(object.getBoolean("innerView"));
                    } catch (Exception e) {
                        // 項目がなければなにもしない
                    }
                    bannerList.add(setting);
                }
                banner = bannerList;
                // BannerShowTime is read as a string of seconds, so "5" gives 5000 ms. banner has
                // already been replaced at this point. A non-numeric string throws
                // NumberFormatException, which the JSONException catch does not handle.
                showTime = Long.parseLong(parentJson.getString("BannerShowTime")) * 1000; // milli seconds
                String switchPattern = parentJson.getString("BannerSwitchPattern");
                Logs.v(TAG, "SwitchPattern:" + switchPattern);
                // Only pattern "0" randomizes the order, and any other value keeps the JSON order.
                // currentBannerIndex is not reset here, so a re-parse keeps the old position.
                if (switchPattern.equals("0")) {
                    shuffle();
                }
            } catch (JSONException e) {
                Logs.trace(TAG, e);
            }
        }
    }

    /**
     * 次のバナーを取得する
     *
     * 最後まで到達した場合は再度最初から。
     *
     * @return 次のバナー設定項目
     */
    public BannerSettingList getNextBanner() {
        // Returns the entry at the current index and then advances the index, going back to 0
        // after the last entry. With 3 entries, index 2 returns the third and sets the index to 0.
        // An empty list throws IndexOutOfBoundsException.
        BannerSettingList setting = banner.get(currentBannerIndex);
        if (currentBannerIndex < banner.size() - 1) {
            currentBannerIndex++;
        } else {
            currentBannerIndex = 0;
        }
        return setting;
    }

    /**
     * バナー設定項目の取得
     *
     * @return バナー設定項目のList
     */
    public List<BannerSettingList> getBanner() {
        return banner;
    }

    /**
     * バナーの並びを3回シャッフルする
     */
    private void shuffle() {
        for (int i = 0; i < 3; i++) {
            Collections.shuffle(banner);
        }
    }

    /**
     * 最後のバナーかを示す
     *
     * @return true: 最後のバナー / false: 最後のバナーでない
     */
    public boolean isLast() {
        // True whenever the index is 0. That holds both before the first getNextBanner call and
        // right after the last entry was returned and the index went back to 0.
        if (currentBannerIndex == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * バナー1つあたりの表示時間の取得
     *
     * @return バナー1つあたりの表示時間（ミリ秒）
     */
    public long getShowTime() {
        return showTime;
    }

    /**
     * 元となるJSON全文を返す
     */
    public String getJson() {
        return json;
    }
}
