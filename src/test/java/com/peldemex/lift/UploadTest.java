/*
 * Robolectric tests of how MainActivity takes an avatar, a cover, a chosen file or a camera photo
 * and hands it to its web page as javascript: URLs. Each test calls one of the activity's choose
 * or take methods and then plays the other app. pick() feeds back a content Uri that PickedFiles
 * serves, and the camera test writes the photo itself to the file that the capture intent names.
 * setUp swaps in a WebView that records every loadUrl, so assertions read the URLs in order from
 * loaded, and refusals are read from the latest toast.
 */
package com.peldemex.lift;

import static com.peldemex.lift.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
  // A picked file: its name as the first path segment, its type as the rest. As "media", it answers
  // the scan that Android asks for when a camera intent carries a file Uri with that same Uri.
  public static class PickedFiles extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return uri.getPath().substring(uri.getPathSegments().get(0).length() + 2); }
    /**
     * Ignores projection, selection and order, and always answers one row whose display name is
     * the first path segment, such as me.png.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {uri.getPathSegments().get(0)});
      return cursor;
    }
    /**
     * Method and extras are ignored; the path argument is taken as a file path and handed back as
     * a file Uri under EXTRA_STREAM.
     */
    @Override public Bundle call(String method, String path, Bundle extras) {
      Bundle scanned = new Bundle();
      scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
      return scanned;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
  }

  private MainActivity activity;
  private final List<String> loaded = new ArrayList<>();

  @Before
  public void setUp() {
    // One provider class serves two authorities: picked serves the Uris that pick() builds, and
    // media is MediaStore's authority, so resolver calls meant for the media store land here too.
    Robolectric.setupContentProvider(PickedFiles.class, "picked");
    Robolectric.setupContentProvider(PickedFiles.class, "media");
    activity = launch(new Intent());
    // Keeps every URL handed to the page, where the shadow keeps only the last.
    activity.myWebView = new WebView(activity) {
      @Override
      public void loadUrl(String url) {
        loaded.add(url);
      }
    };
  }

  private static byte[] image(Bitmap.CompressFormat format) {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // A 4 by 3 bitmap encoded at quality 100 gives the bytes of a small image in the requested
    // format.
    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(format, 100, bytes);
    return bytes.toByteArray();
  }

  /**
   * Must follow a choose call, since it takes the intent the activity last started for result;
   * with none, that is null and reading its intent throws. The stream is registered before the
   * result is delivered, so the content can be read while the result is handled.
   */
  private void pick(String name, String mime, byte[] content) {
    // A name containing a slash would split into two segments and corrupt both the name and the
    // type that PickedFiles reads back.
    Uri uri = Uri.parse("content://picked/" + name + "/" + mime);
    shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
  }

  @Test
  public void avatarNameAndDataGoIntoTheForm() {
    activity.chooseAvatar();
    pick("me.png", "image/png", image(Bitmap.CompressFormat.PNG));
    assertEquals("javascript:window.$('#android_avatar_chooser').append('<span class=\"help-block\">me.png</span>')", loaded.get(0));
    // The message argument shows the actual URL on failure; the pattern only checks that the value
    // is nonempty base64 text, not which bytes it holds.
    assertTrue(loaded.get(1), loaded.get(1).matches("javascript:window\\.\\$\\('#android_avatar_chooser'\\)\\.parents\\('form'\\)"
        + "\\.append\\('<input type=\"hidden\" name=\"user\\[android_avatar_data\\]\" value=\"[A-Za-z0-9+/=]+\"/>'\\)"));
  }

  @Test
  public void unsupportedCoverIsRefused() {
    activity.chooseCover();
    pick("cover.webp", "image/webp", new byte[] {1, 2, 3});
    assertEquals("Your image is not supported, please select a JPEG, PNG, or GIF image.", ShadowToast.getTextOfLatestToast());
    // The refusal must come before anything is loaded into the page.
    assertTrue(loaded.isEmpty());
  }

  @Test
  public void chosenFileIsHandedToThePage() {
    activity.chooseFile("text/plain");
    // The apostrophe reaches the URL escaped as \' inside the single-quoted name, and hello is
    // base64 aGVsbG8=.
    pick("it's.txt", "text/plain", "hello".getBytes());
    assertEquals("javascript:window.androidFileUploadCallback('it\\'s.txt', 'text/plain', \"aGVsbG8=\");", loaded.get(0));

    // A GIF goes whole, so it keeps its frames and matches its type.
    String gif = "R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7";
    // A second choose call in the same test starts a new chooser, so its URL is the second one
    // recorded.
    activity.chooseFile("image/*");
    pick("dot.gif", "image/gif", Base64.decode(gif, Base64.NO_WRAP));
    // The expected data is the very text the bytes were decoded from, so any change to the bytes
    // fails the match.
    assertEquals("javascript:window.androidFileUploadCallback('dot.gif', 'image/gif', \"" + gif + "\");", loaded.get(1));
  }

  @Test
  public void cameraPhotoIsHandedToThePage() throws Exception {
    activity.takePhoto();
    // With no camera activity installed yet, the refusal shows as this toast.
    assertEquals("Taking a photo is not supported on this device.", ShadowToast.getTextOfLatestToast());

    ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
    shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
    IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    // CATEGORY_DEFAULT is needed because Android resolves implicit intents started as activities
    // only to filters that declare it; without it, takePhoto would still find no camera.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
    activity.takePhoto();
    Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The test acts as the camera: it writes a JPEG to the file Uri given in EXTRA_OUTPUT.
    File photo = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
    FileOutputStream out = new FileOutputStream(photo);
    out.write(image(Bitmap.CompressFormat.JPEG));
    out.close();
    // The data is null, as a camera that wrote to EXTRA_OUTPUT may return, so the photo must be
    // read from that file.
    shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    // Only the shape of the name is checked: photo_, eight digits, an underscore, more digits,
    // then .jpg.
    assertTrue(loaded.get(0), loaded.get(0).matches(
        "javascript:window\\.androidFileUploadCallback\\('photo_\\d{8}_\\d+\\.jpg', 'image/jpeg', \"[A-Za-z0-9+/=]+\"\\);"));
  }
}
