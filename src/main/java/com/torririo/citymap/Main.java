/*
 * Launcher activity that shows a splash image, prepares the CityMap storage folder and then starts
 * the native engine. onCreate publishes the activity and screen size through Kernel's static
 * fields, loads the native library and posts a delayed message. The handler then calls systemMain
 * with the layout and display language, hides the splash and closes the progress dialog. Location
 * updates run from onStart to onStop, and onStop shuts the engine down and exits the process while
 * stopTheApp is true.
 */
package com.torririo.citymap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lordaza.engine.Kernel;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity {
	public TouchImageViewSecondInsideMap mapimage;
	protected static Parcelable mapImageState;
	ProgressDialog barProgressDialog;
	ImageView image = null;
	RelativeLayout relativeLayout = null;
	/**
	 * While true, onStop kills the engine and exits the process; onActivityResult sets it back to
	 * true whenever another activity returns a result.
	 */
	public boolean stopTheApp = true;
	LocationListener locationListener;
	LocationManager locationManager;

	private Handler splashHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			Log.e("LORDAZA-JEXCEPTION", "message arrived");
			// Only message code 1 starts the engine; the handler runs on the UI thread after
			// onCreate returns, so loadLibrary at the end of onCreate has already run.
			if (msg.what == 1) {
				System.gc();
				systemMain(relativeLayout, Locale.getDefault().getDisplayLanguage()); // Lordaza engine init
				image.setVisibility(View.GONE);
				barProgressDialog.dismiss();
			}
		};
	};

	// Back button
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed here and routed to MapUtils.callBack, so the default back handling
		// never finishes the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			MapUtils.callBack();
			return true;
		}

		return (super.onKeyDown(keyCode, event));
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// GPS updates are asked for in onStart and removed in onStop.
		locationListener = new MyLocationListener();
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		image = new ImageView(this);
		relativeLayout = new RelativeLayout(this);

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Must be set before the storage setup, splash loading and progress dialog below, which
		// all read Kernel.context.
		Kernel.context = this;

		Display display = getWindowManager().getDefaultDisplay();
		
		Kernel.width = display.getWidth();
		Kernel.height = display.getHeight();

		// Resolves to a CityMap folder under external storage, created if it does not exist.
		File file = new File("%LOCAL%/CityMap".replace("%LOCAL%", Environment.getExternalStorageDirectory().getPath()));

		if (!file.exists()) {
			file.mkdirs();
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Kernel.context);
		// On a launch without the isApplicationV2 flag, the files directly inside CityMap are
		// deleted before the flag is stored. Because commit comes after the clearing, an
		// interrupted run clears the folder again on the next launch.
		if (!prefs.getBoolean("isApplicationV2", false)) {
			SharedPreferences.Editor editorData = prefs.edit();
			editorData.putBoolean("isApplicationV2", true);
			
			//clear folder
			String listOfFiles[] = file.list();
	        // list() returns null if the folder could not be created: there is nothing to clear then.
	        for (int i = 0; listOfFiles != null && i < listOfFiles.length; i++) {
	            File fileLs = new File(file, listOfFiles[i]);
	            fileLs.delete();
	        }
	        
	        //create folder
			file.mkdirs();

			editorData.commit();
		}

		RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		try {

			InputStream splash = Kernel.context.getAssets().open("splash.png");
			Drawable assetsDrawable = Drawable.createFromStream(splash, null);
			splash.close();

			image.setBackgroundDrawable(assetsDrawable);

		} catch (Exception e) {
			// A missing or unreadable splash asset finishes the activity, but the rest of onCreate
			// still runs.
			finish();
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}

		// display the splash screen
		relativeLayout.addView(image, lparam);
		setContentView(relativeLayout, lparam);

		Message msg = new Message();
		msg.what = 1;
		// The one-second delay lets the splash and dialog appear before the engine starts on the
		// UI thread.
		splashHandler.sendMessageDelayed(msg, 1000); // 1sec
		Log.e("LORDAZA-JEXCEPTION", "activity inited");

		barProgressDialog = new ProgressDialog(Kernel.context);
		barProgressDialog.setTitle("Loading data");
		barProgressDialog.setMessage("Download in progress ...");
		barProgressDialog.show();

		System.loadLibrary("citymap");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		stopTheApp = true;
		// Request code 0 carries a scan result in SCAN_RESULT, parsed as a JSON array whose first
		// object gives the coordinates. Navigation starts only when both coordinates are positive,
		// so missing values, which default to 0, do nothing; parse errors are swallowed.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				String contents = intent.getStringExtra("SCAN_RESULT");
				try {
					JSONArray markers = new JSONArray(contents);
					JSONObject item = markers.getJSONObject(0);

					double coordinateX = item.optDouble("coordinate_x", 0);
					double coordinateY = item.optDouble("coordinate_y", 0);

					if (coordinateX > 0 && coordinateY > 0) {
						MapUtils.startNavigationForPortasFuncrion(String.valueOf(coordinateX), String.valueOf(coordinateY));
					}
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * Implemented in the citymap native library loaded in onCreate; it receives the root layout
	 * and the name returned by getDisplayLanguage, such as "English".
	 */
	public native void systemMain(Object relativeLayout, String lang);

	public native void killSystem();

	@Override
	protected void onStart() {
		super.onStart();
		// At most every 5000 ms or 10 m.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000, 10, locationListener);
	}

	@Override
	public void onStop() {
		// Updates are removed before either branch, matching the request made in onStart.
		locationManager.removeUpdates(locationListener);
		if (stopTheApp) {
			Log.d("MAin", "Time to Die");
			killSystem(); // stopping engine
			System.gc();
			super.onStop();
			// Exit comes after super.onStop, so the lifecycle call completes before the process
			// ends.
			System.exit(0);
		}
		else {
			super.onStop();
		}
	}
}
