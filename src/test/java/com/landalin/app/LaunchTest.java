package com.landalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  /** Creates, starts and resumes MainActivity, with the WebView package a device would have. */
  static ActivityController<MainActivity> launch(Intent intent) {
    PackageInfo webView = new PackageInfo();
    webView.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  @Test
  public void launchLoadsTheConsoleWithTheChannelAgent() throws Exception {
    MainActivity activity = launch(null).get();
    WebView web = activity.getBridge().getWebView();
    assertEquals("http://localhost:8787/", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getUserAgentString().endsWith("LandaLinApp channel/apk"));
    File copy = new File(activity.getNoBackupFilesDir(), "config/capacitor.config.json");
    assertEquals("LandaLinApp channel/apk",
        new JSONObject(Files.readString(copy.toPath())).getString("appendUserAgent"));
  }

  @Test
  public void backGoesBackInHistoryThenMovesTheTaskToTheBack() {
    MainActivity activity = launch(null).get();
    ShadowWebView web = shadowOf(activity.getBridge().getWebView());
    web.setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    web.setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, web.getGoBackInvocations());
    assertTrue(shadowOf(activity).isTaskMovedToBack());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void coldStartOpensThePathAndConsumesIt() {
    Intent intent = new Intent().putExtra(MainActivity.EXTRA_PATH, "/chats/7?x=1");
    MainActivity activity = launch(intent).get();
    assertEquals("http://localhost:8787/chats/7?x=1", loaded(activity));
    assertFalse(activity.getIntent().hasExtra(MainActivity.EXTRA_PATH));
  }

  @Test
  public void fcmUrlOpensOnAColdStartOnly() {
    Intent fcm = new Intent().putExtra("google.message_id", "m1").putExtra("url", "/chats/8");
    ActivityController<MainActivity> controller = launch(fcm);
    assertEquals("http://localhost:8787/chats/8", loaded(controller.get()));
    assertFalse(fcm.hasExtra("url"));
    controller.newIntent(
        new Intent().putExtra("google.message_id", "m2").putExtra("url", "/chats/9"));
    assertEquals("http://localhost:8787/chats/8", loaded(controller.get()));
  }

  @Test
  public void warmTapOpensOnlySameOriginPathsAndIgnoresHistory() {
    ActivityController<MainActivity> controller = launch(null);
    controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, "/chats/2"));
    assertEquals("http://localhost:8787/chats/2", loaded(controller.get()));
    for (String path : new String[] {"//evil.example/x", "/a\\b", "/a b", "chats/3"}) {
      controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, path));
      assertEquals(path, "http://localhost:8787/chats/2", loaded(controller.get()));
    }
    controller.newIntent(new Intent().putExtra(MainActivity.EXTRA_PATH, "/chats/4")
        .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
    assertEquals("http://localhost:8787/chats/2", loaded(controller.get()));
  }

  private static String loaded(MainActivity activity) {
    return shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl();
  }
}
