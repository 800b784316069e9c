/*
 * Receives push-service broadcasts and posts device data to a registration and report server.
 * onReceive sends registration results to handleRegistration, which posts the token through
 * uploadRegistrationID; incoming messages become a status-bar notification that opens
 * MainActivity, plus a dialog when the app is in front. initialize must run first from an
 * Activity: it fills the static uuid read by every upload and records the message id the Activity
 * was opened with. registerGcm then requests a token, sends one open report per recorded id and
 * moves those ids into a history list, while segmentation posts a segment value. Persistent state
 * lives in static fields and a private preferences file named after the package plus ".zentatra".
 */
package com.zentatra;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.obnoto.expoapp.activity.DialogActivity;
import jp.co.obnoto.expoapp.activity.MainActivity;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;
import jp.co.obnoto.wsew.R;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ZentatraGcmReceiver extends BroadcastReceiver
{
	/**
	 * Stays empty until initialize stores a hash; registerGcm refuses to register while it is
	 * empty, and every upload sends the value held at call time.
	 */
	public static String uuid = "";
	public static String packageName = "";
	public static String versionInfo = "";
	/**
	 * Sent as the "model" field in every post.
	 */
	public static String modelInfo = "android";

	private static final String TAG = ZentatraGcmReceiver.class
			.getSimpleName();
    /*
     * (non-Javadoc)
     *
     * @see
     * android.content.BroadcastReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Only the two push-service actions are handled; any other action falls through and does
		// nothing.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION"))
		{
			handleRegistration(context, intent);
		}
		else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{

			//Pushを受かるのが禁止になっていたら何もしない
			if (intent.getStringExtra("message") != null)
			{
				// Same preferences file that initialize and registerGcm use; a missing deny key
				// defaults to "null", which is not "1", so notifications show unless the flag was
				// explicitly set.
				SharedPreferences noticedeny = context.getSharedPreferences(context.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
				String zentatra_notice_deny = noticedeny.getString("zentatra_notice_deny", "null");


				if ("1".equals(zentatra_notice_deny))
				{
					ZentatraConsts.debugWindow(context, "Push通知がoffにされています。");
				}
				else
				{
					// バンドルの生成
					Bundle bundle = new Bundle();

					// mid取得
					if(intent.getStringExtra("mid") != null && !intent.getStringExtra("mid").equals(""))
					{
						String zentatra_mid = intent.getStringExtra("mid");

						// バンドルにデータをセット
						bundle.putBoolean("zentatra", true);
						// The mid extra is parsed as a base-30 number and stored in decimal, e.g.
						// "10" becomes "30"; text that is not valid base 30 throws
						// NumberFormatException out of onReceive. initialize later reads these two
						// extras from the launching Intent.
						bundle.putString("zentatra_mid", Integer.valueOf(zentatra_mid, 30)
								.toString());
					}

					// メッセージ取得
					String receiveMessage = intent.getStringExtra("message");

					// バッジ取得
					int badge = 0;
					// An empty or absent badge leaves 0, which skips setting notification.number
					// below; a non-numeric badge throws NumberFormatException.
					if(intent.getStringExtra("badge") != null && !intent.getStringExtra("badge").equals(""))
					{
						badge = Integer.parseInt(intent.getStringExtra("badge"));
					}

					// サウンド取得
					boolean sound = false;
					// Any non-empty sound value, including "0", turns on the default sound.
					if(intent.getStringExtra("sound") != null && !intent.getStringExtra("sound").equals(""))
					{
						sound = true;
					}

					// Tapping the notification opens MainActivity carrying the zentatra bundle,
					// which is how initialize learns which message opened the app.
					Intent mainIntent = new Intent(context, MainActivity.class);

					// バンドルのセット
					mainIntent.putExtras(bundle);

					// メインアクティビティのHtmlをアップデート
					mainIntent.putExtra("go_update", MainActivity.HtmlUpdateParam.UPDATE_FOR_NOTIFICATION);

					// Divides millis by 6000, so the request code changes every six seconds, e.g.
					// 12000 ms gives 2; two messages inside the same window share a request code,
					// and FLAG_UPDATE_CURRENT overwrites the earlier PendingIntent's extras with
					// the newer ones.
					int intent_id = (int) (System.currentTimeMillis() / 100 / 60);
					PendingIntent contentIntent = PendingIntent.getActivity(context, intent_id, mainIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);

					NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

					builder.setContentIntent(contentIntent);

					// ステータスバーのアイコン設定
					builder.setSmallIcon(R.drawable.ic_launcher);

					// コンテントテキストの設定
					builder.setContentText(receiveMessage);

					// 時刻設定
					builder.setWhen(System.currentTimeMillis());

					// 通知生成
					Notification notification = builder.getNotification();

					// バッジ設定
					if(badge > 0)
					{
						// Only positive badges are applied; 0 leaves the builder's default.
						notification.number = badge;
					}

					// サウンド設定
					if(sound)
					{
						notification.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
					}

					// 通知マネージャの取得
					NotificationManager notificationManager = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);

					// 通知
					notificationManager.notify((int) System.currentTimeMillis(), notification);

					// プレファレンスを保存
					SharedPref pref = new SharedPref(context);
					// Stored after the notification is posted with the truncated current millis as
					// its id, so each message adds its own entry instead of replacing the previous
					// one.
					pref.setNotificationFlg(true);
					pref.setHtmlUpdateFlg(true);

					// Any exception from the front check or starting the dialog is swallowed, so
					// the broadcast below is still sent.
					try {
						/* アプリが前面にある場合はダイアログを表示 */
						if (Utils.isFront(context)) {
							Logs.v(TAG, "show dialog");

							// FLAG_ACTIVITY_NEW_TASK is required because a receiver Context is not
							// an Activity.
							Intent dialogIntent = new Intent(context, DialogActivity.class);
							dialogIntent.putExtra("message", receiveMessage);
							dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(dialogIntent);
						}
					} catch (Exception e) {

					}

					// ブロードキャストを送信
					Intent broadcastIntent = new Intent("jp.co.obnoto.wsew.app_gcm_receiver");
					// Sent for every message that passes the deny check, whether or not the dialog
					// was shown.
					context.sendBroadcast(broadcastIntent);
				}
			}
		}
	}

	/**
	 * Handle registration.
	 *
	 * @param context
	 *            the context
	 * @param intent
	 *            the intent
	 */
	private void handleRegistration(final Context context, Intent intent)
	{
		// Checked in order error, unregistered, registration_id; only the first present extra is
		// handled, so a token is uploaded only when neither error extra is set.
		if (intent.getStringExtra("error") != null)
		{
			// エラーが発生した場合Toastに表示
			ZentatraConsts.debugWindow(context, "GCMへの登録失敗 " + intent.getStringExtra("error"));
			Log.e("error", intent.getStringExtra("error"));
		}
		else if (intent.getStringExtra("unregistered") != null)
		{
			//登録解除された場合Toastに表示
			ZentatraConsts.debugWindow(context, "GCMへの登録失敗 " + intent.getStringExtra("unregistered"));
			Log.e("error", intent.getStringExtra("unregistered"));
		}
		else if ((intent.getStringExtra("registration_id")) != null)
		{
			final String registrationId = intent.getStringExtra("registration_id");

			if (null != registrationId)
			{
				ZentatraConsts.debugWindow(context, "GCMへの登録成功");
				// Reached only with a non-null token, which is posted together with the static
				// uuid.
				uploadRegistrationID(registrationId, context);
			}
		}
	}

	private void uploadRegistrationID(final String registrationId, final Context context)
	{
		try
		{
			// Builds a local-time stamp such as yyyy-MM-ddTHH:mm:ss from one Date, so both halves
			// describe the same instant.
			Date date = new Date();
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			String datetime = df1.format(date) + "T" + df2.format(date);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("devicetoken", registrationId));
			params.add(new BasicNameValuePair("model", modelInfo));
			params.add(new BasicNameValuePair("service_code", "YOUR_SERVICE_CODE"));
			params.add(new BasicNameValuePair("datetime", datetime));
			// The checksum covers the same datetime string sent in the datetime field, so it
			// changes every second.
			params.add(new BasicNameValuePair("cd", md5("YOUR_SERVICE_PASS" + datetime
					+ "YOUR_SERVICE_CODE")));
			ZentatraConsts.debugWindow(context, "Appreachサーバへの登録開始");
			ZentatraConsts.debugWindow(context, "devicetoken:" + registrationId);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Redirects are followed by the client that is handed to the request object below.
			httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

			HttpPost httpPost = new HttpPost("http://app.app-reach.com/api/1/register/");
			httpPost.setEntity(new UrlEncodedFormEntity(params));

			// The post is run by ZentatraAsyncHttpRequest using this client; the message text is
			// handed to it for display on completion.
			ZentatraAsyncHttpRequest req = new ZentatraAsyncHttpRequest(context);
			req.setMessage("Appreachサーバへの登録成功");
			req.setHost(httpPost);
			req.execute(httpClient);
		}
		catch (Exception e)
		{
			ZentatraConsts.debugWindow(context, e.toString());
		}
	}

	/**
	 * Called only from registerGcm, once per saved message id; it sends "blank" as devicetoken and
	 * the id as apns_id.
	 */
	private static void uploadLaunchReport(final String mid, final Context context)
	{
		try
		{
			Date date = new Date();
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			String datetime = df1.format(date) + "T" + df2.format(date);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("devicetoken", "blank"));
			params.add(new BasicNameValuePair("model", modelInfo));
			params.add(new BasicNameValuePair("service_code", "YOUR_SERVICE_CODE"));
			params.add(new BasicNameValuePair("datetime", datetime));
			params.add(new BasicNameValuePair("apns_id", mid));
			params.add(new BasicNameValuePair("cd",
					md5("YOUR_SERVICE_PASS" + datetime + "YOUR_SERVICE_CODE")));
			ZentatraConsts.debugWindow(context, "開封レポート開始:" + mid);
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

			HttpPost httpPost = new HttpPost("http://app.app-reach.com/api/1/report/");
			httpPost.setEntity(new UrlEncodedFormEntity(params));

			ZentatraAsyncHttpRequest req = new ZentatraAsyncHttpRequest(context);
			req.setMessage("開封レポート完了:" + mid);
			req.setHost(httpPost);
			req.execute(httpClient);
		}
		catch (Exception e)
		{
			ZentatraConsts.debugWindow(context, e.toString());
		}
	}

	/**
	 * Returns the lowercase hex MD5 of the platform-default-charset bytes, always 32 characters
	 * when MD5 is available.
	 */
	public static String md5(String str)
	{
		// If MD5 is unavailable, the input string itself is returned unchanged.
		String result = str;
		try
		{
			// String型をbyteに変換
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(str.getBytes());
			// md5ハッシュ値をbyteで取得
			byte[] digestBytes = digest.digest();
			StringBuffer hexString = new StringBuffer();
			for (int j = 0; j < digestBytes.length; j++)
			{
				// Masking turns a signed byte into 0..255, e.g. -1 gives "ff"; the loop pads
				// single digits, so 10 gives "0a" rather than "a".
				String hex = Integer.toHexString(0xFF & digestBytes[j]);
				while (hex.length() < 2)
				{
					hex = "0" + hex;
				}
				hexString.append(hex);
			}
			result = hexString.toString();
		}
		catch (NoSuchAlgorithmException nsae)
		{
		}
		return result;
	}

	/**
	 * Expected to run from the launching Activity before registerGcm, since it sets the uuid that
	 * registerGcm requires.
	 */
	public static void initialize(Activity activity)
	{
		SharedPreferences sp = activity.getSharedPreferences(activity.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);

		//サーバから返されたサービス停止フラグが1だった場合何もせずに戻る
		String zentatra_withdraw = sp.getString("zentatra_withdraw", "0");
		// A stored withdraw flag of "1" returns before uuid is loaded, so a later registerGcm in a
		// fresh process stops at its empty-uuid check.
		if ("1".equals(zentatra_withdraw))
		{
			ZentatraConsts.debugWindow(activity, "サーバから利用停止指示が出ています。");
			return;
		}
		uuid = sp.getString("uuid", "");
		if (uuid.equals(""))
		{
			// Derived once from the device's secure Android id and cached, so the same device
			// keeps the same uuid across launches.
			uuid = md5("push" + Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			sp.edit().putString("uuid", uuid).commit();
		}

		{
			ZentatraConsts.debugWindow(activity, "service_code:" + "YOUR_SERVICE_CODE");
			packageName = activity.getPackageName();
			try
			{
				versionInfo = activity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				// A missing package aborts before the opening message id is recorded.
				return;
			}
			Bundle extras = activity.getIntent().getExtras();
			// Present only when the Activity was started from a notification built in onReceive.
			if (extras != null && extras.containsKey("zentatra"))
			{
				if (extras.getBoolean("zentatra", false))
				{
					String		zentatra_mid		 = extras.getString("zentatra_mid");
					String		zentatra_m_saved	 = sp.getString("zentatra_mid", "");
					String		zentatra_m_history	 = sp.getString("zentatra_mid_history", "");
					boolean		zentatra_exists		 = false;
					// Both the reported history and the pending list are searched, e.g. history
					// "a,b", pending "c" and mid "b" means the id is not added again.
					if (!zentatra_m_history.equals(""))
					{
						String[]	zentatra_m_history_list	 = zentatra_m_history.split(",", -1);
						for (int i = 0; i < zentatra_m_history_list.length; i++)
						{
							if (zentatra_m_history_list[i].equals(zentatra_mid))
							{
								zentatra_exists = true;
							}
						}
					}
					if (!zentatra_exists && !zentatra_m_saved.equals(""))
					{
						String[] zentatra_m_list = zentatra_m_saved.split(",", -1);
						for (int i = 0; i < zentatra_m_list.length; i++)
						{
							if (zentatra_m_list[i].equals(zentatra_mid))
							{
								zentatra_exists = true;
							}
						}
					}

					if (!zentatra_exists)
					{
						// Appends with a comma only when the list is non-empty, e.g. pending "c"
						// plus mid "d" becomes "c,d".
						StringBuffer zentatra_buff = new StringBuffer(zentatra_m_saved);
						if (!zentatra_m_saved.equals(""))
						{
							zentatra_buff.append(",");
						}
						zentatra_buff.append(zentatra_mid);

						sp.edit().putString("zentatra_mid", zentatra_buff.toString()).commit();
					}
				}
			}
		}

	}

	// uuidの有無とネットワーク接続を確認してGCMに登録
	public static void registerGcm(Activity activity)
	{
		// Empty when initialize was not called in this process or stopped at the withdraw flag.
		if (uuid.equals(""))
		{
			ZentatraConsts.debugWindow(activity, "このデバイスでは、Appreachサービスを利用できません。");
			return;
		}
		ConnectivityManager cm = (ConnectivityManager) activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null means no active network; registration and the pending reports are both skipped.
		NetworkInfo nInfo = cm.getActiveNetworkInfo();
		if (nInfo == null)
		{
			ZentatraConsts.debugWindow(activity, "通信ネットワークに接続されていません。");
			return;
		}

		ZentatraConsts.debugWindow(activity, "GCMへの登録開始");
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gsf");
		// The broadcast PendingIntent identifies this app to the registration service.
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(
				activity, 0, new Intent(), 0));
		registrationIntent.putExtra("sender", "YOUR_SENDER_ID");
		activity.startService(registrationIntent);

		// 開封レポート送信
		SharedPreferences sp = activity.getSharedPreferences(activity.getApplicationInfo().packageName + ".zentatra", Context.MODE_PRIVATE);
		String zentatra_m_saved = sp.getString("zentatra_mid", "");
		String zentatra_m_history = sp.getString("zentatra_mid_history", "");
		// Each pending id gets a report, then all ids move to history, e.g. pending "c,d" and
		// history "a" give history "a,c,d" and an empty pending list.
		if (!zentatra_m_saved.equals(""))
		{
			String[] zentatra_m_list = zentatra_m_saved.split(",", -1);
			StringBuffer zentatra_buff = new StringBuffer(zentatra_m_history);
			if (!zentatra_m_history.equals(""))
			{
				zentatra_buff.append(",");
			}
			for (int i = 0; i < zentatra_m_list.length; i++)
			{
				uploadLaunchReport(zentatra_m_list[i], activity);
				// The comma before the first id was already added above when history was
				// non-empty.
				if (i > 0)
				{
					zentatra_buff.append(",");
				}
				zentatra_buff.append(zentatra_m_list[i]);
			}
			sp.edit().putString("zentatra_mid", "").commit();
			sp.edit().putString("zentatra_mid_history", zentatra_buff.toString()).commit();
		}

	}

	/**
	 * Returns false for segment_id outside 0..2, segment_value outside 0..99, or an exception
	 * while building the request; true means the request was handed off.
	 */
	public static boolean segmentation(int segment_id, int segment_value, Context context)
	{
		if (segment_id < 0 || segment_id > 2)
		{
			return false;
		}
		if (segment_value < 0 || segment_value > 99)
		{
			return false;
		}

		try
		{
			Date date = new Date();
			DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd");
			DateFormat df2 = new SimpleDateFormat("HH:mm:ss");
			String datetime = df1.format(date) + "T" + df2.format(date);
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("uuid", uuid));
			params.add(new BasicNameValuePair("devicetoken", "blank"));
			params.add(new BasicNameValuePair("model", modelInfo));
			params.add(new BasicNameValuePair("service_code", "YOUR_SERVICE_CODE"));
			params.add(new BasicNameValuePair("datetime", datetime));
			params.add(new BasicNameValuePair("segment_id", String.valueOf(segment_id)));
			params.add(new BasicNameValuePair("segment_value", String.valueOf(segment_value)));
			// Unlike the other posts, the checksum here also covers the segment value and id,
			// placed around the datetime.
			params.add(new BasicNameValuePair("cd", md5("YOUR_SERVICE_PASS" + String.valueOf(segment_value) + datetime + String.valueOf(segment_id) + "YOUR_SERVICE_CODE")));
			ZentatraConsts.debugWindow(context, "セグメント設定変更:" + String.valueOf(segment_id) + "=" + String.valueOf(segment_value));
			DefaultHttpClient httpClient = new DefaultHttpClient();
			httpClient.getParams().setBooleanParameter(ClientPNames.HANDLE_REDIRECTS, true);

			HttpPost httpPost = new HttpPost("http://app.app-reach.com/api/1/segment/");
			httpPost.setEntity(new UrlEncodedFormEntity(params));

			ZentatraAsyncHttpRequest req = new ZentatraAsyncHttpRequest(context);
			req.setMessage("セグメント設定変更完了:" + String.valueOf(segment_id) + "=" + String.valueOf(segment_value));
			req.setHost(httpPost);
			req.execute(httpClient);
		}
		catch (Exception e)
		{
			ZentatraConsts.debugWindow(context, e.toString());
			return false;
		}
		return true;

	}
}
