package com.landalin.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/** The notification channels shared by the listener and OS push. */
public final class Notifications {

  public static final String CHATS = "chats";

  private Notifications() {}

  /** Create the channel that chat notifications are posted on. */
  public static void createChatsChannel(Context context) {
    // Channels exist only from API 26. Re-creating a channel with the same id keeps its importance
    // and only updates the name, so calling this from both the Activity and the service is
    // harmless.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    manager.createNotificationChannel(
        new NotificationChannel(
            CHATS, context.getString(R.string.chats_channel), NotificationManager.IMPORTANCE_HIGH));
  }
}
