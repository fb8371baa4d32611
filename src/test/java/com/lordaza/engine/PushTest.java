/*
 * Follows the push path end to end: a GCM receive broadcast reaches GcmBroadcastReceiver, which
 * starts GcmMessageHandler with the same intent, and the handler stores the payload as a file and
 * posts a notification that opens Main. The second test registers a device against a local HTTP
 * server and checks the one request the registration sends.
 */
package com.lordaza.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;
import com.torririo.citymap.CityMapTestSupport;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void aPushMessageIsStoredAndNotified() throws Exception {
		CityMapTestSupport.startMain();
		Application app = RuntimeEnvironment.getApplication();
		// The extras are URL-encoded; the notification text checked below shows them decoded, with
		// + as a space and %21 as an exclamation mark.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", "New+event%21").putExtra("poi", "3");
		app.sendBroadcast(push);
		ShadowLooper.idleMainLooper();
		// The receiver does not handle the message itself; it points the intent at
		// GcmMessageHandler and starts it as a wakeful service, which is taken here from the
		// started services.
		Intent handed = shadowOf(app).getNextStartedService();
		assertEquals(GcmMessageHandler.class.getName(), handed.getComponent().getClassName());

		GcmMessageHandler handler = Robolectric.buildService(GcmMessageHandler.class, handed).create().get();
		// onHandleIntent is called directly on the test thread, so the stored file and the
		// notification exist when it returns.
		handler.onHandleIntent(handed);
		String stored = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "CityMap/notification.json").toPath()));
		assertEquals("3", new JSONObject(stored).getString("poi"));
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Citymap", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New event!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("com.torririo.citymap.Main", opens.getComponent().getClassName());
	}

	@Test
	public void theDeviceIsRegisteredAndReportedToTheHost() throws Exception {
		CityMapTestSupport.startMain();
		// ANDROID_ID is set so the id sent to the host is predictable; the request below joins it
		// to the registration id with a colon.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
		BlockingQueue<String> requests = new ArrayBlockingQueue<String>(1);
		// Port 0 lets the system pick a free loopback port; the queue holds at most one request,
		// and the check after stopping shows no other request arrived.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			GoogleCloudMessagingUtils.regDeviceIdForNotification("12345", "127.0.0.1:" + server.getAddress().getPort(), "7");
			// The request is awaited for up to 10 seconds rather than expected at once.
			String request = requests.poll(10, TimeUnit.SECONDS);
			assertEquals("GET /Api/citymap/Packages?id=12345:device1&os=ANDROID&appid=7", request);
		} finally {
			server.stop(0);
		}
		assertTrue(requests.isEmpty());
	}
}
