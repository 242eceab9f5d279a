/*
 * Drives the NativePhotoImport plugin end to end, with PhoneHost playing the permission dialog and
 * tests playing the document picker, the camera and the media store. Photos are real JPEG files,
 * given GPS either in EXIF or through a .pulso.json sidecar. The answers report how many were
 * selected and how many are ready, meaning they have coordinates. Converted images are fetched by
 * cache key, scanned pictures by name or media id. Permission grants are recorded on the shadow
 * application, so later calls in the same test may not ask again.
 */
package mx.belteto.territorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativePhotoImportPluginTest {
  /**
   * The plugin id that every call in this class is posted to.
   */
  private static final String PLUGIN = "NativePhotoImport";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void pickImagesConvertsThePhotosWithGpsForOneRead() throws Exception {
    PhoneHost host = PhoneHost.start();
    ImageProvider documents = ImageProvider.install("test.documents");
    // A wide photo, 3201 by 1000 pixels, with GPS; the other has none.
    Uri withGps = documents.add(jpeg(folder.newFile("IMG_1.jpg"), 3201, 1000, 19.43, -99.13), "DCIM/");
    Uri withoutGps = documents.add(jpeg(folder.newFile("IMG_2.jpg"), 40, 30), "DCIM/");

    String pick = host.post(PLUGIN, "pickImages", null);
    // The pick raises two permission requests here, and both are granted.
    host.answerPermissions(true);
    host.answerPermissions(true);
    // Of the two picked photos only the one with GPS counts as ready.
    JSONObject picked = data(host.answer(pickFrom(host, pick, withGps, withoutGps)));
    assertEquals(2, picked.getInt("selected"));
    assertEquals(1, picked.getInt("ready"));
    JSONObject first = picked.getJSONArray("images").getJSONObject(0);
    assertEquals(19.43, first.getDouble("latitude"), 1e-4);
    JSONObject second = picked.getJSONArray("images").getJSONObject(1);
    assertEquals("IMG_2.jpg", second.getString("original_name"));
    // The photo without coordinates is still listed, marked invalid with a gps_error.
    assertFalse(second.getBoolean("valid"));
    assertTrue(second.has("gps_error"));

    // The cache key of the converted photo is what readJpeg takes.
    JSONObject key = new JSONObject().put("cacheKey", first.getString("cache_key"));
    Bitmap converted = decode(data(host.call(PLUGIN, "readJpeg", key)));
    // The 3201-pixel long side comes back as 1600.
    assertEquals(1600, Math.max(converted.getWidth(), converted.getHeight()));
    // Reading the same key again fails, so a conversion can be read only once.
    assertFalse(host.call(PLUGIN, "readJpeg", key).getBoolean("success"));

    // A second pick's conversion waits in the cache until clearCache removes it.
    picked = data(host.answer(pickFrom(host, host.post(PLUGIN, "pickImages", null), withGps)));
    // The second pick's conversion is never read, so clearing removes exactly one entry and its
    // key no longer reads.
    assertEquals(1, data(host.call(PLUGIN, "clearCache", null)).getInt("removed"));
    key.put("cacheKey", picked.getJSONArray("images").getJSONObject(0).getString("cache_key"));
    assertFalse(host.call(PLUGIN, "readJpeg", key).getBoolean("success"));
  }

  @Test
  public void pickImagesRejectsADeniedPermissionAndAnswersACancelledPick() throws Exception {
    PhoneHost host = PhoneHost.start();
    String denied = host.post(PLUGIN, "pickImages", null);
    // The first request is granted and the second denied, which rejects the pick with the access
    // message.
    host.answerPermissions(true);
    host.answerPermissions(false);
    JSONObject answer = host.answer(denied);
    assertFalse(answer.getBoolean("success"));
    assertEquals("Autoriza el acceso a las fotografias para crear los puntos.",
      answer.getJSONObject("error").getString("message"));

    String cancelled = host.post(PLUGIN, "pickImages", null);
    host.answerPermissions(true);
    // Only one permission request comes before the picker here. The cancelled picker returns no
    // data, and the call still succeeds, with cancelled set.
    shadowOf(host.activity).receiveResult(host.nextActivity(), Activity.RESULT_CANCELED, null);
    assertTrue(data(host.answer(cancelled)).getBoolean("cancelled"));
  }

  @Test
  public void capturePhotoStampsTheCameraPhotoOrRemovesAnEmptyOne() throws Exception {
    // A camera activity with a capture intent filter is registered, so the plugin can resolve the
    // capture intent.
    ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
    IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    capture.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
    PhoneHost host = PhoneHost.start();
    // Named camera photos are expected in the app's external Pictures folder.
    File pictures = host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

    String taken = host.post(PLUGIN, "capturePhoto",
      new JSONObject().put("photoName", "PULSO_1.jpg").put("latitude", 19.5).put("longitude", -99.25));
    host.answerPermissions(true);
    Intent intent = host.nextActivity();
    Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    // The camera is given a URI from the app's own FileProvider authority to write to.
    assertEquals("mx.belteto.territorial.fileprovider", output.getAuthority());
    // The test plays the camera, writing a 64 by 48 JPEG to that URI.
    try (OutputStream stream = host.activity.getContentResolver().openOutputStream(output)) {
      stream.write(Files.readAllBytes(jpeg(folder.newFile(), 64, 48).toPath()));
    }
    // The camera returns no data; the plugin works from the file behind its output URI.
    shadowOf(host.activity).receiveResult(intent, Activity.RESULT_OK, null);
    JSONObject photo = data(host.answer(taken));
    assertTrue(photo.getBoolean("valid"));
    assertEquals(-99.25, photo.getDouble("longitude"), 0.0);
    // The given coordinates are expected in the saved file's EXIF, not just in the answer.
    double[] stamped = new ExifInterface(new File(pictures, "PULSO_1.jpg")).getLatLong();
    assertEquals(19.5, stamped[0], 1e-4);
    assertEquals(-99.25, stamped[1], 1e-4);

    // No coordinates are given, and the camera intent follows with no permission request in
    // between.
    String cancelled = host.post(PLUGIN, "capturePhoto", new JSONObject().put("photoName", "PULSO_2.jpg"));
    shadowOf(host.activity).receiveResult(host.nextActivity(), Activity.RESULT_CANCELED, null);
    assertTrue(data(host.answer(cancelled)).getBoolean("cancelled"));
    // Cancelling leaves neither the photo nor its sidecar file.
    assertFalse(new File(pictures, "PULSO_2.jpg").exists());
    assertFalse(new File(pictures, "PULSO_2.jpg.pulso.json").exists());
  }

  @Test
  public void scansAndReadsTheAppPicturesAndTheDownloadBackups() throws Exception {
    PhoneHost host = PhoneHost.start();
    File pictures = host.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    // A has EXIF GPS, B only a sidecar with coordinates, and C neither, so two of the three are
    // ready.
    jpeg(new File(pictures, "A.jpg"), 40, 30, 19.1, -99.1);
    jpeg(new File(pictures, "B.jpg"), 40, 30);
    Files.write(new File(pictures, "B.jpg.pulso.json").toPath(),
      "{\"latitude\":19.2,\"longitude\":-99.2,\"capture_mode\":\"camera\"}".getBytes(StandardCharsets.UTF_8));
    jpeg(new File(pictures, "C.jpg"), 40, 30);
    JSONObject captured = data(host.call(PLUGIN, "scanCapturedPhotos", null));
    assertEquals(3, captured.getInt("selected"));
    assertEquals(2, captured.getInt("ready"));
    JSONArray images = captured.getJSONArray("images");
    // The images keep the order A, B, C, and B's latitude comes from its sidecar.
    assertEquals(19.2, images.getJSONObject(1).getDouble("latitude"), 0.0);
    assertFalse(images.getJSONObject(2).getBoolean("valid"));

    // Of the two media store files, only the one under the backup folder is counted: 3 app
    // pictures plus 1 backup make 4, and 3 of them are ready.
    ImageProvider media = ImageProvider.install(MediaStore.AUTHORITY);
    media.add(jpeg(folder.newFile("JPEG_1.jpg"), 40, 30, 19.3, -99.3), "Download/UrbanTrackRespaldo_1/Pictures/");
    media.add(jpeg(folder.newFile("JPEG_2.jpg"), 40, 30, 19.4, -99.4), "Download/Otros/Pictures/");
    String scan = host.post(PLUGIN, "scanAppPictures", null);
    host.answerPermissions(true);
    host.answerPermissions(true);
    JSONObject all = data(host.answer(scan));
    assertEquals(4, all.getInt("selected"));
    assertEquals(3, all.getInt("ready"));
    JSONObject backup = all.getJSONArray("images").getJSONObject(3);
    // The backup follows the three app pictures at index 3.
    assertEquals("download_backup", backup.getString("source_kind"));

    decode(data(host.call(PLUGIN, "readAppPicture", new JSONObject().put("name", "A.jpg"))));
    // A name that climbs out of the folder with "../" is refused.
    assertFalse(host.call(PLUGIN, "readAppPicture", new JSONObject().put("name", "../A.jpg")).getBoolean("success"));
    // A backup is read through the media id that the scan reported.
    JSONObject byMediaId = new JSONObject().put("mediaId", backup.getString("media_id")).put("name", "JPEG_1.jpg");
    assertEquals("JPEG_1.jpg", data(host.call(PLUGIN, "readAppPicture", byMediaId)).getString("name"));
  }

  /** The document picker's part: answers the next pick with these documents. */
  private static String pickFrom(PhoneHost host, String pick, Uri... documents) throws Exception {
    // The first document starts the clip and the rest are added as items, so at least one URI must
    // be given.
    ClipData clip = ClipData.newRawUri("", documents[0]);
    for (int index = 1; index < documents.length; index++) clip.addItem(new ClipData.Item(documents[index]));
    Intent picked = new Intent();
    picked.setClipData(clip);
    // The pick's callbackId is returned unchanged, so it can be passed straight to host.answer.
    shadowOf(host.activity).receiveResult(host.nextActivity(), Activity.RESULT_OK, picked);
    return pick;
  }

  /** A JPEG as a camera writes it, with GPS in its EXIF when latLong is given. */
  private static File jpeg(File file, int width, int height, double... latLong) throws Exception {
    // A plain one-colour bitmap is enough for the plugin to decode.
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(0, 105, 92));
    try (FileOutputStream output = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
    }
    // EXIF GPS is written only when exactly a latitude and a longitude are given.
    if (latLong.length == 2) {
      ExifInterface exif = new ExifInterface(file);
      exif.setLatLong(latLong[0], latLong[1]);
      exif.saveAttributes();
    }
    return file;
  }

  private static Bitmap decode(JSONObject jpeg) throws Exception {
    // Checks the answered type and that the Base64 bytes decode to a bitmap with a non-zero width.
    assertEquals("image/jpeg", jpeg.getString("type"));
    byte[] bytes = Base64.decode(jpeg.getString("data"), Base64.DEFAULT);
    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    assertTrue(bitmap.getWidth() > 0);
    return bitmap;
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    // The whole answer is the failure message, so a failed call shows its error.
    assertTrue(answer.toString(), answer.getBoolean("success"));
    return answer.getJSONObject("data");
  }
}
