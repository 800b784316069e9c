package jp.co.obnoto.expoapp.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.data.SurveySetting;
import jp.co.obnoto.expoapp.setting.Constants;
import jp.co.obnoto.expoapp.setting.Constants.Contents;
import jp.co.obnoto.expoapp.util.AnaliticsManager;
import jp.co.obnoto.expoapp.util.ExpoJavascriptInterface;
import jp.co.obnoto.expoapp.util.ExpoJavascriptInterface.ShowDialogInterface;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;

import org.apache.cordova.AndroidWebView;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.IceCreamCordovaWebViewClient;

/**
 * Local HTML open activity
 *
 */
public class LocalHtmlActivity extends AbstractContentActivity implements CordovaInterface {
    private static final String TAG = LocalHtmlActivity.class.getSimpleName();

    /**
     * Extra key for an int holding one of the top-menu view ids that getHtmlUrl switches on; when
     * it is absent, Bundle.getInt yields 0, no case matches and the inner_html value is used as
     * the directory key.
     */
    public static final String INTENT_KEY_OPEN_MODE   		= "mode";
    public static final String INTENT_OPEN_INNER_HTML 		= "inner_html";
    /**
     * File path appended straight after the content directory in place of "/index.html"; no
     * separator is added between them.
     */
    public static final String INTENT_OPEN_HTML   			= "html";
    /**
     * Read only when no directory key was resolved; the value is returned as given.
     */
    public static final String INTENT_OPEN_URL        		= "url";
    /**
     * Query text added to a local URL only when the file exists, for example
     * "?position_x=120&position_y=45" taken from a map link.
     */
    public static final String INTENT_SUFFIX_PARAM    		= "suffix";
    /**
     * getHtmlUrl treats a missing value as true, which clears history once the next page finishes
     * and resets the header button.
     */
    public static final String INTENT_DISABLE_BACK    		= "back";
    /**
     * favorite flag passing To open  favoriteActivity when back button pressed
     */
    public static final String INTENT_FROM_FAVORITE         = "favorite";


    /**
     * Plugin that gets onActivityResult; set by setActivityResultCallback or
     * startActivityForResult and never cleared in this class.
     */
    protected CordovaPlugin activityResultCallback = null;
    protected boolean keepRunning = true;
    /**
     * Holds the keepRunning value saved just before a plugin starts an activity for a result.
     */
    protected boolean activityResultKeepRunning;

    /**
     * Handed to Cordova plugins through getThreadPool.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();

    /** WebView */
    private AndroidWebView web;
    /**
     * Set by clearHistoryAndDisableButton, or by onPageFinished while in survey mode; the next
     * onPageFinished clears the history and resets it.
     */
    private boolean isClearHistory;
    /**
     * Reset at the start of every getHtmlUrl call and set only when the survey page was chosen.
     */
    boolean isSurvey;

    private ExpoJavascriptInterface javascriptInterface;

    /**
     * Read once in onCreate and used as the path segment between the local HTML directory and the
     * content directory.
     */
    private String languageCode;

    /** WebViewの表示タイトル判断用 */
    private Pattern titlePattern;
    private Pattern mapPattern;
    /**
     * Finds floor map pages, where a zoom hint toast is shown.
     */
    private Pattern pinchPattern;

    /**
     * Facility (遷移先から表示切り替えようUrl:画像ID）
     */
    private static final Map<String, Integer> urlMap = new HashMap<String, Integer>() {
        private static final long serialVersionUID = 1L;
        {
            put(Contents.PARTNER.toString()  , R.drawable.p01_page_ttl);
            put(Contents.SEMINAR.toString()  , R.drawable.p02_page_ttl);
            put(Contents.NEWS.toString()     , R.drawable.p03_page_ttl);
            put(Contents.ACCESS.toString()   , R.drawable.p04_page_ttl);
            put(Contents.MAP.toString()      , R.drawable.p05_page_ttl);
            put(Contents.EXPO.toString()     , R.drawable.p06_page_ttl);
            put(Contents.SURVEY.toString()   , R.drawable.p08_page_ttl);
            // Keys are content directory names matched by setTitle and the external-URL branch;
            // forum pages reuse the seminar title image.
            put(Contents.FORUM.toString()    , R.drawable.p02_page_ttl);
        }
    };

