/*
 * Static helpers that build an offline osmdroid map with a zoomable image layered over it, load
 * points of interest from a JSON file into one marker clusterer, and then filter, highlight, route
 * and re-label those markers on request. Each filter reads the clusterer at overlay index 0 and
 * moves every marker either to its stored coordinates or to GeoPoint(0,0). It puts all of them
 * into a fresh clusterer, clears the overlays and adds the new clusterer back, so no marker is
 * dropped and a later filter can bring any of them back. Each marker's JSON related object carries
 * the POI data plus flags written at load time, and the filters read ids and coordinates back from
 * it. State shared across calls lives in Kernel.context (cast to Main, which holds mapimage), in
 * Kernel.location and in the static poiIdForFilter, which getImageForMap sets and
 * FilterByCategoryIds consumes.
 */
package com.torririo.citymap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torririo.citymap.qrcode.MyCameraView;
import com.lordaza.engine.Kernel;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IMapController;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IArchiveFile;
import org.osmdroid.tileprovider.modules.MBTilesFileArchive;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

/**
 * Methods that take a view cast it to NMSMapView, so passing any other kind of view throws
 * ClassCastException unless that method catches it.
 */
public class MapUtils {
	/**
	 * Builds a map view that reads tiles only from a local MBTiles file. The tile source allows
	 * zoom 13 to 17 with 256-pixel tiles, and tileSource is passed to XYTileSource as the tile
	 * file name ending. tileSizePixels must parse as an integer or Integer.valueOf throws. The
	 * NMSMapView is returned as Object for the caller to place in a layout.
	 */
	public static Object createMap(String tileSizePixels, String resourceName, String tileSource, String resourceFolder, String imageBackgroundResourceName, int cacheSize) {
		String[] subdomains = new String[]{ "http://who.cares/" };
		// resourceFolder is appended as a raw string, so it needs its own leading separator:
		// "/maps" gives the storage root followed by "/maps".
		String resource = Environment.getExternalStorageDirectory() + resourceFolder;

		final File f = new File (resource, resourceName);

		final DefaultResourceProxyImpl resourceProxy = new DefaultResourceProxyImpl(Kernel.context.getApplicationContext());
		XYTileSource source = new XYTileSource("mbtiles", ResourceProxy.string.offline_mode, 13, 17, 256, tileSource, subdomains);
		SimpleRegisterReceiver receiver = new SimpleRegisterReceiver(Kernel.context);
		IArchiveFile[] archiveFile = { MBTilesFileArchive.getDatabaseFileArchive(f) };
		MapTileModuleProviderBase moduleProvider = new MapTileFileArchiveProvider(receiver, source, archiveFile);
		MapTileModuleProviderBase[] moduleProviderArray = { moduleProvider };
		
		// The provider array holds only the archive module, so this provider does not fetch tiles
		// that are missing from the file from anywhere else.
		MapTileProviderArray tileProviderArray = new MapTileProviderArray(source, null, moduleProviderArray);
		
		Log.d("MapUtils", "tileSizePixels:" + tileSizePixels);
		final NMSMapView mapView = new NMSMapView(Kernel.context, Integer.valueOf(tileSizePixels), resourceProxy, 
				tileProviderArray, cacheSize);

		mapView.setBuiltInZoomControls(false);
		mapView.setMultiTouchControls(true);

		mapView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
		// The front image must exist before the listener is installed, because the listener
		// captures it and fades it in when the map is zoomed out below 14.
		Object image = createFrontImageForMap(imageBackgroundResourceName);
		setMapLisenerForCityMap(image, mapView);
		return mapView;
	}
	
