package com.landalin.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  // FCM wraps the payload `url` in its own data with these keys.
  private static final String FCM_ID = "google.message_id";
  private static final String FCM_URL = "url";

  public static final String EXTRA_PATH = "com.landalin.app.PATH";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Apply the written config before super.onCreate; BridgeActivity
    // builds the bridge and loads the WebView URL there.
    config = Flavor.config(this);

    super.onCreate(savedInstanceState);
    getOnBackPressedDispatcher()
        .addCallback(
            this,
            new OnBackPressedCallback(true) {
              @Override
              public void handleOnBackPressed() {
                // Let the WebView use older console history. When it reaches
                // the start of this WebView session, move the task to the back
                // instead of finishing this Activity.
                WebView webView = getBridge().getWebView();
                if (webView.canGoBack()) {
                  webView.goBack();
                } else {
                  moveTaskToBack(true);
                }
              }
            });
    Notifications.createChatsChannel(this);
    Flavor.onCreate(this);
    // Only the launch intent passes cold=true, which lets an FCM url extra through.
    open(getIntent(), true);
  }

  /** A tap while the app was backgrounded. */
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    open(intent, false);
  }

  @Override
  public void onResume() {
    super.onResume();
    Flavor.onResume(this);
  }

  @Override
  public void onPause() {
    super.onPause();
    Flavor.onPause(this);
  }

  /** Load the path carried by a tapped notification or app link, if any. */
  private void open(Intent intent, boolean cold) {
    // Don't replay an intent that was already used.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return;
    String path = intent.getStringExtra(EXTRA_PATH);
    // The FCM url is used only on a cold start, and only when a message id shows the intent came
    // from FCM. Taps on stream notifications carry EXTRA_PATH instead.
    if (path == null && cold && intent.hasExtra(FCM_ID)) {
      path = intent.getStringExtra(FCM_URL);
    }
    // consolePath also turns null into null, so a missing path and a rejected path both stop here.
    path = Links.consolePath(path);
    if (path == null) return;
    // Consume it so a later resume won't reload it over the console.
    intent.removeExtra(EXTRA_PATH);
    intent.removeExtra(FCM_URL);
    // The path is appended to the server's origin, so a notification can only navigate within the
    // console's own origin.
    getBridge().getWebView().loadUrl(Links.origin(getBridge().getServerUrl()) + path);
  }
}
