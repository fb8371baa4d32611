/*
 * Opens the QR scanner from Main's QR button and feeds it synthetic NV21 frames through the shadow
 * camera's preview callback. Work handed to AsyncTask is held in decodings instead of running, so
 * each test chooses when decoding happens. show and decode run every held task and then idle the
 * main looper so results posted back arrive. When a code is read, the scanner finishes with
 * RESULT_OK, and the tests pass that result to Main themselves before checking the route it draws.
 */
package com.torririo.citymap;

import static com.torririo.citymap.CityMapTestSupport.find;
import static com.torririo.citymap.CityMapTestSupport.giveFix;
import static com.torririo.citymap.CityMapTestSupport.startMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lordaza.engine.Kernel;
import com.lordaza.engine.LordazaButtonUtils;
import com.torririo.citymap.qrcode.MyCameraView;
import com.torririo.citymap.qrcode.QrCodeManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The QR scanner, opened by the engine's QR button, on Robolectric's camera. */
@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {
	Main main;
	NMSMapView map;
	Intent scanRequest;
	ActivityController<MyCameraView> scanner;
	/** The decoding tasks, held until the test runs them. */
	List<Runnable> decodings = new ArrayList<>();

	@Before
	public void openScanner() throws Exception {
		Kernel.location = null;
		// Set before Main starts so AsyncTasks started afterwards queue their work here.
		ShadowPausedAsyncTask.overrideExecutor(decodings::add);
		main = startMain();
		map = find(main.relativeLayout, NMSMapView.class);
		// The QR button is expected to be the layout's last child.
		main.relativeLayout.getChildAt(main.relativeLayout.getChildCount() - 1).performClick(); // "QR"
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MyCameraView.class.getName(), request.intent.getComponent().getClassName());
		assertFalse(main.stopTheApp);
		scanRequest = request.intent;
		scanner = Robolectric.buildActivity(MyCameraView.class, scanRequest).setup();
		SurfaceView surface = scanner.get().findViewById(R.id.surfaceView1);
		// The surface reports 320x240, the size the frames below are built for.
		shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 320, 240);
	}

	/** A 320x240 NV21 camera frame showing this text as a QR code, or a blank frame for null. */
	static byte[] frame(String text) throws Exception {
		// NV21 is a full Y plane of 320*240 = 76 800 bytes followed by interleaved V and U at
		// quarter resolution, 38 400 bytes, for 115 200 in all.
		byte[] frame = new byte[320 * 240 * 3 / 2];
		Arrays.fill(frame, (byte) 255);
		// White luma and chroma of 128, which carries no colour, make a blank white frame.
		Arrays.fill(frame, 320 * 240, frame.length, (byte) 128);
		if (text != null) {
			// A 200x200 code placed at x 60 and y 20 is centred across the width (60 + 200 + 60 =
			// 320) and fills rows 20 to 219.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
			for (int y = 0; y < 200; y++)
				for (int x = 0; x < 200; x++)
					frame[(y + 20) * 320 + x + 60] = code.get(x, y) ? 0 : (byte) 255;
		}
		return frame;
	}

	/** The code printed brown on blue, both as bright: only the colours tell them apart. */
	static byte[] colouredFrame(String text) throws Exception {
		byte[] frame = new byte[320 * 240 * 3 / 2];
		// Luma is one flat value, so the code can be found only in the chroma plane.
		Arrays.fill(frame, 0, 320 * 240, (byte) 16);
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 240);
		// Each V,U pair covers a 2x2 pixel block, so the code is sampled at even x and y; chroma
		// row y/2 starts at 320*240 + (y/2)*320, with V at byte x and U right after it.
		for (int y = 0; y < 240; y += 2)
			for (int x = 0; x < 320; x += 2) {
				boolean dark = code.get(x, y);
				frame[320 * 240 + y / 2 * 320 + x] = (byte) (dark ? 160 : 0); // V
				frame[320 * 240 + y / 2 * 320 + x + 1] = (byte) (dark ? 0 : 224); // U
			}
		return frame;
	}

	void show(String text) throws Exception {
		shadowOf(scanner.get().camera).invokePreviewCallback(frame(text));
		decode();
	}

	void decode() {
		// The loop checks until the list is empty, so tasks queued while others run are also run;
		// the looper is then idled for results posted to the main thread.
		while (!decodings.isEmpty())
			decodings.remove(0).run();
		ShadowLooper.idleMainLooper();
	}

	TextView label() {
		return find(main.relativeLayout, LordazaButtonUtils.NMImageButton.class);
	}

	/**
	 * The fix and the code's point match MapScreenTest's distance test, so the label reads 1 001 m
	 * there too; the pattern {0, 50, 100, 50} is no delay, 50 ms on, 100 ms off and 50 ms on.
	 */
	@Test
	public void aScannedCodeRoutesToItsPoint() throws Exception {
		giveFix(main, 47.5, 19.0);
		show("[{\"coordinate_x\":47.509,\"coordinate_y\":19.0}]");
		assertTrue(scanner.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner.get()).getResultCode());
		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		assertArrayEquals(new long[] {0, 50, 100, 50}, shadowOf(vibrator).getPattern());

		// The scanner and Main are separate activities here, so the scanner's result is handed to
		// Main by hand, with the request intent.
		shadowOf(main).receiveResult(scanRequest, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());
		assertTrue(map.getOverlays().get(1) instanceof CITOSRMRoadManager);
		assertEquals("1\u00a0001 m", label().getText().toString().replace('\u202f', '\u00a0'));
	}

	/**
	 * The preview callback has to return and leave the scanner open, because decoding waits in
	 * decodings until decode() runs it.
	 */
	@Test
	public void framesAreDecodedWithoutHoldingUpTheScreen() throws Exception {
		long start = System.nanoTime();
		shadowOf(scanner.get().camera).invokePreviewCallback(frame("[{\"coordinate_x\":1,\"coordinate_y\":2}]"));
		assertTrue(System.nanoTime() - start < 2_000_000_000L);
		assertFalse(scanner.get().isFinishing());
		decode();
		assertTrue(scanner.get().isFinishing());
	}

	@Test
	public void aCodeInColoursIsReadFromTheFramesChroma() throws Exception {
		shadowOf(scanner.get().camera).invokePreviewCallback(colouredFrame("[{\"coordinate_x\":1,\"coordinate_y\":2}]"));
		decode();
		assertTrue(scanner.get().isFinishing());
	}

	@Test
	public void aFrameWithoutACodeKeepsTheScannerOpen() throws Exception {
		show(null);
		assertFalse(scanner.get().isFinishing());
	}

	@Test
	public void aCodeWithoutCoordinatesStartsNothing() throws Exception {
		giveFix(main, 47.5, 19.0);
		show("[{\"name\":\"no place\"}]");
		shadowOf(main).receiveResult(scanRequest, Activity.RESULT_OK, shadowOf(scanner.get()).getResultIntent());
		// A code with no coordinates adds no overlay and leaves the label empty.
		assertEquals(1, map.getOverlays().size());
		assertEquals("", label().getText().toString());
	}

	@Test
	public void aPausedScannerTakesNoFramesUntilItResumes() throws Exception {
		// While paused, the manager is given a frame directly with the preview size read before
		// the pause; nothing may finish, and after resume a shown frame is decoded again.
		Camera.Size size = scanner.get().camera.getParameters().getPreviewSize();
		scanner.pause();
		QrCodeManager.getInstance().getPreviewFrame(frame("[{\"coordinate_x\":1,\"coordinate_y\":2}]"), size);
		ShadowLooper.idleMainLooper();
		assertFalse(scanner.get().isFinishing());
		scanner.resume();
		show("[{\"coordinate_x\":1,\"coordinate_y\":2}]");
		assertTrue(scanner.get().isFinishing());
	}

	@Test
	public void scannedCodesAreKeptAndFiltered() {
		QrCodeManager codes = QrCodeManager.getInstance();
		codes.setContext(main);
		codes.cleardatas();
		codes.putQRCode("1;store7;a;b;c");
		codes.putQRCode("x;y");
		codes.putQRCode("2;store9;a;b;c");
		codes.cleardatas();
		codes.restoreFromSavedState();
		assertEquals(Arrays.asList("1;store7;a;b;c", "x;y", "2;store9;a;b;c"), codes.getQRCodes());
		assertEquals(Collections.singletonList("2;store9;a;b;c"), codes.getFilteredQRCodes(Arrays.asList("store9")));
		assertEquals(Collections.emptyList(), codes.getFilteredQRCodes(null));
		assertEquals(Arrays.asList("store7", "store9"), codes.getCouponCodes());
	}
}
