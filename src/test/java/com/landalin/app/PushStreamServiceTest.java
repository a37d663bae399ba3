package com.landalin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import console.ConsoleServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class PushStreamServiceTest {

  private final Context app = RuntimeEnvironment.getApplication();
  private final NotificationManager manager = app.getSystemService(NotificationManager.class);
  private final ShadowNotificationManager notifications = shadowOf(manager);
  private ConsoleServer console;
  private ServiceController<PushStreamService> service;

  @Before
  public void serve() throws Exception {
    console = new ConsoleServer(8787, "/update.json", null);
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
  }

  @After
  public void stop() {
    // Closed first: its streams end, so the service's disconnect need not wait for a read.
    console.close();
    if (service != null) service.destroy();
  }

  /** Registers through the app; the activity stays resumed. */
  private ActivityController<MainActivity> register() throws Exception {
    StreamDeviceTest.login("sr_session=abc", "sr_csrf=tok");
    ActivityController<MainActivity> controller = LaunchTest.launch(null);
    StreamDeviceTest.check(controller.get(), 3, StreamDeviceTest.TENANT);
    return controller;
  }

  private PushStreamService start() {
    service = Robolectric.buildService(PushStreamService.class).create().startCommand(0, 1);
    return service.get();
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void channelsExistBeforeAnythingIsPosted() {
    Robolectric.buildService(PushStreamService.class).create();
    assertEquals(NotificationManager.IMPORTANCE_HIGH,
        manager.getNotificationChannel("chats").getImportance());
    assertEquals(NotificationManager.IMPORTANCE_MIN,
        manager.getNotificationChannel("connection").getImportance());
  }

  @Test
  public void eventsBecomeChatNotificationsAndTheLastIdIsResumedFrom() throws Exception {
    register().pause();
    Notification ongoing = shadowOf(start()).getLastForegroundNotification();
    assertEquals("connection", ongoing.getChannelId());
    assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);

    console.push(StreamDeviceTest.TENANT, "Ada", "Hello", "chat-1", "/chats/1");
    await(() -> notifications.getNotification("chat-1", 2) != null);
    Notification chat = notifications.getNotification("chat-1", 2);
    assertEquals("chats", chat.getChannelId());
    assertEquals("Ada", chat.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Hello", chat.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("/chats/1", shadowOf(chat.contentIntent).getSavedIntent()
        .getStringExtra(MainActivity.EXTRA_PATH));
    await(() -> "1".equals(StreamDevice.lastId(app)));

    // A new connection sends Last-Event-ID, so event 1 is not replayed.
    service.destroy();
    manager.cancelAll();
    console.push(StreamDeviceTest.TENANT, "Bo", "Again", "chat-2", "/chats/2");
    start();
    await(() -> notifications.getNotification("chat-2", 2) != null);
    assertNull(notifications.getNotification("chat-1", 2));
  }

  @Test
  public void whileTheAppIsInFrontOnlyTestNotificationsShow() throws Exception {
    register();
    start();
    console.push(StreamDeviceTest.TENANT, "Chat", "hidden", "chat-1", "/chats/1");
    console.push(StreamDeviceTest.TENANT, "Test", "shown", "sr-test", "");
    await(() -> "2".equals(StreamDevice.lastId(app)));
    assertNull(notifications.getNotification("chat-1", 2));
    assertEquals("shown",
        notifications.getNotification("sr-test", 2).extras.getString(Notification.EXTRA_TEXT));
  }

  @Test
  public void aRevokedEventOr401ForgetsTheSecretAndStopsTheService() throws Exception {
    register().pause();
    PushStreamService first = start();
    console.push(StreamDeviceTest.TENANT, "Ada", "Hello", "chat-1", "/chats/1");
    await(() -> StreamDevice.lastId(app) != null);
    console.revoke(StreamDevice.secret(app));
    await(() -> StreamDevice.secret(app) == null && shadowOf(first).isStoppedBySelf());

    StreamDevice.prefs(app).edit().putString("secret", "unknown").apply();
    PushStreamService second = start();
    await(() -> StreamDevice.secret(app) == null && shadowOf(second).isStoppedBySelf());
  }
}
