/*
 * Holds a server-sent-events stream open in a foreground service and turns its events into chat
 * notifications. onStartCommand posts the ongoing connection notice and starts one worker thread,
 * which reads the selected secret and API URL from StreamDevice, streams /v1/push/stream, then
 * backs off and repeats. The shared wake monitor lets a network callback or reconnect() cut a
 * retry sleep short. onDestroy sets stopped and disconnects the live connection so a blocked read
 * ends and the loop exits.
 */
package com.landalin.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps a native SSE connection open so notifications reach this device even
 * while the app is in the background.
 */
public class PushStreamService extends Service {

  private static final String TAG = "LandaLin";
  private static final String TEST_TAG = "sr-test";
  private static final String CONNECTION = "connection";
  private static final int ONGOING_ID = 1;
  private static final long RETRY_MS = 5_000;
  private static final long RETRY_MAX_MS = 60_000;

  /**
   * Set in onStartCommand and cleared in onDestroy; static and volatile so it can be read from
   * other threads without touching the service instance.
   */
  static volatile boolean running;

  private final Object wake = new Object();
  private Thread loop;
  private volatile boolean stopped;
  /**
   * Volatile because reconnect() runs on the main thread and disconnects whatever connection the
   * worker thread last published.
   */
  private volatile HttpURLConnection connection;
  /**
   * Secret of the stream the worker is using, compared with StreamDevice.secret in onStartCommand
   * to detect a changed installation.
   */
  private volatile String using;
  private ConnectivityManager.NetworkCallback network;

  /** Start the stream without making foreground-service policy the caller's concern. */
  static void start(Context context) {
    // Start failures, such as a refused foreground start, are logged instead of reaching the
    // caller.
    try {
      ContextCompat.startForegroundService(context,
          new Intent(context, PushStreamService.class));
    } catch (RuntimeException error) {
      Log.w(TAG, "push stream not started", error);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Notifications.createChatsChannel(this);
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(CONNECTION,
          getString(R.string.connection_channel), NotificationManager.IMPORTANCE_MIN));
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Notification notification = new NotificationCompat.Builder(this, CONNECTION)
        .setSmallIcon(R.drawable.ic_stat_notify)
        .setContentTitle(getString(R.string.connection_text))
        .setContentIntent(openApp(null))
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_MIN)
        .build();
    // Called on every start command, not only the first, so each startForegroundService is matched
    // by a startForeground.
    ServiceCompat.startForeground(this, ONGOING_ID, notification, foregroundType());
    running = true;
    // Shares the service monitor with run's finally block, so a thread that is ending clears loop
    // before a new start can test it.
    synchronized (this) {
      if (loop == null) {
        if (network == null) watchNetwork();
        loop = new Thread(this::run, "push-stream");
        loop.start();
      } else if (using != null && !using.equals(StreamDevice.secret(this))) {
        reconnect();
      }
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    running = false;
    stopped = true;
    if (network != null) {
      try {
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
      } catch (IllegalArgumentException ignored) {
      }
    }
    // stopped is already true, so dropping the connection and waking any sleep lets the worker
    // leave its loop promptly.
    reconnect();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  private void run() {
    try {
      listenUntilGone();
    } finally {
      synchronized (this) {
        loop = null;
      }
    }
    // The loop ended by itself, for example with no secret or API URL, so the service stops
    // itself.
    if (!stopped) stopSelf();
  }

  private void listenUntilGone() {
    int failures = 0;
    while (!stopped) {
      String secret = StreamDevice.secret(this);
      String api = StreamDevice.apiUrl(this);
      if (secret == null || api == null) return;
      using = secret;
      // The callback captures this pass's secret so the saved event id belongs to the installation
      // that produced it.
      Sse sse =
          new Sse(
              (id, event, data) -> onEvent(secret, id, event, data),
              StreamDevice.lastId(this));
      long started = System.currentTimeMillis();
      try {
        listen(api, secret, sse);
      } catch (Revoked revoked) {
        // Forget the revoked installation and look for the next one.
        StreamDevice.forget(this, secret);
        // Skips the backoff and tries the next installation at once.
        continue;
      } catch (IOException error) {
        if (!stopped) Log.i(TAG, "push stream dropped: " + error);
      }
      // The selected installation changed meanwhile: connect with the new one
      // at once, starting a fresh failure streak.
      if (!secret.equals(StreamDevice.secret(this))) {
        failures = 0;
        continue;
      }
      // A stream that survived long was a good connection ending, not a
      // failure streak - reconnect at the floor instead of compounding.
      if (System.currentTimeMillis() - started > RETRY_MAX_MS) {
        failures = 0;
      } else {
        failures = Math.min(failures + 1, 5);
      }
      // Each failure doubles the wait up to the cap: failures 1 gives 5000 ms, 2 gives 10000, 3
      // gives 20000, 4 gives 40000, 5 gives 80000 capped to 60000; a reset to 0 also gives 5000.
      long delay = Math.min(RETRY_MS << Math.max(failures - 1, 0), RETRY_MAX_MS);
      sleep(delay);
    }
  }

  private void listen(String api, String secret, Sse sse) throws IOException {
    HttpURLConnection http =
        (HttpURLConnection) new URL(api + "/v1/push/stream").openConnection();
    // Published before the stopped check, so onDestroy either disconnects this connection or the
    // check sees stopped and returns.
    connection = http;
    try {
      if (stopped) return;
      http.setConnectTimeout(15_000);
      // Must outlast the longest silent gap the server keeps on an open stream.
      http.setReadTimeout(30_000);
      http.setRequestProperty("Authorization", "Device " + secret);
      http.setRequestProperty("Accept", "text/event-stream");
      if (sse.lastId() != null && !sse.lastId().isEmpty()) {
        http.setRequestProperty("Last-Event-ID", sse.lastId());
      }
      int status = http.getResponseCode();
      // 401 is reported as Revoked, which makes the loop forget this secret instead of retrying
      // it.
      if (status == 401) throw new Revoked();
      if (status != 200) throw new IOException("status " + status);
      try (BufferedReader reader =
          new BufferedReader(
              new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8))) {
        // readLine returning null ends the stream normally; a read timeout surfaces as an
        // IOException and counts as a dropped stream.
        String line;
        while (!stopped && (line = reader.readLine()) != null) sse.line(line);
      }
    } finally {
      http.disconnect();
      connection = null;
    }
  }

