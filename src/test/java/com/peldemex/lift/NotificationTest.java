/*
 * Sends GCM pushes through NotificationBroadcastReceiver and NotificationIntentService and reads
 * the posted notifications back from the shadow NotificationManager. Reminders post under their
 * own id or a counter's. Coach messages collapse under one tag, and general pushes collapse under
 * id 1, showing the five newest lines. MainActivity's cancel and clear calls remove notifications
 * and restart the collapsed lists.
 */
package com.peldemex.lift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  private MainActivity activity;
  private Application app;
  private ShadowNotificationManager notifications;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    // The collapsed lists are static and outlive a test.
    activity = MainActivityTest.launch(new Intent());
    // The reset goes through the app's own calls, not the shadow, so the static lists start empty
    // too.
    activity.cancelNotifications();
    activity.clearMessages();
  }

  // A GCM push as the system delivers it: the receiver starts the service, which handles it.
  private void push(String... extras) {
    Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.peldemex.lift");
    // Extras come as key then value, so an odd count fails with an index error.
    for (int i = 0; i < extras.length; i += 2) gcm.putExtra(extras[i], extras[i + 1]);
    app.sendBroadcast(gcm);
    // Broadcasts are delivered on the main looper, so it is idled before the started service is
    // read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedService();
    // The shadow only records started services, so the service is built here and its
    // onHandleIntent called with the same intent.
    Robolectric.buildIntentService(NotificationIntentService.class, started).create().get().onHandleIntent(started);
  }

  private static String[] lines(Notification notification) {
    // Only the collapsed, inbox-style notifications carry EXTRA_TEXT_LINES; for others the array
    // is null and this throws.
    CharSequence[] lines = notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
    String[] texts = new String[lines.length];
    for (int i = 0; i < lines.length; i++) texts[i] = lines[i].toString();
    return texts;
  }

  @Test
  public void remindersPostUnderTheirIdOrTheCounters() {
    push("type", "10", "id", "42", "title", "Meditate", "message", "Time to <b>meditate</b>");
    // id 42 becomes the notification id, and the HTML in the message is rendered, so the bold tags
    // are gone from the text.
    Notification reminder = notifications.getNotification(null, 42);
    assertEquals("Time to meditate", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Without an id, each reminder takes its own id, so these two join the one under 42 to make
    // three.
    push("type", "10", "message", "Run");
    push("type", "10", "message", "Read");
    assertEquals(3, notifications.size());
  }

  @Test
  public void messagesCollapseAndOpenTheChat() {
    push("type", "102", "message", "Hi", "action_url", "https://www.app.example/coaches");
    push("type", "102", "message", "Are you there?", "action_url", "https://www.app.example/coaches");
    Notification message = notifications.getNotification("MessageTag", 102);
    // Lines are newest first, and number counts both pushes.
    assertArrayEquals(new String[] {"Are you there?", "Hi"}, lines(message));
    assertEquals(2, message.number);
    Intent tap = shadowOf(message.contentIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    // The tap opens MainActivity on the chat path, not on the action_url as given.
    assertEquals("/coaches/chat", tap.getStringExtra("destination_path"));
  }

  @Test
  public void sixGeneralPushesShowFiveLinesAndOneMore() {
    // Pushes without a type are general ones.
    for (int i = 1; i <= 6; i++) push("message", "News " + i);
    Notification general = notifications.getNotification(null, 1);
    // Five lines at most, News 6 down to News 2; the summary counts the one left out, 6 - 5 = 1.
    assertArrayEquals(new String[] {"News 6", "News 5", "News 4", "News 3", "News 2"}, lines(general));
    assertEquals("+ 1 more", general.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
  }

  @Test
  public void soundExtraSetsChatSoundAndOtherTypesPostNothing() {
    // A push whose message_type is deleted_messages posts nothing.
    push("message_type", "deleted_messages", "message", "Gone");
    assertEquals(0, notifications.size());
    push("message", "Ping", "sound", "default");
    // The sound extra selects the app's raw lift_coach_chat sound, addressed by its resource URI.
    assertEquals(Uri.parse("android.resource://com.peldemex.lift/" + R.raw.lift_coach_chat), notifications.getNotification(null, 1).sound);
  }

  @Test
  public void cancelAndClearRemoveNotificationsAndRestartCounts() {
    push("type", "102", "message", "Hi");
    push("type", "102", "message", "Again");
    push("message", "News");
    // clearMessages removes only the message notification; the general one stays.
    activity.clearMessages();
    assertNull(notifications.getNotification("MessageTag", 102));
    assertNotNull(notifications.getNotification(null, 1));
    push("type", "102", "message", "Fresh");
    // A message after clearing has no lines array; it shows as a single message again.
    assertNull(notifications.getNotification("MessageTag", 102).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));

    activity.cancelNotifications();
    // cancelNotifications removes everything, and the next general push is again a single one.
    assertEquals(0, notifications.size());
    push("message", "Later");
    assertNull(notifications.getNotification(null, 1).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES));
  }
}
