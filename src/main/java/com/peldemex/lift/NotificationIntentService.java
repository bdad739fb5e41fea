/*
 * Turns GCM message intents into status-bar notifications and releases the receiver's wake lock
 * after each. Reminders get their own IDs. General notifications and chat messages each collapse
 * into one notification that, from the second arrival on, lists up to five recent texts in inbox
 * style. The counts and text histories are static, so MainActivity's clearNotifications and
 * clearMessages calls on a fresh instance reset the same state. Tapping a notification opens
 * MainActivity with the push extras copied, plus destination_path once the notification is
 * collapsed.
 */
package com.peldemex.lift;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

public class NotificationIntentService extends IntentService {
  static final String TAG = "LIFT_APP_NOTIFICATION";
  private NotificationManager mNotificationManager;
  private static final int DEFAULT_NOTIFICATION_ID = 1;
  private static final int REMINDER_NOTIFICATION_TYPE = 10;
  private static final int NEW_MESSAGE_NOTIFICATION_TYPE = 102;
  private static final int GENERAL_REMINDER_NOTIFICATION_TYPE = 101;
  /**
   * Next ID for reminders that carry no id; static, so it keeps rising across intents while the
   * process lives: the first gets 10, the next 11.
   */
  private static int lastNotificationId = 10;
  /**
   * Sent as the destination_path extra, which MainActivity appends to its root URL when the intent
   * also has action_url.
   */
  static final String NOTIFICATIONS_PATH = "/notifications";
  static final String MESSAGES_PATH = "/coaches/chat";
  static final String NOTIFICATIONS_DESTINATION = "destination_path";
  /**
   * Kept newest-first.
   */
  private static String[] pushedNotifications = new String[NotificationIntentService.MAX_NOTIFICATIONS];
  private static final int MAX_NOTIFICATIONS = 5;
  /**
   * Counts every arrival since the last clear and may exceed five; the summary line reports the
   * overflow.
   */
  private static int notificationsCount = 0;
  /**
   * MAX_NOTIFICATIONS is a compile-time constant, so it is inlined as 5 even though it is declared
   * further up the class order after these arrays; both histories hold five texts, newest in slot
   * 0.
   */
  private static String[] pushedMessages = new String[NotificationIntentService.MAX_NOTIFICATIONS];
  private static int messagesCount = 0;
  /**
   * With NEW_MESSAGE_NOTIFICATION_TYPE as ID, this tag lets clearMessages cancel the message
   * notification alone.
   */
  private static final String TAG_MESSAGE = "MessageTag";

  public NotificationIntentService() {
    super("NotificationIntentService");
  }

  /**
   * cancelAll removes every notification of the app, the message one too, but only the general
   * count and history are reset.
   */
  protected void clearNotifications(Context context) {
    mNotificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancelAll();
    notificationsCount = 0;
    Arrays.fill(pushedNotifications, null);
  }

