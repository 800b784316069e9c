/*
 * Base for content screens that share one header (a title image and a single button that acts as
 * either "top" or "back") and a slide menu. setContentView binds these views, starts the button in
 * top mode and hides the menu. onClickMenu and the back key route through the button's tag: top
 * mode leaves for the main or favorite screen, and back mode defers to the subclass's
 * onBackButton. Subclass layouts must contain the header and menu views.
 */
package jp.co.obnoto.expoapp.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.util.AnaliticsManager;

public abstract class AbstractContentActivity extends AbstractCommonActivity {

	private static final String TAG_BACK = "back";
	private static final String TAG_TOP = "top";

	private ImageView titleImageView;
	private ImageView back;
	private View menuView;
	/**
	 * When true, the top action returns to FavoriteActivity instead of MainActivity.
	 */
	boolean isFromFavorite;

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// Header設定
		View v = findViewById(R.id.commonHeaderView);
		titleImageView = (ImageView) v.findViewById(R.id.headerTitle);
		back = (ImageView) findViewById(R.id.headerBack);
		// Gives the button a non-null tag, which getTopOrBackButtonIntent needs because it calls
		// getTag().equals without a null check.
		setTopButton();
		menuView = findViewById(R.id.commonMenuView);
		menuView.setVisibility(View.INVISIBLE);
	}

	public void onClickMenu(View v) {
		Intent startIntent = null;
		switch (v.getId()) {

		// top共通
		case R.id.headerMenu:
			// The same menu button toggles the menu: visible closes it, and invisible opens it.
			if (menuView.getVisibility() == View.VISIBLE) {
				closeMenu();
			} else {
				openMenu();
			}
			break;
		case R.id.topClose:
			loadNativeContent();
			startIntent = getGoMainIntent();
			closeMenu();
			break;
		case R.id.topExpo:
		case R.id.topMap:
		case R.id.topNews:
		case R.id.topSeminar:
		case R.id.topPartner:
			// The clicked view's id is passed as "mode", so one activity serves all five menu
			// entries.
			startIntent = new Intent(this, LocalHtmlActivity.class).putExtra("mode", v.getId());
			closeMenu();
			break;
		case R.id.topAccess:
			loadNativeContent();
			startIntent = new Intent(this, MapViewActivity.class);
			closeMenu();
			AnaliticsManager.access(this);
			break;
		case R.id.topFavorite:
			loadNativeContent();
			startIntent = new Intent(this, FavoriteActivity.class);
			closeMenu();
			AnaliticsManager.favorite(this);
			break;
		// header共通
		case R.id.headerBack:
			if (getTopOrBackButtonIntent()) {
				if (isFromFavorite) {
					startIntent = new Intent(AbstractContentActivity.this, FavoriteActivity.class);
				} else {
					loadNativeContent();
					startIntent = getGoMainIntent();
				}
			} else {
				onBackButton();
			}
			closeMenu();
			break;
		}
		if (startIntent != null) {
			startActivity(startIntent);
		}
	}

	/**
	 * メニューを表示する
	 */
	void openMenu() {
		menuView.setVisibility(View.VISIBLE);
	}

	void closeMenu() {
		menuView.setVisibility(View.INVISIBLE);
	}

	boolean getTopOrBackButtonIntent() {
		// True exactly when the tag is TAG_TOP; with TAG_BACK it returns false.
		return !back.getTag().equals(TAG_BACK) && back.getTag().equals(TAG_TOP);
	}

	/**
	 * backボタンがクリックされた時の処理
	 */
	public abstract void onBackButton();

	/**
	 * Native領域を更新し直す処理
	 */
	protected abstract void loadNativeContent();

	// for header
	/**
	 * ヘッダーのボタンをbackボタンにする
	 */
	public void setBackButton() {
		back.setTag(TAG_BACK);
		back.setImageResource(R.drawable.common_header_btn_back);
	}

	/**
	 * ヘッダーのボタンをTOPボタンにする
	 */
	public void setTopButton() {
		back.setTag(TAG_TOP);
		back.setImageResource(R.drawable.common_header_btn_top);
	}

	/**
	 * headerのタイトル部分の画像を変更する
	 */
	protected void setTitleImage(int resId) {
		titleImageView.setImageResource(resId);
	}

	protected void setTitleImage(Bitmap b) {
		titleImageView.setImageBitmap(b);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// In top mode the new activity is started but the key still reaches super.onKeyDown;
			// in back mode the key is consumed by returning true.
			if (getTopOrBackButtonIntent()) {
				if (isFromFavorite) {
					startActivity(new Intent(AbstractContentActivity.this, FavoriteActivity.class));
				} else {
					startActivity(getGoMainIntent());
				}
			} else {
				onBackButton();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	Intent getGoMainIntent() {
		// HtmlUpdateParam.NONE is sent as "go_update" for every return to MainActivity from this
		// class.
		return new Intent(this, MainActivity.class).putExtra("go_update", MainActivity.HtmlUpdateParam.NONE);
	}

}