	/**
	 * Returns the image stored on Main by createFrontImageForMap. When isFilter is "true" it
	 * checks the stored clone_is_authenticated flag and opens the sign-in dialog if the flag is
	 * unset, then records poiId for the next FilterByCategoryIds call. The dialog does not block,
	 * so the image is returned before the user answers.
	 */
	public static Object getImageForMap(String isFilter, String encryptSimpleSHA, Object view, String poiId) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Kernel.context);
		boolean isAuthenticated = false;
		// Boolean.parseBoolean ignores case, so "TRUE" also counts; any other text, and null,
		// count as false.
		if (Boolean.parseBoolean(isFilter)) {
			isAuthenticated = prefs.getBoolean("clone_is_authenticated", false);
				if (!isAuthenticated) {
					showAuthDialog(false, encryptSimpleSHA, prefs, view, poiId);				
			}			
		}
		// The id is recorded whether or not the user is already authenticated or still in the
		// dialog.
		if (Boolean.parseBoolean(isFilter)) {
			poiIdForFilter = poiId;
		}
		return ((Main)Kernel.context).mapimage;
	}
	
	/**
	 * Isolates one POI. It hides the front image, resets the map to zoom 14 at a fixed point, and
	 * keeps only the marker whose id matches poiId at its coordinates, centred at zoom 17 with its
	 * info window open. Every other marker, including the locate marker, is moved to (0,0).
	 * Clearing poiIdForFilter at the end makes it run once per getImageForMap request.
	 */
	private static void showClonePoi(Object view, String poiId) {
		((Main)Kernel.context).mapimage.setVisibility(View.GONE);
		final NMSMapView mapView = (NMSMapView) view;
		mapView.getController().setZoom(14);
		mapView.getController().animateTo(new GeoPoint(47.496111, 19.039722));
		// A non-numeric poiId throws NumberFormatException here, before the map is changed
		// further.
		int poiIdInt = Integer.parseInt(poiId);
		// Overlay 0 must be the clusterer added by loadPoiForCityMap or by an earlier rebuild; any
		// other overlay at that index makes the cast fail.
		CITRadiusMarkerClusterer poiMarkersOld = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		// Same settings as at load, so every rebuilt layer clusters the same way: a 200-pixel
		// radius, and clustering only up to zoom 16, above which markers show singly.
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			// A missing or unreadable poi_group.png is logged and skipped; the method goes on
			// without that icon.
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        // Converts 13 dp to pixels with rounding: density 1.5 gives (int)(19.5 + 0.5) = 20, and
        // density 2.0 gives (int)(26.5) = 26.
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        
        for (Marker poiMarkerLocal : poiMarkersOld.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
    		if (poiJSONObject.optInt("id") == poiIdInt && !poiJSONObject.optString("type_for_filter").equals("locate")) {
				// The JSON coordinates already hold the offsets applied at load time, so they are
				// used as stored.
				GeoPoint poiPoint = new GeoPoint(poiJSONObject.optDouble("coordinate_x"), poiJSONObject.optDouble("coordinate_y"));
				poiMarkerLocal.setPosition(poiPoint);
				final IMapController controller = mapView.getController();
	    		controller.animateTo(poiMarkerLocal.getPosition());
	    		controller.setCenter(poiMarkerLocal.getPosition());
	    		controller.setZoom(17);
	    		poiMarkerLocal.showInfoWindow();
			} else {
				// Hidden markers are parked at (0,0) rather than removed, so later filters can
				// restore them from the same list.
				GeoPoint poiPoint = new GeoPoint(0,0);
				poiMarkerLocal.setPosition(poiPoint);
			}
			poiMarkers.add(poiMarkerLocal);
        }
        // Clearing removes every overlay, including any route and endpoint markers left by
        // DrawLine, and leaves the new clusterer at index 0.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(poiMarkers);
        mapView.invalidate();
        // Sends an empty distance to the native side after the rebuild, replacing the value
        // DrawLine last reported.
        showDistance("");
        poiIdForFilter = null;
	}
	
	/**
	 * Shows a sign-in dialog that cannot be cancelled. The positive button hashes the input and
	 * compares it with encryptSimpleSHA: a match stores clone_is_authenticated, and a mismatch
	 * opens a new dialog with the error text visible. isPincodeAuthError only controls that text.
	 * The negative button finishes Main and ends the process.
	 */
	private static void showAuthDialog(boolean isPincodeAuthError, final String encryptSimpleSHA, final SharedPreferences prefs, final Object view, final String poiId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(Kernel.context);
		LayoutInflater inflater = ((Main)Kernel.context).getLayoutInflater();
		final View dialogView = inflater.inflate(R.layout.dialog, null);
		builder.setView(dialogView)
			.setPositiveButton(R.string.signin, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) { 
                	EditText usernameView = (EditText) dialogView.findViewById(R.id.username);
        			EditText passwordView = (EditText) dialogView.findViewById(R.id.password);    			
        			String password = passwordView.getText().toString();
        			String username = usernameView.getText().toString();
        			// The expected value is the hex SHA of (hex SHA of password, then username):
        			// the 40 hex characters of the password hash are followed directly by the
        			// username before the second hash.
        			String encryptedPassword = MapUtils.encryptSimpleSHA(password);
        			String encryptSHA = MapUtils.encryptSimpleSHA(encryptedPassword + username);
                	if (encryptSHA != null && encryptSHA.equals(encryptSimpleSHA)) {
                		SharedPreferences.Editor editor = prefs.edit();
    	    			editor.putBoolean("clone_is_authenticated", true);
    	    			// commit writes synchronously, so the flag is stored by the time the click
    	    			// handler returns.
    	    			editor.commit();
                	} else if (encryptSHA != null) {
                		// Each failed attempt opens a fresh dialog with the same expected hash,
                		// prefs, view and poiId.
                		showAuthDialog(true, encryptSimpleSHA, prefs, view, poiId);
                	}
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int id) {
            		((Main)Kernel.context).finish();
            		// System.exit ends the whole process after finish, not just the activity.
            		System.exit(0);
            	}
            });  
		Dialog dialog = builder.create();
		// Back presses and outside touches cannot close the dialog, so it ends only through one of
		// its two buttons.
		dialog.setCancelable(false);     
		TextView errorView = (TextView) dialogView.findViewById(R.id.dialog_error_text);
		if (isPincodeAuthError) {
			errorView.setVisibility(TextView.VISIBLE);
		} else {
			errorView.setVisibility(TextView.GONE);
		}
		dialog.show();
	}

	/**
	 * Hashes the UTF-8 bytes of the input with the "SHA" MessageDigest, which standard providers
	 * map to SHA-1, and returns the 20-byte digest as 40 lowercase hex characters. A null input
	 * throws NullPointerException at getBytes.
	 */
	public static String encryptSimpleSHA(String password) {   
        MessageDigest md = null;   
        try {
            md = MessageDigest.getInstance("SHA");   
        } catch (NoSuchAlgorithmException e) {   
            e.printStackTrace();   
        }   
  
        try {   
            md.update(password.getBytes("UTF-8"));   
        } catch (UnsupportedEncodingException e) {   
            e.printStackTrace();   
        }   
  
        byte raw[] = md.digest();   
        return convertToHex(raw);   
    }   
      
    /**
     * Emits two hex digits per byte, high nibble first and without separators, so n bytes become
     * 2n characters.
     */
    private static String convertToHex(byte[] raw) {   
        StringBuffer hex = new StringBuffer();   
        for (int i=0; i<raw.length; i++) {   
            // The byte is sign-extended before the shift, and the mask keeps only the high nibble:
            // 0xAF (-81) becomes 0xFFFFFFAF, shifts to 0x0FFFFFFA and masks to 0xA, giving 'a'.
            // Its low nibble 0xF then gives 'f'.
            int value = (raw[i] >>> 4) & 0x0f;   
            appendHexDigit(hex, value);   
            value = raw[i] & 0x0f;   
            appendHexDigit(hex, value);   
        }   
  
        return hex.toString();   
    }   
  
    /**
     * Maps 0-9 to '0'-'9' and 10-15 to 'a'-'f'; for example, 12 gives 'a' + 2 = 'c'.
     */
    private static void appendHexDigit(StringBuffer hex, int value) {   
        if ((value >= 0) && (value <= 9)) {   
            hex.append((char)('0' + value));   
        } else {   
            hex.append((char)('a' + value - 10));   
        }   
    }

	/**
	 * Creates a new zoomable image from the named asset, stores it on Main.mapimage (replacing any
	 * earlier one) and returns it. It fills its parent and zooms between 1x and 3x. The pan and
	 * zoom callbacks return without doing anything, so moving the image has no effect on the map.
	 */
	public static Object createFrontImageForMap(String imageName) {
		((Main)Kernel.context).mapimage = new TouchImageViewSecondInsideMap(Kernel.context);
		TouchImageViewSecondInsideMap image = ((Main)Kernel.context).mapimage;
		RelativeLayout.LayoutParams layoutParams =
		  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		try {
			// A missing or undecodable asset is logged and leaves the image without a bitmap.
			image.setImageBitmap(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open(imageName), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
		image.setMinZoom(1);
		image.setMaxZoom(3);
		image.setLayoutParams(layoutParams);
		image.setOnPanListener(new OnPanAndZoomListener() {
			@Override
			public void onPan() {
				return;
			}

			@Override
			public void onZoom(float scale) {
				return;
			}
			
		});
		return image;
	}

	public static void setZoom(Object view, int zoomLevel) {
		((NMSMapView)view).getController().setZoom(zoomLevel);
	}
	
	public static void closeAllInfoBox(Object view) {
		NMSMapView mapView = (NMSMapView) view;
		CustomInfoWindow.closeAllInfoWindowsOn(mapView);
	}
	
	/**
	 * x is latitude and y is longitude, in GeoPoint order. animateTo starts a move, and setCenter
	 * then places the centre on the same point directly.
	 */
	public static void setCenter(Object view, double x, double y ) {
		IMapController controller = ((NMSMapView)view).getController();
		GeoPoint startPoint = new GeoPoint(x, y);
		controller.animateTo(startPoint);
		controller.setCenter(startPoint);
		
	}
	
	/**
	 * The arguments map to BoundingBoxE6(north, east, south, west) in degrees. The zoom listener
	 * installed by setMapLisenerForCityMap replaces this limit on every zoom event.
	 */
	public static void setBaseLimit(Object view, double upper, double right, double lower, double left) {
		final NMSMapView mapView = (NMSMapView) view;
		BoundingBoxE6 boundary = new BoundingBoxE6(upper, right, lower, left);
		mapView.setScrollableAreaLimit(boundary);
	}
	
	/**
	 * Reads the POI JSON from external storage, turns each usable entry into a marker with its
	 * icon and the shared info window, and adds one clusterer holding them all. A locate marker at
	 * (0,0) is added first and carries only type_for_filter "locate", which lets every filter
	 * recognise it. Call this while the map has no other overlay, because later methods read the
	 * clusterer from overlay index 0.
	 */
	public static void loadPoiForCityMap(Object view, String contentResourcePath, String isFreeVersionString, String favouritePoi, String useNavigationSoftver, String lang, String cloneId) {
		Set<Integer> favSet = new HashSet<Integer>();
		// A cloneId of -1 accepts POIs of every clone; see the clone check in the loop.
		int cloneIdInt = Integer.parseInt(cloneId);
		// favouritePoi is a comma-separated list of ids, and empty entries are skipped, so
		// "3,7,,12" gives {3, 7, 12}.
		for (String id : favouritePoi.split(",")) {
			if (!id.trim().equals("")) {
				favSet.add(Integer.parseInt(id));
			}	
		}
		NMSMapView mapView = (NMSMapView) view;
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        
        try {
        	File file = new File(Environment.getExternalStorageDirectory(), contentResourcePath); 
        	FileInputStream stream = new FileInputStream(file);

        	String jsonStr = null;
        	try {
        	    FileChannel fc = stream.getChannel();
        	    // Maps the whole file read-only and decodes it with the platform default charset.
        	    MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
        	    jsonStr = Charset.defaultCharset().decode(bb).toString();
        	}
        	finally {
        	    // The stream is closed whether or not mapping or decoding fails; jsonStr already
        	    // holds the decoded text.
        	    stream.close();
        	}
        	// Drops the first 15 characters and the last character before parsing, and the rest
        	// must be an object whose Poi.datas is an array. Any failure jumps to the catch below,
        	// and the clusterer is still added with the markers created so far.
        	JSONArray poiJSONArray = new JSONObject(jsonStr.substring(15, jsonStr.length()-1)).getJSONObject("Poi").getJSONArray("datas");
        	// A single info window instance is shared by every POI marker and is also stored as
        	// the map's tag.
        	CustomInfoWindow infoWindow = new CustomInfoWindow(R.layout.bonuspack_bubble, mapView);
        	mapView.setTag(infoWindow);
        	
        	
    		// The locate marker starts at (0,0), which the filters treat as hidden, until locateMe
    		// moves it.
    		GeoPoint myLocationPoint = new GeoPoint(0, 0);
    		JSONObject myLocationPoiJSONObject = new JSONObject();
    		myLocationPoiJSONObject.put("type_for_filter", "locate");
        	NMSMarker poiMarker = new NMSMarker(mapView);
    		poiMarker.setPosition(myLocationPoint);
    		poiMarker.setTitle("");
    		poiMarker.setSnippet("");
    		poiMarker.setRelatedObject(myLocationPoiJSONObject);
    		poiMarker.setInfoWindow(null);
    		Resources res = Kernel.context.getResources();
        	// The icon is looked up by resource name at runtime instead of through an R constant.
        	poiMarker.setIcon(res.getDrawable(res.getIdentifier("icon_my_location", "drawable", Kernel.context.getPackageName())));
    		poiMarkers.add(poiMarker);
        	//Add pois
        	for (int i = 0; i < poiJSONArray.length(); i++) {
	        	JSONObject poiJSONObject = poiJSONArray.getJSONObject(i);
	        	// Entries with no title in the requested language, or with no category_link array,
	        	// are skipped. This is why the category filter can assume category_link exists on
	        	// every POI marker.
	        	if (!poiJSONObject.has("name_" + lang) || poiJSONObject.optJSONArray("category_link") == null) {
	        		continue;
	        	}
	        	String mapTitle = poiJSONObject.getString("name_" + lang);
	        	String mapDescription = poiJSONObject.getString("address");
	        	int cloneIdForPoi = poiJSONObject.optInt("clone_id");
	        	// A clone_id of 0, or a missing one (optInt gives 0), marks a POI shared by all
	        	// clones. With cloneId 5, POIs with clone_id 5 and 0 are kept and clone_id 3 is
	        	// skipped; with cloneId -1 all of them are kept.
	        	if (cloneIdInt != -1 && cloneIdForPoi != 0 && cloneIdInt != cloneIdForPoi) {
	        		continue;
	        	}
	        	// The shifted values are written back into the JSON, so every later rebuild that
	        	// reads coordinate_x and coordinate_y uses them. For example, 47.5 becomes 47.4988
	        	// and 19.04 becomes 19.0413.
	        	poiJSONObject.put("coordinate_x", poiJSONObject.optDouble("coordinate_x") - 0.0012);
	        	poiJSONObject.put("coordinate_y", poiJSONObject.optDouble("coordinate_y") + 0.0013);
	        	GeoPoint poiPoint = new GeoPoint(poiJSONObject.optDouble("coordinate_x"), poiJSONObject.optDouble("coordinate_y"));
	        	// These flags travel with the marker through getRelatedObject. The refresh methods
	        	// below update useNavigationSoftver, lang and isFavourite in place.
	        	poiJSONObject.put("isFreeVersion", Boolean.valueOf(isFreeVersionString));
	        	poiJSONObject.put("useNavigationSoftver", Boolean.valueOf(useNavigationSoftver));
	        	poiJSONObject.put("isFavourite", favSet.contains(poiJSONObject.optInt("id")));
	        	poiJSONObject.put("lang", lang);
	    		poiJSONObject.put("type_for_filter", "marker");
	    		NMSMarker poiMarkerLocal = new NMSMarker(mapView);
	    		poiMarkerLocal.setPosition(poiPoint);
	    		// Title and address are HTML-unescaped for display, so "&amp;" becomes "&".
	    		poiMarkerLocal.setTitle(StringEscapeUtils.unescapeHtml(mapTitle));
	    		poiMarkerLocal.setSnippet(StringEscapeUtils.unescapeHtml(mapDescription));
	    		poiMarkerLocal.setRelatedObject(poiJSONObject);
	    		
	    		// A POI with an icon_url uses a per-POI file named by its id, such as
	    		// CityMap/icon_42.png for id 42. Any other POI uses the file of its first category
	    		// id. Both files are read from external storage.
	    		if (!poiJSONObject.optString("icon_url").equals("")) {
	    			Bitmap poiIcon = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath() + "/CityMap/icon_" + poiJSONObject.optInt("id") + ".png");
		    		poiMarkerLocal.setIcon(new BitmapDrawable(Kernel.context.getResources(), poiIcon));
	    		} else {
	    			int categoryId = poiJSONObject.optJSONArray("category_link").optInt(0);
	    			Bitmap poiIcon = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath() + "/CityMap/category_" + categoryId + ".png");
		    		poiMarkerLocal.setIcon(new BitmapDrawable(Kernel.context.getResources(), poiIcon));
	    		}
	    		poiMarkers.add(poiMarkerLocal);
	            poiMarkerLocal.setInfoWindow(infoWindow);
        	}
	    } catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        // This runs even after an exception, so the map always gets a clusterer, which is empty if
        // parsing failed before the locate marker was added.
        mapView.getOverlays().add(poiMarkers);
        Log.d("Map", "load poi end");
	}
	
	/**
	 * Shows only POIs whose poi_group_id equals groupId and parks all others at (0,0). The locate
	 * marker passes the first test but is excluded by the second, so it is parked as well.
	 */
	public static void FilterByGroupId(Object view, String groupId) {
		final NMSMapView mapView = (NMSMapView) view;
		int poiGroupIdInt = Integer.parseInt(groupId);
		CITRadiusMarkerClusterer poiMarkersOld = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        
        for (Marker poiMarkerLocal : poiMarkersOld.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
			boolean show = false;
    		// optInt returns 0 when poi_group_id is missing, so a groupId of "0" also matches POIs
    		// that have no group.
    		if (poiJSONObject.optInt("poi_group_id") == poiGroupIdInt 
					|| poiJSONObject.optString("type_for_filter").equals("locate")) {
    			show = true;
    		}
    		if (show && !poiJSONObject.optString("type_for_filter").equals("locate")) {
				GeoPoint poiPoint = new GeoPoint(poiJSONObject.optDouble("coordinate_x"), poiJSONObject.optDouble("coordinate_y"));
				poiMarkerLocal.setPosition(poiPoint);
			} else {
				GeoPoint poiPoint = new GeoPoint(0,0);
				poiMarkerLocal.setPosition(poiPoint);
			}
			poiMarkers.add(poiMarkerLocal);
        }
        mapView.getOverlays().clear();
        mapView.getOverlays().add(poiMarkers);
        mapView.invalidate();
        showDistance("");  
	}
	
	/**
	 * Updates every marker's stored language and navigation flag in place, then re-reads its title
	 * from name_<newLang>. A POI without that key gets an empty title because optString returns
	 * "". Snippets keep the address set at load.
	 */
	public static void refreshStoredLangAndNavigationSettings(Object view, String newLang, String useNavigationSoftver) {
		final NMSMapView mapView = (NMSMapView) view;
		CITRadiusMarkerClusterer poiMarkers = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
        for (Marker poiMarkerLocal : poiMarkers.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
			try {
				poiJSONObject.put("useNavigationSoftver", Boolean.valueOf(useNavigationSoftver));
				poiJSONObject.put("lang", newLang);
			} catch (Exception e) {
				Log.e("LORDAZA-JEXCEPTION", e.toString());
				e.printStackTrace();
			}
			poiMarkerLocal.setTitle(StringEscapeUtils.unescapeHtml(poiJSONObject.optString("name_" + newLang)));
			poiMarkerLocal.setRelatedObject(poiJSONObject);
        }
	}
	
	/**
	 * Moves both the map and the front image down by y pixels. One LayoutParams object is shared
	 * by both views, so any later change to it affects both. Params that are not RelativeLayout
	 * params make the cast throw, and that is logged and ignored.
	 */
	public static void setViewPositionY(Object view, float y) {
		try {
			NMSMapView mapView = (NMSMapView) view;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mapView.getLayoutParams();
			if (layoutParams == null) {
				layoutParams =
				  new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
			}

			// y is truncated toward zero, so 120.9 gives a top margin of 120 pixels.
			layoutParams.setMargins(0, (int)y, 0, 0);
			((Main)Kernel.context).mapimage.setLayoutParams(layoutParams);
			mapView.setLayoutParams(layoutParams);
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows POIs whose category_link contains any id in the comma-separated values, and always
	 * parks the locate marker at (0,0). Afterwards, a pending poiIdForFilter from getImageForMap
	 * replaces this result through showClonePoi.
	 */
	public static void FilterByCategoryIds(Object view, String values) {
		final NMSMapView mapView = (NMSMapView) view;
		// Ids stay strings and are compared with String.valueOf of each link element, so "7"
		// matches 7 but " 7" with a space does not. For example, values "3,7" and category_link
		// [5,7] show the marker.
		List<?> categoryIds = Arrays.asList(values.split(","));
		CITRadiusMarkerClusterer poiMarkersOld = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        
        for (Marker poiMarkerLocal : poiMarkersOld.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
			boolean show = false;
    		if (!poiJSONObject.optString("type_for_filter").equals("locate")) {
	    		// Only the locate marker lacks category_link, because loadPoiForCityMap skips
	    		// entries without it, and that marker is excluded just above.
	    		for (int i = 0; i < poiJSONObject.optJSONArray("category_link").length(); i++) {
	    			if (categoryIds.contains(String.valueOf(poiJSONObject.optJSONArray("category_link").opt(i)))) {
	    				show = true;
	    				break;
	    			}
	    		}
    		}
			if (show && !poiJSONObject.optString("type_for_filter").equals("locate")) {
				GeoPoint poiPoint = new GeoPoint(poiJSONObject.optDouble("coordinate_x"), poiJSONObject.optDouble("coordinate_y"));
				poiMarkerLocal.setPosition(poiPoint);
			} else {
				GeoPoint poiPoint = new GeoPoint(0,0);
				poiMarkerLocal.setPosition(poiPoint);
			}
			poiMarkers.add(poiMarkerLocal);
        }
        mapView.getOverlays().clear();
        mapView.getOverlays().add(poiMarkers);
        mapView.invalidate();
        showDistance("");
        // This comes after the rebuild so that showClonePoi reads the clusterer just placed at
        // index 0.
        if (poiIdForFilter != null) {
        	showClonePoi(view, poiIdForFilter);
        }
	}
	
	/**
	 * When open is "true", shows only POIs whose opening hours for today contain the current time;
	 * any other value shows every POI. Hours come from the openhours field, a JSON string keyed by
	 * lowercase English day names.
	 */
	public static void FilterByOpenNow(Object view, String open) {
		boolean openBool = Boolean.valueOf(open);
		final NMSMapView mapView = (NMSMapView) view;
		CITRadiusMarkerClusterer poiMarkersOld = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        
        // All three calendars start at now, and only the hour and minute of start and end are
        // overwritten for each POI, so every comparison uses today's date. The same two objects
        // are reused for every POI.
        Calendar currentTime = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        
        // Locale.ENGLISH keeps the key independent of the device language: "Monday" becomes the
        // key "monday".
        String dayName = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(currentTime.getTime());
        for (Marker poiMarkerLocal : poiMarkersOld.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
			// The default is the opposite of the filter. With the filter off everything shows;
			// with it on, POIs with no hours today or with unparsable hours stay hidden.
			boolean show = !openBool;
			try {
				// Turns each backslash-quote into a plain quote before parsing. An empty or
				// missing openhours fails to parse and falls through to the catch.
				JSONObject openhoursObject = new JSONObject(poiJSONObject.optString("openhours").replace("\\\"", "\""));
				String openhoursDateString = openhoursObject == null ? "" : openhoursObject.optString(dayName.toLowerCase(), "");
				if (!openhoursDateString.equals("")) {
					// "9:30 - 17:00" gives 09:30 to 17:00, while a value with no colon, such as "9
					// - 17", is read as whole hours.
					if (openhoursDateString.indexOf(":") != -1) {
						startDate.set(
								Calendar.HOUR_OF_DAY, 
								Integer.parseInt(openhoursDateString.split(" - ")[0].split(":")[0].trim()));
						startDate.set(
								Calendar.MINUTE, 
								Integer.parseInt(openhoursDateString.split(" - ")[0].split(":")[1].trim()));
						endDate.set(
								Calendar.HOUR_OF_DAY, 
								Integer.parseInt(openhoursDateString.split(" - ")[1].split(":")[0].trim()));
						endDate.set(
								Calendar.MINUTE, 
								Integer.parseInt(openhoursDateString.split(" - ")[1].split(":")[1].trim()));
					} else {
						startDate.set(
								Calendar.HOUR_OF_DAY, 
								Integer.parseInt(openhoursDateString.split(" - ")[0].split(":")[0].trim()));
						startDate.set(
								Calendar.MINUTE, 
								0);
						endDate.set(
								Calendar.HOUR_OF_DAY, 
								Integer.parseInt(openhoursDateString.split(" - ")[1].split(":")[0].trim()));
						endDate.set(
								Calendar.MINUTE, 
								0);
					}
					// Hours that end before they start run past midnight.
					if (currentTime.after(startDate) && currentTime.before(endDate)
							|| endDate.before(startDate) && (currentTime.after(startDate) || currentTime.before(endDate))) {
						// Both comparisons are strict. With "22 - 2", a time of 23:15 shows
						// because it is after the start, 01:30 shows because it is before the end,
						// and 12:00 does not show.
						show = true;
					}
				}
			} catch (Exception e) {
				Log.e("LORDAZA-JEXCEPTION", e.toString());
				e.printStackTrace();
			}
			if (show && !poiJSONObject.optString("type_for_filter").equals("locate")) {
				GeoPoint poiPoint = new GeoPoint(poiJSONObject.optDouble("coordinate_x"), poiJSONObject.optDouble("coordinate_y"));
				poiMarkerLocal.setPosition(poiPoint);
			} else {
				GeoPoint poiPoint = new GeoPoint(0,0);
				poiMarkerLocal.setPosition(poiPoint);
			}
			poiMarkers.add(poiMarkerLocal);
        }
        mapView.getOverlays().clear();
        mapView.getOverlays().add(poiMarkers);
        mapView.invalidate();
        showDistance("");
	}
	
	/**
	 * When open is "true", shows only POIs whose event is running now, exclusive at both ends. A
	 * POI with no event object, or with dates that do not parse, keeps the default of showing only
	 * while the filter is off.
	 */
	public static void FilterByHappeningNow(Object view, String open) {
		boolean happening = Boolean.valueOf(open);
		final NMSMapView mapView = (NMSMapView) view;
		CITRadiusMarkerClusterer poiMarkersOld = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        
        Calendar currentTime = Calendar.getInstance();
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = Calendar.getInstance();
        
        // Dates must match this exact pattern, milliseconds included, and are read in the device's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        for (Marker poiMarkerLocal : poiMarkersOld.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
			boolean show = !happening;
			try {
				JSONObject event = poiJSONObject.optJSONObject("event");
				if (event != null) {
					startDate.setTime(sdf.parse(event.optString("start_date")));
					endDate.setTime(sdf.parse(event.optString("end_date")));
					if (currentTime.after(startDate) && currentTime.before(endDate)) {
						show = true;
					}
				}
			} catch (Exception e) {
				Log.e("LORDAZA-JEXCEPTION", e.toString());
				e.printStackTrace();
			}
			if (show && !poiJSONObject.optString("type_for_filter").equals("locate")) {
				GeoPoint poiPoint = new GeoPoint(poiJSONObject.optDouble("coordinate_x"), poiJSONObject.optDouble("coordinate_y"));
				poiMarkerLocal.setPosition(poiPoint);
			} else {
				GeoPoint poiPoint = new GeoPoint(0,0);
				poiMarkerLocal.setPosition(poiPoint);
			}
			poiMarkers.add(poiMarkerLocal);
        }
        mapView.getOverlays().clear();
        mapView.getOverlays().add(poiMarkers);
        mapView.invalidate();
        showDistance("");
	}
	
	/**
	 * Shows only the POI with the given id at its coordinates, centres on it at zoom 17 and opens
	 * its info window. Every other marker, including the locate marker, goes to (0,0). If several
	 * markers share the id, each is centred in turn and the last one ends up centred.
	 */
	public static void ShowFavourite(Object view, String poiId) {
		final NMSMapView mapView = (NMSMapView) view;
		int poiIdInt = Integer.parseInt(poiId);
		CITRadiusMarkerClusterer poiMarkersOld = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        
        for (Marker poiMarkerLocal : poiMarkersOld.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
			boolean show = false;
    		if (poiJSONObject.optInt("id") == poiIdInt 
					|| poiJSONObject.optString("type_for_filter").equals("locate")) {
    			show = true;
    		}
    		if (show && !poiJSONObject.optString("type_for_filter").equals("locate")) {
				GeoPoint poiPoint = new GeoPoint(poiJSONObject.optDouble("coordinate_x"), poiJSONObject.optDouble("coordinate_y"));
				poiMarkerLocal.setPosition(poiPoint);
				final IMapController controller = mapView.getController();
	    		controller.animateTo(poiMarkerLocal.getPosition());
	    		controller.setCenter(poiMarkerLocal.getPosition());    		
	    		controller.setZoom(17);
	    		poiMarkerLocal.showInfoWindow();
			} else {
				GeoPoint poiPoint = new GeoPoint(0,0);
				poiMarkerLocal.setPosition(poiPoint);				
			}
			poiMarkers.add(poiMarkerLocal);
        }
        mapView.getOverlays().clear();
        mapView.getOverlays().add(poiMarkers);
        mapView.invalidate();
        showDistance("");
	}
	
	/**
	 * Sets isFavourite on the first marker whose id matches poiId, then shows text as a short
	 * toast. The toast appears even when no marker matches, and markers are not rebuilt or
	 * redrawn.
	 */
	public static void refreshStoredLangAndNavigationSettings(Object view, String text, String poiId, String isAddToFavourite) {
		final NMSMapView mapView = (NMSMapView) view;
		int poiIdInt = Integer.parseInt(poiId);
		CITRadiusMarkerClusterer poiMarkers = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
        for (Marker poiMarkerLocal : poiMarkers.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
			try {
				if (poiJSONObject.optInt("id") == poiIdInt) {
					// Only the exact lowercase "true" counts as added, unlike the case-insensitive
					// Boolean parsing used elsewhere.
					poiJSONObject.put("isFavourite", isAddToFavourite.equals("true"));
					poiMarkerLocal.setRelatedObject(poiJSONObject);
					break;
				}
			} catch (Exception e) {
				Log.e("LORDAZA-JEXCEPTION", e.toString());
				e.printStackTrace();
			}
        }
        Toast.makeText(Kernel.context, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The coordinates go into the query exactly as given, so "47.5" and "19.04" give
	 * google.navigation:q=47.5,19.04.
	 */
	public static void startNavigationSoftwer(String coordinateX, String coordinateY) {
		// Create a Uri from an intent string. Use the result to create an Intent.
		Uri gmmIntentUri = Uri.parse("google.navigation:q=" + coordinateX + "," + coordinateY);

		// Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
		Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
		// Make the Intent explicit by setting the Google Maps package
		mapIntent.setPackage("com.google.android.apps.maps");

		// Attempt to start an activity that can handle the Intent
		if (mapIntent.resolveActivity(Kernel.context.getPackageManager()) != null) {
			// If no installed app handles the intent, nothing happens and no error is shown.
			Kernel.context.startActivity(mapIntent);
		}
	}
	
	/**
	 * Routes from the current location to the marker with poiId, passing null end coordinates so
	 * that the poiId branch is taken.
	 */
	public static void DrawLine(Object view, String poiId) {
		DrawLine(view, poiId, null, null);
	}
	
	/**
	 * These are implemented in native code through JNI. showDistance receives the formatted route
	 * length from DrawLine and an empty string after each rebuild.
	 */
	public static native boolean callBack();
	public static native boolean showDistance(String distance);
	public static native boolean startNavigationForPortasFuncrion(String startNavigationSoftverUrl, String poiJSON);
	public static native boolean showFreeVersionpopup(int poiId);
	public static native boolean showDataPage(int poiId, int cloneId, String type);
	public static native boolean handleFavourite(int poiId, int cloneId, boolean isPressed);
	public static native boolean refreshFreeVersionState();
	/**
	 * The pending POI id, set by getImageForMap and cleared by showClonePoi; null means no request
	 * is pending.
	 */
	static String poiIdForFilter = null;
	
	/**
	 * Draws a route from Kernel.location to the marker with poiId or, when poiId is null, to the
	 * given end coordinates. It adds a marker at each end and reports the straight-line distance
	 * in metres through showDistance. Without a known location it only shows an alert and returns.
	 */
	public static void DrawLine(Object view, String poiId, String endCoordinateX, String endCoordinateY) {
		List<GeoPoint> waypoints = new ArrayList<GeoPoint>();
		if (Kernel.location == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Kernel.context);
			builder.setMessage(Kernel.context.getString(R.string.not_on_map))	
				.setTitle(Kernel.context.getString(R.string.not_on_map_title))
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {  
						dialog.dismiss();
					}
		       });
			AlertDialog alert = builder.create();
			alert.show();
			return;
		}
		// Index 0 of waypoints is always the current location and index 1 the target; the road
		// manager and the distance both rely on this order.
		waypoints.add(new GeoPoint(Kernel.location.getLatitude(), Kernel.location.getLongitude()));
		final NMSMapView mapView = (NMSMapView) view;
		if (poiId != null) {
			int poiIdInt = Integer.parseInt(poiId);
			CITRadiusMarkerClusterer poiMarkers = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
			Marker targetMarker = null;
	        // The loop does not stop at a match, so when ids repeat, the last matching marker
	        // becomes the target.
	        for (Marker poiMarker : poiMarkers.getItems()) {
				JSONObject poiJSONObject = (JSONObject) poiMarker.getRelatedObject();
	    		if (poiJSONObject.optInt("id") == poiIdInt) {
	    			targetMarker = poiMarker;
	    		}
	        }
	        waypoints.add(targetMarker.getPosition());
		} else {
			waypoints.add(new GeoPoint(Double.valueOf(endCoordinateX), 
					Double.valueOf(endCoordinateY)));
			
		}
		final CITOSRMRoadManager roadManager = new CITOSRMRoadManager(Kernel.context);
	    // Removals are collected first and applied afterwards, so the index loop does not skip
	    // entries as the list shrinks. Only road managers and NMSMarker overlays are removed,
	    // which are the overlay types that earlier DrawLine calls add.
	    Set<Object> overlaysForRemove = new HashSet<Object>();
	    for (int i = 0; i < mapView.getOverlays().size(); i++) {
	    	if ((mapView.getOverlays().get(i) instanceof CITOSRMRoadManager)) {
	    		overlaysForRemove.add(mapView.getOverlays().get(i));
	    	}
	    	if ((mapView.getOverlays().get(i) instanceof NMSMarker)) {
	    		overlaysForRemove.add(mapView.getOverlays().get(i));
	    	}
	    }
	    for (Object o : overlaysForRemove) {
    		mapView.getOverlays().remove(o);
    		mapView.invalidate();
	    }
        Log.e("LORDAZA-JEXCEPTION", "Remove map overlay: " + mapView.getOverlays().size());
	    roadManager.setStart(waypoints.get(0));
	    roadManager.setEnd(waypoints.get(1));
	    // The road manager and endpoint markers are added after the clusterer, so index 0 remains
	    // the POI clusterer.
	    mapView.getOverlays().add(roadManager);
	    // Both endpoints use the same asset icon. The click listener returns false, so the tap is
	    // not consumed.
	    for (GeoPoint p : waypoints) {
	    	NMSMarker currentPositionMarker = new NMSMarker(mapView);
	    	currentPositionMarker.setPosition(p);
	    	try {
	    		Bitmap poiIcon = ((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("icon_my_location.png"), null)).getBitmap();
	    		currentPositionMarker.setIcon(new BitmapDrawable(Kernel.context.getResources(), poiIcon));
			} catch (Exception e) {
				Log.e("LORDAZA-JEXCEPTION", e.toString());
				e.printStackTrace();
			}
	    	currentPositionMarker.setTitle("");
	    	currentPositionMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker, MapView mapView) {
					return false;
				}
	    	});
	    	mapView.getOverlays().add(currentPositionMarker);
	    }
	    mapView.invalidate();
		// Great-circle distance by the haversine formula on a sphere of radius 6371 km, converted
		// to metres. Two points 0.01 degrees of latitude apart on one meridian give 6371 ×
		// 0.0001745 ≈ 1.11195 km, which is 1111.95 m.
		double lat1 = waypoints.get(0).getLatitude(), lat2 = waypoints.get(1).getLatitude();
		double lon1 = waypoints.get(0).getLongitude(), lon2 = waypoints.get(1).getLongitude();
	    int R = 6371; // Radius of the earth
	    double latDistance = deg2rad(lat2 - lat1);
	    double lonDistance = deg2rad(lon2 - lon1);
	    double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
	            + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2))
	            * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
	    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	    double distance = R * c * 1000; // convert to meters
		// Whole metres with HALF_UP rounding and Hungarian grouping, whatever the device locale:
		// 1111.95 becomes "1 112", and the caller appends " m".
		NumberFormat f = NumberFormat.getNumberInstance(new Locale("hu", "HU"));
		f.setGroupingUsed(true);
		f.setMaximumFractionDigits(0);
		f.setMinimumFractionDigits(0);
		f.setRoundingMode(RoundingMode.HALF_UP);
		showDistance(f.format(distance) + " m");  
	}
	
	/**
	 * Degrees to radians: 180 gives π, and 0.01 gives about 0.0001745.
	 */
	private static double deg2rad(double deg) {
	    return (deg * Math.PI / 180.0);
	}   
	
	/**
	 * Zooms to 17 and then animates to the given point, with x as latitude and y as longitude. No
	 * route or marker is drawn by this overload.
	 */
	public static void DrawLine(Object view, String endCoordinateX, String endCoordinateY) {
		final NMSMapView mapView = (NMSMapView) view;
		final IMapController controller = mapView.getController();
		controller.setZoom(17);
		CITRadiusMarkerClusterer poiMarkersOld = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        controller.animateTo(new GeoPoint(Double.valueOf(endCoordinateX), Double.valueOf(endCoordinateY)));
	}
	
	/**
	 * Starts MyCameraView with SCAN_MODE set to QR_CODE_MODE and request code 0, so the result
	 * comes back to Main's onActivityResult. stopTheApp is cleared before the launch, and a launch
	 * failure is only logged.
	 */
	public static void startQRCodeReader() {
		((Main)Kernel.context).stopTheApp = false;
    	try {
			Intent intent = new Intent(Kernel.context, MyCameraView.class);
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			((Main)Kernel.context).startActivityForResult(intent, 0);
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Changes the height on the existing params and hands them back to setLayoutParams so the view
	 * is laid out again. Only the map changes height, not the front image. A cast failure or
	 * missing params is logged and ignored.
	 */
	public static void setBrowserHeight(Object view, float height) {
		try {
			NMSMapView mapView = (NMSMapView) view;
			ViewGroup.LayoutParams layoutParams = mapView.getLayoutParams();
			mapView.getLayoutParams().height = (int) height;
			mapView.setLayoutParams(layoutParams);
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Each channel is truncated to int before Color.rgb, which expects 0-255 and yields a fully
	 * opaque colour; 127.9 becomes 127.
	 */
	public static void setBackgroundColor(Object view, float r, float g, float b) {
			NMSMapView mapView = (NMSMapView) view;
			mapView.setBackgroundColor(Color.rgb((int)r, (int)g, (int)b));
	}
	
	/**
	 * Sets the map listener. Scroll events are ignored, and each zoom event re-applies one of two
	 * scroll limits, chosen by whether the new level is at least 14. Below 14, the front image
	 * fades in over one second while the map is pulled back to zoom 14 at a fixed point. Both
	 * callbacks return false, so the events are not consumed.
	 */
	public static void setMapLisenerForCityMap(Object image, final Object view) {
		final TouchImageViewSecondInsideMap imageCopy = (TouchImageViewSecondInsideMap) image;
		final NMSMapView mapView = (NMSMapView) view;
		final Main main = (Main)Kernel.context;
		MapListener mapListener = new MapListener() {

	        @Override
	        public boolean onScroll(final ScrollEvent scrollEvent) {
	            return false;
	        }

	        @Override
	        public boolean onZoom(final ZoomEvent zoomEvent) {
	        	
	        	// Zoom 14 and above uses a southern edge of 47.4565, and lower levels use 47.4553
	        	// with a northern edge of 47.558 instead of 47.557; the east and west edges are
	        	// the same.
	        	BoundingBoxE6 box = zoomEvent.getZoomLevel() >= 14 ? 
	        			new BoundingBoxE6(47.557, 19.115, 47.4565, 18.960) :
		        			new BoundingBoxE6(47.558, 19.115, 47.4553, 18.960);
	        		
		    	if (zoomEvent.getZoomLevel() < 14) {
	        		AlphaAnimation go_in = new AlphaAnimation(0, 1);
	        		go_in.setDuration(1000);
	        		go_in.setAnimationListener(new Animation.AnimationListener() {
		    			@Override
		    			public void onAnimationStart(Animation animation) {
		    				// The reset happens as the fade starts, so the map behind the image is
		    				// back at zoom 14 before the image becomes fully visible.
		    				mapView.getController().setZoom(14);
		    	    		mapView.getController().animateTo(new GeoPoint(47.496111, 19.039722));
		    			}
		    			@Override
		    			public void onAnimationRepeat(Animation animation) {
		    			}		
						@Override 
		    			public void onAnimationEnd(Animation animation) {
		    				imageCopy.bringToFront();
		    	    		// Restores the image's saved pan and zoom from Main.mapImageState
		    	    		// before making it visible, and only once the fade has finished.
		    	    		imageCopy.onRestoreInstanceState(Main.mapImageState);
		    	    		imageCopy.setVisibility(View.VISIBLE);
		    			}
	        		});
	        		imageCopy.startAnimation(go_in);
	            }
		    	mapView.setScrollableAreaLimit(box);
	            return false;
	        }

	    };
	    mapView.setMapListener(mapListener);
	}
	
	/**
	 * Moves the locate marker to Kernel.location, or to a fixed fallback point when no location is
	 * known, and animates the map there at zoom 17. POI markers are carried over at their current
	 * positions, so an active filter keeps its hidden markers at (0,0).
	 */
	static void locateMe(Object view) {
		final NMSMapView mapView = (NMSMapView) view;
		final IMapController controller = mapView.getController();
		controller.setZoom(17);		
		CITRadiusMarkerClusterer poiMarkersOld = (CITRadiusMarkerClusterer) mapView.getOverlays().get(0);
		CITRadiusMarkerClusterer poiMarkers = new CITRadiusMarkerClusterer(Kernel.context);
		poiMarkers.setRadius(200);
		poiMarkers.setMaxClusteringZoomLevel(16);
		try {
			poiMarkers.setIcon(((BitmapDrawable)Drawable.createFromStream(Kernel.context.getAssets().open("poi_group.png"), null)).getBitmap());
		} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
        int textPixelSize = (int)(13 * Kernel.context.getResources().getDisplayMetrics().density + 0.5f);
        poiMarkers.getTextPaint().setTextSize(textPixelSize);
        
        for (Marker poiMarkerLocal : poiMarkersOld.getItems()) {
			JSONObject poiJSONObject = (JSONObject) poiMarkerLocal.getRelatedObject();
	        if (poiJSONObject.optString("type_for_filter").equals("locate")) {
	        	// The location is read once at the time of this call; later location changes do
	        	// not move the marker.
	        	poiMarkerLocal.setPosition(Kernel.location == null ? 
	        			new GeoPoint(47.496111, 19.039722) :
	        				new GeoPoint(Kernel.location.getLatitude(), Kernel.location.getLongitude()));
		        controller.animateTo(poiMarkerLocal.getPosition());
	        }
			poiMarkers.add(poiMarkerLocal);
        }
        mapView.getOverlays().clear();
        mapView.getOverlays().add(poiMarkers);
        mapView.invalidate(); 

	}
	/**
	 * Returns true regardless of the isApplicationAlreadyBought preference written by
	 * setApplicationAlreadyBought.
	 */
	public static boolean isApplicationAlreadyBought() {
		return true;
	}
	
	/**
	 * Writes the purchase flag to the default shared preferences with a synchronous commit, and
	 * calls the native refreshFreeVersionState.
	 */
	public static void setApplicationAlreadyBought(boolean isApplicationAlreadyBought) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Kernel.context);
		SharedPreferences.Editor editor = prefs.edit();
    	editor.putBoolean("isApplicationAlreadyBought", isApplicationAlreadyBought);
    	refreshFreeVersionState();
    	editor.commit();
	}
	
	/**
	 * Starts the purchase screen through an implicit intent with this action string. If no
	 * activity matches, the exception is caught and logged. stopTheApp is cleared first, as in
	 * startQRCodeReader.
	 */
	public static void startInAppPurchaseActivity() {
		((Main)Kernel.context).stopTheApp = false;
    	try {
    		Intent inAppPurchaseActivity = new Intent("com.torririo.citymap.PurchaseActivity");
    		Kernel.context.startActivity(inAppPurchaseActivity);
    	} catch (Exception e) {
			Log.e("LORDAZA-JEXCEPTION", e.toString());
			e.printStackTrace();
		}
	}
}
