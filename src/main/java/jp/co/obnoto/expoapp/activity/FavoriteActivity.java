/*
 * Shows the user's favourites as one list in three sections: partner companies, seminars and PR
 * seminars. Each section is a header row followed by content rows read from SettingDatabase,
 * filtered by the current visited mode and labelled in the current language. Tapping a content row
 * opens LocalHtmlActivity with extras that depend on the row kind. The check icon on a row flips
 * its visited flag in the database and reloads the list. The header button flips the visited mode,
 * which is saved to preferences, and onResume reloads the whole list.
 */
package jp.co.obnoto.expoapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.data.FavoriteData;
import jp.co.obnoto.expoapp.data.FavoritePartnerData;
import jp.co.obnoto.expoapp.data.FavoritePrSeminarData;
import jp.co.obnoto.expoapp.data.FavoriteSeminarData;
import jp.co.obnoto.expoapp.db.SettingDatabase;
import jp.co.obnoto.expoapp.util.LanguageManager;
import jp.co.obnoto.expoapp.util.Logs;

/**
 * お気に入り画面.
 * 
 */
public class FavoriteActivity extends AbstractContentActivity {

	private static final String TAG = FavoriteActivity.class.getSimpleName();

	/**
	 * Holds both header and content rows; its contents are replaced as a whole by
	 * invalidateListView.
	 */
	private FavoriteAdapter adapter;

	/** 言語コード. */
	private String languageCode;

	/**
	 * Read from preferences in onCreate, flipped by visitedChangeClick, saved back, and passed to
	 * every favourites query in initFavoriteData.
	 */
	private boolean isVisitedMode;

	/** お気に入りの訪問済みボタン. */
	private ImageView visitedChangeButton;

