/*
 * Checks whether the app server has an announcement page for this device and, if it does, opens
 * that page in ZentatraDefaultViewer. It needs an active network, then posts device fields and a
 * signed timestamp to the server's ad/ endpoint. It reads result_code and a CDATA url out of the
 * reply with regular expressions, not an XML parser. On the way it may store a withdraw flag in
 * the package's ".zentatra" preferences. It skips the page when the user has turned announcements
 * off or when the url is marked read in a separate preferences file.
 */
package com.zentatra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class ZentatraAnnounce extends Activity {

	/**
	 * Announcement URL from the last successful parse; it is static so it outlives the call, and
	 * the viewer overwrites it from its own intent.
	 */
	public static String url = "";

	/**
	 * Runs the HTTP request synchronously on the calling thread. It returns true once the viewer
	 * launch has been attempted; every earlier exit returns false.
	 */
	public static boolean check(Activity activity) {

		ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		// With no active or connected network it gives up before building any request.
		if(nInfo == null || !nInfo.isConnected()){
			ZentatraConsts.debugWindow(activity, "通信ネットワークに接続されていません。");
			return false;
		}

		boolean result = false;

		String mid = "";
		Bundle extras = activity.getIntent().getExtras();
		// The message id is sent as apns_id only when the launching intent has zentatra set to
		// true; otherwise mid stays "" and the field is left out.
		if(extras != null && extras.containsKey("zentatra") && extras.getBoolean("zentatra", false)){
			mid = extras.getString("zentatra_mid");
		}
		String xml = "";
		try {

			Date date = new Date();
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			// Builds a local timestamp of the form yyyy-MM-ddTHH:mm:ss with no time zone. The same
			// string goes into both the datetime field and the cd hash input.
			String datetime = df1.format(date) + "T" + df2.format(date);

			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", ZentatraGcmReceiver.uuid));
			params.add(new BasicNameValuePair("model", ZentatraGcmReceiver.modelInfo));
			params.add(new BasicNameValuePair("service_code", "smart_e_week"));
			params.add(new BasicNameValuePair("datetime", datetime));
			// cd is the MD5 of a fixed prefix, then datetime, then the service code, joined in
			// that order; changing the order or any part changes the digest.
			params.add(new BasicNameValuePair("cd", ZentatraGcmReceiver.md5("HASH_KEY_PLACEHOLDER" + datetime + "smart_e_week" )));
			if(!mid.equals("")){
				params.add(new BasicNameValuePair("apns_id", mid));
			}

			DefaultHttpClient client = new DefaultHttpClient();
			client.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);
			HttpPost post = new HttpPost(ZentatraConsts.APP_SERVER_URL + "ad/");
			post.setEntity(new UrlEncodedFormEntity(params));
			HttpResponse res = client.execute(post);
			int status = res.getStatusLine().getStatusCode();
			// On any status other than 200 it shuts the client down and returns false without
			// reading the body.
			if(status != HttpStatus.SC_OK){
				ZentatraConsts.debugWindow(activity, "通信エラー エラーコード:" + status );
				client.getConnectionManager().shutdown();
				return result;
			}
			// Any exception above leaves xml as "", so the empty check below also covers network
			// and parse failures.
			xml = EntityUtils.toString( res.getEntity(), "UTF-8" );
			client.getConnectionManager().shutdown();

		} catch(Exception e){
		}

		if(xml.equals("")){
			ZentatraConsts.debugWindow(activity, "通信エラー XMLなし" );
			return result;
		}

		Pattern ptn = null;
		Matcher mt = null;


		// The non-greedy group takes the first result_code element; if there is none, it returns
		// false without logging.
		ptn = Pattern.compile("<result_code>(.*?)</result_code>" , Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
		mt = ptn.matcher(xml);
		if(!mt.find()){
			return result;
		}
		String result_code = mt.group(1);

		// Code 99 stores zentatra_withdraw = "1" and stops. Codes 11 and 12 only log and then
		// carry on as if the code were 0. Any other non-zero code stops.
		if(result_code.equals("99")){
			ZentatraConsts.debugWindow(activity, "サーバから利用停止指示が出ています");
			SharedPreferences sp = activity.getSharedPreferences(activity.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
			sp.edit().putString("zentatra_withdraw","1").commit();
			return result;
		} else if(result_code.equals("11")){
			ZentatraConsts.debugWindow(activity, "契約コードの設定が間違っています");
		} else if(result_code.equals("12")){
			ZentatraConsts.debugWindow(activity, "契約コードの設定が間違っています");
		} else if(!result_code.equals("0")){
			ZentatraConsts.debugWindow(activity, "アプリ側設定ミス エラーコード:" + result_code );
			return result;
		}

		// This is the same preferences file as the withdraw flag. A stored "1" means announcements
		// are off; the default "0" lets the check continue.
		SharedPreferences announcedeny = activity.getSharedPreferences(activity.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
		String zentatra_announce_deny = announcedeny.getString("zentatra_announce_deny", "0");
		if("1".equals(zentatra_announce_deny)){
			ZentatraConsts.debugWindow(activity, "お知らせページ表示がoffにされています。");
			return result;
		}


		// The url must be wrapped in CDATA; plain text inside url does not match. In that case it
		// returns false and the static url keeps its previous value.
		ptn = Pattern.compile("<url><!\\[CDATA\\[(.*?)\\]\\]></url>" , Pattern.CASE_INSENSITIVE | Pattern.MULTILINE );
		mt = ptn.matcher(xml);
		if(mt.find()){
			url = mt.group(1);
		} else {
			return result;
		}

		if(url.equals("")){
			ZentatraConsts.debugWindow(activity, "お知らせURLなし" );
			return result;
		}

		ZentatraConsts.debugWindow(activity, "お知らせURL:" + url );

		// Read flags are keyed by the URL itself, so a new URL from the server shows again even if
		// an earlier one was marked read.
		SharedPreferences announceInfos = activity.getSharedPreferences(activity.getApplicationInfo().packageName + ".zentatra_announce.xml", Context.MODE_PRIVATE);
		String readAnnounce = announceInfos.getString(url, "0");
		if("1".equals(readAnnounce)){
			ZentatraConsts.debugWindow(activity, "アプリ側で既読に指定されています。");
			return result;
		}

		try {
			// The URL also travels as an intent extra. An exception from startActivityForResult is
			// swallowed, and result is still set to true.
			Intent intent = new Intent(activity, ZentatraDefaultViewer.class);
			intent.putExtra("url", url);
			activity.startActivityForResult(intent,1);
		} catch(Exception e){
		}

		result = true;

		return result;
	}

}