  protected void clearMessages(Context context) {
    mNotificationManager = (NotificationManager) context
        .getSystemService(Context.NOTIFICATION_SERVICE);
    mNotificationManager.cancel(TAG_MESSAGE, NEW_MESSAGE_NOTIFICATION_TYPE);
    messagesCount = 0;
    Arrays.fill(pushedMessages, null);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
    String messageType = gcm.getMessageType(intent);

    // Other GCM types, such as deleted or send-error notices, post nothing.
    if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
        sendNotification(intent);
    }
    // Release the wake lock provided by the WakefulBroadcastReceiver.
    NotificationBroadcastReceiver.completeWakefulIntent(intent);
  }

  /**
   * messagesCount already includes the new text; the history shifts down one slot, the new text
   * goes first, and the first min(count, 5) slots become inbox lines, each parsed as HTML.
   */
  private void buildCollapsedNotification(NotificationCompat.Builder mBuilder, String message, int messagesCount, String[] messagesArray, String title) {
    // For example, on the 6th item count is 4: slots 0..3 shift to 1..4, the new text goes to slot
    // 0, all five lines are shown, and the summary reads "+ 1 more".
    int count = Math.min(messagesCount, MAX_NOTIFICATIONS - 1); // Leaves room to shift the stored messages down by one

    for (int i = count - 1; i >= 0; i--) {
      messagesArray[i + 1] = messagesArray[i];
    }
    messagesArray[0] = message;

    mBuilder.setNumber(messagesCount);
    String bigTitle = messagesCount + " " + title;
    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle()
        .setBigContentTitle(bigTitle);
    for (int i = 0; i < Math.min(messagesCount, MAX_NOTIFICATIONS); i++) {
        inboxStyle.addLine(Html.fromHtml(messagesArray[i]));
    }
    // Past five, only the overflow is summarised: 7 items give "+ 2 more".
    int moreMessagesCount = messagesCount - MAX_NOTIFICATIONS;
    if (moreMessagesCount > 0) {
        inboxStyle.setSummaryText("+ " + moreMessagesCount + " more");
    }
    mBuilder.setStyle(inboxStyle);
  }

  private void sendNotification(Intent intent) {
    mNotificationManager = (NotificationManager) this
        .getSystemService(Context.NOTIFICATION_SERVICE);
    // Pushes with no message extra post nothing.
    String message = intent.getStringExtra("message");
    if (message != null) {
      Intent newIntent = new Intent(this, MainActivity.class);
      newIntent.putExtras(intent);
      Spanned messageHtml = Html.fromHtml(message);
      NotificationCompat.Builder mBuilder =
          new NotificationCompat.Builder(this)
              .setSmallIcon(R.drawable.ic_stat_notify)
              .setTicker(messageHtml)
              .setContentTitle(intent.getStringExtra("title"))
              .setContentText(messageHtml)
              .setAutoCancel(true);
      int notificationId = DEFAULT_NOTIFICATION_ID;
      String notificationTag = null;

      String notificationTypeString = intent.getStringExtra("type");
      // A missing type counts as 0 and takes the general branch; a non-numeric one throws
      // NumberFormatException.
      int notificationType = (notificationTypeString == null) ? 0 : Integer.parseInt(notificationTypeString);
      if (notificationType == REMINDER_NOTIFICATION_TYPE) {
        String idString = intent.getStringExtra("id");
        // Reminders with an id use it as the ID, so distinct ids stack and a repeated id replaces
        // its earlier notification.
        notificationId = (idString == null) ? lastNotificationId : Integer.parseInt(idString);

        if (idString == null) {
          lastNotificationId++;
        }
      } else if (notificationType == NEW_MESSAGE_NOTIFICATION_TYPE) {
        // A fixed tag and ID make each message replace the last one; from the second message on it
        // collapses and carries the chat path as destination_path.
        notificationId = NEW_MESSAGE_NOTIFICATION_TYPE;
        notificationTag = TAG_MESSAGE;
        messagesCount++;

        if (messagesCount > 1) {
          newIntent.putExtra(NotificationIntentService.NOTIFICATIONS_DESTINATION, NotificationIntentService.MESSAGES_PATH);
          buildCollapsedNotification(mBuilder, message, messagesCount, pushedMessages, " unread messages");
        } else {
          pushedMessages[0] = message;
        }
      } else {
        // General notifications all share ID 1 and replace each other the same way.
        notificationId = DEFAULT_NOTIFICATION_ID;
        notificationsCount++;

        if (notificationsCount > 1) {
          newIntent.putExtra(NotificationIntentService.NOTIFICATIONS_DESTINATION, NotificationIntentService.NOTIFICATIONS_PATH);
          buildCollapsedNotification(mBuilder, message, notificationsCount, pushedNotifications, " new Lift notifications");
        } else {
          pushedNotifications[0] = message;
        }
      }

      // Reminders never carry a large icon
      if (notificationType != REMINDER_NOTIFICATION_TYPE) {
        // onHandleIntent runs on a worker thread, so the image is fetched synchronously and scaled
        // to the system large-icon size; any failure, a null decode included, is logged and the
        // notification goes out without the icon.
        String imageUrl = intent.getStringExtra("image_url");
        if(imageUrl != null) {
          Bitmap bitmap;
          try {
            URL url = new URL(imageUrl);
            InputStream imageStream = url.openConnection().getInputStream();
            try {
              bitmap = BitmapFactory.decodeStream(imageStream);
            } finally {
              imageStream.close();
            }
            Resources res = this.getApplicationContext().getResources();
            int height = (int) res.getDimension(android.R.dimen.notification_large_icon_height);
            int width = (int) res.getDimension(android.R.dimen.notification_large_icon_width);
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
            mBuilder.setLargeIcon(bitmap);
          } catch (Exception e) {
            Log.e(TAG, "Error retrieving image " + imageUrl + " for notification");
          }
        }
      }

      // Only the presence of the sound extra matters; its value is ignored and the bundled chat
      // sound is used.
      if (intent.getStringExtra("sound") != null) {
        try {
          Uri soundUri =  Uri.parse("android.resource://com.peldemex.lift/" + R.raw.lift_coach_chat);
          mBuilder.setSound(soundUri);
        } catch (Exception e) {
          Log.e(TAG, "Error setting notification sound");
        }
      }

      // Using the notification ID as request code keeps a separate PendingIntent per notification;
      // FLAG_UPDATE_CURRENT makes a reused one carry the newest extras.
      PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, newIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      mBuilder.setContentIntent(contentIntent);
      mNotificationManager.notify(notificationTag, notificationId, mBuilder.build());
    }
  }
}
