/*
 * Calls the static bridge classes Kernel, Utils, LordazaButtonUtils and LordazaIActivityIndicator
 * directly, the way the native engine would, on a Main started by startMain. Each test calls one
 * group of bridge methods and checks the files, views and dialogs they produce through Robolectric
 * shadows. start() runs before every test and keeps the activity's content layout as screen, which
 * views are added to and removed from.
 */
package com.lordaza.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.torririo.citymap.CityMapTestSupport;
import com.torririo.citymap.Main;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.overlays.Marker;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The static bridge that the native engine calls, on the running Main. */
@RunWith(RobolectricTestRunner.class)
public class EngineBridgeTest {
	Main main;
	ViewGroup screen;

	@Before
	public void start() throws Exception {
		main = CityMapTestSupport.startMain();
		screen = (ViewGroup) main.getWindow().getDecorView().findViewById(android.R.id.content);
		// The content frame's first child is the layout Main set as its content, so addView and
		// removeView below are checked against that parent.
		screen = (ViewGroup) screen.getChildAt(0);
	}

	@Test
	public void kernelFilesAreWrittenReadAndRenamedUnderLocalAndReadFromAssets() throws Exception {
		// Paths carry a %LOCAL% or %ASSET% prefix; a local file written here is read back after a
		// rename, while asset paths are read-only.
		Object out = Kernel.openFileWrite("%LOCAL%/CityMap/engine.bin");
		// The last argument is the count to write: of the four bytes only three reach the file,
		// which the size check and the read below confirm.
		Kernel.writeFileBuffer(out, new byte[] {1, 2, 3, 4}, 3);
		Kernel.closeFile(out);
		assertEquals(3, Kernel.getFileSize("%LOCAL%/CityMap/engine.bin"));
		Kernel.renameFile("%LOCAL%/CityMap/engine.bin", "%LOCAL%/CityMap/moved.bin");
		Object in = Kernel.openFileRead("%LOCAL%/CityMap/moved.bin");
		byte[] buffer = new byte[8];
		// readFileBuffer returns how many bytes it read, 3, although both the buffer and the
		// requested count are 8.
		assertEquals(3, Kernel.readFileBuffer(in, buffer, 8));
		Kernel.closeFile(in);
		assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOf(buffer, 3));