    /** Dialog */
    private AlertDialog showDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logs.d(TAG, "onCreate >>>");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.htmlview);
        
        // Has to be set before getHtmlUrl runs below, because it forms part of every local page
        // path.
        languageCode = LanguageManager.getLanguageCode(getPreference());

        /** フルパス */
        String pattern = "file:/+" + Utils.getLocalHtmlDir(this).getPath() + "/\\w{2}/(.+?)/.+";
        pattern.replaceAll("/", "\\/");
        // Group 1 is the directory after the two-letter language segment; the lazy group stops at
        // the first slash, so ".../ja/<dir>/sub/page.html" yields "<dir>".
        titlePattern = Pattern.compile(pattern);

        // Each digit run may be empty, so "?position_x=&position_y=" still matches.
        pattern = "\\?position_x=[0-9]*&position_y=[0-9]*";
        mapPattern = Pattern.compile(pattern);

        pattern = "/map/(index.htm|default.html|special.html)";
        pinchPattern = Pattern.compile(pattern);

        // showDialogInterface is a field initializer, so it is already set by the time onCreate
        // runs.
        javascriptInterface = new ExpoJavascriptInterface(getDatabase(), getPreference(), showDialogInterface);
        web = (AndroidWebView) findViewById(R.id.htmlWebView);

        // Has to run before web.init, which takes the plugin entries, whitelist and preferences
        // that Config provides.
        Config.init(this);

        web.init(this, Config.getPluginEntries(), Config.getWhitelist(), Config.getPreferences());

        web.addJavascriptInterface(javascriptInterface, "AppIF");

        // Wide viewport with overview mode fits pages to the screen width, and zoom stays enabled
        // so users can pinch in.
        WebSettings setting = web.getSettings();
        setting.setSupportZoom(true);
        setting.setBuiltInZoomControls(true);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);

        web.setWebViewClient(new IceCreamCordovaWebViewClient(this, web) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Logs.d(TAG, "onPageStarted:" + url);
                // Title and header are set as soon as loading starts; the header is set again in
                // onPageFinished once history may have been cleared.
                setTitle(url);
                setHeaderButton();

                showPinchToast(url);
            }

            @Override
            public void onPageFinished (WebView view, String url) {
                super.onPageFinished(view, url);

                // Clearing only after the page has finished leaves the new page as the sole
                // history entry, so canGoBack turns false and the top button is shown.
                if (isClearHistory) {
                    web.clearHistory();
                    isClearHistory = false;
                }

                // While isSurvey stays true, each finished page re-arms the flag, so every later
                // survey page also wipes the history behind it.
                if (isSurvey) {
                    isClearHistory = true;
                }

                setHeaderButton();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Matches the marker anywhere in the URL; loading is stopped and an ACTION_VIEW
                // intent hands the link to whichever app handles it.
                if (url.indexOf("openSite=ext") != -1) {
                    /* 外部リンクは外部ブラウザで表示 */
                    web.stopLoading();
                    Logs.d(TAG,  "ext:" +  url);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("reedapp://")) {
                    Matcher matcher = mapPattern.matcher(url);

                    if (matcher.find()) {
                        String param = matcher.group();
                        Logs.d(TAG, "map match:" + param);

                        // Steps back one entry, then builds a map-mode bundle with back enabled so
                        // the history is kept; getHtmlUrl also logs map analytics and resets
                        // isSurvey.
                        web.goBack();

                        Bundle bundle = new Bundle();
                        bundle.putInt(INTENT_KEY_OPEN_MODE, R.id.topMap);
                        bundle.putString(INTENT_SUFFIX_PARAM, param);
                        bundle.putBoolean(INTENT_DISABLE_BACK, false);

                        // With no html extra the result ends in "/index.html" followed by the
                        // captured query, e.g. ".../<lang>/<map
                        // dir>/index.html?position_x=3&position_y=4".
                        String htmlUrl = getHtmlUrl(bundle);

                        view.loadUrl(htmlUrl);
                    }
                }

                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Logs.e(TAG, "onReceivedSslError:" + view.getUrl());
                super.onReceivedSslError(view, handler, error);
                // SSL and load errors both go through showError with the URL that failed.
                showError(view.getUrl());
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                Logs.e(TAG, "onReceivedError:" + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                showError(failingUrl);
            }

            // Does nothing, not even going back, while any dialog tracked by showDialog is open,
            // so a burst of errors yields one dialog.
            void showError(String failingUrl) {
                if (showDialog == null) {
                    // Moves off the failed page before the dialog appears.
                    web.goBack();

                    AlertDialog.Builder dialog = new AlertDialog.Builder(LocalHtmlActivity.this);
                    // Not cancelable, so the button, which resets showDialog to null, is the only
                    // way to close it and allow later dialogs.
                    dialog.setCancelable(false);
                    dialog.setMessage(R.string.html_load_error);
                    dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        public void onClick (DialogInterface dialog, int which) {
                            showDialog = null;
                        }
                    });
                    showDialog = dialog.create();
                    showDialog.show();
                }
            }

            void showPinchToast(String url) {
                // The toast appears only when the pinch preference is on and the URL is one of the
                // three map pages.
                if (getPreference().isEnablePinch()) {
                    Matcher matcher = pinchPattern.matcher(url);

                    if (matcher != null && matcher.find()) {
                        Toast.makeText(LocalHtmlActivity.this, R.string.can_zoom, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        setEnableJavaScript(); // Javascript 実行許可
        setEnableAllowUniversalAccessFromFileURLs();

        // A null result, for example a survey with no stored setting or a missing url extra,
        // closes the activity instead of loading anything.
        String url = getHtmlUrl(getIntent().getExtras());
        if (url == null) {
            Logs.e(TAG, "param url is null");
            finish();
        } else {
            web.loadUrl(url);
        }

        Logs.d(TAG, "onCreate <<<");
    }

    @Override
    protected void onResume() {
        Logs.d(TAG, "onResume >>>");
        super.onResume();

        Logs.d(TAG, "onResume <<<");
    }

    /**
     * Shows the top button only when there is no history and the page was not opened from
     * favorites; onBackButton handles the back button otherwise.
     */
    void setHeaderButton() {
        Logs.d(TAG, "setBackButton");

        if (!web.canGoBack() && !isFromFavorite) {
            setTopButton();
        } else {
            setBackButton();
        }
    }

    /**
     * Resolves the bundle to a URL: a menu mode or inner_html key gives a local file path,
     * GaibuMode returns GaibuUrl unchanged, and otherwise the url extra is used. It also resets
     * isSurvey, rereads isFromFavorite and may arm history clearing.
     */
    String getHtmlUrl(Bundle bundle) {

        int mode = bundle.getInt(INTENT_KEY_OPEN_MODE);
        isSurvey = false;
        // Read from the activity's current intent, not from the bundle argument.
        isFromFavorite = getIntent().getBooleanExtra(INTENT_FROM_FAVORITE, false);
        String suffix  = bundle.getString(INTENT_SUFFIX_PARAM);
        String openHtml = bundle.getString(INTENT_OPEN_HTML);
        String path    = Utils.getLocalHtmlDir(getApplicationContext()).getPath() + "/";
        // Back navigation is disabled unless the caller passes false.
        boolean disableBackButton = bundle.getBoolean(INTENT_DISABLE_BACK, true);
        String key     = bundle.getString(INTENT_OPEN_INNER_HTML);


        switch (mode) {
        /**
         * ここで取得したkeyがlocalHTMLのファイル名を「表します」！！！
         */
        case R.id.topPartner: //担当者一覧
        	AnaliticsManager.partner(getApplicationContext());
        	key = Contents.PARTNER.toString();
        	break;
        case R.id.topSeminar: //セミナー
            AnaliticsManager.seminar(getApplicationContext());
        	key = Contents.SEMINAR.toString();
            break;
        case R.id.topNews: //インフォメーション
            AnaliticsManager.news(getApplicationContext());
        	key = Contents.NEWS.toString();
            // Opening the news page also clears the notification flag.
            getPreference().setNotificationFlg(false);
            break;
        case R.id.topAccess: //会場情報
            AnaliticsManager.access(getApplicationContext());
		    key = Contents.ACCESS.toString();
            break;
        case R.id.topMap: //フロアマップ
            AnaliticsManager.map(getApplicationContext());
        	key = Contents.MAP.toString();
            break;
        case R.id.topExpo: //展示会概要
            AnaliticsManager.expo(getApplicationContext());
        	key = Contents.EXPO.toString();
            break;
        case R.id.topSurveyDummy: //来場者アンケート
            AnaliticsManager.survey(getApplicationContext());
            // When no survey is stored, null is returned before history, title or the bridge are
            // touched.
            SurveySetting setting = getDatabase().getSurvey(null);
            if (setting == null) {
                return null;
            }
            javascriptInterface.setSurveyData(setting);
            // The survey page lives in a per-survey subdirectory, e.g. "<survey
            // dir>/<surveyId>/index.html".
            key = Contents.SURVEY.toString() + "/" + setting.getSurveyId();
            isSurvey = true;
            break;
        }

        /*
         *  This gets the data from intent.
         *  Checks the GaibuMode key for finding the outer html url, if not found opens the URL.
        */
        if (bundle.getString("GaibuMode") != null){
        // Any non-null GaibuMode value wins over the key; the text after the first "=" in GaibuUrl
        // picks the title image, e.g. "...?p=<dir>" looks up "<dir>". This branch neither clears
        // history nor touches the favorite title.
        Logs.d(TAG, "Gaibu Mode>>>>>>>");
        String urlGaibu = bundle.getString("GaibuUrl");
        int equalIndex = urlGaibu.indexOf("=");
        String mapStr = urlGaibu.substring(equalIndex + 1, urlGaibu.length());
        int resid = urlMap.get(mapStr);
        setTitleImage(resid);
        Logs.d(TAG + "URL", urlGaibu);
        Logs.d(TAG, "Gaibu Mode<<<<<<<");
        return urlGaibu;
        }else{
        	

            String url = null;
            if (key != null) {
                // e.g. "<localdir>/" + "ja" + "/" + key, then "/index.html" or the html extra.
                url = path + languageCode + "/" + key;
                
                if (openHtml == null) {
                    url += "/index.html";
                } else {
                    url += openHtml; // orienetd html
                }

                Logs.d(TAG, "check:" + url);
                // The check runs on the plain path before the file prefix and suffix are added;
                // when the file is missing, the default page from the APK assets is used and the
                // suffix is dropped.
                if (new File(url).exists()) {
                    if (suffix != null) {
                        url += suffix;
                    }
                } else {
                    url = "android_asset/" + languageCode
                            + "/" + Constants.Contents.DEFAULT.toString() + "/index.html";
                }

                url = "file:///" + url;

            } else {
                url = bundle.getString(INTENT_OPEN_URL);
            }

            // Applies to both the local-file and the url-extra paths.
            if (disableBackButton) {
                clearHistoryAndDisableButton();
            }
            if (isFromFavorite) {
                setTitleImage(null);
            }

            return url;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logs.d(TAG, "onNewIntent >>>");
        super.onNewIntent(intent);

        // The existing web view is reused; a null URL leaves the current page showing.
        String url = getHtmlUrl(intent.getExtras());

        if (url != null) {
            web.loadUrl(url);
        }

        Logs.d(TAG, "onNewIntent <<<");
    }

    @SuppressLint("SetJavaScriptEnabled")
    void setEnableJavaScript() {
        // Pages need JavaScript to call the AppIF bridge.
        web.getSettings().setJavaScriptEnabled(true);
    }

    @SuppressLint("NewApi")
    void setEnableAllowUniversalAccessFromFileURLs() {
        // setAllowUniversalAccessFromFileURLs first exists in API 16, the level just above
        // ICE_CREAM_SANDWICH_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            web.getSettings().setAllowUniversalAccessFromFileURLs(true);
        }
    }


    /**
     * The header is set now from the old history and set again in onPageFinished after the history
     * has been cleared.
     */
    void clearHistoryAndDisableButton() {
        isClearHistory = true;
        setHeaderButton();
    }

    @Override
    public void onBackButton() {
        // With no history left, a page opened from favorites goes back to the favorites list; this
        // activity is not finished here.
        if (isFromFavorite && !web.canGoBack()) {
            startActivity(new Intent(this, FavoriteActivity.class));
        } else {
            web.goBack();
        }

    }


    /**
     * Chooses the title image from the URL: first from the content directory in a local path, then
     * from an innerView= parameter when the URL names partner content, then the partner image for
     * "appsearch" URLs. Any other URL leaves the title unchanged.
     */
    public void setTitle(String url) {
        Logs.d(TAG, "setUrl:" + url);

        int resId = -1;
        Matcher matcher = titlePattern.matcher(url);
        if (matcher.find()) {
            String dir = matcher.group(1);
            // Directories without an entry, such as the default page, keep the current title.
            if (urlMap.containsKey(dir)) {
                resId = urlMap.get(dir);
                Logs.d(TAG, "title setting:" + url + " dir:" + dir + " title:" + resId);
            }
        } else if (url.indexOf("innerView=" + Contents.PARTNER.toString()) != -1) {
            // Goes through Contents in declaration order and takes the first value whose
            // innerView= text occurs in the URL.
            for (Contents content : Contents.values()) {
                String page = "innerView=" + content.toString();

                if (url.indexOf(page) != -1) {
                    resId = urlMap.get(content.toString());
                    Logs.d(TAG, "title setting:" + url + " page:" + page + " title:" + resId);
                    break;
                }
            }
        } else if (url.contains("appsearch")) {
            setTitleImage(urlMap.get(Contents.PARTNER.toString()));
        }

        if (resId != -1) {
            setTitleImage(resId);
        }
    }

    /**
     * Called from pages through the AppIF bridge; each callback logs the added item to analytics
     * and then shows the confirmation.
     */
    ShowDialogInterface showDialogInterface = new ShowDialogInterface() {
        @Override
        public void onFavoriteSeminarDialog(String seminarId) {
            AnaliticsManager.addSeminar(LocalHtmlActivity.this, seminarId);
            onShowDialog();
        }

        @Override
        public void onFavoritePrSeminarDialog(String seminarId) {
            AnaliticsManager.addPRSeminar(LocalHtmlActivity.this, seminarId);
            onShowDialog();
        }

        @Override
        public void onFavoritePartnerDialog(String partnerId) {
            AnaliticsManager.addPartner(LocalHtmlActivity.this, partnerId);
            onShowDialog();
        }

        @Override
        public void onFavoriteForumDialog(String forumId) {
            AnaliticsManager.addForum(LocalHtmlActivity.this, forumId);
            onShowDialog();
        }

        private void onShowDialog () {
            // Skipped while another dialog, such as a load error, is tracked in showDialog.
            if (showDialog == null) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(LocalHtmlActivity.this);
                dialog.setCancelable(false);
                dialog.setMessage(R.string.favorite_add_finish);
                dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        showDialog = null;
                    }
                });
                // This button opens the favorites list; both buttons reset showDialog so the next
                // dialog can appear.
                dialog.setNegativeButton(R.string.favorite_dialog_list, new DialogInterface.OnClickListener() {
                    public void onClick (DialogInterface dialog, int which) {
                        startActivity(new Intent(LocalHtmlActivity.this, FavoriteActivity.class));
                        showDialog = null;
                    }
                });
                showDialog = dialog.create();
                showDialog.show();
            }
        }
    };

    @Override
    protected void onUpdateContentCompleted() {

    }

    @Override
    protected void onUpdatedJson() {

    }

    /**
     * No plugin messages are handled here; each one gets null.
     */
    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        return threadPool;
    }



    @Override
    public void setActivityResultCallback(CordovaPlugin plugin) {
        this.activityResultCallback = plugin;
    }


    @Override
    public void startActivityForResult(CordovaPlugin command,
            Intent intent, int requestCode) {

        // The given plugin will receive the result in onActivityResult.
        this.activityResultCallback = command;
        this.activityResultKeepRunning = this.keepRunning;

        // If multitasking turned on, then disable it for activities that return results
        if (command != null) {
            // keepRunning is turned off only when a plugin is given; its earlier value was saved
            // just above.
            this.keepRunning = false;
        }

        // Start activity
        super.startActivityForResult(intent, requestCode);
    }



      @Override
      public void onActivityResult(int requestCode, int resultCode, Intent intent) {
          super.onActivityResult(requestCode, resultCode, intent);
          // The result goes to the last registered plugin, which stays registered for later
          // results.
          CordovaPlugin callback = this.activityResultCallback;
          if (callback != null) {
              callback.onActivityResult(requestCode, resultCode, intent);
          }
      }


    @Override
    public Activity getActivity() {
        // Cordova plugins use this to reach the hosting activity.
        return this;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Loading stops and the client is detached before handleDestroy, so no client callbacks
        // run into the torn-down view.
        web.stopLoading();
        web.setWebViewClient(null);
        web.handleDestroy();
        web = null;
    }

    @Override
    protected void loadNativeContent() {
         // Requests for native content close this screen.
         finish();
    }
}
