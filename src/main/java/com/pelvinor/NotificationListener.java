/*
 * Runs as an unbound background service that, once created, polls a web endpoint about every
 * minute using an auth token read from settings.json, and posts each returned message as a
 * status-bar notification. onCreate schedules the timer task and onDestroy cancels it, while the
 * task uses the service context kept in mContext. Errors reading settings or reaching the server
 * are caught and logged, so the timer keeps running and the next run tries again.
 */
package com.pelvinor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ziplinegames.moai.MoaiLog;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationListener extends Service
{
	private static final String TAG = "Boxen";
	private Service mContext;
	private Timer timer;
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		mContext = this;
		timer = new Timer("NotificationListenerTimer");
		// Fixed-delay schedule: the first run comes one second after creation, then each later run
		// starts 60 seconds after the previous one ends.
		timer.schedule(updateTask, 1000L, 60 * 1000L);
	    MoaiLog.i("NotificationListener:onCreate()");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling stops future runs of the task, but a run already in progress is left to
		// finish.
		timer.cancel();
		timer = null;
		MoaiLog.i("NotificationListener:onDestroy()");
	}
	
	// Polls the server for notifications and posts each one to the status bar
	private TimerTask updateTask = new TimerTask() {
		@Override
		public void run() {
			try {
				InputStream fin = openFileInput("settings.json");
				int size = fin.available();
				byte[] buffer = new byte[size];
				fin.read(buffer);
				fin.close();
				
				String settings = new String(buffer, "UTF-8");
				
				JSONObject settings_json = new JSONObject(settings);
				
				String authToken = settings_json.getString("authToken");
				settings_json.getString("authTokenExpires");
				HttpURLConnection urlConnection = (HttpURLConnection) new URL("https://www.game-api.example/api/me/notifications/").openConnection();
				urlConnection.setRequestProperty("BOXEN-AUTH", authToken);
				try {
					Reader in = new InputStreamReader(new BufferedInputStream(urlConnection.getInputStream()), "UTF-8");
					StringBuffer sb = new StringBuffer();
					int c = 0;
					// The body is read as UTF-8 text, one char at a time.
					while ((c = in.read()) != -1) {
						sb.append((char)c);
					}
					in.close();
					String body = sb.toString();
					
					JSONObject res = new JSONObject(body);
					JSONArray notifications = res.getJSONArray("notifications");
					// The array index is also the notification id, so on the next poll entry i
					// replaces whatever was shown at id i before.
					for (int i = 0; i < notifications.length(); ++i) {
						JSONObject jn = notifications.getJSONObject(i);
						Intent notifyIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
						// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share
						// one PendingIntent that opens the app's launch activity.
						PendingIntent intent = PendingIntent.getActivity(mContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
						
						Notification n  = new Notification.Builder(mContext)
				        .setContentTitle(jn.getString("message"))
				        .setSmallIcon(mContext.getResources().getIdentifier("icon", "drawable", mContext.getPackageName()))
				        .setContentIntent(intent)
				        .setPriority(Notification.PRIORITY_LOW)
				        .setTicker(jn.getString("message"))
				        .build();
						// Auto-cancel removes the notification once the user taps it.
						n.flags |= Notification.FLAG_AUTO_CANCEL;
						
						NotificationManager notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
						notificationManager.notify(null, i, n);
					}
					MoaiLog.i(body);
				} catch (Exception e) {
					MoaiLog.e(String.format("Error getting notifications: %s", e.toString()));
				} finally {
					// This runs on success and on failure alike, so the connection is always
					// released.
					urlConnection.disconnect();
				}
			} catch (Exception e) {
				MoaiLog.e(String.format("Error Getting settings.json: %s", e.toString()));
			}
			
		}
	};
}
