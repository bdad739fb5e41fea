package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GCM client, which no registry here serves: only the members
 * the app calls. The registration id is made on this device and kept, so the same id comes back.
 */
public class GoogleCloudMessaging {
  public static final String MESSAGE_TYPE_MESSAGE = "gcm";

  private final Context context;

  private GoogleCloudMessaging(Context context) {
    this.context = context;
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging(context.getApplicationContext());
  }

  /**
   * Sender ids are ignored and no IOException is thrown here, unlike Google Play services, which
   * sends them to GCM.
   */
  public String register(String... senderIds) throws IOException {
    SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.gcm", Context.MODE_PRIVATE);
    String id = prefs.getString("registration_id", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      prefs.edit().putString("registration_id", id).commit();
    }
    return id;
  }

  // A push without a message_type extra is a plain message.
  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type == null ? MESSAGE_TYPE_MESSAGE : type;
  }
}
