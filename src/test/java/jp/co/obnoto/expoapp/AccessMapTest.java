/*
 * Checks the venue map screen under Japanese resources. Opening MapViewActivity must centre and
 * zoom the camera exactly, place two hall markers with the east one's info window open, and turn
 * zoom controls off. The route button must start the maps navigation activity, or, when no such
 * activity resolves, a plain view intent for the same route URL. Each test starts its own activity
 * and tearDown ends it.
 */
package jp.co.obnoto.expoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import jp.co.obnoto.expoapp.activity.MapViewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Access map. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja")
public class AccessMapTest {

    /**
     * Both tests expect this exact string as the started intent's data, so it must match what the
     * activity builds from the venue coordinates character for character, including the empty
     * saddr parameter.
     */
    private static final String ROUTE = "http://maps.google.com/maps?saddr=&daddr=35.629768,139.79408&dirflg=r";

    /**
     * Ends every activity Host started in this test, so no map or timer work carries into the next
     * one.
     */
    @After
    public void tearDown() {
        Host.closeActivities();
    }

    /**
     * Host.start builds the activity from the intent and runs it through setup, so the map
     * fragment already exists when a test reads it; the controller is also recorded for tearDown.
     */
    private MapViewActivity open() throws Exception {
        return (MapViewActivity) Host.start(new Intent(RuntimeEnvironment.getApplication(), MapViewActivity.class)).get();
    }

    @Test
    public void mapShowsTheVenueWithBothHallsAndTheRouteOpensNavigation() throws Exception {
        MapViewActivity access = open();
        // The map is read back from the fragment under the mapView id. The camera asserts use a
        // delta of 0, so any change to the coordinates or the 15.3 zoom in the activity must be
        // copied here exactly.
        GoogleMap map = ((SupportMapFragment) access.getSupportFragmentManager().findFragmentById(R.id.mapView)).getMap();
        assertEquals(35.631728, map.getCameraPosition().target.latitude, 0);
        assertEquals(139.797683, map.getCameraPosition().target.longitude, 0);
        assertEquals(15.3f, map.getCameraPosition().zoom, 0);
        assertEquals(2, map.getMarkers().size());
        // Markers are read in insertion order, west hall first and east hall second; the title is
        // checked on the east marker alone.
        Marker west = map.getMarkers().get(0);
        Marker east = map.getMarkers().get(1);
        assertEquals("東京ビッグサイト", east.getTitle());
        assertEquals("東展示棟", east.getSnippet());
        assertEquals("西展示棟", west.getSnippet());
        assertEquals(35.62901, west.getPosition().latitude, 0);
        assertTrue(east.isInfoWindowShown());
        assertFalse(map.getUiSettings().isZoomControlsEnabled());

        // With no package resolution set up, the started intent names the navigation activity's
        // class directly and carries the route URL as its data.
        access.findViewById(R.id.mapOpen).performClick();
        Intent route = shadowOf(access).getNextStartedActivity();
        assertEquals("com.google.android.maps.driveabout.app.NavigationActivity", route.getComponent().getClassName());
        assertEquals(ROUTE, route.getDataString());
    }

    @Test
    public void withoutGoogleMapsTheRouteOpensInTheBrowser() throws Exception {
        MapViewActivity access = open();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(ROUTE));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Only a VIEW intent for the route is registered as resolvable, and activity checks are
        // then turned on, so Robolectric throws for any started intent that nothing resolves. The
        // test expects the recorded intent to have no component, the VIEW action and the route
        // URL.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(view, browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        access.findViewById(R.id.mapOpen).performClick();
        Intent route = shadowOf(access).getNextStartedActivity();
        assertEquals(null, route.getComponent());
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals(ROUTE, route.getDataString());
    }
}
