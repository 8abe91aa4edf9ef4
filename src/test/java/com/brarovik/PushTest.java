/*
 * Checks MiPush registration, message arrival and clicks, Xiaomi sign-in, the app's notification,
 * and LocalStore. Push messages come as package-scoped broadcasts that carry the message in
 * PushMessageReceiver's extra, and the main looper is idled so the receiver runs before the
 * asserts. Each sign-in outcome is set in advance with setAnswer and read back as the first auth
 * event JS receives.
 */
package com.brarovik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.facebook.react.bridge.ReadableMap;
import com.xiaomi.account.openauth.XiaomiOAuthorize;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.Serializable;

public class PushTest extends Host {
  private final Context app = RuntimeEnvironment.getApplication();

  /** The push server's part: a message down the push stand-in's broadcast path. */
  private void push(String action, Serializable message) {
    // setPackage keeps the broadcast inside the app.
    app.sendBroadcast(new Intent(action).setPackage(app.getPackageName())
        .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static MiPushMessage message(String content) {
    MiPushMessage message = new MiPushMessage();
    message.setContent(content);
    return message;
  }

  @Test
  public void registrationSavedReportedAndCleared() {
    // Idling lets the registration begun in MainApplication.onCreate finish before the status is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    Object[] status = new Object[2];
    ((PnModule) module("PnModule")).getPnRegistrationStatus(a -> System.arraycopy(a, 0, status, 0, 2));
    assertEquals(true, status[0]);
    assertEquals(36, ((String) status[1]).length());
    // The same id is stored in LocalStore under regId.
    assertEquals(status[1], LocalStore.instance().getData("regId"));

    // An unregister command result sets both stored values to empty strings.
    push(PushMessageReceiver.ACTION_COMMAND_RESULT, new MiPushCommandMessage("unregister", 0L, null));
    assertEquals("", LocalStore.instance().getData("regId"));
    assertEquals("", LocalStore.instance().getData("registered"));
  }

  @Test
  public void messagesArriveAndOpenTheApp() throws Exception {
    push(PushMessageReceiver.ACTION_MESSAGE_ARRIVED, message("hello"));
    // An arrived message reaches JS as messageReceived, with its content under "message".
    assertEquals("hello", ((ReadableMap) event("messageReceived")).getString("message"));

    push(PushMessageReceiver.ACTION_MESSAGE_CLICKED, message("open me"));
    assertEquals("open me", ((ReadableMap) event("messageClicked")).getString("message"));
    // A click also starts MainActivity; that intent is used below to build a second activity.
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

    PnModule pn = module("PnModule");
    Object[] launch = new Object[1];
    // Resuming a MainActivity built from the click intent lets getLaunchNotification answer with
    // the clicked content.
    context.onHostResume(Robolectric.buildActivity(MainActivity.class, started).setup().get());
    pn.getLaunchNotification(a -> launch[0] = a[0]);
    assertEquals("open me", launch[0]);
    // After onHostDestroy there is no current activity, and the launch notification answers null.
    context.onHostDestroy();
    pn.getLaunchNotification(a -> launch[0] = a[0]);
    assertNull(launch[0]);
  }

  /**
   * Sets the next sign-in outcome (null, a code string or an exception), clears events, starts
   * auth, and returns the event name with its map's values, for example "xiaomiAuthSucceeded
   * [code-9]".
   */
  private String xiaomiSignIn(Object answer) throws Exception {
    XiaomiOAuthorize.setAnswer(answer);
    events.clear();
    ((XiaomiModule) module("XiaomiModule")).requestAuth();
    // Waits for whichever outcome event comes first.
    await(() -> find("xiaomiAuthSucceeded") != null || find("xiaomiAuthFailed") != null);
    Object[] e = find("xiaomiAuthSucceeded");
    if (e == null) e = find("xiaomiAuthFailed");
    return e[0] + " " + ((ReadableMap) e[1]).toHashMap().values();
  }

  @Test
  public void xiaomiSignIn() throws Exception {
    // null is treated as a cancel, a string as the code, and an IOException as a network failure.
    assertEquals("xiaomiAuthFailed [操作已被取消，小米帐号登录失败]", xiaomiSignIn(null));
    assertEquals("xiaomiAuthSucceeded [code-9]", xiaomiSignIn("code-9"));
    assertEquals("xiaomiAuthFailed [网络异常，小米帐号登录失败]", xiaomiSignIn(new IOException()));

    events.clear();
    XiaomiModule xiaomi = module("XiaomiModule");
    xiaomi.requestAuth();
    // Cancelling right after the request must suppress every result: after 300 ms and an idled
    // looper, no event has been sent.
    xiaomi.cancelAuthTask();
    Thread.sleep(300);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(events.isEmpty());
  }

  @Test
  public void notificationShownAndRemoved() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    NotifMgr.getInstance(null).showNotification("the message");
    // showNotification posts its notification under id 0.
    Notification n = shadowOf(manager).getNotification(0);
    assertEquals("风筝守护 通知", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("the message", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
    // Tapping the notification opens MainActivity.
    assertEquals(MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

    NotifMgr.getInstance(null).removeNotification();
    // removeNotification leaves no notifications at all.
    assertEquals(0, shadowOf(manager).size());
  }

  @Test
  public void localStoreMessagesAndData() {
    LocalStore store = LocalStore.instance();
    assertFalse(store.isDbUpgrade()); // the app upgraded it at start
    // Setting the version back to 0 makes isDbUpgrade true again. The upgrade then drops the stale
    // row, leaving a count of 0.
    store.getDatabase().setVersion(0);
    store.insertMessage("stale");
    assertTrue(store.isDbUpgrade());
    store.dbUpgrade();
    assertEquals(0, store.getMessageCount());

    store.insertMessage("first");
    store.insertMessage("second");
    Cursor c = store.getMessages();
    c.moveToFirst();
    // getMessages returns the newest message first, so the first row is "second".
    assertEquals("second", c.getString(c.getColumnIndex("msg")));
    c.close();
    assertEquals(2, store.getMessageCount());
    store.clearMessage();
    assertEquals(0, store.getMessageCount());

    store.saveData("k", "v");
    assertEquals("v", store.getData("k"));
    // A missing key reads as an empty string, not null.
    assertEquals("", store.getData("missing"));
  }
}
