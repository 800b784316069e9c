/*
 * Keeps the app's local content directory in sync with the server. onPreExecute shows a
 * non-cancelable progress dialog and resolves the content directory and the temp, old and zip
 * paths beneath it. doInBackground unpacks a bundled default zip once, then downloads a JSON
 * setting, stores its dates and pinch flag, and for each listed content set downloads and unpacks
 * a zip when its update time differs from the database record. update saves a stream to the zip
 * file, unzips it into the temp directory and moves the result into place. onPreExecute must run
 * before the others because it sets the shared path fields, and onPostExecute reports the Boolean
 * result to the listener.
 */
package jp.co.obnoto.expoapp.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.data.HtmlSetting;
import jp.co.obnoto.expoapp.data.HtmlSettingList;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.setting.Constants;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;

/**
 * コンテンツzipデータダウンロードおよび保存用非同期タスククラス
 */
public class HtmlUpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private static final String TAG = HtmlUpdateAsyncTask.class.getSimpleName();
	private Context context;
	private SharedPref pref;
	private SettingDatabase database;
	private ProgressDialog progress;
	private UpdateListener listener;
	/**
	 * These work paths sit under parentDir and stay null until onPreExecute sets them; update and
	 * deleteDisusedFiles both rely on them.
	 */
	private File saveZipFile;
	private File parentDir;
	private File tempDir;
	private File oldDir;
	private static final String OLD_DIR_NAME = "old";
	private static final String TEMP_DIR_NAME = "temp";
	private static final String SAVE_ZIP_NAME = "html.zip";

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 * @param pref
	 *            共通設定
	 * @param database
	 *            設定情報DB操作
	 * @param listener
	 *            イベントリスナ
	 * @param isNotification
	 *            成功時にリスナへ渡す通知フラグ
	 */
	public HtmlUpdateAsyncTask(Context context, SharedPref pref, SettingDatabase database, UpdateListener listener,
	        boolean isNotification) {
		this.context = context;
		this.pref = pref;
		this.database = database;
		this.listener = listener;
		// Set only here, and handed back unchanged to onSuccess.
		this.isNotification = isNotification;
	}

	/**
	 * プログレス表示
	 * 
	 */
	@Override
	protected void onPreExecute() {
		Logs.d(TAG, "onPreExecute >>>");
		super.onPreExecute();
		progress = new ProgressDialog(context);
		progress.setCancelable(false);
		progress.setMessage(context.getString(R.string.updating_message));
		// Any exception from show is swallowed so the task still runs; onPostExecute checks
		// isShowing before dismissing.
		try {
			progress.show();
		} catch (Exception e) {
		}

		// Only parentDir is created here; tempDir, oldDir and the zip file are plain paths that
		// update and saveFile create later.
		parentDir = Utils.getLocalHtmlDir(context);
		if (parentDir.exists() == false) {
			parentDir.mkdirs();
		}
		tempDir = new File(parentDir, TEMP_DIR_NAME);
		oldDir = new File(parentDir, OLD_DIR_NAME);
		saveZipFile = new File(parentDir, SAVE_ZIP_NAME);
		Logs.d(TAG, "onPreExecute <<<");
	}

	/**
	 * バックグラウンド処理 srcから取得したzipデータを保存し、データに変更があればzipを展開する
	 * 
	 */
	@Override
	protected Boolean doInBackground(Void... params) {
		Logs.d(TAG, "doInBackground >>>");

		/*
		 * デフォルトコンテンツの展開がまだの場合、デフォルトコンテンツ（assetsに保存している）を展開する
		 */
		if (pref.isDefaultContentCompleted() == false) {
			// resourceからzipファイルを読み込み
			InputStream stream = null;
			try {
				// The bundled zip is unpacked as the TOP content set. The done flag is set and
				// progress is published only if update returns normally, so a failed unpack is
				// tried again on the next run.
				stream = context.getResources().getAssets().open("top_default.zip");
				// assetsから取得したファイルを解凍
				update(stream, Constants.Contents.TOP.toString());
				// 設定値を更新
				pref.setDefaultContentCompleted();
				// publishProgress leads to onProgressUpdate on the UI thread, which calls
				// onDefaultContentCompleted.
				publishProgress();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		DefaultHttpClient hc = Utils.getHttpClient();
		boolean result = true;

		if (isCancelled()) {
			hc.getConnectionManager().shutdown();
			// A cancelled task returns null after releasing the client's connections.
			return null;
		}

		// The flag is raised before downloading and cleared only in the success branch below, so
		// it stays true after any failure or cancel.
		pref.setHtmlUpdateFlg(true);

		String json = Utils.jsonDownload(hc, "http://content.example/wsew/2016/3/content/setting.json");
		if (json != null) {
			Logs.v(TAG, json);
			HtmlSetting downloadSettingData = null;
			try {
				// A parse error sets result to false, which skips both the per-set loop and the
				// success branch.
				downloadSettingData = Utils.jsonToHtmlSettingList(json);
			} catch (JSONException e) {
				result = false;
				Logs.trace(TAG, e);
			}
			if (isCancelled()) {
				hc.getConnectionManager().shutdown();
				return null;
			}

			if (result && downloadSettingData != null) {
				// htmlセット共通設定更新
				pref.setExpoDate(downloadSettingData.getExpoStartDate(), downloadSettingData.getExpoEndDate());
				pref.setEnablePinch(downloadSettingData.isEnablePinch());
				/*
				 * html更新用ディレクトリのクリア(断片ファイル削除)
				 */
				try {
					// Removes the zip and temp leftovers of an earlier interrupted run before the
					// first set is processed; a failure here is only printed.
					deleteDisusedFiles();
				} catch (IOException e) {
					e.printStackTrace();
				}

				// DBから現在のデータを取得する
				List<HtmlSettingList> savedHtmlList = database.getSavedSettingDataList(null);
				// Sets are processed in order and the loop stops at the first failure. Earlier
				// sets stay updated and later ones are not tried.
				for (HtmlSettingList downloadHtmlData : downloadSettingData.getHtmlList()) {
					try {
						if (downloadHtmlZipData(hc, savedHtmlList, downloadHtmlData, database) == false) {
							result = false;
							break;
						}
					} catch (ClientProtocolException e) {
						Logs.trace(TAG, e);
						result = false;
						break;
					} catch (IOException e) {
						Logs.trace(TAG, e);
						result = false;
						break;
					}
					if (isCancelled()) {
						hc.getConnectionManager().shutdown();
						return null;
					}
				}
			}

			if (result) {
				// 成功
				pref.setLastHtmlUpdate(System.currentTimeMillis());
				// アンケートデータを更新
				database.setSurvey(null, downloadSettingData.getSurvey());
				pref.setHtmlUpdateFlg(false);
			}
		} else {
			result = false;
		}

		if (hc != null) {
			hc.getConnectionManager().shutdown();
		}

		Logs.d(TAG, "doInBackground <<<");
		return result;
	}

	/**
	 * Htmlセット更新処理
	 * 
	 * @param hc
	 *            コネクション
	 * @param savedHtmlList
	 *            DBに保存されている設定情報
	 * @param downloadHtmlData
	 *            更新する設定情報
	 * @param database
	 *            DB操作
	 * @throws IOException
	 * @throws ClientProtocolException
	 */
	boolean downloadHtmlZipData(DefaultHttpClient hc, List<HtmlSettingList> savedHtmlList,
	        HtmlSettingList downloadHtmlData, SettingDatabase database) throws IOException, ClientProtocolException {
		Logs.d(TAG, "downloadHtmlZipData >>>");
		InputStream is = null;
		// Only the first saved entry with the same directory decides. Equal times return true
		// without downloading, and different times break out to download. If no entry matches, the
		// set is new and is always downloaded.
		for (HtmlSettingList saved : savedHtmlList) {
			if (saved.getDirectory().equals(downloadHtmlData.getDirectory()) == false) {
				continue;
			}
			/*
			 * 保存されている日時がjsonの日時と同じ場合、更新なし
			 */
			long savedDate = 0;
			try {
				// An unparsable saved value leaves 0. For example, "abc" becomes 0 against a JSON
				// time of 1458000000000, so the set is downloaded.
				savedDate = Long.parseLong(saved.getUpDate());
			} catch (Exception e) {
			}
			long jsonDate = Utils.stringToDate(downloadHtmlData.getUpDate()).getTime();
			Logs.d(TAG, "dir:" + downloadHtmlData.getDirectory() + " / " + "savedDate:" + savedDate + " / "
			        + "jsonDate" + jsonDate);
			if (savedDate == jsonDate) {
				Logs.d(TAG, "not need update");
				return true;
			} else {
				Logs.d(TAG, "need update !!!");
				break;
			}
		}
		try {
			String zipUrl = downloadHtmlData.getZipName();
			HttpGet hg = new HttpGet(zipUrl);
			Logs.v(TAG, "zip url:" + zipUrl);
			HttpResponse hr = hc.execute(hg); // 実行
			int status = hr.getStatusLine().getStatusCode(); // ステータスを取得する
			HttpEntity entity = null;
			// 成功時
			if (status == HttpStatus.SC_OK) {
				entity = hr.getEntity();
				is = entity.getContent();
				// update reads the whole response into the zip file before unpacking it.
				update(is, downloadHtmlData.getDirectory());
				// The stream is closed and nulled here so the finally block does not close it a
				// second time.
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						Logs.trace(TAG, e);
					}
					is = null;
				}
				Logs.d(TAG, "oldDir.delete");
				// DBデータ更新処理
				database.saveSettingData(null, downloadHtmlData, savedHtmlList);
				// Clears the zip and temp tree after each set, so the next set unzips into an
				// empty temp directory.
				deleteDisusedFiles();
				Logs.d(TAG, "---end update---");
			} else {
				Logs.e(TAG, "status error:" + status);
				return false;
			}
		} catch (Exception e) {
			// Exceptions raised inside the try, including those from update and saveSettingData,
			// become a false result rather than propagating.
			Logs.trace(TAG, e);
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					Logs.trace(TAG, e);
				}
			}
		}
		Logs.d(TAG, "downloadHtmlZipData <<<");
		return true;
	}

	/**
	 * zipデータ展開
	 * 
	 * @param is
	 *            zipデータのストリーム
	 * @param dirName
	 *            データを保存するディレクトリ名
	 * @throws IOException
	 */
	void update(InputStream is, String dirName) throws IOException {
		Logs.d(TAG, "---start update---");
		Logs.d(TAG, "save zip");
		// Overwrites the zip file left by any earlier set.
		saveFile(is, saveZipFile);

		if(tempDir.exists() == false) {
			Logs.d(TAG, "tempDir.mkdirs");
			// mkdirs also recreates parentDir if it is missing.
			tempDir.mkdirs(); // 親ディレクトリができていない場合を考慮
		}
		Logs.d(TAG, "unZip");
		unzip(saveZipFile.getPath(), tempDir.getPath());

		if(dirName.equals("survey")) {
			// The survey set is merged rather than replaced: the temp tree is copied onto
			// parentDir, overwriting same-named files and keeping all others.
			copy(tempDir, parentDir);
			Logs.v(TAG, "copy survey");
		} else {
			// ダウンロードデータ置き換え
			/*
			 * 既存のコンテンツディレクトリを削除
			 */
			File targetDir = new File(parentDir, dirName);
			// コンテンツディレクトリの外を指す名前は受け付けない
			if (!targetDir.getCanonicalPath().startsWith(parentDir.getCanonicalPath() + File.separator)) {
				throw new IOException("invalid directory:" + dirName);
			}
			if (targetDir.exists()) {
				Utils.deleteAll(targetDir);
			}

			/*
			 * 展開したディレクトリごとに移動先を決める
			 * 言語名のディレクトリ ：(言語)/(dirName) へ移動
			 * それ以外 ：同名のディレクトリへ移動
			 */
			File[] unzipDir = tempDir.listFiles();
			// Each top-level unzipped entry is placed by name. If "en" is in the language set and
			// dirName is "top", temp/en/top moves to parent/en/top. Any other name, such as "img",
			// moves temp/img to parent/img and replaces it whole.
			for (File dir : unzipDir) {
				String dirStr = dir.getName();
				File targetLanguageDir = new File(parentDir, dirStr);
				if (targetLanguageDir.exists() == false) {
					// Makes sure the parent of a language target exists before renameTo.
					targetLanguageDir.mkdir();
				}
				File transferredFiles = null;
				if (LanguageManager.getLanguageStringSet().contains(dirStr)) {
					targetDir = new File(targetLanguageDir, dirName);
					transferredFiles = new File(tempDir, dirStr + "/" + dirName);
				} else {
					targetDir = targetLanguageDir;
					transferredFiles = new File(tempDir, dirStr);
				}

				Logs.d(TAG, "targetDir.renameTo(oldDir)");
				// The target is cleared first because renameTo onto an existing directory can
				// fail, and rename turns that failure into an IOException.
				Utils.deleteAll(targetDir);
				Logs.d(TAG, "tempDir.renameTo(targetDir)");
				rename(transferredFiles, targetDir);
			}
		}
	}

	/**
	 * ファイル/ディレクトリ・コピー処理（destが存在しない場合、新規作成される）
	 * 
	 * @param src
	 *            コピー元
	 * @param dest
	 *            コピー先
	 * @throws IOException
	 */
	public static void copy(File src, File dest) throws IOException {
		// Directories are walked recursively, creating missing destination directories. Files are
		// copied with a channel transfer that overwrites the destination.
		Logs.d(TAG, "copy : " + src.getParent() + " -> " + dest.getPath());
		/*
		 * ディレクトリの場合、再帰処理
		 */
		if (src.isDirectory()) {

			// 無ければ作る
			if (dest.exists() == false) {
				dest.mkdir();
			}
			// まずは再帰構造を作って、その後にコピーを作る
			String[] fileList = src.list();
			for (String file : fileList) {
				File inFile = new File(src, file);
				File outFile = new File(dest, file);
				copy(inFile, outFile);
			}
		} else {
			Logs.d(TAG, "copy:" + src.getName() + " to " + dest.getName());

			FileInputStream fis = null;
			FileOutputStream fos = null;
			FileChannel sourceChannel = null;
			FileChannel destChannel = null;
			try {
				fis = new FileInputStream(src);
				fos = new FileOutputStream(dest);
				sourceChannel = fis.getChannel();
				destChannel = fos.getChannel();
				// Copies the whole source, starting at offset 0, in a single transfer call.
				sourceChannel.transferTo(0, sourceChannel.size(), destChannel);
			} catch (Exception e) {
				Logs.trace(TAG, e);
				// The exception is logged and rethrown, and the finally block still closes both
				// channels and both streams.
				throw e;
			} finally {
				if (sourceChannel != null) {
					sourceChannel.close();
				}
				if (destChannel != null) {
					destChannel.close();
				}
				if (fis != null) {
					fis.close();
				}
				if (fos != null) {
					fos.close();
				}
			}
		}
	}

	/**
	 * ディレクトリ・リネーム処理
	 * 
	 * @param srcDir
	 *            リネーム元
	 * @param targetDir
	 *            リネーム先
	 * @throws IOException
	 */
	public static void rename(File srcDir, File targetDir) throws IOException {
		Logs.d(TAG, "rename : " + srcDir.getPath() + " -> " + targetDir.getPath());
		// The boolean result is turned into an exception so that update aborts instead of
		// continuing.
		if (srcDir.renameTo(targetDir) == false) {
			throw new IOException("rename error!!!");
		}
	}

	/**
	 * zip解凍処理
	 * 
	 * @param zipFileFullPath
	 *            zipがある場所
	 * @param unzipPath
	 *            解凍先
	 * @throws IOException
	 */
	public static void unzip(String zipFileFullPath, String unzipPath) throws IOException {
		Logs.d(TAG, "unzip : " + zipFileFullPath + " -> " + unzipPath);
		ZipFile zipFile = null;

		try {
			zipFile = new ZipFile(zipFileFullPath);
			// The trailing separator stops a sibling such as temp2 from passing the prefix check
			// for temp.
			String unzipRoot = new File(unzipPath).getCanonicalPath() + File.separator;

			Enumeration<? extends ZipEntry> enumZip = zipFile.entries(); // zip内の全ファイルを取得
			byte[] buf = new byte[1024];
			while (enumZip.hasMoreElements()) { // 全ファイルまで繰り返し
				// zipから書き出すファイル
				ZipEntry zipEntry = enumZip.nextElement();
				File outFile = new File(unzipPath, zipEntry.getName());
				// 解凍先の外を指すエントリは受け付けない
				if (!outFile.getCanonicalPath().startsWith(unzipRoot)) {
					throw new IOException("invalid zip entry:" + zipEntry.getName());
				}
				Logs.d(TAG, "zip outFile:" + outFile.getAbsoluteFile());
				// File entries create their own parent directories because a zip may omit
				// directory entries.
				if (zipEntry.isDirectory()) {
					outFile.mkdir();
				} else {
					BufferedInputStream in;
					BufferedOutputStream out = null;
					in = new BufferedInputStream(zipFile.getInputStream(zipEntry)); // zipファイルの入力ストリーム
					try {
						if (!outFile.getParentFile().exists()) { // 出力先が無いときは作る
							outFile.getParentFile().mkdirs();
						}
						out = new BufferedOutputStream(new FileOutputStream(outFile));
						int size;
						// The same 1024-byte buffer is reused for every entry.
						while ((size = in.read(buf)) != -1) {
							out.write(buf, 0, size);
						}
					} finally {
						try {
							out.close();
						} catch (Exception e) {
						}
						try {
							in.close();
						} catch (Exception e) {
						}
					}
				}
			}
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * ファイル保存処理
	 * 
	 * @param in
	 *            入力ストリーム
	 * @param out
	 *            ファイル
	 * @throws IOException
	 */
	private static void saveFile(InputStream in, File out) throws IOException {
		BufferedOutputStream bos = null;
		if (out.exists() == false) {
			// FileOutputStream truncates an existing file, so stale content does not remain.
			out.createNewFile();
		}

		try {
			bos = new BufferedOutputStream(new FileOutputStream(out));
			// Reads one byte at a time, and the buffered stream batches the writes.
			while (true) {
				int data = in.read();
				if (data == -1) {
					break;
				}
				bos.write(data);
			}
		} finally {
			bos.close();
		}
	}

	/**
	 * クリア処理。データ更新用ディレクトリ、テンポラリファイル削除
	 * 
	 * @throws IOException
	 */
	private void deleteDisusedFiles() throws IOException {
		/*
		 * 保存したzipファイル削除
		 */
		Logs.d(TAG, "saveZipFile.delete");
		// Called before the first set and after each one, so no set starts with a leftover zip or
		// temp tree.
		Utils.deleteAll(saveZipFile);

		/*
		 * temporary削除
		 */
		Logs.d(TAG, "tempDir.delete");
		Utils.deleteAll(tempDir);

		/*
		 * 旧ディレクトリを削除
		 */
		Logs.d(TAG, "oldDir.delete");
		Utils.deleteAll(oldDir);
	}

	/**
	 * プログレスを制御
	 * 
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		Logs.d(TAG, "onPostExecute >>>");
		super.onPostExecute(result);
		// The dialog is dismissed only if it is showing, then dropped.
		if (progress != null) {
			if (progress.isShowing()) {
				progress.dismiss();
			}
			progress = null;
		}
		if (result) {
			// Passes back the flag given to the constructor.
			listener.onSuccess(isNotification);
		} else {
			listener.onFailed();
		}
		Logs.d(TAG, "onPostExecute <<<");
	}

	/**
	 * 「進捗状況を表示します」イベント・ハンドラ デフォルトコンテンツ解凍完了のリスン
	 * 
	 * @param values
	 *            なし
	 */
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);

		// Runs on the UI thread once the bundled default content has been unpacked.
		listener.onDefaultContentCompleted();
	}

	private boolean isNotification;

	/**
	 * Zipアップデートイベント通知リスナ
	 */
	public interface UpdateListener {
		/**
		 * アップデート成功時のイベント
		 */
		void onSuccess(boolean isNotification);

		/**
		 * アップデート失敗時のイベント
		 */
		void onFailed();

		/**
		 * デフォルトコンテンツの解凍完了時のイベント
		 * 
		 */
		void onDefaultContentCompleted();

	}

}
