/*
 * Base activity that applies the saved app language on creation and, on each restart, decides
 * whether to run an HTML content update or a once-a-day check. startHtmlTask keeps at most one
 * running task in updateTask, and the listeners clear it when the task reports back. The check
 * listener can offer an update through a dialog. The update listener either opens MainActivity
 * with a go_update extra or offers a retry dialog. Subclasses react through
 * onUpdateContentCompleted and onUpdatedJson, and preferences and database are created lazily and
 * released in onDestroy.
 */
package jp.co.obnoto.expoapp.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.Date;

import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.task.HtmlCheckAsyncTask;
import jp.co.obnoto.expoapp.task.HtmlUpdateAsyncTask;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.util.Logs;
import jp.co.obnoto.expoapp.util.Utils;

public abstract class AbstractCommonActivity extends FragmentActivity {

	private static final String TAG = AbstractCommonActivity.class.getSimpleName();

	/**
	 * Created on demand by getPreference and cleared in onDestroy, so read it through the getter.
	 */
	private SharedPref pref;
	private SettingDatabase db;
	/**
	 * Non-null while the retry dialog exists, which stops onFailed from stacking a second one.
	 */
	private AlertDialog updateDialog;

	/**
	 * Running check or update task, or null; onSuccess, onFailed and onNeedUpdate reset it to
	 * null.
	 */
	private AsyncTask<Void, Void, Boolean> updateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LanguageManager.setAppLanguage(this, getPreference());
	}

	@Override
	protected void onRestart() {
		Logs.d(TAG, "onRestart");
		super.onRestart();
		// Passing null lets startHtmlTask choose an update or a check from the stored flag and
		// date.
		startHtmlTask(null);
	}

	/**
	 * Runs the superclass restart without starting any HTML task, unlike onRestart.
	 */
	public void onRestartOnly() {
		Logs.d(TAG, "onRestartOnly");
		super.onRestart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Logs.d(TAG, "onRestart");
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls see the new extras.
		setIntent(intent);
	}

	HtmlUpdateAsyncTask.UpdateListener updateListener = new HtmlUpdateAsyncTask.UpdateListener() {

		@Override
		public void onSuccess(boolean isPushReceive) {
			updateTask = null;
			MainActivity.HtmlUpdateParam param;
			if (isPushReceive) {
				// プッシュ通知受信によるアップデートの場合は通知用のパラメータを渡す
				param = MainActivity.HtmlUpdateParam.UPDATED_FOR_NOTIFICATION;
			} else {
				param = MainActivity.HtmlUpdateParam.UPDATED;
			}
			Logs.d(TAG, "updated");
			startActivity(new Intent(AbstractCommonActivity.this, MainActivity.class).putExtra(
					"go_update", param));
			onUpdateContentCompleted();
		}

		@Override
		public void onFailed() {
			updateTask = null;
			Logs.d(TAG, "update failed");
			// アップデートに失敗した場合は、再試行するか確認する
			if (updateDialog == null) {
				try {
					AlertDialog.Builder dialog = new AlertDialog.Builder(AbstractCommonActivity.this);
					dialog.setTitle(R.string.updating_error_title);
					dialog.setMessage(R.string.updating_error_message_not_compulsory);
					dialog.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateDialog = null;
						}
					});
					dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Starts a fresh task because updateTask was cleared above, unless
							// another task has started since.
							startHtmlTask(getHtmlUpdateTask());
							updateDialog = null;
						}
					});
					// The dialog can only be closed with yes or no, and both handlers reset
					// updateDialog.
					dialog.setCancelable(false);
					updateDialog = dialog.create();
					updateDialog.show();
				} catch (Exception e) {
					Logs.trace(TAG, e);
				}
				// Completion is reported even while the retry dialog is still open.
				onUpdateContentCompleted();
			}
		}

		@Override
		public void onDefaultContentCompleted() {
			// Unlike onSuccess and onFailed, this callback leaves updateTask unchanged.
			onUpdateContentCompleted();
		}

	};

	HtmlCheckAsyncTask.HtmlCheckListener checkListener = new HtmlCheckAsyncTask.HtmlCheckListener() {

		@Override
		public void onNeedUpdate(boolean needUpdate) {
			Logs.d(TAG, "onNeedUpdate");
			updateTask = null;
			if (needUpdate) {
				try {
					AlertDialog.Builder dialog = new AlertDialog.Builder(AbstractCommonActivity.this);
					dialog.setCancelable(false);
					dialog.setMessage(R.string.updating_check);
					dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startHtmlTask(getHtmlUpdateTask());
						}
					});
					dialog.setNegativeButton(R.string.dialog_no, null);
					dialog.create().show();
				} catch (Exception e) {
					Logs.trace(TAG, e);
				}
			}
			// Runs whether or not an update is needed, without waiting for the user's answer.
			onUpdatedJson();
		};

	};

	/**
	 * Update tasks started from dialogs are never marked as push-triggered.
	 */
	HtmlUpdateAsyncTask getHtmlUpdateTask() {
		return getHtmlUpdateTask(false);
	}

	/**
	 * Builds a new task on each call, since an AsyncTask can be executed only once.
	 */
	HtmlUpdateAsyncTask getHtmlUpdateTask(boolean isPushReceive) {
		return new HtmlUpdateAsyncTask(this, getPreference(), getDatabase(), updateListener, isPushReceive);
	}

	HtmlCheckAsyncTask getHtmlCheckTask() {
		return new HtmlCheckAsyncTask(this, getPreference(), getDatabase(), checkListener);
	}

	/**
	 * Picks the first that applies: the given task, a full update when the update flag is set, or
	 * a check when the last update falls on another day. For example, with the flag false, a stamp
	 * from yesterday runs a check, while one from earlier today runs nothing.
	 */
	void startHtmlTask(AsyncTask<Void, Void, Boolean> task) {
		// A task passed in while another is running is dropped, not queued.
		if (updateTask != null) {
			Logs.v(TAG, "update started");
		} else {
			if (task == null && getPreference().getHtmlUpdateFlg()) {
				Logs.v(TAG, "first boot or update missing");
				task = getHtmlUpdateTask();
			}
			// The stored value is read as epoch milliseconds and compared by calendar day with
			// now.
			if (task == null && !Utils.isSameDay(new Date(), new Date(getPreference().getLastHtmlUpdate()))) {
				Logs.v(TAG, "last update is different day");
				task = getHtmlCheckTask();
			}
			if (task != null) {
				Logs.v(TAG, "update execute");
				task.execute();
				updateTask = task;
			} else {
				Logs.v(TAG, "no update");
			}
		}
	}

	@Override
	protected void onDestroy() {
		Logs.d(TAG, "onDestroy >>>");
		super.onDestroy();
		if (updateDialog != null) {
			if (updateDialog.isShowing()) {
				try {
					updateDialog.cancel();
				} catch (Exception e) {
				}
			}
			updateDialog = null;
		}
		if (updateTask != null) {
			// Passing true lets a running task be interrupted.
			updateTask.cancel(true);
			updateTask = null;
		}
		pref = null;
		if (db != null) {
			// Closing and nulling means a later getDatabase call fetches the instance again.
			db.close();
			db = null;
		}
		Logs.d(TAG, "onDestroy <<<");
	}

	protected abstract void onUpdateContentCompleted();

	protected abstract void onUpdatedJson();

	protected SharedPref getPreference() {
		if (pref == null) {
			pref = new SharedPref(this);
		}
		return pref;
	}

	protected SettingDatabase getDatabase() {
		if (db == null) {
			db = SettingDatabase.getInstance(this);
		}
		return db;
	}

}