  private void onEvent(String secret, String id, String event, String data)
      throws IOException {
    // A revoked event raises the same Revoked signal as a 401 response.
    if ("revoked".equals(event)) throw new Revoked();
    try {
      JSONObject payload = new JSONObject(data);
      String tag = payload.optString("tag");
      // While the UI is visible, only test notifications are posted here.
      if (!Flavor.visible || TEST_TAG.equals(tag)) {
        notify(payload.optString("title"), payload.optString("body"), tag,
            payload.optString("url"));
      }
    } catch (JSONException error) {
      Log.w(TAG, "push stream: bad event " + id, error);
    }
    // The id is saved even when the event was malformed or suppressed, so the next Last-Event-ID
    // skips past it.
    StreamDevice.saveLastId(this, secret, id);
  }

  private void notify(String title, String body, String tag, String url) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return;
    }
    Notification notification =
        new NotificationCompat.Builder(this, Notifications.CHATS)
            .setSmallIcon(R.drawable.ic_stat_notify)
            .setColor(0xff4f46e5)
            .setContentTitle(title)
            .setContentText(body)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openApp(url))
            .build();
    NotificationManagerCompat.from(this)
        .notify(tag, 2, notification);
  }

  private PendingIntent openApp(String url) {
    Intent intent =
        new Intent(this, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    if (url != null && !url.isEmpty()) {
      intent.putExtra(MainActivity.EXTRA_PATH, url);
      // Intent data takes part in PendingIntent matching, so each url gets its own PendingIntent
      // instead of FLAG_UPDATE_CURRENT rewriting another notification's path under request code 0.
      intent.setData(Uri.parse("landalin-notification:" + Uri.encode(url)));
    }
    return PendingIntent.getActivity(
        this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  private int foregroundType() {
    // The remote-messaging type is passed from API 34 on; earlier releases get 0.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING
        : 0;
  }

  private void watchNetwork() {
    // A newly available default network wakes the waiting retry, so
    // restoration is prompt; loss falls back to the floored retry used for errors.
    network = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network unused) {
        wakeUp();
      }
    };
    try {
      getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
    } catch (RuntimeException error) {
      // Without a callback, recovery waits only for the timed retry, and onDestroy skips
      // unregistering.
      network = null;
    }
  }

  private void reconnect() {
    HttpURLConnection active = connection;
    if (active != null) active.disconnect();
    wakeUp();
  }

  private void sleep(long millis) {
    synchronized (wake) {
      try {
        // Returns early on wakeUp, so the next attempt starts before the delay ends; an interrupt
        // is re-flagged on the thread.
        wake.wait(millis);
      } catch (InterruptedException error) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private void wakeUp() {
    synchronized (wake) {
      wake.notifyAll();
    }
  }

  /**
   * Extends IOException so it can leave onEvent and listen through their IOException signatures;
   * listenUntilGone catches it before the general IOException.
   */
  private static final class Revoked extends IOException {}
}
