package com.landalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import console.ConsoleServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

  private Path manifest;
  private ConsoleServer console;
  private MainActivity activity;

  @Before
  public void serve() throws Exception {
    manifest = Files.createTempFile("update", ".json");
    console = new ConsoleServer(8787, "/update.json", manifest);
  }

  @After
  public void stop() throws Exception {
    console.close();
    Files.deleteIfExists(manifest);
  }

  /** Launches with this manifest (null: none, a 404) and lets the check end; its dialog or null. */
  private AlertDialog launch(String json) throws Exception {
    ShadowAlertDialog.reset();
    if (json == null) Files.delete(manifest);
    else Files.writeString(manifest, json);
    activity = LaunchTest.launch(null).get();
    StreamDevice.io.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void newerVersionIsOfferedAndDownloadOpensItsPage() throws Exception {
    AlertDialog dialog = launch("{\"versionCode\":2,\"versionName\":\"1.1.0\","
        + "\"url\":\"https://dl.vendor.example/a.apk\"}");
    assertEquals("Version 1.1.0 is available", shadowOf(dialog).getTitle().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://dl.vendor.example/a.apk", view.getDataString());
  }

  @Test
  public void laterSkipsThatVersion() throws Exception {
    String json =
        "{\"versionCode\":3,\"versionName\":\"1.2.0\",\"url\":\"https://vendor.example/a.apk\"}";
    launch(json).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(launch(json));
  }

  @Test
  public void nothingIsOfferedForAForeignHostHttpAnOldVersionOrABadManifest() throws Exception {
    for (String json : new String[] {
        "{\"versionCode\":2,\"versionName\":\"x\",\"url\":\"https://vendor.example.evil/a.apk\"}",
        "{\"versionCode\":2,\"versionName\":\"x\",\"url\":\"https://evilvendor.example/a.apk\"}",
        "{\"versionCode\":2,\"versionName\":\"x\",\"url\":\"http://vendor.example/a.apk\"}",
        "{\"versionCode\":1,\"versionName\":\"x\",\"url\":\"https://vendor.example/a.apk\"}",
        "{\"versionCode\":2,",
    }) {
      assertNull(json, launch(json));
    }
    assertNull(launch(null));
  }
}
