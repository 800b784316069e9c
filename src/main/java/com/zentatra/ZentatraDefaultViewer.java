/*
 * Shows the announcement page in a WebView with a close button and a link that opts out of future
 * announcements. The URL comes from the intent extra "url", is copied into ZentatraAnnounce.url
 * and then loaded. The back key steps through WebView history before leaving the activity.
 */
package com.zentatra;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import jp.co.obnoto.wsew.R;

public class ZentatraDefaultViewer extends Activity{

	public static String url = "";
	
    private WebView mWebView;
	private Button close_button;
	private TextView cancel_button;

	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // プロセスが再生成された場合もインテントのURLを使う
        ZentatraAnnounce.url = getIntent().getStringExtra("url");
        
        // The layout must provide the close button, cancel text and webview ids looked up below.
        setContentView(R.layout.zentatra_announce);

        close_button = (Button)findViewById(R.id.zentatra_close_button);
        close_button.setOnClickListener(new CloseBtnListener());

        cancel_button = (TextView)findViewById(R.id.zentatra_cancel_button);
        // This label replaces any text set in the layout; it offers to stop showing this page from
        // next time.
        cancel_button.setText("次回からこのページを表示しない");
        cancel_button.setOnClickListener(new CancelBtnListener());
        
        mWebView = (WebView)this.findViewById(R.id.zentatra_webview);
        // The cache is cleared on each open so the page is fetched fresh. Overview mode and a wide
        // viewport fit the page to the screen width.
        mWebView.clearCache(true);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setVerticalScrollbarOverlay(true);
        mWebView.loadUrl(ZentatraAnnounce.url);
    }
	
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Only a BACK key-down with history is consumed. Otherwise, or if goBack throws, the
        // default handling runs and closes the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
    	        try {
    		        if(mWebView.canGoBack()) {
    		            mWebView.goBack();
    		            return true;
    		        }
    	        } catch(Exception e) {
    	        }
            }
        }
        return super.dispatchKeyEvent(event);	
    }
	
    class CloseBtnListener implements View.OnClickListener {
    	public void onClick(View v) {
			finish();
        }
    }

    class CancelBtnListener implements View.OnClickListener {
    	public void onClick(View v){
    		// cancelAnnounce runs with this activity before finish, so it runs before the activity
    		// closes.
    		ZentatraConsts.cancelAnnounce(ZentatraDefaultViewer.this);
			finish();
       }
    }
    
}
