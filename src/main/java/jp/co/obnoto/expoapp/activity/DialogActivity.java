/*
 * Shows the string extra stored under SHOW_MESSAGE in a dialog. Its yes button opens MainActivity
 * with go_update set to UPDATE_FOR_NOTIFICATION and closes this activity.
 */
package jp.co.obnoto.expoapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import jp.co.obnoto.expoapp.R;

public class DialogActivity extends Activity {
	public static final String SHOW_MESSAGE = "message";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String pushMessage = getIntent().getStringExtra(SHOW_MESSAGE);
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(pushMessage);
		// Not cancelable, so the dialog only closes through the yes button.
		dialog.setCancelable(false);
		dialog.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// アップデート可能を受け取った場合は、MainActivityへ遷移して
				// コンテンツのアップデートを行う
				startActivity(new Intent(DialogActivity.this, MainActivity.class).putExtra(
						"go_update", MainActivity.HtmlUpdateParam.UPDATE_FOR_NOTIFICATION));

				// Finishing after the start removes this dialog-only screen from the back stack.
				finish();
			}
		});
		dialog.create().show();

	}
}
