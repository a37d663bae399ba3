package com.landalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  /** Creates, starts and resumes MainActivity, the device's WebView package set as Android would. */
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
}