		assertTrue(Kernel.getFileSize("%ASSET%/splash.png") > 0);
		assertEquals(0x89, ((java.io.InputStream) Kernel.openFileRead("%ASSET%/splash.png")).read() & 0xFF, 0);
		// A path without a prefix, a missing asset and a write to an asset all give null, while a
		// missing local file reports size 0 instead of failing.
		assertNull(Kernel.openFileRead("/CityMap/moved.bin"));
		assertNull(Kernel.openFileRead("%ASSET%/missing.png"));
		assertNull(Kernel.openFileWrite("%ASSET%/splash.png"));
		assertEquals(0, Kernel.getFileSize("%LOCAL%/CityMap/missing.bin"));
	}

	@Test
	public void alertBoxShowsTitleMessageAndAnOkThatClosesIt() throws Exception {
		// The dialog is created, filled and shown in separate calls, as the engine makes them; the
		// shadow's latest dialog is the one shown here.
		Object box = Utils.createAlterDialog(1);
		Utils.setAlterBoxTitle(box, "Offline");
		Utils.setAlterBoxMessage(box, "No network");
		Utils.showAlterBox(box);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Offline", shadowOf(dialog).getTitle().toString());
		assertEquals("No network", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Running the main looper lets any work posted by the click finish before isShowing is
		// checked.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void webViewsLoadContentFollowLinksAndViewsAreArranged() throws Exception {
		// A fresh web view already has JavaScript on and a width of 100 before any size is set.
		WebView web = (WebView) Utils.createWebView(4);
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals(100, web.getLayoutParams().width);
		Utils.setWebViewContent(web, "<img src='file://%ASSET%/splash.png'>%LOCAL%");
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web).getLastLoadDataWithBaseURL();
		assertEquals("file:///android_asset/", page.baseUrl);
		assertEquals("<img src='splash.png'>" + Environment.getExternalStorageDirectory().getPath(), page.data);
		Utils.setWebViewContent(web, "<p>plain</p>");
		assertEquals("", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
		// A width of 200.9 ends up as 200, so fractional sizes are cut, not rounded.
		Utils.setBrowserWidth(web, 200.9f);
		Utils.setBrowserHeight(web, 300);
		Utils.setBrowserPositionY(web, 50);
		assertEquals(200, web.getLayoutParams().width);
		assertEquals(300, web.getLayoutParams().height);
		assertEquals(50, ((RelativeLayout.LayoutParams) web.getLayoutParams()).topMargin);
		Utils.executeJavascript(web, "go()");
		assertEquals("javascript:go()", shadowOf(web).getLastLoadedUrl());

		shadowOf(main.getApplication()).checkActivities(true); // a link no app takes would throw
		// With no app that takes this link, the client starts nothing.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:info@example.org");
		assertNull(shadowOf(main).getNextStartedActivity());
		IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
		pages.addDataScheme("https");
		CityMapTestSupport.installApp(main, "org.example.browser", pages);
		// For an https link an installed app takes, the client returns false and starts an
		// ACTION_VIEW intent carrying the same URL.
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://example.org/", link.getDataString());
		// A maps link with no app to open it makes the web view run a JavaScript alert instead.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "maps://47.5,19.05");
		assertEquals("javascript:alert('Google Maps Not Found');", shadowOf(web).getLastLoadedUrl());

		// A plain view is added, placed, coloured and animated through Utils in turn, then removed
		// from the same parent.
		View view = (View) Utils.createView();
		Utils.addView(screen, view);
		assertEquals(screen, view.getParent());
		Utils.setViewPositionY(view, 30);
		assertEquals(30, ((RelativeLayout.LayoutParams) view.getLayoutParams()).topMargin);
		// Colour parts are 0 to 255 and make an opaque colour: 255, 0, 0 gives 0xFFFF0000.
		Utils.setBackgroundColor(view, 255, 0, 0);
		assertEquals(0xFFFF0000, ((ColorDrawable) view.getBackground()).getColor());
		Utils.animationLeft(view, null);
		assertTrue(view.getAnimation() instanceof TranslateAnimation);
		Utils.removeView(screen, view);
		assertNull(view.getParent());
	}

	@Test
	public void engineButtonsTakeTheirLookAndCallTheEngineWhenClicked() throws Exception {
		// Sizes and margins go straight into the button's RelativeLayout parameters as given.
		LordazaButtonUtils.NMImageButton button = (LordazaButtonUtils.NMImageButton) LordazaButtonUtils.createButton(2);
		LordazaButtonUtils.setButtonWidth(button, 120);
		LordazaButtonUtils.setButtonHeight(button, 40);
		LordazaButtonUtils.setButtonMarginLeft(button, 5);
		LordazaButtonUtils.setButtonMarginTop(button, 6);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) button.getLayoutParams();
		assertEquals(Arrays.asList(120, 40, 5, 6), Arrays.asList(params.width, params.height, params.leftMargin, params.topMargin));
		LordazaButtonUtils.setButtonBackgroundColor(button, 0, 0, 255);
		assertEquals(0xFF0000FF, ((ColorDrawable) button.getBackground()).getColor());
		// Button text is URL-decoded, so %20 becomes a space.
		LordazaButtonUtils.setButtonText(button, "Hello%20there");
		assertEquals("Hello there", button.getText().toString());
		LordazaButtonUtils.setButtonTextWithPosition(button, "Left", 7, 8);
		assertEquals(Arrays.asList(7, 8), Arrays.asList(button.getPaddingLeft(), button.getPaddingTop()));
		LordazaButtonUtils.setButtonFontColor(button, 255, 0, 0);
		assertEquals(0xFFFF0000, button.getCurrentTextColor());

		// A normal and a pressed image become a StateListDrawable background; the pixel at 30,30
		// differs between the pressed and the normal state, showing that each state draws its own
		// image.
		LordazaButtonUtils.setButtonImage(button, "splash.png");
		LordazaButtonUtils.setButtonImageOver(button, "cover.png");
		StateListDrawable states = (StateListDrawable) button.getBackground();
		states.setState(new int[] {android.R.attr.state_window_focused, android.R.attr.state_pressed});
		int pressed = ((BitmapDrawable) states.getCurrent()).getBitmap().getPixel(30, 30);
		states.setState(new int[] {android.R.attr.state_window_focused});
		int normal = ((BitmapDrawable) states.getCurrent()).getBitmap().getPixel(30, 30);
		assertNotEquals(pressed, normal);

		// Visibility comes as the strings "true" and "false", and false gives GONE, not INVISIBLE.
		LordazaButtonUtils.setVisible(button, "false");
		assertEquals(View.GONE, button.getVisibility());
		LordazaButtonUtils.setVisible(button, "true");
		assertEquals(View.VISIBLE, button.getVisibility());

		LordazaButtonUtils.setButtonAction(button); // pointer 2 is the engine's "Locate me"
		Utils.addView(screen, button);
		// The click runs the engine action the button was given, and its result is read from the
		// first item of the POI clusterer by its locate type and latitude.
		button.performClick();
		Marker me = CityMapTestSupport.pois(CityMapTestSupport.find(screen, com.torririo.citymap.NMSMapView.class)).getItems().get(0);
		assertEquals("locate", ((JSONObject) me.getRelatedObject()).optString("type_for_filter"));
		assertEquals(47.496111, me.getPosition().getLatitude(), 1e-6);
	}

	@Test
	public void progressDialogShowsItsLabelWhileAnimating() throws Exception {
		Object progress = LordazaIActivityIndicator.createProgressDialog(1);
		// %NL% in a label becomes a line break in the dialog's message.
		LordazaIActivityIndicator.setLabel(progress, "Loading%NL%maps");
		LordazaIActivityIndicator.startAnimation(progress);
		android.app.ProgressDialog dialog = ((LordazaProgressDialog) progress).getDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Loading\nmaps", shadowOf(dialog).getMessage().toString());
		// stopAnimation dismisses the same dialog that startAnimation showed.
		LordazaIActivityIndicator.stopAnimation(progress);
		assertFalse(dialog.isShowing());
	}
}
