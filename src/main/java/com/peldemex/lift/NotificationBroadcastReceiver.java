/*
 * Forwards every push it receives to NotificationIntentService by pointing the same intent at that
 * service in this package, so all extras pass through unchanged. startWakefulService holds a wake
 * lock for the service meanwhile.
 */
package com.peldemex.lift;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands each to NotificationIntentService, holding a wake lock until the
 * service calls completeWakefulIntent.
 */
public class NotificationBroadcastReceiver extends WakefulBroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    ComponentName comp = new ComponentName(context.getPackageName(), NotificationIntentService.class.getName());
    startWakefulService(context, intent.setComponent(comp));
  }
}
