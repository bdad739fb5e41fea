/*
 * Hosts the web app in one WebView and bridges its script to native features. onCreate picks the
 * first page from launch extras or a stored registration flag, and onResume reloads the dashboard
 * when the day of month has changed. Page script calls the @JavascriptInterface methods on the
 * object registered as android. Six of them start an activity for a result, and onActivityResult
 * answers the page by loading javascript: URLs that call window functions. Picked images and files
 * reach the page as Base64 text, and camera photos pass through a temp file whose path waits in
 * currentPhotoPath until the result arrives.
 */
package com.peldemex.lift;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class MainActivity extends Activity {
  static final String TAG = "COACHME_APP_MAIN";

  /**
   * Request codes passed to startActivityForResult; each must stay distinct, since
   * onActivityResult dispatches on them alone.
   */
  private static final int SELECT_AVATAR_IMAGE = 1;
  private static final int SELECT_COVER_IMAGE = 2;
  private static final int REQUEST_PAYMENT = 3;
  private static final int REQUEST_FACEBOOK_LOGIN = 4;
  private static final int SELECT_FILE = 5;
  private static final int REQUEST_IMAGE_CAPTURE = 6;
  WebView myWebView;
  Context context;
  /**
   * Base for every page load in this class, and the origin that isRootOriginUrl accepts for launch
   * URLs.
   */
  String rootUrl;
  /**
   * Set by createTempImageUri before the camera starts; the capture result decodes the file at
   * this path, then clears it.
   */
  String currentPhotoPath;

  /**
   * Chooses the first page: a launch URL from the intent extras when it shares the root origin,
   * otherwise the start page, with ?registered added when the stored registration value matches.
   */
  @TargetApi(Build.VERSION_CODES.KITKAT)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if ("true".equals(getString(R.string.debug_webview)))
        WebView.setWebContentsDebuggingEnabled(true);
    }

    setContentView(R.layout.activity_main);
    context = getApplicationContext();
    myWebView = configureWebView();

    rootUrl = getString(R.string.lift_root_url);
    Intent intent = getIntent();

    String launchUrl = null;
    // destination_path wins over action_url but is read only when action_url is present; for
    // example destination_path /coaches/chat yields rootUrl + /coaches/chat, which
    // NotificationIntentService sets on collapsed message notifications.
    if (intent.getStringExtra("action_url") != null) {
      if (intent.getStringExtra("destination_path") != null) {
        launchUrl = rootUrl + intent.getStringExtra("destination_path");
      } else {
        launchUrl = intent.getStringExtra("action_url");
      }
    }

    // A launch URL with another scheme or host, or a relative one, is ignored and the start page
    // loads instead.
    if (launchUrl != null && isRootOriginUrl(launchUrl)) {
      myWebView.loadUrl(launchUrl);
    } else if (retrieveHasRegistered(context)) {
      myWebView.loadUrl(rootUrl + "/android?registered");
    } else {
      myWebView.loadUrl(rootUrl + "/android");
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    SharedPreferences prefs = getPreferences(MainActivity.MODE_PRIVATE);
    int savedDayOfMonth = prefs.getInt("day_of_month", 0);
    int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    // Zero means nothing is stored yet, as DAY_OF_MONTH runs from 1 to 31; a saved 14 resumed on
    // the 15th reloads the dashboard, replacing any page onCreate began loading.
    if (savedDayOfMonth != 0 && (savedDayOfMonth != dayOfMonth))
      loadDashboard();

    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt("day_of_month", dayOfMonth);
    editor.commit();
  }

  @Override
  public void onBackPressed() {
    if (myWebView.canGoBack()) {
      myWebView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  public WebView configureWebView() {
    WebView webView = (WebView) findViewById(R.id.webview);
    webView.setWebChromeClient(new WebChromeClient());
    WebViewClientWithErrorHandling wvc = new WebViewClientWithErrorHandling(this);
    wvc.fm = getFragmentManager();
    webView.setWebViewClient(wvc);
    webView.addJavascriptInterface(this, "android");
    webView.setBackgroundColor(getResources().getColor(R.color.custom_theme_color));
    WebSettings webSettings = webView.getSettings();
    webSettings.setJavaScriptEnabled(true);
    webSettings.setDomStorageEnabled(true);

    String originalUserAgent = webSettings.getUserAgentString();
    // The suffix carries the OS release and is appended to the stock user agent, so userAgent()
    // returns the combined string.
    String liftUserAgentSuffix = "(Android Client for Coach.me; Coach.me Version 27; Android Version " + android.os.Build.VERSION.RELEASE + "; https://www.app.example)";
    webSettings.setUserAgentString(originalUserAgent + liftUserAgentSuffix);

    return webView;
  }

  /**
   * A result other than RESULT_OK is ignored, except for Facebook login, which shows an error and
   * reloads the start page.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case SELECT_AVATAR_IMAGE:
      case SELECT_COVER_IMAGE:
      case SELECT_FILE:
        if (resultCode == RESULT_OK) {
          String base64String = "";
          Uri selectedFileUri = data.getData();
          String filename;

          Cursor returnCursor = null;
          try {
            // Any failure here, such as a null cursor, no display-name column or an empty result,
            // leaves the generic name "file".
            returnCursor =
                getContentResolver().query(selectedFileUri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
            returnCursor.moveToFirst();
            filename = returnCursor.getString(nameIndex);
          } catch(Exception e) {
            filename = "file";
          } finally {
            if (returnCursor != null) returnCursor.close();
          }

          String mime = getContentResolver().getType(selectedFileUri);
          if (mime == null) mime = "application/octet-stream";

          // Only JPEG, PNG and GIF images are decoded and re-encoded, GIF only for avatar and
          // cover, as it becomes a JPEG. For any other type base64String stays empty, for example
          // image/webp.
          if (mime.startsWith("image") && (mime.endsWith("jpeg") || mime.endsWith("png") || (mime.endsWith("gif") && requestCode != SELECT_FILE))) {
            Bitmap bm = null;
            try {
              bm = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedFileUri);
            } catch (IOException e) {
              showNonFatalError("Image not found");
              // This break leaves the outer switch, so the page receives no callback.
              break;
            }
            // Re-encodes as PNG for PNG input and as JPEG otherwise, so a picked GIF reaches the
            // page as JPEG data.
            base64String = compressImageToBase64(bm, mime);
          }

          switch(requestCode) {
            case SELECT_AVATAR_IMAGE:
            case SELECT_COVER_IMAGE:
              if (base64String.equals("")) {
                showNonFatalError("Your image is not supported, please select a JPEG, PNG, or GIF image.");
                break;
              }

              String imageType = (requestCode == SELECT_AVATAR_IMAGE) ? "avatar" : "cover";
              // The name is HTML-encoded because jQuery parses the appended text as markup, then
              // escapeJs guards the single-quoted JavaScript literal around it; each step protects
              // a different parser.
              String safeFilename = filename == null ? null : TextUtils.htmlEncode(filename);
              // Shows the picked name under the element with id android_avatar_chooser or
              // android_cover_chooser; this and the next line need jQuery as window.$ in the page.
              myWebView.loadUrl("javascript:window.$('#android_" + imageType + "_chooser').append('<span class=\"help-block\">" + escapeJs(safeFilename) + "</span>')");
              // A hidden field named user[android_avatar_data] or user[android_cover_data] is
              // added to the chooser's form, so the Base64 image is sent when the form is
              // submitted.
              myWebView.loadUrl("javascript:window.$('#android_" + imageType + "_chooser').parents('form').append('<input type=\"hidden\" name=\"user[android_" + imageType + "_data]\" value=\"" + base64String + "\"/>')");
              break;

            case SELECT_FILE:
              // Other files, GIFs included, are read whole into memory in 1024-byte chunks. JPEG
              // and PNG images picked here were already re-encoded above.
              if (base64String.equals("")){
                try {
                  InputStream fileInputStream = getContentResolver().openInputStream(selectedFileUri);
                  ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                  int bufferSize = 1024;
                  byte[] buffer = new byte[bufferSize];

                  int len;
                  try {
                    while ((len = fileInputStream.read(buffer)) != -1) {
                        byteStream.write(buffer, 0, len);
                    }
                  } finally {
                    fileInputStream.close();
                  }
                  // NO_WRAP keeps the Base64 text on one line, as a line break would end the
                  // single-line JavaScript string in the callback.
                  base64String = Base64.encodeToString(byteStream.toByteArray(), Base64.NO_WRAP);
                } catch(FileNotFoundException e) {
                  showNonFatalError("File not found");
                  break;
                } catch (IOException e) {
                  showNonFatalError("File is too large");
                  break;
                }
              }

              // The Base64 alphabet holds no quotes or backslashes, so it goes into the
              // double-quoted literal unescaped, while name and type pass through escapeJs.
              myWebView.loadUrl("javascript:window.androidFileUploadCallback('" + escapeJs(filename) + "', '" + escapeJs(mime) + "', " +
                "\"" + base64String + "\"" + ");");
              break;
          }
        }
        break;
      case REQUEST_PAYMENT:
        if (resultCode == RESULT_OK) {
          String tokenJson = data.getStringExtra("token_json");
          // token_json is placed in the call as a bare expression, so it must be valid JavaScript,
          // such as a JSON object.
          myWebView.loadUrl("javascript:window.androidCallback(" + tokenJson + ");");
        }
        break;
      case REQUEST_FACEBOOK_LOGIN:
        if (resultCode == RESULT_OK) {
          String facebookAccessToken = data.getStringExtra("facebook_access_token");
          Date facebookTokenExpiresAt = new Date(data.getLongExtra("facebook_token_expires_at", -1));
          // The Z is a literal character, so the time is formatted in UTC. Seconds are dropped.
          DateFormat iso8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
          iso8601.setTimeZone(TimeZone.getTimeZone("UTC"));
          String expiryTimeString = iso8601.format(facebookTokenExpiresAt);

          myWebView.loadUrl("javascript:window.androidCallback('" + facebookAccessToken + "', '" + expiryTimeString + "');");
        } else {
          showNonFatalError("Facebook login failed. Please try again.");
          myWebView.loadUrl(rootUrl + "/android");
        }
        break;
      case REQUEST_IMAGE_CAPTURE:
        if (resultCode == RESULT_OK) {
          Bitmap bitmap;
          String filename = "photo.jpg";

          try {
            // Get the dimensions of the photo
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;

            // Determine how much to scale down the image
            int scaleFactor = Math.min(photoW/1000, photoH/1000);

            // Decode the image file into a downscaled Bitmap
            bmOptions.inJustDecodeBounds = false;
            // scaleFactor divides each side by 1000 and takes the smaller: a 4000x3000 photo gives
            // min(4, 3) = 3, which the decoder rounds down to 2, giving 2000x1500; a side under
            // 1000 gives 0, which decodes at full size.
            bmOptions.inSampleSize = scaleFactor;
            bmOptions.inPurgeable = true;

            bitmap = BitmapFactory.decodeFile(currentPhotoPath, bmOptions);
            if (bitmap == null) {
              showNonFatalError("Could not open photo. Try choosing a photo from your saved photos.");
              break;
            }
          } catch (Exception e) {
            showNonFatalError("Could not open photo");
            break;
          }

          // The media scan makes the saved photo visible to gallery apps; the file's own name
          // replaces "photo.jpg", and any failure here is ignored.
          try {
            Uri contentUri = Uri.fromFile(new File(currentPhotoPath));
            filename = contentUri.getLastPathSegment();
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            mediaScanIntent.setData(contentUri);
            this.sendBroadcast(mediaScanIntent);
          } catch(Exception e) { }

          try {
            String mime = "image/jpeg";
            String base64String = compressImageToBase64(bitmap, mime);
            // Unlike the picker branch, the name is inserted without escapeJs; it comes from
            // createTempImageUri's photo_ prefix, date stamp and .jpg suffix.
            myWebView.loadUrl("javascript:window.androidFileUploadCallback('" + filename + "', '" + mime + "', " + "\"" + base64String + "\"" + ");");
          } catch (Exception e) {
            showNonFatalError(e.getMessage());
          }
          // Cleared only on this path; the error breaks above leave the old path in place until
          // the next takePhoto.
          currentPhotoPath = null;
        }
        break;
    }
  }

  /**
   * Called by the page after sign-in: reloads the root page and hands the CSRF token to a new
   * LiftClient for sendToken.
   */
  @JavascriptInterface
  public void runPostAuthSetup(final String csrfToken, String userId) {
    // Bridge methods run on a thread of their own; the WebView takes calls on the UI thread only.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        myWebView.loadUrl(rootUrl);
        LiftClient liftClient = new LiftClient(MainActivity.this, csrfToken);
        liftClient.sendToken();
      }
    });
  }

  @JavascriptInterface
  public void runPostSignoutTeardown(final String csrfToken) {
    // LiftClient reads the WebView's user agent, which is allowed only on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        LiftClient liftClient = new LiftClient(MainActivity.this, csrfToken);
        liftClient.logout();
      }
    });

    // Wipes every key in the private MainActivity file at once, without waiting for the queued
    // logout; afterwards retrieveHasRegistered reports false.
    SharedPreferences prefs = getPreferences(context);
    SharedPreferences.Editor editor = prefs.edit();
    editor.clear();
    editor.commit();
  }

  public void signout() {
    myWebView.loadUrl(rootUrl + "/android/signout");
  }

  @JavascriptInterface
  public void chooseAvatar() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent, "Select file to upload"), SELECT_AVATAR_IMAGE);
  }

  @JavascriptInterface
  public void chooseCover() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent, "Select file to upload"), SELECT_COVER_IMAGE);
  }

  @JavascriptInterface
  public void chooseFile(String acceptedFileTypes) {
    Intent intent = new Intent();
    intent.setType(acceptedFileTypes);
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent, "Select file to upload"), SELECT_FILE);
  }

  /**
   * Starts the camera only if an app can handle the capture; EXTRA_OUTPUT makes it write the
   * full-size photo into the temp file.
   */
  @JavascriptInterface
  public void takePhoto() {
    Intent takePictureIntent = new Intent();
    takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

    if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
      Uri photoURI = null;

      try {
        // Also records currentPhotoPath, which the capture result depends on; if the file cannot
        // be made, no camera is started.
        photoURI = createTempImageUri();
      } catch(IOException e) {
        showNonFatalError("Unable to save photo.");
      }

      if (photoURI != null) {
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
      }
    } else {
      showNonFatalError("Taking a photo is not supported on this device.");
    }
  }

  /**
   * A fresh NotificationIntentService works here because its counts and histories are static and
   * the method takes this activity as context.
   */
  @JavascriptInterface
  public void cancelNotifications() {
    NotificationIntentService notificationIntentService = new NotificationIntentService();
    notificationIntentService.clearNotifications(this);
  }

  @JavascriptInterface
  public void clearMessages() {
    NotificationIntentService notificationIntentService = new NotificationIntentService();
    notificationIntentService.clearMessages(this);
  }

  /**
   * Plays in YoutubePlayerActivity only when the YouTube app is installed and its API service
   * reports SUCCESS; otherwise any app that handles the URL opens it, with a force_fullscreen
   * extra.
   */
  @JavascriptInterface
  public void playYoutubeVideo(String url) {
    if (YouTubeIntents.isYouTubeInstalled(context) &&
        (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context) == YouTubeInitializationResult.SUCCESS)) {
      Intent intent = new Intent(context, YoutubePlayerActivity.class);
      intent.putExtra("com.peldemex.YOUTUBE_URL", url);
      startActivity(intent);
    } else {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      intent.putExtra("force_fullscreen", true);
      startActivity(intent);
    }
  }

  @JavascriptInterface
  public void showPaymentForm(String payment_name, String payment_label, String back_label, String payment_amount, String payment_frequency) {
    Intent intent = new Intent(this, PaymentActivity.class);
    intent.putExtra("payment_name", payment_name);
    intent.putExtra("payment_label", payment_label);
    intent.putExtra("back_label", back_label);
    intent.putExtra("payment_amount", payment_amount);
    intent.putExtra("payment_frequency", payment_frequency);
    startActivityForResult(intent, REQUEST_PAYMENT);
  }

  @JavascriptInterface
  public void loginWithFacebook() {
    Intent intent = new Intent(this, FacebookLoginActivity.class);
    startActivityForResult(intent, REQUEST_FACEBOOK_LOGIN);
  }

  @JavascriptInterface
  public void retryOnError() {
    // Page script calls this on the bridge thread; the error dialog calls it on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (retrieveHasRegistered(context)) {
          loadDashboard();
        } else {
          myWebView.loadUrl(rootUrl + "/android");
        }
      }
    });
  }

  public String userAgent() {
    return myWebView.getSettings().getUserAgentString();
  }

  protected void loadDashboard() {
    myWebView.loadUrl(rootUrl + "/dashboard");
  }

  protected void showNonFatalError(String text) {
    Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
  }

  /**
   * True only when the stored has_registered int equals 27; a missing key yields Integer.MIN_VALUE
   * and so false.
   */
  private boolean retrieveHasRegistered(Context context) {
      final SharedPreferences prefs = getPreferences(context);
      int registered_version = prefs.getInt("has_registered", Integer.MIN_VALUE);
      return (registered_version == 27);
  }

  // Checks that a URL has the same scheme and authority as the root URL
  private boolean isRootOriginUrl(String url) {
    // Both sides compare case-insensitively, and the authority includes any port or user part, so
    // a different port fails; a relative URL has no scheme and fails too.
    Uri uri = Uri.parse(url);
    Uri root = Uri.parse(rootUrl);
    return root.getScheme() != null && root.getScheme().equalsIgnoreCase(uri.getScheme())
        && root.getAuthority() != null && root.getAuthority().equalsIgnoreCase(uri.getAuthority());
  }

  // Escapes text for use inside a quoted JavaScript string literal
  private static String escapeJs(String text) {
    // Backslashes are doubled first so the backslashes added by later replacements are not doubled
    // again; null passes through as null.
    if (text == null) return null;
    return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r");
  }

  private String compressImageToBase64(Bitmap imageBitmap, String mime) {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    int quality = 75;
    if (mime.endsWith("png")) {
      imageBitmap.compress(Bitmap.CompressFormat.PNG, quality, bos);
    } else {
      imageBitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
    }

    return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
  }

  /**
   * Creates an empty file in the public Pictures directory, with a unique part that createTempFile
   * inserts between prefix and suffix, and stores its path in currentPhotoPath as a side effect.
   */
  private Uri createTempImageUri() throws IOException {
    String timeStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());
    String imageFileName = "photo_" + timeStamp + "_";
    File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    File image = File.createTempFile(imageFileName, ".jpg", storageDir);

    currentPhotoPath = image.getAbsolutePath();
    return Uri.fromFile(image);
  }

  private SharedPreferences getPreferences(Context context) {
    return getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
  }
}
