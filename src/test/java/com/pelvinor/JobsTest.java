/*
 * Robolectric tests of NotificationListener, the service that fetches notifications from the
 * game's API and posts them. They cover three things: starting the service at boot, posting one
 * notification per fetched message, and not polling when settings lack an expiry or the service is
 * destroyed. startPolling writes settings.json and starts a local ApiServer before it creates the
 * service. stopServer releases that server after each test. Polling runs off the test thread, so
 * the tests wait with sleeps and check counts afterwards.
 */
package com.pelvinor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import java.io.OutputStream;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Holds both a token and an expiry field, and the token matches the one startPolling gives
	 * ApiServer.
	 */
	private static final String SETTINGS = "{\"authToken\":\"token\",\"authTokenExpires\":\"later\"}";
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager manager = app.getSystemService(NotificationManager.class);
	private ApiServer server;

	@After
	public void stopServer() {
		// The server is null in tests that never called startPolling.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Mode 0 is Context.MODE_PRIVATE, which overwrites any earlier file, and both file and server
	 * exist before create() runs.
	 */
	private ServiceController<NotificationListener> startPolling(String settings, String... messages) throws Exception {
		try (OutputStream out = app.openFileOutput("settings.json", 0)) {
			out.write(settings.getBytes("UTF-8"));
		}
		server = new ApiServer("token", messages);
		return Robolectric.buildService(NotificationListener.class).create();
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Delivers the queued broadcast, so a service start it triggers is recorded before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Resolving through the package manager makes the check hold whether the intent names the
		// component or only an action.
		assertEquals(NotificationListener.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
	}

	@Test
	public void pollPostsEachNotification() throws Exception {
		startPolling(SETTINGS, "Caf\u00e9", "Hi");
		// Waits at most 100 × 100 ms = 10 s, stopping early once two notifications exist.
		for (int i = 0; i < 100 && shadowOf(manager).size() < 2; i++) {
			Thread.sleep(100);
		}
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(2, posted.size());
		// The non-ASCII title checks that UTF-8 text survives; order follows the server's list.
		assertEquals("Caf\u00e9", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
		for (Notification n : posted) {
			assertEquals(Notification.FLAG_AUTO_CANCEL, n.flags & Notification.FLAG_AUTO_CANCEL);
			assertEquals("com.ziplinegames.moai.MoaiActivity", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		}
	}

	@Test
	public void noRequestWithoutExpiry() throws Exception {
		startPolling("{\"authToken\":\"token\"}");
		// Settings lack authTokenExpires, so after 2.5 s the server must still count zero
		// requests.
		Thread.sleep(2500);
		assertEquals(0, server.requests);
		assertEquals(0, shadowOf(manager).size());
	}

	@Test
	public void destroyStopsPolling() throws Exception {
		// Destroys immediately after create, before any poll can reach the server.
		startPolling(SETTINGS).destroy();
		Thread.sleep(2500);
		assertEquals(0, server.requests);
	}
}
