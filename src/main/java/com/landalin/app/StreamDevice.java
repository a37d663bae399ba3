package com.landalin.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps this device registered for the push stream of the tenant logged in to the
 * console, and nudges the person running it toward the two things that decide whether
 * Android lets it live: POST_NOTIFICATIONS and the battery exemption.
 *
 * Registration hands the server the session cookie and tenant, and stores the secret it
 * answers with; PushStreamService then keeps the stream open.
 */
final class StreamDevice {

    private static final String TAG = "LandaLin";
    private static final String PREFS = "stream_device";

    /** A tenant id as the console stores it: a UUID. */
    private static final Pattern UUID = Pattern.compile(
        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

    /** Reads localStorage the way the console wrote it. Empty string means no tenant. */
    private static final String TENANT_JS = "(function(){try{return JSON.parse(localStorage"
        + ".getItem('sr-console-session')).state.tenantId||''}catch(e){return ''}})()";

    /** The battery dialog is offered at most once a week. */
    private static final long BATTERY_ASK_EVERY_MS = 7L * 24 * 60 * 60 * 1000;

    // Shared with UpdateCheck: one daemon thread for everything fetched in the background.
    static final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "landalin-io");
        t.setDaemon(true);
        return t;
    });

    /**
     * At most one registration runs at a time. It is claimed in the script callback and released
     * when the background task ends.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();

    private StreamDevice() { }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static String secret(Context context) {
        return prefs(context).getString("secret", null);
    }

    static String apiUrl(Context context) {
        return prefs(context).getString("api_url", null);
    }

    static String lastId(Context context) {
        return prefs(context).getString("last_id", null);
    }

    /**
     * Holds the class lock, as forget and register's write do, so a cursor from a stream that was
     * replaced or forgotten cannot land after the new secret.
     */
    static synchronized void saveLastId(Context context, String secret, String lastId) {
        // Only write a cursor that belongs to the stream that is still the live one.
        if (lastId == null || !secret.equals(secret(context))) return;
        prefs(context).edit().putString("last_id", lastId).apply();
    }

    /** Forget the stream secret, if it is still the stored one. */
    static synchronized void forget(Context context, String secret) {
        // A secret already replaced by a newer registration is left alone.
        if (!secret.equals(secret(context))) return;
        prefs(context).edit().remove("secret").remove("tenant").remove("last_id").apply();
    }

    /** Registers this device for the stream if the console shows a logged-in tenant. */
    static void check(MainActivity activity) {
        var bridge = activity.getBridge();
        WebView web = bridge.getWebView();
        String origin = Links.origin(bridge.getServerUrl());
        String apiUrl = bridge.getConfig().getPluginConfiguration("LandaLin").getString("apiUrl");

        // busy.get() is only a cheap early exit. The real claim is the compareAndSet below.
        if (!onConsole(web, origin) || apiUrl == null || busy.get()) return;

        web.evaluateJavascript(TENANT_JS, raw -> {
            String tenant = unquote(raw);
            String cookie = CookieManager.getInstance().getCookie(origin);
            Context app = activity.getApplicationContext();
            // The page may have navigated away while the script ran.
            if (!UUID.matcher(tenant).matches() || cookie == null || !onConsole(web, origin)) return;
            // Two callbacks can both pass the earlier busy.get(), and only one of them wins here.
            if (!busy.compareAndSet(false, true)) return;

            io.execute(() -> {
                try {
                    if (register(app, origin, apiUrl, tenant, cookie)) {
                        activity.runOnUiThread(() -> guide(activity));
                    }
                } catch (RuntimeException e) {
                    // Never rethrow into the pool thread: an uncaught exception here would
                    // kill it and every later task with it.
                    Log.w(TAG, "stream device check", e);
                } finally {
                    // Released in finally so a failed or thrown attempt does not block later
                    // checks.
                    busy.set(false);
                }
            });
        });
    }

    private static boolean onConsole(WebView web, String origin) {
        String url = web.getUrl();
        // The trailing "/" keeps a URL whose host merely starts with the origin's text from
        // matching.
        return url != null && url.startsWith(origin + "/");
    }

    /** Register this tenant's stream here. True once a secret for the tenant is stored. */
    private static boolean register(Context context, String origin, String apiUrl,
                                    String tenant, String cookie) {
        SharedPreferences prefs = prefs(context);
        String secret = prefs.getString("secret", null);
        String registeredFor = prefs.getString("tenant", null);

        // For the same tenant with a stored secret, nothing goes over the network.
        if (secret != null && tenant.equals(registeredFor)) {
            // Registered already. Keep the stored API URL current.
            if (!apiUrl.equals(prefs.getString("api_url", null))) {
                prefs.edit().putString("api_url", apiUrl).apply();
            }
            if (!PushStreamService.running) PushStreamService.start(context);
            return true;
        }

        try {
            String csrf = cookie(cookie, "sr_csrf");

            // A stream registered earlier for another tenant is removed first, with its
            // secret. Its answer does not matter.
            if (secret != null && registeredFor != null) {
                // A non-200 answer here is ignored, but an IOException still aborts the whole
                // registration.
                post(origin + "/v1/members/me/push/stream/remove", registeredFor, cookie, csrf,
                     new JSONObject().put("secret", secret));
            }

            JSONObject body = new JSONObject().put("platform", "android");
            JSONObject response = post(origin + "/v1/members/me/push/stream",
                                       tenant, cookie, csrf, body);
            if (response == null) return false;

            // A missing "data" or "secret" throws JSONException, which is logged and returns
            // false.
            String issued = response.getJSONObject("data").getString("secret");
            synchronized (StreamDevice.class) {
                prefs.edit()
                    .putString("secret", issued)
                    .putString("tenant", tenant)
                    .putString("api_url", apiUrl)
                    .remove("last_id")   // a new stream starts from now
                    .apply();
            }
            PushStreamService.start(context);
            return true;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "stream device registration", e);
            return false;
        }
    }

    /** POSTs the body as JSON; null unless the server answers 200. */
    private static JSONObject post(String url, String tenant, String cookie, String csrf,
                                   JSONObject body) throws IOException, JSONException {
        var connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // The session cookie and tenant go on the request by hand.
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("X-Tenant-ID", tenant);
            // csrf is null when the cookie has no sr_csrf, and the header is then left off.
            if (csrf != null) connection.setRequestProperty("X-CSRF-Token", csrf);

            try (var out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }

            int status = connection.getResponseCode();
            // On any non-200 status the response body is not read.
            if (status != 200) {
                Log.i(TAG, "stream device: " + url + " answered " + status);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return new JSONObject(readAll(in));
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void guide(MainActivity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        SharedPreferences prefs = prefs(activity);

        // Android 13: notifications need this permission. Ask once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            && !prefs.getBoolean("asked_notifications", false)) {
            // The flag is stored before asking, so a dismissed prompt is not shown again.
            prefs.edit().putBoolean("asked_notifications", true).apply();
            ActivityCompat.requestPermissions(activity,
                new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1);
            // Only one prompt per check. The battery dialog waits for a later check.
            return;
        }

        // Not exempt = the OS may kill the foreground service.
        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        long now = System.currentTimeMillis();
        if (power.isIgnoringBatteryOptimizations(activity.getPackageName())
            || now - prefs.getLong("asked_battery_at", 0) < BATTERY_ASK_EVERY_MS) {
            return;
        }
        // Stored before the dialog shows, so dismissing it still counts as asked.
        prefs.edit().putLong("asked_battery_at", now).apply();

        new AlertDialog.Builder(activity)
            .setTitle(R.string.battery_title)
            .setMessage(R.string.battery_body)
            .setPositiveButton(R.string.battery_open, (dialog, which) -> {
                var intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                        Uri.parse("package:" + activity.getPackageName()));
                try {
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    // Fall back to the global list when the direct request cannot be opened.
                    activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                }
            })
            .setNegativeButton(R.string.later, null)
            .show();
    }

    /** evaluateJavascript hands back the result as JSON: a quoted string, "null", nothing. */
    static String unquote(String json) {
        try {
            // Wrapping in brackets lets the JSON parser unescape the value. "\"ab\"" gives "ab",
            // and an empty result gives "[]", which falls back to "".
            return new JSONArray("[" + json + "]").optString(0, "");
        } catch (JSONException e) {
            return "";
        }
    }

    static String cookie(String header, String name) {
        // Splits only on the first '=', and the first matching name wins. "a=1; sr_csrf=x=y" gives
        // "x=y" for sr_csrf.
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    static String readAll(InputStream in) throws IOException {
        var out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
        // Decoded only after every byte is read, so a multi-byte character split across reads
        // stays whole.
        return out.toString("UTF-8");
    }
}
