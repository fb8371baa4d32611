/*
 * Fills an osmdroid marker bubble from the JSONObject attached to the marker and wires up its
 * action icons. Each time the window opens, it first clears every listener and dims the icons,
 * because the same inflated view is reused from one marker to the next. The marker data then
 * selects one of three kinds, and only the actions that kind supports are enabled. Next, the
 * logo_url field decides whether a logo image or the title and description text is shown. A final
 * pass over category_link removes the data-page listeners for certain categories when the app is
 * not bought.
 */
package com.torririo.citymap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordaza.engine.Kernel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.bonuspack.overlays.Marker;
import org.osmdroid.bonuspack.overlays.MarkerInfoWindow;
import org.osmdroid.views.MapView;

public class CustomInfoWindow extends MarkerInfoWindow {

	/**
	 * Kept as the plain MapView so the click listeners can cast it to NMSMapView and read
	 * pointerId; that cast assumes the window was built with an NMSMapView.
	 */
	MapView view;

	public CustomInfoWindow(int layoutResId, MapView mapView) {
		super(layoutResId, mapView);
		view = mapView;
	}

	@Override
	public void onOpen(Object item) {
		super.onOpen(item);
		final ImageView detailsIcon = (ImageView) mView.findViewById(R.id.detailsIcon);
		final TextView bubble_title = (TextView) mView.findViewById(R.id.bubble_title);
		final TextView bubble_description = (TextView) mView.findViewById(R.id.bubble_description);

		final ImageView email = (ImageView) mView.findViewById(R.id.icon_email);
		final ImageView direction = (ImageView) mView.findViewById(R.id.icon_direction);
		final ImageView computer = (ImageView) mView.findViewById(R.id.icon_computer);
		final ImageView phone = (ImageView) mView.findViewById(R.id.icon_phone);
		final ImageView logo = (ImageView) mView.findViewById(R.id.logo);
		final ImageView fav = (ImageView) mView.findViewById(R.id.icon_favorite);

		// This reset must come first: without it, listeners and visibility left over from the
		// previously opened marker would still be active on the reused bubble view.
		detailsIcon.setOnClickListener(null);
		detailsIcon.setVisibility(View.GONE);
		logo.setOnClickListener(null);
		bubble_title.setOnClickListener(null);
		bubble_description.setOnClickListener(null);

		email.setOnClickListener(null);
		// An alpha of 125 dims an icon to mark it as unavailable; each icon that a kind enables
		// below is set back to 255.
		email.setImageAlpha(125);
		direction.setOnClickListener(null);
		direction.setImageAlpha(125);
		computer.setImageAlpha(125);
		computer.setOnClickListener(null);
		phone.setImageAlpha(125);
		phone.setOnClickListener(null);
		fav.setImageAlpha(125);
		fav.setOnClickListener(null);

		// The item must be a Marker whose related object is a JSONObject, since both casts throw
		// otherwise, and a null related object makes the optInt call below throw.
		mMarkerRef = (Marker) item;
		final JSONObject data = (JSONObject) mMarkerRef.getRelatedObject();

		// Type 2 always gives kind 3, even when a web address is present; otherwise a non-empty
		// web_address gives kind 2, and anything else is kind 1. For example, type 1 with a web
		// address becomes 2, and type 2 alone becomes 3.
		int markerType = 1;

		if (data.optInt("type") == 2) {
			markerType = 3;
		}
		else if (!data.optString("web_address").equals("")) {
			markerType = 2;
		}

		// Becomes true only in kind 3, when a localized description and pictures or a logo are
		// present; later it decides whether the details icon is shown.
		boolean isDataPageExists = false;

		switch (markerType) {
		case 1:

			// The favourite icon is drawn at 127 when the marker is already a favourite and at 255
			// otherwise.
			fav.setImageAlpha(data.optBoolean("isFavourite") ? 127 : 255);
			fav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The requested state is the inverse of the isFavourite flag in data, which
					// this listener reads but does not write.
					boolean isFavourite = false;
					if (!data.optBoolean("isFavourite")) {
						isFavourite = true;
					}
					MapUtils.handleFavourite(((NMSMapView) view).pointerId, data.optInt("id"), isFavourite);
					fav.setImageAlpha(isFavourite ? 127 : 255);
				}
			});

			direction.setImageAlpha(255);
			direction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Users who have not bought the app get the free-version popup instead of
					// directions. Buyers either hand off to external navigation, when
					// useNavigationSoftver is set, or get a route drawn by MapUtils.DrawLine,
					// keyed by the marker id as a string.
					if (!MapUtils.isApplicationAlreadyBought())
						MapUtils.showFreeVersionpopup(((NMSMapView) view).pointerId);
					else {
						if (data.optBoolean("useNavigationSoftver")) {
							// coordinate_x is placed first in the query, so it acts as the
							// latitude; a missing coordinate becomes NaN through optDouble.
							Uri gmmIntentUri = Uri.parse("google.navigation:q=" + data.optDouble("coordinate_x") + "," + data.optDouble("coordinate_y"));
							Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
							mapIntent.setPackage("com.google.android.apps.maps");
							// resolveActivity returns null when no activity in the targeted maps
							// package can take the intent; the click then does nothing instead of
							// throwing ActivityNotFoundException.
							if (mapIntent.resolveActivity(Kernel.context.getPackageManager()) != null) {
								Kernel.context.startActivity(mapIntent);
							}
						}
						else {
							MapUtils.DrawLine(view, String.valueOf(data.optInt("id")));
						}
					}
				}
			});

			break;

		// Web kind: directions and favourite work as in kind 1, plus a website icon.
		case 2:

			direction.setImageAlpha(255);
			direction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!MapUtils.isApplicationAlreadyBought())
						MapUtils.showFreeVersionpopup(((NMSMapView) view).pointerId);
					else {
						if (data.optBoolean("useNavigationSoftver")) {
							Uri gmmIntentUri = Uri.parse("google.navigation:q=" + data.optDouble("coordinate_x") + "," + data.optDouble("coordinate_y"));
							Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
							mapIntent.setPackage("com.google.android.apps.maps");
							if (mapIntent.resolveActivity(Kernel.context.getPackageManager()) != null) {
								Kernel.context.startActivity(mapIntent);
							}
						}
						else {
							MapUtils.DrawLine(view, String.valueOf(data.optInt("id")));
						}
					}
				}
			});

			fav.setImageAlpha(data.optBoolean("isFavourite") ? 127 : 255);
			fav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isFavourite = false;
					if (!data.optBoolean("isFavourite")) {
						isFavourite = true;
					}
					MapUtils.handleFavourite(((NMSMapView) view).pointerId, data.optInt("id"), isFavourite);
					fav.setImageAlpha(isFavourite ? 127 : 255);
				}
			});

			// optString gives an empty string for a missing key, so the website icon is enabled
			// only when an address is present.
			if (data.optString("web_address") != null && !data.optString("web_address").equals("")) {
				computer.setImageAlpha(255);
				computer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String link = data.optString("web_address");
						if (!link.startsWith("http")) {
							link = "http://" + link;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						Kernel.context.startActivity(intent);
					}
				});
			}
			break;
		// Full kind: directions and favourite, plus data page, phone, website and email actions.
		case 3:
			direction.setImageAlpha(255);
			direction.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!MapUtils.isApplicationAlreadyBought())
						MapUtils.showFreeVersionpopup(((NMSMapView) view).pointerId);
					else {
						if (data.optBoolean("useNavigationSoftver")) {
							Uri gmmIntentUri = Uri.parse("google.navigation:q=" + data.optDouble("coordinate_x") + "," + data.optDouble("coordinate_y"));
							Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
							mapIntent.setPackage("com.google.android.apps.maps");
							if (mapIntent.resolveActivity(Kernel.context.getPackageManager()) != null) {
								Kernel.context.startActivity(mapIntent);
							}
						}
						else {
							MapUtils.DrawLine(view, String.valueOf(data.optInt("id")));
						}
					}
				}
			});

			fav.setImageAlpha(data.optBoolean("isFavourite") ? 127 : 255);
			fav.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isFavourite = false;
					if (!data.optBoolean("isFavourite")) {
						isFavourite = true;
					}
					MapUtils.handleFavourite(((NMSMapView) view).pointerId, data.optInt("id"), isFavourite);
					fav.setImageAlpha(isFavourite ? 127 : 255);
				}
			});

			// The description key is built from the lang field; for example, lang "en" reads
			// description_en.
			String language = data.optString("lang");
			Log.d("info window", data.toString());
			// A data page needs a non-empty localized description and either a pictures string
			// longer than 10 characters or a non-empty logo_url. With a description but empty
			// pictures and logo_url, no data page is offered.
			if (!data.optString("description_" + language).equals("") && (data.optString("pictures").length() > 10 || !data.optString("logo_url").equals(""))) {
				isDataPageExists = true;

				// Logo, details icon, title and description all open the same data page, passing
				// the id and the name_hu field.
				logo.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MapUtils.showDataPage(((NMSMapView) view).pointerId, data.optInt("id"), data.optString("name_hu"));
					}
				});

				detailsIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MapUtils.showDataPage(((NMSMapView) view).pointerId, data.optInt("id"), data.optString("name_hu"));
					}
				});

				bubble_title.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MapUtils.showDataPage(((NMSMapView) view).pointerId, data.optInt("id"), data.optString("name_hu"));
					}
				});

				bubble_description.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MapUtils.showDataPage(((NMSMapView) view).pointerId, data.optInt("id"), data.optString("name_hu"));
					}
				});
			}
			phone.setImageAlpha(255);
			phone.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// ACTION_CALL dials at once and needs the CALL_PHONE permission; the number is
					// taken from the "tell" field.
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + data.optString("tell")));
					Kernel.context.startActivity(callIntent);
				}
			});

			if (data.optString("web_address") != null && !data.optString("web_address").equals("")) {
				computer.setImageAlpha(255);
				computer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String link = data.optString("web_address");
						if (!link.startsWith("http")) {
							link = "http://" + link;
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						Kernel.context.startActivity(intent);
					}
				});
			}

			email.setImageAlpha(255);
			email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Plain-text send intent with the recipient in EXTRA_EMAIL; it is started only
					// if some app can handle it.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("text/plain");
					i.putExtra(Intent.EXTRA_EMAIL, new String[] { data.optString("email") });
					if (i.resolveActivity(Kernel.context.getPackageManager()) != null)
						Kernel.context.startActivity(i);
				}
			});

			break;

		}

		// Without a logo_url, the text is shown and the details icon appears only when a data page
		// exists; with one, the logo replaces the text and the details icon.
		if (data.optString("logo_url").equals("")) {
			logo.setVisibility(View.GONE);
			bubble_title.setVisibility(View.VISIBLE);
			bubble_description.setVisibility(View.VISIBLE);
			detailsIcon.setVisibility(isDataPageExists ? View.VISIBLE : View.GONE);
		}
		else {
			// The logo is read from the CityMap folder on external storage as logo_<id>.png;
			// decodeFile returns null if that file cannot be decoded.
			Bitmap logoBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().getPath() + "/CityMap/logo_" + data.optInt("id") + ".png");
			logo.setImageDrawable(new BitmapDrawable(Kernel.context.getResources(), logoBitmap));
			logo.setVisibility(View.VISIBLE);
			bubble_title.setVisibility(View.GONE);
			bubble_description.setVisibility(View.GONE);
			detailsIcon.setVisibility(View.GONE);

		}

		// A marker is premium when any of its categories is 1, 4, 5, 6 or 126 and the app is not
		// bought.
		boolean isPremium = false;

		JSONArray categories = data.optJSONArray("category_link");
		if (categories != null) {
			for (int i = 0; i < categories.length(); i++) {
				if ((categories.optInt(i) == 1 || categories.optInt(i) == 4 || categories.optInt(i) == 5 || categories.optInt(i) == 6 || categories.optInt(i) == 126)
						&& !MapUtils.isApplicationAlreadyBought())
					isPremium = true;
			}
		}

		// This runs last so that it overrides the data-page listeners and details icon set above;
		// direction, favourite, phone, website and email stay as configured.
		if (isPremium) {
			logo.setOnClickListener(null);
			detailsIcon.setOnClickListener(null);
			bubble_title.setOnClickListener(null);
			bubble_description.setOnClickListener(null);
			detailsIcon.setVisibility(View.GONE);
		}
	}
}
