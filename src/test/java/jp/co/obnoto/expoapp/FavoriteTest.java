/*
 * Tests favourites under Japanese resources. A page's JavaScript bridge, reached as the AppIF
 * interface of a seminar-mode LocalHtmlActivity, adds and removes seminars, PR seminars, partners
 * and forums. The favourites screen then lists them, marks them visited, hides visited ones and
 * opens their pages. Every bridge call goes through the single common entry with a JSON request
 * built by call. Each test resets the app's static state and starts a fresh page before any call.
 */
package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import jp.co.obnoto.expoapp.activity.FavoriteActivity;
import jp.co.obnoto.expoapp.activity.LocalHtmlActivity;
import jp.co.obnoto.expoapp.data.FavoriteData;
import jp.co.obnoto.expoapp.setting.SharedPref;
import jp.co.obnoto.expoapp.util.ExpoJavascriptInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The favourites bridge of the content pages, and the favourites screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class FavoriteTest {

    /**
     * These favourite payloads are shaped as pages send them: an id, a sortId, and per-language
     * titles, names, urls or datetimes. The screen test reads the ja values.
     */
    static final String SEMINAR = "{\"seminarId\":\"S01\",\"sortId\":\"1\",\"language\":{"
            + "\"ja\":{\"title\":\"基調講演\",\"datetime\":\"11/30 10:30\"},\"en\":{\"title\":\"Keynote\",\"datetime\":\"11/30 10:30\"}}}";
    static final String PR_SEMINAR = "{\"seminarId\":\"PR01\",\"sortId\":\"1\",\"language\":{"
            + "\"ja\":{\"title\":\"新製品発表\",\"datetime\":\"11/30 13:00\"},\"en\":{\"title\":\"Product launch\",\"datetime\":\"11/30 13:00\"}}}";
    static final String PARTNER = "{\"partnerId\":\"P01\",\"language\":{"
            + "\"ja\":{\"name\":\"株式会社サンプル\",\"url\":\"http://content.example/p01.html?innerView=partner\"},"
            + "\"en\":{\"name\":\"Sample Inc.\",\"url\":\"http://content.example/p01.html?innerView=partner\"}}}";
    /**
     * The forum payload uses a forum_id key, has only a ja entry and carries an empty url.
     */
    static final String FORUM = "{\"forum_id\":\"F01\",\"language\":{\"ja\":{\"name\":\"フォーラム\",\"url\":\"\"}}}";

    private Context context;
    private ExpoJavascriptInterface appIF;
    private LocalHtmlActivity page;

    @Before
    public void setUp() throws Exception {
        Host.newProcess();
        Host.serveContent();
        context = RuntimeEnvironment.getApplication();
        // The page opens in seminar mode without any download; only the AppIF object registered on
        // its WebView is used.
        page = (LocalHtmlActivity) Host.start(new Intent(context, LocalHtmlActivity.class).putExtra("mode", R.id.topSeminar)).get();
        appIF = (ExpoJavascriptInterface) shadowOf((WebView) page.findViewById(R.id.htmlWebView)).getJavascriptInterface("AppIF");
    }

    @After
    public void tearDown() {
        Host.closeActivities();
    }

    private String call(String function, String data) {
        // Builds the request JSON. For example, call with getFavoriteSeminarList and null sends
        // {"function_id":"getFavoriteSeminarList"} with no data key. The second argument to common
        // is null in every call here.
        return appIF.common("{\"function_id\":\"" + function + "\"" + (data == null ? "" : ",\"data\":" + data) + "}", null);
    }

    @Test
    public void addingAFavoriteShowsTheAddedDialogWhoseListButtonOpensTheFavorites() {
        // A set call answers "1" when the item is added, and shows the added dialog.
        assertEquals("1", call("setFavoriteSeminar", SEMINAR));
        AlertDialog dialog = Host.dialog();
        assertEquals(context.getString(R.string.favorite_add_finish), shadowOf(dialog).getMessage());
        // The second recorded analytics hit must be the add event for S01.
        assertEquals("/apps/android/addSeminar/S01", EasyTracker.getInstance(context).getHits().get(1).get("&cd"));
        // The added dialog's negative button opens the favourites screen.
        Host.press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(FavoriteActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        // The list call answers a JSON array of the stored ids.
        assertEquals("[\"S01\"]", call("getFavoriteSeminarList", null));
    }

    @Test
    public void eachKindTogglesAddedThenRemovedWithADialogOnlyWhenAdded() {
        // Each row holds the function-name part, the payload, and the lists expected after adding
        // and after removing; the name also labels the failures.
        String[][] kinds = {{"Seminar", SEMINAR, "[\"S01\"]", "[]"}, {"PrSeminar", PR_SEMINAR, "[\"PR01\"]", "[]"},
                {"Partner", PARTNER, "[\"P01\"]", "[]"}, {"Forum", FORUM, "[\"F01\"]", "[]"}};
        for (String[] kind : kinds) {
            assertEquals(kind[0], "1", call("setFavorite" + kind[0], kind[1]));
            assertEquals(kind[0], kind[2], call("getFavorite" + kind[0] + "List", null));
            // The added dialog is dismissed with its positive button, so the later null check
            // finds no dialog still showing.
            Host.press(Host.dialog(), AlertDialog.BUTTON_POSITIVE);

            // Setting the same item again removes it, answers "0" and leaves no dialog.
            assertEquals(kind[0], "0", call("setFavorite" + kind[0], kind[1]));
            assertEquals(kind[0], kind[3], call("getFavorite" + kind[0] + "List", null));
            assertNull(kind[0], Host.dialog());
        }
    }

    /** The rows of the favourites screen, as the list shows them. */
    private static List<View> rows(FavoriteActivity activity) {
        // getView with a null convertView builds every row anew, header rows included, so list
        // positions match adapter positions.
        ListView list = activity.findViewById(R.id.favorite_list);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.favorite_title)).getText().toString();
    }

    @Test
    public void favoritesScreenListsVisitsHidesAndOpensItems() throws Exception {
        call("setFavoritePartner", PARTNER);
        call("setFavoriteSeminar", SEMINAR);
        call("setFavoritePrSeminar", PR_SEMINAR);
        FavoriteActivity favorite = (FavoriteActivity) Host.start(new Intent(context, FavoriteActivity.class)).get();

        List<View> rows = rows(favorite);
        // Three favourites give six rows, headers included. The items sit at positions 1, 3 and 5
        // as partner, seminar and PR seminar, and row 0 shows the seminar header.
        assertEquals(6, rows.size());
        assertEquals(View.VISIBLE, rows.get(0).findViewById(R.id.favorite_header_seminar).getVisibility());
        assertEquals("株式会社サンプル", title(rows.get(1)));
        assertEquals("基調講演", title(rows.get(3)));
        assertEquals("11/30 10:30", ((TextView) rows.get(3).findViewById(R.id.favorite_date)).getText().toString());
        assertEquals("新製品発表", title(rows.get(5)));

        // the check mark marks the seminar visited, kept in the database
        rows.get(3).findViewById(R.id.favorite_check).performClick();
        // A second FavoriteActivity reloads the list, so isVisited on adapter item 3 shows the
        // mark was stored and not only drawn.
        favorite = (FavoriteActivity) Host.start(new Intent(context, FavoriteActivity.class)).get();
        ListAdapter adapter = ((ListView) favorite.findViewById(R.id.favorite_list)).getAdapter();
        assertTrue(((FavoriteData) adapter.getItem(3)).isVisited);

        // hide visited: the seminar goes, and the choice is kept
        favorite.findViewById(R.id.favorite_visited).performClick();
        // Hiding visited items drops the seminar, taking the list from six rows to five. It also
        // stores the mode as false in SharedPref, so a new screen again shows five, and the next
        // click brings back six.
        assertEquals(5, rows(favorite).size());
        assertFalse(new SharedPref(context).isFavoriteVisitedMode());
        favorite = (FavoriteActivity) Host.start(new Intent(context, FavoriteActivity.class)).get();
        assertEquals(5, rows(favorite).size());
        favorite.findViewById(R.id.favorite_visited).performClick();
        assertEquals(6, rows(favorite).size());

        // a tap opens the item's page, marked as coming from the favourites
        ListView list = favorite.findViewById(R.id.favorite_list);
        // Position 3, the seminar, opens in seminar mode with filter_by_id.html, its id as suffix
        // and the favorite flag set.
        list.performItemClick(rows(favorite).get(3), 3, 3);
        Intent seminar = shadowOf(favorite).getNextStartedActivity();
        assertEquals(R.id.topSeminar, seminar.getIntExtra("mode", 0));
        assertEquals("/filter_by_id.html", seminar.getStringExtra("html"));
        assertEquals("?id=S01", seminar.getStringExtra("suffix"));
        assertTrue(seminar.getBooleanExtra("favorite", false));
        list.performItemClick(rows(favorite).get(5), 5, 5);
        Intent prSeminar = shadowOf(favorite).getNextStartedActivity();
        // A PR seminar opens in partner mode with pr_seminar.html and its own id as suffix.
        assertEquals(R.id.topPartner, prSeminar.getIntExtra("mode", 0));
        assertEquals("/pr_seminar.html", prSeminar.getStringExtra("html"));
        assertEquals("?id=PR01", prSeminar.getStringExtra("suffix"));
        list.performItemClick(rows(favorite).get(1), 1, 1);
        // The partner row passes its ja url straight through in the url extra.
        assertEquals("http://content.example/p01.html?innerView=partner", shadowOf(favorite).getNextStartedActivity().getStringExtra("url"));
    }
}