	private ListView listView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Logs.d(TAG, "onCreate >>>");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorite);
		setTitleImage(R.drawable.p07_page_ttl);

		// Read only here, then used as the key into each item's language map when rows are built.
		languageCode = LanguageManager.getLanguageCode(getPreference());
		isVisitedMode = getPreference().isFavoriteVisitedMode();
		// The adapter starts empty; it is first filled by onResume, which Android runs after
		// onCreate.
		adapter = new FavoriteAdapter(this);

		listView = (ListView) findViewById(R.id.favorite_list);
		listView.setOnItemClickListener(itemClick);
		listView.setAdapter(adapter);

		visitedChangeButton = (ImageView) findViewById(R.id.favorite_visited);
		visitedChangeButton.setOnClickListener(visitedChangeClick);

		// Must run after visitedChangeButton is assigned above, because it sets that view's image.
		initVisitedButton();

		Logs.d(TAG, "onCreate <<<");
	}

	AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Header rows are disabled by isEnabled, so in normal use only content rows reach this
			// listener.
			FavoriteData favoriteData = (FavoriteData) ((ListView) parent).getItemAtPosition(position);
			Intent intent = null;

			switch (favoriteData.mode) {
			case SEMINAR_CONTENT:
				intent = getLocalHtmlIntent();
				intent.putExtra("mode", R.id.topSeminar);
				intent.putExtra("html", "/filter_by_id.html");
				// The row id becomes a query string, e.g. id 12 gives "?id=12" appended to the
				// html path.
				intent.putExtra("suffix", "?id=" + favoriteData.id);
				break;

			case FORUM_CONTENT:
			case PARTNER_CONTENT:
				String url = favoriteData.url;
				// A forum or partner row with a null or empty url leaves intent null, so the tap
				// does nothing.
				if (url != null && url.equals("") == false) {
					intent = getLocalHtmlIntent();
					intent.putExtra("url", url);
				}
				break;

			case PR_SEMINAR_CONTENT:
				intent = getLocalHtmlIntent();
				intent.putExtra("mode", R.id.topPartner);
				intent.putExtra("html", "/pr_seminar.html");
				intent.putExtra("suffix", "?id=" + favoriteData.id);
				break;
			}
			if (intent != null) {
				// Every intent launched from this screen carries the favorite flag.
				intent.putExtra("favorite", true);
				startActivity(intent);
			}
		}

		Intent getLocalHtmlIntent() {
			return new Intent(FavoriteActivity.this, LocalHtmlActivity.class);
		}
	};

	View.OnClickListener visitedChangeClick = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The mode is flipped first so that the icon and the reloaded list both use the new
			// value; it is then persisted.
			isVisitedMode = !isVisitedMode;
			initVisitedButton();
			invalidateListView();
			getPreference().setFavoriteVisitedMode(isVisitedMode);
		}
	};

	/** 表示データを読み込む. */
	List<FavoriteData> initFavoriteData() {

		// Rows go in a fixed order: partner header and partners, seminar header and seminars, PR
		// header and PR seminars. A header is added even when its section has zero entries.
		List<FavoriteData> datas = new ArrayList<FavoriteData>();
		SettingDatabase db = getDatabase();
		FavoriteData item;

		// パートナー企業
		item = new FavoriteData(FavoriteData.DispMode.PARTNER_HEADER);
		datas.add(item);

		List<FavoritePartnerData> partners = db.getFavoritePartner(null, isVisitedMode);
		for (FavoritePartnerData temp : partners) {

			// If the item has no entry for languageCode, title and url stay empty; for a partner
			// this makes its row inert when tapped.
			FavoritePartnerData.Language langData = temp.getLanguage().get(languageCode);
			String title = "";
			String url = "";
			if (langData != null) {
				title = langData.getName();
				url = langData.getUrl();
			}
			item = new FavoriteData(FavoriteData.DispMode.PARTNER_CONTENT, temp.getPartnerId(), null, title, url, temp.isVisited());
			datas.add(item);
		}

		// セミナー
		item = new FavoriteData(FavoriteData.DispMode.SEMINAR_HEADER);
		datas.add(item);

		List<FavoriteSeminarData> seminars = db.getFavoriteSeminar(null, isVisitedMode);
		for (FavoriteSeminarData temp : seminars) {

			FavoriteSeminarData.Language langData = temp.getLanguage().get(languageCode);
			String datetime = "";
			String title = "";
			if (langData != null) {
				datetime = langData.getDatetime();
				title = langData.getTitle();
			}

			// Seminar rows carry a date but no url, which is why the click handler builds their
			// URL from the id.
			item = new FavoriteData(FavoriteData.DispMode.SEMINAR_CONTENT, temp.getSeminarId(), datetime, title, null,
					temp.isVisited());
			datas.add(item);
		}

		// PRセミナー
		item = new FavoriteData(FavoriteData.DispMode.PR_SEMINAR_HEADER);
		datas.add(item);

		List<FavoritePrSeminarData> prSeminars = db.getFavoritePRSeminar(null, isVisitedMode);
		for (FavoritePrSeminarData temp : prSeminars) {

			FavoritePrSeminarData.Language langData = temp.getLanguage().get(languageCode);
			String datetime = "";
			String title = "";
			if (langData != null) {
				datetime = langData.getDatetime();
				title = langData.getTitle();
			}
			item = new FavoriteData(FavoriteData.DispMode.PR_SEMINAR_CONTENT, temp.getId(), datetime, title, null, temp.isVisited());
			datas.add(item);
		}

		return datas;
	};

	/** 訪問済みボタンの初期化. */
	void initVisitedButton() {
		// The icon shows the current mode: p07_cell_hide when visited mode is on, p07_cell_hide_on
		// when it is off.
		if (isVisitedMode) {
			visitedChangeButton.setImageResource(R.drawable.p07_cell_hide);
		} else {
			visitedChangeButton.setImageResource(R.drawable.p07_cell_hide_on);
		}
	}

	/** データを読み込みなおす. */
	void invalidateListView() {
		// Clearing before adding avoids duplicate rows; the data is read again from the database
		// each time.
		adapter.clear();
		adapter.addAll(initFavoriteData());
	}

	/** リストビュー. */
	class FavoriteAdapter extends ArrayAdapter<FavoriteData> {

		private LayoutInflater inflater;

		/** コンストラクタ. */
		public FavoriteAdapter(final Context context) {
			// No row layout id is passed because getView inflates favorite_list_row itself.
			super(context, -1);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(final int position, final View view, final ViewGroup parent) {

			FavoriteHolder holder;

			View target = view;
			if (target == null) {
				target = inflater.inflate(R.layout.favorite_list_row, parent, false);

				ImageView header = (ImageView) target.findViewById(R.id.favorite_header_seminar);
				View content = target.findViewById(R.id.favorite_content);
				TextView dateText = (TextView) target.findViewById(R.id.favorite_date);
				TextView titleText = (TextView) target.findViewById(R.id.favorite_title);
				ImageView checkImage = (ImageView) target.findViewById(R.id.favorite_check);

				holder = new FavoriteHolder();
				holder.header = header;
				holder.content = content;
				holder.dateText = dateText;
				holder.titleText = titleText;
				holder.checkImage = checkImage;

				target.setTag(holder);

			} else {
				holder = (FavoriteHolder) target.getTag();
			}

			// 前の状態を初期化
			holder.header.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);

			holder.dateText.setVisibility(View.GONE);

			// A new listener is set on each bind so that it captures this row's current position
			// and not the one the recycled view had before.
			holder.checkImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					FavoriteData data = getItem(position);
					// The flag is flipped in memory first, then written. All four content kinds
					// make the same update call, and header rows write nothing. The list is then
					// reloaded from the database.
					data.isVisited = !data.isVisited;
					switch (data.mode) {
					case SEMINAR_CONTENT:
						getDatabase().updateFavoriteVisited(null, data);
						break;
					case PARTNER_CONTENT:
						getDatabase().updateFavoriteVisited(null, data);
						break;
					case PR_SEMINAR_CONTENT:
						getDatabase().updateFavoriteVisited(null, data);
						break;
					case FORUM_CONTENT:
						getDatabase().updateFavoriteVisited(null, data);
						break;
					}
					invalidateListView();
				}
			});

			// 行の種類ごとに表示をセット
			FavoriteData data = getItem(position);
			switch (data.mode) {
			case PARTNER_HEADER:
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setBackgroundResource(R.drawable.p07_con_ttl_partner);
				break;

			case SEMINAR_HEADER:
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setBackgroundResource(R.drawable.p07_con_ttl_seminar);
				break;

			case PR_SEMINAR_HEADER:
				holder.header.setVisibility(View.VISIBLE);
				holder.header.setBackgroundResource(R.drawable.p07_con_ttl_pr_seminar);
				break;

			case SEMINAR_CONTENT:
			case PR_SEMINAR_CONTENT:
				// There is no break here. Dated rows fall through to the shared title and visited
				// styling below.
				holder.dateText.setVisibility(View.VISIBLE);
				holder.dateText.setText(data.date);
				// 日付の表示後、本文の表示へ続く

			case PARTNER_CONTENT:
			case FORUM_CONTENT:
				holder.content.setVisibility(View.VISIBLE);
				holder.titleText.setText(data.title);
				if (data.isVisited) {
					holder.checkImage.setImageResource(R.drawable.p07_ico_check_on);
					holder.content.setBackgroundResource(R.drawable.p07_list_cell_gray);
					// The date colour is also set for partner and forum rows, where the date view
					// stays hidden.
					holder.dateText.setTextColor(FavoriteActivity.this.getResources().getColor(R.color.favorite_visited_color));
					holder.titleText.setTextColor(FavoriteActivity.this.getResources().getColor(R.color.favorite_visited_color));
				} else {
					holder.checkImage.setImageResource(R.drawable.p07_ico_check);
					holder.content.setBackgroundResource(R.drawable.p07_list_cell_white);
					holder.dateText.setTextColor(FavoriteActivity.this.getResources().getColor(R.color.favorite_visited_date_color));
					holder.titleText.setTextColor(FavoriteActivity.this.getResources().getColor(R.color.favorite_non_visit_color));
				}
				break;
			default:
				break;
			}

			return target;
		}

		@Override
		public boolean isEnabled(final int position) {
			// Only content rows are enabled, so header rows cannot be tapped or selected.
			FavoriteData data = getItem(position);
			return (data.mode == FavoriteData.DispMode.SEMINAR_CONTENT || data.mode == FavoriteData.DispMode.PARTNER_CONTENT
					|| data.mode == FavoriteData.DispMode.PR_SEMINAR_CONTENT || data.mode == FavoriteData.DispMode.FORUM_CONTENT);
		}
	}

	/** 行のビューを保持する. */
	class FavoriteHolder {
		public ImageView header;
		public View content;

		public TextView dateText;
		public TextView titleText;
		public ImageView checkImage;
	}

	@Override
	protected void onResume() {
		Logs.d(TAG, "onResume >>>");
		super.onResume();
		// The list is reloaded on each resume, so visited changes made while another screen was
		// open show up here.
		invalidateListView();
		Logs.d(TAG, "onResume <<<");
	}

	/**
	 * These base-class hooks do nothing on this screen.
	 */
	@Override
	protected void onUpdateContentCompleted() {
	}

	@Override
	protected void onUpdatedJson() {
	}

	@Override
	protected void loadNativeContent() {
	}

	@Override
	public void onBackButton() {
	}

}
