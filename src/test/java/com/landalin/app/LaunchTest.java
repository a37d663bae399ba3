package com.landalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  @Test
  public void launchLoadsTheConsoleWithTheChannelAgent() throws Exception {
    PackageInfo webView = new PackageInfo();
    webView.versionName = "120.0.0.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = activity.getBridge().getWebView();
    assertEquals("http://localhost:8787/", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getUserAgentString().endsWith("LandaLinApp channel/apk"));
    File copy = new File(activity.getNoBackupFilesDir(), "config/capacitor.config.json");
    assertEquals("LandaLinApp channel/apk",
        new JSONObject(Files.readString(copy.toPath())).getString("appendUserAgent"));
  }
}
