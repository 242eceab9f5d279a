/*
 * Serves test image rows from an in-memory SQLite table under whatever authority install
 * registers. add writes a row describing a real file on disk and returns its row URI. query
 * filters those rows, and openFile uses query to find the file path and opens it read-only.
 * insert, update and delete throw, so rows can only enter through add.
 */
package mx.belteto.territorial;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Other apps' part in the photo tests: a provider of image files, installed as the document
 * picker's or as MediaStore's ("media"). Its rows live in SQLite, so the app's queries filter them.
 */
public class ImageProvider extends ContentProvider {
  /**
   * Set in onCreate, which Robolectric calls during install, before add can be used.
   */
  private SQLiteDatabase database;
  private Uri base;

  public static ImageProvider install(String authority) {
    ImageProvider provider = Robolectric.setupContentProvider(ImageProvider.class, authority);
    provider.base = MediaStore.AUTHORITY.equals(authority)
      ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
      : Uri.parse("content://" + authority + "/images");
    return provider;
  }

  /** Lists the file under relativePath and returns its row's URI. */
  public Uri add(File file, String relativePath) {
    ContentValues row = new ContentValues();
    row.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
    row.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
    row.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
    row.put(MediaStore.Images.Media.SIZE, file.length());
    // lastModified is in milliseconds; the column holds seconds, so 1500000 ms becomes 1500.
    row.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
    row.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
    // insert returns the new row's id, so the first file added to an empty table gets base/1.
    return ContentUris.withAppendedId(base, database.insert("images", null, row));
  }

  @Override
  public boolean onCreate() {
    database = SQLiteDatabase.create(null);
    database.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT,"
      + " mime_type TEXT, _size INTEGER, date_modified INTEGER, _data TEXT)");
    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
    // A numeric last segment marks a single-row URI; its id replaces whatever selection and
    // arguments the caller passed, while collection URIs keep them.
    if (uri.getLastPathSegment().matches("\\d+")) {
      selection = "_id = ?";
      args = new String[] {uri.getLastPathSegment()};
    }
    return database.query("images", projection, selection, args, null, null, order);
  }

  @Override
  public String getType(Uri uri) {
    return "image/jpeg";
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    try (Cursor row = query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
      if (!row.moveToFirst()) throw new FileNotFoundException(uri.toString());
      // The mode argument is ignored; the file is always opened read-only.
      return ParcelFileDescriptor.open(new File(row.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
    }
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    // Writes through the resolver are refused; tests fill the table only through add.
    throw new UnsupportedOperationException();
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }

  @Override
  public int delete(Uri uri, String selection, String[] args) {
    throw new UnsupportedOperationException();
  }
}
