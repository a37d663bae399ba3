package com.landalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import console.ConsoleServer;

import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StreamDeviceTest {

  static final String TENANT = "11111111-2222-3333-4444-555555555555";
  private static final String OTHER = "99999999-2222-3333-4444-555555555555";

  private ConsoleServer console;

  @Before
  public void serve() throws Exception {
    console = new ConsoleServer(8787, "/update.json", null);
  }

  @After
  public void stop() {
    console.close();
  }

  /** The console page: its session cookie, as the WebView's CookieManager holds it. */
  static void login(String... cookies) {
    for (String cookie : cookies) {
      CookieManager.getInstance().setCookie("http://localhost:8787/", cookie);
    }
  }

  /** Lets time pass until the next check, answers its script as the console page would. */
  static void check(MainActivity activity, int seconds, String tenant) throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascriptCallback()
        .onReceiveValue("\"" + tenant + "\"");
    StreamDevice.io.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void registersOnceThenGuidesToNotificationsAndTheBatteryExemption() throws Exception {
    login("sr_session=abc", "sr_csrf=tok");
    ActivityController<MainActivity> controller = LaunchTest.launch(null);
    MainActivity activity = controller.get();
    check(activity, 3, TENANT);
    assertTrue(shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript()
        .contains("tenantId"));
    SharedPreferences prefs = StreamDevice.prefs(activity);
    String secret = prefs.getString("secret", null);
    assertEquals(Map.of(secret, TENANT), console.devices());
    assertEquals(TENANT, prefs.getString("tenant", null));
    assertEquals("http://localhost:8787", prefs.getString("api_url", null));
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(PushStreamService.class.getName(), started.getComponent().getClassName());
    assertEquals(Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

    // The same tenant again: nothing is registered anew; the battery dialog's turn.
    check(activity, 30, TENANT);
    assertEquals(Map.of(secret, TENANT), console.devices());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent exemption = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
    assertEquals("package:com.landalin.app", exemption.getDataString());
    check(activity, 30, TENANT);
    assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

    // Paused, the checks stop.
    controller.pause();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    ValueCallback<String> last = web.getLastEvaluatedJavascriptCallback();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
    assertSame(last, web.getLastEvaluatedJavascriptCallback());
  }

  @Test
  public void anotherTenantRemovesTheOldStreamFirst() throws Exception {
    login("sr_session=abc", "sr_csrf=tok");
    MainActivity activity = LaunchTest.launch(null).get();
    check(activity, 3, TENANT);
    check(activity, 30, OTHER);
    String secret = StreamDevice.secret(activity);
    assertEquals(Map.of(secret, OTHER), console.devices());
    assertEquals(OTHER, StreamDevice.prefs(activity).getString("tenant", null));
  }

  @Test
  public void aCookieWithoutCsrfIsRefusedAndNothingIsStored() throws Exception {
    login("sr_session=abc");
    MainActivity activity = LaunchTest.launch(null).get();
    check(activity, 3, TENANT);
    assertTrue(console.devices().isEmpty());
    assertNull(StreamDevice.secret(activity));
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }
}
