package com.landalin.app;

import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.CapConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** APK-only Capacitor config and update/push polling. */
final class Flavor {

  /**
   * Shared log tag, also used by PushStreamService.
   */
  private static final String TAG = "LandaLin";
  private static final long CHECK_EVERY_MS = 30_000;

  /** True while the UI is in front; the stream suppresses notifications. */
  static volatile boolean visible;

  private static final Handler main = new Handler(Looper.getMainLooper());
  private static Runnable checking;

  private Flavor() {}

  /** The config to boot with, or null if it could not be written. */
  static CapConfig config(MainActivity activity) {
    try {
      JSONObject json = new JSONObject(read(activity.getAssets(), "capacitor.config.json"));
      String agent = json.optString("appendUserAgent", "LandaLinApp");
      // The suffix goes after whatever agent the asset names, or after "LandaLinApp" when the key
      // is absent, giving "LandaLinApp channel/apk".
      json.put("appendUserAgent", agent + " channel/apk");

      // Assets are read-only, so the edited copy is written under the no-backup files dir and
      // CapConfig loads it from there.
      File dir = new File(activity.getNoBackupFilesDir(), "config");
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IOException("cannot create " + dir);
      }
      try (OutputStream out = new FileOutputStream(new File(dir, "capacitor.config.json"))) {
        out.write(json.toString().getBytes(StandardCharsets.UTF_8));
      }
      return CapConfig.loadFromFile(activity, dir.getPath());
    } catch (IOException | JSONException error) {
      Log.e(TAG, "installer config", error);
      return null;
    }
  }

  /** Kick off the update check. */
  static void onCreate(MainActivity activity) {
    UpdateCheck.run(activity);
  }

  /** Start the periodic stream device check. */
  static void onResume(MainActivity activity) {
    visible = true;
    // A fresh runnable is made on each resume. onPause removes it by identity, so the field must
    // hold the very instance that was posted. The first check runs 3 s after resume, then every 30
    // s.
    checking =
        new Runnable() {
          @Override
          public void run() {
            StreamDevice.check(activity);
            main.postDelayed(this, CHECK_EVERY_MS);
          }
        };
    main.postDelayed(checking, 3000);
  }

  /** Stop checking and stop suppressing in-app notifications. */
  static void onPause(MainActivity activity) {
    visible = false;
    if (checking != null) {
      main.removeCallbacks(checking);
      checking = null;
    }
  }

  private static String read(AssetManager assets, String name)
      throws IOException {
    try (InputStream in = assets.open(name)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      // Stops at end of stream, where read returns -1.
      while ((n = in.read(buf)) > 0) {
        out.write(buf, 0, n);
      }
      return out.toString("UTF-8");
    }
  }
}
