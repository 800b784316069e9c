/*
 * Shows the venue on an embedded Google map with one marker per hall, plus a button that requests
 * directions to the venue in the Google Maps app or, if that fails, any app that handles the URL.
 * The base class's content-loading and update hooks are overridden as no-ops, so this screen shows
 * only static data.
 */
package jp.co.obnoto.expoapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import jp.co.obnoto.expoapp.R;
import jp.co.obnoto.expoapp.setting.Constants;
import jp.co.obnoto.expoapp.util.Logs;

/**
 * アクセス
 *
 *
 */
public class MapViewActivity extends AbstractContentActivity {

	private static final String TAG = MainActivity.class.getSimpleName();
	private static final String GOOGLE_MAP_PACKAGE = "com.google.android.apps.maps";
	private static final String GOOGLE_MAP_ACTIVITY = "com.google.android.maps.driveabout.app.NavigationActivity";

	/**
	 * Hall coordinates come from Constants; the camera is centred on the east hall.
	 */
	static final LatLng bigsiteEastLatLng = new LatLng(Constants.BIGSITE_EAST_LATITUDE, Constants.BIGSITE_EAST_LONGITUDE);
	static final LatLng bigsiteWestLatLng  = new LatLng(Constants.BIGSITE_WEST_LATITUDE, Constants.BIGSITE_WEST_LONGITUDE);

	private GoogleMap map;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logs.d(TAG, "onCreate >>>");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		setTitleImage(R.drawable.p04_page_ttl);

		// 会場
		final MarkerOptions bigsiteEastMarker = new MarkerOptions().title(getString(R.string.target_name)).snippet(getString(R.string.target_name_east)).position(bigsiteEastLatLng);
		final MarkerOptions bigsiteWestMarker = new MarkerOptions().title(getString(R.string.target_name)).snippet(getString(R.string.target_name_west)).position(bigsiteWestLatLng);

		SupportMapFragment mapFragment;
		try{
			mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.mapView);
			map = mapFragment.getMap();
			// CameraPosition(target, zoom 15.3, tilt 0, bearing 0) gives a straight-down, north-up
			// view.
			map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(bigsiteEastLatLng, 15.3f, 0, 0)));
			// The maps API shows one info window at a time, so the east marker's window, opened
			// last, is the one left visible.
			map.addMarker(bigsiteWestMarker).showInfoWindow();
			map.addMarker(bigsiteEastMarker).showInfoWindow();
			map.getUiSettings().setZoomControlsEnabled(false); // ズームコントローラーは非表示
		}catch(Exception e){
			e.printStackTrace();
		}

		Logs.d(TAG, "onCreate <<<");
	}

	public void onClick(View view) {
		switch(view.getId()){
		case R.id.mapOpen:
			// An empty saddr leaves the start point to the maps app, and dirflg=r requests
			// public-transport directions to the search coordinates.
			Uri uri = Uri.parse("http://maps.google.com/maps?saddr=&daddr=" + Constants.BIGSITE_SEARCH_LATITUDE + ","
					+ Constants.BIGSITE_SEARCH_LONGITUDE + "&dirflg=r");

			try{
				// GoogleMapアプリで現在地から開き直すパターン
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// Naming the Maps app's activity explicitly throws ActivityNotFoundException when
				// that app is absent; the catch then falls back to a plain ACTION_VIEW of the same
				// URL.
				intent.setClassName(GOOGLE_MAP_PACKAGE,GOOGLE_MAP_ACTIVITY);
				intent.setData(uri);
				startActivity(intent);

			}catch(Exception e){
				// 普通にブラウザ開くパターン
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		Logs.d(TAG, "onDestroy >>>");
		super.onDestroy();
		if(map!=null){
			map.clear();
			map = null;
		}
		Logs.d(TAG, "onDestroy <<<");
	}

	@Override
	public void onBackButton() {
		// 共通ヘッダーのものをOverrideするため実装しないでおく
	}


	/**
	 * Empty: there is no native content to load or refresh after content or JSON updates.
	 */
	@Override
	protected void loadNativeContent() {

	}
	@Override
	protected void onUpdateContentCompleted() {

	}
	@Override
	protected void onUpdatedJson() {

	}

}
