package com.landalin.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import console.ConsoleServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: runs the app in Robolectric as Android would, against the console
 * stand-in, and prints what a person would see. See the README for its command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  private final Set<Object> seen = new HashSet<>();
  private ServiceController<PushStreamService> service;

  @Test
  public void run() throws Exception {
    ShadowLog.stream = System.out;
    JSONObject config = new JSONObject(Files.readString(Path.of(
        "src/main/assets/capacitor.config.json")));
    Uri server = Uri.parse(config.getJSONObject("server").getString("url"));
    Uri update = Uri.parse(config.getJSONObject("plugins").getJSONObject("LandaLin")
        .getString("updateUrl"));
    String updateFile = System.getProperty("update");
    int seconds = Integer.getInteger("seconds", 10);
    try (ConsoleServer console = new ConsoleServer(server.getPort(), update.getPath(),
        updateFile == null ? null : Path.of(updateFile))) {
      // The logged-in console page's session cookie.
      String origin = Links.origin(server.toString());
      for (String cookie : System.getProperty("cookie", "").split(";")) {
        CookieManager.getInstance().setCookie(origin, cookie.trim());
      }
      ActivityController<MainActivity> controller = LaunchTest.launch(null);
      pass(controller.get(), seconds);
      System.out.println("person: leaves the app");
      controller.pause().stop();
      for (String line : Files.readAllLines(Path.of(System.getProperty("events")))) {
        String[] event = line.split("\t", -1);
        if (event.length == 5) console.push(event[0], event[1], event[2], event[3], event[4]);
      }
      pass(controller.get(), seconds);
    }
  }

  /** Lets the given seconds pass, playing the host's parts and printing what shows. */
  private void pass(MainActivity activity, int seconds) throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    WebView web = activity.getBridge().getWebView();
    for (int i = 0; i < seconds * 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      StreamDevice.io.submit(() -> { }).get();
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
      show("page: " + shadowOf(web).getLastLoadedUrl());
      // The console page answers StreamDevice's script with its tenant id.
      ValueCallback<String> script = shadowOf(web).getLastEvaluatedJavascriptCallback();
      if (script != null && seen.add(script)) {
        script.onReceiveValue(JSONObject.quote(System.getProperty("tenant", "")));
      }
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && seen.add(dialog)) {
        System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / "
            + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .getText() + "] [" + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
      }
      String[] asked = shadowOf(activity).getLastRequestedPermission() == null ? null
          : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
      if (asked != null && seen.add(asked)) {
        System.out.println("permission asked: " + String.join(", ", asked) + " (allowed)");
        shadowOf(app).grantPermissions(asked);
      }
      // Android starts the service that the app asked for.
      Intent started = shadowOf(app).getNextStartedService();
      if (started != null && service == null) {
        service = Robolectric.buildService(PushStreamService.class, started).create();
        service.startCommand(0, 1);
      }
      for (Notification n : shadowOf(app.getSystemService(NotificationManager.class))
          .getAllNotifications()) {
        show("notification: " + n.getChannelId() + ": "
            + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
            + n.extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }
  }

  private void show(String line) {
    if (seen.add(line)) System.out.println(line);
  }
}
