/*
 * Sends one prepared HttpPost in the background with the client passed to execute, then classifies
 * the server's XML reply. The caller sets the request with setHost and may set a success message
 * before calling execute. doInBackground returns "" for result code 0 and for 99, which also
 * stores the withdraw flag. It returns "error" for a missing body, a missing code and every other
 * code.
 */
package com.zentatra;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ZentatraAsyncHttpRequest extends AsyncTask<DefaultHttpClient, Void, String> {
	
	private Context context;
	private HttpPost post;
	/**
	 * Text logged when the server answers 0; it defaults to "success".
	 */
	private String message_succeed;
	
	public ZentatraAsyncHttpRequest(Context context){
		super();
		this.context = context;
		this.message_succeed = "success";
	}
	
	/**
	 * Must be called before execute, because doInBackground posts this.post.
	 */
	public void setHost(HttpPost post){
		this.post = post;
	}
	
	public void setMessage(String message){
		this.message_succeed = message;
	}
	
	/**
	 * Only client[0] is used. Unlike ZentatraAnnounce.check, a non-200 status only logs here and
	 * the body is still read.
	 */
	@Override
	protected String doInBackground(DefaultHttpClient... client) {
		
		String xml = "";
		
		try {
			HttpResponse response = client[0].execute(this.post);
			int status = response.getStatusLine().getStatusCode();
			if(status != HttpStatus.SC_OK){
				ZentatraConsts.debugWindow(this.context, "通信エラー エラーコード:" + status );
			}
			xml = EntityUtils.toString( response.getEntity(), "UTF-8" );
		} catch(Exception e) {
			ZentatraConsts.debugWindow(this.context, "通信エラー エラーコード:" + e.getMessage() );
		}
		
		if(xml.equals("")){
			ZentatraConsts.debugWindow(this.context, "通信エラー XMLなし" );
			return "error";
		}
		
		Pattern ptn = null;
		Matcher mt = null;
		String result_code = "";
		
		// The first result_code element decides the outcome; if it is missing, the method returns
		// "error".
		ptn = Pattern.compile("<result_code>(.*?)</result_code>" , Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
		mt = ptn.matcher(xml);
		if(!mt.find()){
			ZentatraConsts.debugWindow(this.context, "通信エラー XMLなし" );
			return "error";
		}
		result_code = mt.group(1);
		
		// Code 99 returns "" like success, so callers that only check for "error" treat it as no
		// failure.
		if(result_code.equals("99")){
			ZentatraConsts.debugWindow(this.context, "サーバから利用停止指示が出ています");
			SharedPreferences sp = this.context.getSharedPreferences(this.context.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
			sp.edit().putString("zentatra_withdraw","1").commit();
			return "";
		} else if(result_code.equals("11")) {
			ZentatraConsts.debugWindow(this.context, "契約コードの設定が間違っています");
			return "error";
		} else if(result_code.equals("12")) {
			ZentatraConsts.debugWindow(this.context, "契約コードの設定が間違っています");
			return "error";
		} else if(result_code.equals("0")) {
			ZentatraConsts.debugWindow(this.context, this.message_succeed );
			return "";
		} else {
			ZentatraConsts.debugWindow(this.context, "アプリ側設定ミス エラーコード:" + result_code );
			return "error";
		}

	}

}
