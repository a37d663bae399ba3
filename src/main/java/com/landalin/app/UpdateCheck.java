package com.landalin.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update check: one small JSON file, fetched in the background. If it names a newer
 * version, the person is offered its download page, and only one under our own domain.
 */
final class UpdateCheck {

    private static final String TAG = "LandaLin";

    private UpdateCheck() { }

    static void run(MainActivity activity) {
        String url = activity.getBridge().getConfig()
            .getPluginConfiguration("LandaLin").getString("updateUrl");
        if (url == null) return;

        // Runs on the same single thread as stream registration, so it can wait behind one.
        StreamDevice.io.execute(() -> {
            try {
                JSONObject manifest = fetch(url);
                // A missing or mistyped field throws JSONException. It is only logged, and nothing
                // is offered.
                int code = manifest.getInt("versionCode");
                String name = manifest.getString("versionName");
                String download = manifest.getString("url");

                // Only a version above the installed one is offered, never one the person skipped.
                int skipped = StreamDevice.prefs(activity).getInt("update_skipped", 0);
                // update_skipped defaults to 0, which the version test already excludes, so no real
                // version counts as skipped by default.
                if (code <= BuildConfig.VERSION_CODE || code == skipped || !ours(download)) return;

                activity.runOnUiThread(() -> offer(activity, code, name, download));
            } catch (IOException | JSONException | RuntimeException e) {
                Log.i(TAG, "update check: " + e);
            }
        });
    }

    /** Only our domain, only https. */
    static boolean ours(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // The host must be the domain itself or end in "." plus the domain, so a host that only
        // ends in the domain's text is refused.
        return "https".equals(uri.getScheme())
            && host != null
            && (host.equals("vendor.example") || host.endsWith(".vendor.example"));
    }

    private static JSONObject fetch(String url) throws IOException, JSONException {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(10_000);
            connection.setUseCaches(false);
            // A non-200 status becomes an IOException, which run logs instead of offering
            // anything.
            if (connection.getResponseCode() != 200) {
                throw new IOException("status " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(StreamDevice.readAll(in));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void offer(MainActivity activity, int code, String name, String url) {
        // The activity may have finished while the fetch ran on the background thread.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        new AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title, name))
            .setMessage(R.string.update_body)
            .setPositiveButton(R.string.update_download, (dialog, which) ->
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
            // Remembered, so this version is not offered again.
            .setNegativeButton(R.string.later, (dialog, which) ->
                StreamDevice.prefs(activity).edit().putInt("update_skipped", code).apply())
            .show();
    }
}
