/*
 * Imports geotagged photos into a Capacitor web layer from four sources: the system document
 * picker, a camera capture, the app's own Pictures folder, and matching backup images found
 * through MediaStore under Download. Plugin methods first walk a permission chain, then launch an
 * activity or go straight to work, and the callback hands the heavy part to one shared
 * single-thread executor that reads EXIF, downscales to JPEG and resolves the call with a
 * JSObject. Rendered JPEGs live in a cache folder: picker results hand out a cache_key, and
 * readJpeg returns that file as Base64 and then deletes it. Camera captures write the photo into
 * the app Pictures folder next to a JSON sidecar holding the requested location, which later scans
 * fall back to when EXIF lacks GPS.
 */
package mx.belteto.territorial;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Four permission aliases are read by the chains below: mediaLocation is asked for on Android Q
 * and later before any image access, images applies from Tiramisu, legacyImages applies to older
 * releases, and camera is used only by capturePhoto.
 */
@CapacitorPlugin(
    name = "NativePhotoImport",
    permissions = {
        @Permission(alias = "mediaLocation", strings = {
            Manifest.permission.ACCESS_MEDIA_LOCATION
        }),
        @Permission(alias = "images", strings = {
            Manifest.permission.READ_MEDIA_IMAGES
        }),
        @Permission(alias = "legacyImages", strings = {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }),
        @Permission(alias = "camera", strings = {
            Manifest.permission.CAMERA
        })
    }
)
public class NativePhotoImportPlugin extends Plugin {
    // Upper bound in pixels for the longer edge of every JPEG produced by renderJpeg. A 4032x3024
    // photo is decoded at sample size 4 to 1008x756, while a 3000x2000 photo is decoded at sample
    // size 2 to 1500x1000.
    private static final int MAX_IMAGE_SIDE = 1600;
    // 24 h expressed in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). processSelectedImages
    // uses it before each picker import to delete cache files older than this, so cache keys that
    // were never read do not pile up.
    private static final long CACHE_MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    // Serializes all decoding, EXIF writing and cache cleanup on one background thread, so two
    // calls never touch the cache folder or the same photo file at once. It is shut down in
    // handleOnDestroy.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    // Picker flow: mediaLocation permission, then image permission, then the document picker, with
    // each permission callback resuming the chain at the next step.
    @PluginMethod
    public void pickImages(PluginCall call) {
        requestRequiredPermissions(call);
    }

    @PluginMethod
    public void capturePhoto(PluginCall call) {
        // Without the camera grant, the request is resumed in cameraPermissionCallback, which
        // either rejects or continues to openCamera.
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermissionCallback");
            return;
        }
        openCamera(call);
    }

    @PermissionCallback
    private void cameraPermissionCallback(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            call.reject("Autoriza la camara para capturar el levantamiento.");
            return;
        }
        openCamera(call);
    }

    // Prepares the output file and launches the camera app. The sanitized name is written back
    // into the call data because photoCaptured only receives the call and must rebuild the same
    // path from it.
    private void openCamera(PluginCall call) {
        try {
            String photoName = safeCaptureName(call.getString("photoName", ""));
            call.getData().put("photoName", photoName);
            File photoFile = new File(appPicturesDirectory(), photoName);
            // The sidecar is written before the camera app starts, so a photo left in the folder
            // without a completed callback still has a location that processAppPicture can read
            // back.
            writeCaptureSidecar(photoFile, call);
            // Camera apps cannot write to a raw file path, so the file is exposed through the
            // FileProvider registered under the package name plus ".fileprovider". If no provider
            // with that authority is declared, this throws and the catch below rejects the call.
            Uri outputUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                photoFile
            );
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
            // The grant flags let the external camera app write into the content URI passed as
            // EXTRA_OUTPUT.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (intent.resolveActivity(getContext().getPackageManager()) == null) {
                call.reject("No se encontro una aplicacion de camara compatible.");
                return;
            }
            startActivityForResult(call, intent, "photoCaptured");
        } catch (Exception exception) {
            call.reject("No se pudo abrir la camara: " + exception.getMessage());
        }
    }

    @ActivityCallback
    private void photoCaptured(PluginCall call, ActivityResult result) {
        // Rebuilds the file path from the name that openCamera stored in the call data.
        String nativePhotoName = safeCaptureName(call.getString("photoName", ""));
        File photoFile = new File(appPicturesDirectory(), nativePhotoName);
        // On cancel, a missing or zero-length file is removed together with its sidecar. A file
        // that already holds bytes is kept with its sidecar so a later scan can recover it, and
        // the response reports this as preserved.
        if (result.getResultCode() != Activity.RESULT_OK) {
            if (!photoFile.isFile() || photoFile.length() == 0L) {
                //noinspection ResultOfMethodCallIgnored
                photoFile.delete();
                //noinspection ResultOfMethodCallIgnored
                captureSidecar(photoFile).delete();
            }
            JSObject cancelled = new JSObject();
            cancelled.put("cancelled", true);
            cancelled.put("preserved", photoFile.isFile() && photoFile.length() > 0L);
            cancelled.put("native_photo_name", nativePhotoName);
            call.resolve(cancelled);
            return;
        }
        executor.execute(() -> {
            try {
                if (!photoFile.isFile() || photoFile.length() == 0L) {
                    throw new Exception("La camara no devolvio una fotografia valida.");
                }
                // Stamping before the re-encode means that if rendering or replacing throws, the
                // photo left on disk already carries the location and date.
                stampCaptureMetadata(photoFile, call);
                // Re-encodes upright and within MAX_IMAGE_SIDE into a temporary cache file.
                // replaceFile then copies it over the capture and deletes the temporary file.
                File converted = renderJpeg(photoFile, new ExifInterface(photoFile), 0);
                replaceFile(converted, photoFile);
                // Stamps a second time because Bitmap.compress writes a bare JPEG with no EXIF, so
                // the re-encoded file has lost the tags written by the first pass.
                stampCaptureMetadata(photoFile, call);
                JSObject response = new JSObject();
                response.put("cancelled", false);
                response.put("valid", true);
                response.put("native_photo_name", nativePhotoName);
                response.put("original_name", nativePhotoName);
                response.put("jpg_name", nativePhotoName);
                response.put("jpg_size", photoFile.length());
                // The coordinates echoed to the caller come from the call arguments and not from
                // the sidecar values that stampCaptureMetadata may have filled in.
                response.put("latitude", call.getDouble("latitude"));
                response.put("longitude", call.getDouble("longitude"));
                response.put("altitude_meters", call.getDouble("altitude"));
                response.put("captured_at", call.getString("capturedAt", ""));
                response.put("source_kind", "native_camera");
                call.resolve(response);
            } catch (Exception exception) {
                call.reject("La foto quedo respaldada, pero no pudo prepararse: " + exception.getMessage());
            }
        });
    }

    // Serves one cache_key produced by processImage. The file is deleted once it has been read, so
    // a second call with the same key rejects and the user must pick the image again.
    @PluginMethod
    public void readJpeg(PluginCall call) {
        // cachedJpeg returns null for an empty key or for any key that contains path components.
        File jpeg = cachedJpeg(call.getString("cacheKey", ""));
        if (jpeg == null || !jpeg.isFile()) {
            call.reject("La imagen convertida ya no esta disponible; vuelve a seleccionarla.");
            return;
        }
        executor.execute(() -> {
            try {
                byte[] bytes = readAllBytes(jpeg);
                JSObject result = new JSObject();
                result.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                result.put("name", jpeg.getName());
                result.put("type", "image/jpeg");
                result.put("size", bytes.length);
                //noinspection ResultOfMethodCallIgnored
                jpeg.delete();
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("No se pudo leer el JPG convertido: " + exception.getMessage());
            }
        });
    }

    // Same permission sequence as the picker, but through the scan callbacks, so the final step
    // runs runScanAppPictures, which also looks at the backup images in Download.
    @PluginMethod
    public void scanAppPictures(PluginCall call) {
        requestScanPermissions(call);
    }

    // Lists the app Pictures folder without asking for any permission and without the MediaStore
    // backup scan. Files are sorted oldest first, with ties broken by name.
    @PluginMethod
    public void scanCapturedPhotos(PluginCall call) {
        executor.execute(() -> {
            try {
                JSArray images = new JSArray();
                JSArray errors = new JSArray();
                int selected = 0;
                int ready = 0;
                File directory = appPicturesDirectory();
                // listFiles returns null when the folder cannot be read, which yields empty arrays
                // and zero counts rather than a rejection.
                File[] files = directory == null ? null : directory.listFiles();
                if (files != null) {
                    Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
                    for (int index = 0; index < files.length; index++) {
                        File file = files[index];
                        // Sidecar ".pulso.json" files and subfolders fail this filter, so only
                        // image files count toward selected.
                        if (!file.isFile() || !isImageFile(file)) continue;
                        selected++;
                        try {
                            JSObject image = processAppPicture(file, index);
                            images.put(image);
                            if (image.optBoolean("valid", false)) ready++;
                        } catch (Exception exception) {
                            JSObject error = new JSObject();
                            error.put("original_name", file.getName());
                            // Exceptions without a message still produce a readable error entry.
                            error.put("error", exception.getMessage() == null ? "No se pudo procesar la imagen." : exception.getMessage());
                            errors.put(error);
                        }
                    }
                }
                JSObject result = new JSObject();
                result.put("directory", directory == null ? "" : directory.getAbsolutePath());
                result.put("selected", selected);
                result.put("ready", ready);
                result.put("images", images);
                result.put("errors", errors);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("No se pudieron revisar las capturas pendientes: " + exception.getMessage());
            }
        });
    }

    // Scans the app Pictures folder just as scanCapturedPhotos does, then appends the MediaStore
    // backup results to the same arrays before resolving.
    private void runScanAppPictures(PluginCall call) {
        executor.execute(() -> {
            try {
                JSArray images = new JSArray();
                JSArray errors = new JSArray();
                int selected = 0;
                int ready = 0;
                File directory = appPicturesDirectory();
                File[] files = directory == null ? null : directory.listFiles();
                if (files != null) {
                    Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
                    for (int index = 0; index < files.length; index++) {
                        File file = files[index];
                        if (!file.isFile() || !isImageFile(file)) continue;
                        selected++;
                        try {
                            JSObject image = processAppPicture(file, index);
                            images.put(image);
                            if (image.optBoolean("valid", false)) ready++;
                        } catch (Exception exception) {
                            JSObject error = new JSObject();
                            error.put("original_name", file.getName());
                            error.put("error", exception.getMessage() == null ? "No se pudo procesar la imagen." : exception.getMessage());
                            errors.put(error);
                        }
                    }
                }
                // scanDownloadBackups adds its entries into images and errors in place and returns
                // the combined counts. The optInt defaults keep the local counts if a key is
                // missing.
                JSObject backupScan = scanDownloadBackups(images, errors, selected, ready);
                int finalSelected = backupScan.optInt("selected", selected);
                int finalReady = backupScan.optInt("ready", ready);
                JSObject result = new JSObject();
                result.put("directory", directory == null ? "" : directory.getAbsolutePath());
                result.put("selected", finalSelected);
                result.put("ready", finalReady);
                result.put("images", images);
                result.put("errors", errors);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("No se pudieron buscar fotos recuperables: " + exception.getMessage());
            }
        });
    }

    // A non-blank mediaId takes precedence and points at a MediaStore backup image. Otherwise name
    // must be a bare file name inside the app Pictures folder.
    @PluginMethod
    public void readAppPicture(PluginCall call) {
        String name = call.getString("name", "");
        String mediaId = call.getString("mediaId", "");
        if (mediaId != null && !mediaId.trim().isEmpty()) {
            readMediaStorePicture(call, mediaId, name);
            return;
        }
        // appPictureFile returns null for anything that could leave the Pictures folder, and for a
        // blank name.
        File source = appPictureFile(name);
        if (source == null || !source.isFile()) {
            call.reject("La fotografia recuperada ya no esta disponible en el telefono.");
            return;
        }
        executor.execute(() -> {
            File converted = null;
            try {
                // Renders a fresh JPEG from the stored photo on every call. The source is left
                // untouched and only the temporary render is deleted in the finally block.
                converted = renderJpeg(source, new ExifInterface(source), 0);
                byte[] bytes = readAllBytes(converted);
                JSObject result = new JSObject();
                result.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                result.put("name", jpgName(source.getName()));
                result.put("type", "image/jpeg");
                result.put("size", bytes.length);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("No se pudo leer la fotografia recuperada: " + exception.getMessage());
            } finally {
                if (converted != null) {
                    //noinspection ResultOfMethodCallIgnored
                    converted.delete();
                }
            }
        });
    }

    // Copies the MediaStore image into the cache, using the unredacted original when permitted,
    // renders it, and deletes both temporary files in the finally block.
    private void readMediaStorePicture(PluginCall call, String mediaId, String name) {
        executor.execute(() -> {
            File copied = null;
            File converted = null;
            try {
                // A mediaId that is not numeric makes parseLong throw, and the catch block turns
                // that into a rejection.
                Uri uri = ContentUris.withAppendedId(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Long.parseLong(mediaId)
                );
                // An empty or null name falls back to a fixed default, which also selects ".jpg"
                // as the temporary file's extension.
                copied = copyMediaToCache(uri, name == null || name.isEmpty() ? "fotografia.jpg" : name);
                converted = renderJpeg(copied, new ExifInterface(copied), 0);
                byte[] bytes = readAllBytes(converted);
                JSObject result = new JSObject();
                result.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                result.put("name", jpgName(name == null || name.isEmpty() ? "fotografia.jpg" : name));
                result.put("type", "image/jpeg");
                result.put("size", bytes.length);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("No se pudo leer la fotografia de respaldo: " + exception.getMessage());
            } finally {
                if (copied != null) {
                    //noinspection ResultOfMethodCallIgnored
                    copied.delete();
                }
                if (converted != null) {
                    //noinspection ResultOfMethodCallIgnored
                    converted.delete();
                }
            }
        });
    }

    // Passing 0 turns off the age filter, so every file in the import cache is deleted, including
    // JPEGs for cache keys that have not been read yet.
    @PluginMethod
    public void clearCache(PluginCall call) {
        executor.execute(() -> {
            int removed = clearImportCache(0L);
            JSObject result = new JSObject();
            result.put("removed", removed);
            call.resolve(result);
        });
    }

    // On Q and later, mediaLocation is requested first because originalMediaUri only asks for
    // unredacted originals, where GPS is kept, once it is granted.
    private void requestRequiredPermissions(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getPermissionState("mediaLocation") != PermissionState.GRANTED) {
            requestPermissionForAlias("mediaLocation", call, "mediaLocationPermissionCallback");
            return;
        }
        requestImagePermission(call);
    }

    // Tiramisu and later check READ_MEDIA_IMAGES. Older releases check READ_EXTERNAL_STORAGE under
    // the legacyImages alias.
    private void requestImagePermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("images") != PermissionState.GRANTED) {
                requestPermissionForAlias("images", call, "imagePermissionCallback");
                return;
            }
        } else if (getPermissionState("legacyImages") != PermissionState.GRANTED) {
            requestPermissionForAlias("legacyImages", call, "imagePermissionCallback");
            return;
        }
        openImagePicker(call);
    }

    // Mirrors requestRequiredPermissions, but its callbacks end in runScanAppPictures instead of
    // the picker.
    private void requestScanPermissions(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getPermissionState("mediaLocation") != PermissionState.GRANTED) {
            requestPermissionForAlias("mediaLocation", call, "scanMediaLocationPermissionCallback");
            return;
        }
        requestScanImagePermission(call);
    }

    // Same version split as requestImagePermission, routed to the scan callback.
    private void requestScanImagePermission(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (getPermissionState("images") != PermissionState.GRANTED) {
                requestPermissionForAlias("images", call, "scanImagePermissionCallback");
                return;
            }
        } else if (getPermissionState("legacyImages") != PermissionState.GRANTED) {
            requestPermissionForAlias("legacyImages", call, "scanImagePermissionCallback");
            return;
        }
        runScanAppPictures(call);
    }

    @PermissionCallback
    private void mediaLocationPermissionCallback(PluginCall call) {
        // A denied mediaLocation grant stops the picker flow entirely instead of continuing
        // without GPS.
        if (getPermissionState("mediaLocation") != PermissionState.GRANTED) {
            call.reject("Autoriza Fotos y videos con ubicacion para leer el GPS original.");
            return;
        }
        requestImagePermission(call);
    }

    @PermissionCallback
    private void imagePermissionCallback(PluginCall call) {
        // A single callback serves both image aliases, so it works out which one applied from the
        // SDK level, as requestImagePermission did.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "images" : "legacyImages";
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            call.reject("Autoriza el acceso a las fotografias para crear los puntos.");
            return;
        }
        openImagePicker(call);
    }

    @PermissionCallback
    private void scanMediaLocationPermissionCallback(PluginCall call) {
        // A denied mediaLocation grant also ends the scan flow with a rejection.
        if (getPermissionState("mediaLocation") != PermissionState.GRANTED) {
            call.reject("Autoriza Fotos y videos con ubicacion para leer el GPS original.");
            return;
        }
        requestScanImagePermission(call);
    }

    @PermissionCallback
    private void scanImagePermissionCallback(PluginCall call) {
        // Re-derives the image alias from the SDK level, as imagePermissionCallback does.
        String alias = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? "images" : "legacyImages";
        if (getPermissionState(alias) != PermissionState.GRANTED) {
            call.reject("Autoriza el acceso a las fotografias para recuperar los puntos.");
            return;
        }
        runScanAppPictures(call);
    }

    // Opens the system document picker for several images at once. setType sets the broad image
    // filter and EXTRA_MIME_TYPES narrows it to the five formats that are handled.
    private void openImagePicker(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(
            Intent.EXTRA_MIME_TYPES,
            new String[] {"image/jpeg", "image/heic", "image/heif", "image/png", "image/webp"}
        );
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        startActivityForResult(call, intent, "imagesPicked");
    }

    // A cancelled or empty picker result resolves with cancelled set and empty arrays instead of
    // rejecting, so the caller gets the same shape of result as a real import.
    @ActivityCallback
    private void imagesPicked(PluginCall call, ActivityResult result) {
        Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            JSObject empty = new JSObject();
            empty.put("cancelled", true);
            empty.put("selected", 0);
            empty.put("ready", 0);
            empty.put("images", new JSArray());
            empty.put("errors", new JSArray());
            call.resolve(empty);
            return;
        }
        // URIs are collected on the callback thread, and the decoding and copying run on the
        // executor.
        List<Uri> uris = selectedUris(data);
        executor.execute(() -> processSelectedImages(call, uris));
    }

    // With multiple selection the URIs arrive in ClipData. A single selection may come only
    // through getData. ClipData wins when both are present.
    private List<Uri> selectedUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount(); index++) {
                Uri uri = clipData.getItemAt(index).getUri();
                if (uri != null) uris.add(uri);
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    // Old cache files are pruned first. selected counts every URI, including failures, while ready
    // counts only entries that have finite GPS and a rendered JPEG.
    private void processSelectedImages(PluginCall call, List<Uri> uris) {
        clearImportCache(CACHE_MAX_AGE_MS);
        JSArray images = new JSArray();
        JSArray errors = new JSArray();
        int ready = 0;
        for (int index = 0; index < uris.size(); index++) {
            Uri uri = uris.get(index);
            String name = displayName(uri, index);
            try {
                JSObject image = processImage(uri, name, index);
                images.put(image);
                if (image.optBoolean("valid", false)) ready++;
            } catch (Exception exception) {
                JSObject error = new JSObject();
                error.put("original_name", name);
                error.put("error", exception.getMessage() == null ? "No se pudo procesar la imagen." : exception.getMessage());
                errors.put(error);
            }
        }
        JSObject result = new JSObject();
        result.put("cancelled", false);
        result.put("selected", uris.size());
        result.put("ready", ready);
        result.put("images", images);
        result.put("errors", errors);
        call.resolve(result);
    }

    // ExifInterface and BitmapFactory both need a local file, so the URI is first copied to a
    // temporary file that is always deleted in the finally block. The rendered JPEG stays in the
    // cache under cache_key until readJpeg consumes it.
    private JSObject processImage(Uri selectedUri, String originalName, int index) throws Exception {
        File original = copyOriginalToCache(selectedUri, originalName);
        try {
            ExifInterface exif = new ExifInterface(original);
            double[] latLng = exif.getLatLong();
            JSObject result = new JSObject();
            result.put("original_name", originalName);
            result.put("source_mime", mimeType(selectedUri, originalName));
            // Images without a finite latitude and longitude are reported invalid and are not
            // rendered, so their entries carry no cache_key.
            if (latLng == null || latLng.length < 2 || !Double.isFinite(latLng[0]) || !Double.isFinite(latLng[1])) {
                result.put("valid", false);
                result.put("gps_error", "No se encontraron coordenadas GPS EXIF sin ocultar.");
                return result;
            }
            File jpeg = renderJpeg(original, exif, index);
            result.put("valid", true);
            result.put("latitude", latLng[0]);
            result.put("longitude", latLng[1]);
            double altitude = exif.getAltitude(Double.NaN);
            // Altitude is included only when EXIF has it, since NaN is the default passed to
            // getAltitude.
            if (Double.isFinite(altitude)) result.put("altitude_meters", altitude);
            result.put("camera_model", stringAttribute(exif, ExifInterface.TAG_MODEL));
            result.put("captured_at", capturedAt(exif));
            result.put("cache_key", jpeg.getName());
            result.put("jpg_name", jpgName(originalName));
            result.put("jpg_size", jpeg.length());
            return result;
        } finally {
            //noinspection ResultOfMethodCallIgnored
            original.delete();
        }
    }

    // Builds a description of a photo already in the app Pictures folder without rendering it;
    // readAppPicture renders on demand. jpg_size here is the size of the stored file and not of a
    // future JPEG.
    private JSObject processAppPicture(File source, int index) throws Exception {
        ExifInterface exif = new ExifInterface(source);
        double[] latLng = exif.getLatLong();
        JSONObject sidecar = readCaptureSidecar(source);
        // The sidecar coordinates are used only when EXIF returns no pair at all, and only if both
        // values are finite.
        if ((latLng == null || latLng.length < 2) && sidecar != null) {
            double latitude = sidecar.optDouble("latitude", Double.NaN);
            double longitude = sidecar.optDouble("longitude", Double.NaN);
            if (Double.isFinite(latitude) && Double.isFinite(longitude)) {
                latLng = new double[] {latitude, longitude};
            }
        }
        JSObject result = new JSObject();
        result.put("original_name", source.getName());
        result.put("native_photo_name", source.getName());
        // A sidecar marks the file as a camera capture made by this plugin. Its capture_mode
        // defaults to "gallery" when the key is absent.
        result.put("source_kind", sidecar == null ? "app_pictures" : "native_camera");
        result.put("capture_mode", sidecar == null ? "" : sidecar.optString("capture_mode", "gallery"));
        result.put("source_mime", mimeType(source.getName()));
        result.put("jpg_name", jpgName(source.getName()));
        result.put("jpg_size", source.length());
        result.put("last_modified", source.lastModified());
        if (latLng == null || latLng.length < 2 || !Double.isFinite(latLng[0]) || !Double.isFinite(latLng[1])) {
            result.put("valid", false);
            result.put("gps_error", "No se encontraron coordenadas GPS EXIF en la foto guardada por la app.");
            return result;
        }
        result.put("valid", true);
        result.put("latitude", latLng[0]);
        result.put("longitude", latLng[1]);
        double altitude = exif.getAltitude(Double.NaN);
        // A missing EXIF altitude falls back to the sidecar altitude, and it is emitted only if
        // the result is finite.
        if (!Double.isFinite(altitude) && sidecar != null) {
            altitude = sidecar.optDouble("altitude", Double.NaN);
        }
        if (Double.isFinite(altitude)) result.put("altitude_meters", altitude);
        result.put("camera_model", stringAttribute(exif, ExifInterface.TAG_MODEL));
        String capturedAt = capturedAt(exif);
        // The EXIF capture time wins. The sidecar value is used only when EXIF gives an empty
        // string.
        result.put("captured_at", capturedAt.isEmpty() && sidecar != null
            ? sidecar.optString("captured_at", "")
            : capturedAt);
        return result;
    }

    // Reads EXIF straight from the MediaStore stream without copying the file. The checks run in a
    // fixed order: an empty file is reported first, and then missing GPS.
    private JSObject processMediaStorePicture(
        Uri uri,
        long mediaId,
        String displayName,
        String relativePath,
        String mimeType,
        long size,
        long modifiedMillis
    ) throws Exception {
        ExifInterface exif;
        // originalMediaUri adds the require-original flag when mediaLocation is granted, so the
        // stream keeps the GPS tags.
        try (InputStream input = getContext().getContentResolver().openInputStream(originalMediaUri(uri))) {
            if (input == null) throw new Exception("Android no devolvio datos para la fotografia.");
            exif = new ExifInterface(input);
        }
        double[] latLng = exif.getLatLong();
        JSObject result = new JSObject();
        result.put("original_name", displayName);
        result.put("native_photo_name", displayName);
        result.put("media_id", Long.toString(mediaId));
        result.put("source_kind", "download_backup");
        result.put("relative_path", relativePath == null ? "" : relativePath);
        // A blank MIME type from MediaStore falls back to the extension-based guess.
        result.put("source_mime", mimeType == null || mimeType.isEmpty() ? mimeType(displayName) : mimeType);
        result.put("jpg_name", jpgName(displayName));
        result.put("jpg_size", size);
        result.put("last_modified", modifiedMillis);
        if (size <= 0L) {
            result.put("valid", false);
            result.put("gps_error", "La fotografia de respaldo esta vacia.");
            return result;
        }
        if (latLng == null || latLng.length < 2 || !Double.isFinite(latLng[0]) || !Double.isFinite(latLng[1])) {
            result.put("valid", false);
            result.put("gps_error", "No se encontraron coordenadas GPS EXIF en la foto de respaldo.");
            return result;
        }
        result.put("valid", true);
        result.put("latitude", latLng[0]);
        result.put("longitude", latLng[1]);
        double altitude = exif.getAltitude(Double.NaN);
        if (Double.isFinite(altitude)) result.put("altitude_meters", altitude);
        result.put("camera_model", stringAttribute(exif, ExifInterface.TAG_MODEL));
        result.put("captured_at", capturedAt(exif));
        return result;
    }

    // Adds matching JPEG backups from Download to the given arrays and returns the updated
    // selected and ready counts. Before Q, the counts come back unchanged because the
    // RELATIVE_PATH column used in the query does not exist.
    private JSObject scanDownloadBackups(JSArray images, JSArray errors, int selected, int ready) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            JSObject result = new JSObject();
            result.put("selected", selected);
            result.put("ready", ready);
            return result;
        }
        String[] projection = new String[] {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.RELATIVE_PATH,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_MODIFIED
        };
        // In SQL LIKE, % matches any run of characters and _ matches any single character, so both
        // patterns are wildcard matches on the folder path and on the file name.
        String selection = MediaStore.Images.Media.RELATIVE_PATH + " LIKE ? AND " +
            MediaStore.Images.Media.DISPLAY_NAME + " LIKE ?";
        String[] args = new String[] {"Download/UrbanTrackRespaldo_%/Pictures/%", "JPEG_%.jpg"};
        try (Cursor cursor = getContext().getContentResolver().query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            projection,
            selection,
            args,
            MediaStore.Images.Media.DATE_MODIFIED + " ASC, " +
                MediaStore.Images.Media.DISPLAY_NAME + " ASC"
        )) {
            // A null cursor means the query gave nothing back, and the counts are returned as they
            // came in.
            if (cursor == null) {
                JSObject result = new JSObject();
                result.put("selected", selected);
                result.put("ready", ready);
                return result;
            }
            int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.RELATIVE_PATH);
            int mimeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
            int sizeIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int dateIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED);
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idIndex);
                String name = cursor.getString(nameIndex);
                String path = cursor.getString(pathIndex);
                String mime = cursor.getString(mimeIndex);
                long size = cursor.getLong(sizeIndex);
                // DATE_MODIFIED is in seconds, while File.lastModified used by the folder scan is
                // in milliseconds, so the value is multiplied by 1000 to put both kinds of entry
                // on the same scale.
                long modifiedMillis = cursor.getLong(dateIndex) * 1000L;
                // The row is counted before processing, so a failing backup still raises selected
                // while adding an entry to errors.
                selected++;
                try {
                    Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    JSObject image = processMediaStorePicture(uri, id, name, path, mime, size, modifiedMillis);
                    images.put(image);
                    if (image.optBoolean("valid", false)) ready++;
                } catch (Exception exception) {
                    JSObject error = new JSObject();
                    error.put("original_name", name == null ? "" : name);
                    error.put("relative_path", path == null ? "" : path);
                    error.put("error", exception.getMessage() == null ? "No se pudo procesar la imagen de respaldo." : exception.getMessage());
                    errors.put(error);
                }
            }
        } catch (Exception exception) {
            JSObject error = new JSObject();
            error.put("original_name", "Download/UrbanTrackRespaldo_*");
            error.put("error", "No se pudo escanear respaldo en Descargas: " + exception.getMessage());
            errors.put(error);
        }
        JSObject result = new JSObject();
        result.put("selected", selected);
        result.put("ready", ready);
        return result;
    }

    // Tries the unredacted MediaStore original first and falls back to the URI the picker
    // returned. Only if both fail is the temporary file removed and both messages reported
    // together.
    private File copyOriginalToCache(Uri uri, String originalName) throws Exception {
        File directory = importDirectory();
        // The temporary file takes its extension from the display name, or from the MIME type when
        // the name has none that is recognized.
        File temp = File.createTempFile("source_", safeExtension(originalName, mimeType(uri, originalName)), directory);
        Uri originalUri = originalMediaUri(uri);
        try {
            copyUri(originalUri, temp);
            return temp;
        } catch (Exception originalException) {
            try {
                copyUri(uri, temp);
                return temp;
            } catch (Exception selectedException) {
                //noinspection ResultOfMethodCallIgnored
                temp.delete();
                throw new Exception(
                    "No se pudo abrir el original: " + originalException.getMessage() + "; " +
                    selectedException.getMessage()
                );
            }
        }
    }

    // Maps picker documents to MediaStore and asks for the unredacted original so EXIF GPS is kept.
    private Uri originalMediaUri(Uri uri) {
        // A picker document ID such as "image:42" splits into "image" and "42" and becomes the
        // MediaStore images URI with ID 42. Other providers or ID shapes keep the URI unchanged,
        // and any exception returns the input URI.
        try {
            Uri mediaUri = uri;
            if (DocumentsContract.isDocumentUri(getContext(), uri) &&
                "com.android.providers.media.documents".equals(uri.getAuthority())) {
                String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
                if (parts.length == 2 && "image".equals(parts[0])) {
                    mediaUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Long.parseLong(parts[1])
                    );
                }
            }
            // setRequireOriginal is added only when mediaLocation is granted, because opening a
            // require-original URI without that permission fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                getPermissionState("mediaLocation") == PermissionState.GRANTED) {
                return MediaStore.setRequireOriginal(mediaUri);
            }
            return mediaUri;
        } catch (Exception exception) {
            return uri;
        }
    }

    // Overwrites the target with the full stream in 64 KiB chunks. A null stream or a zero-length
    // result throws, so callers never get an empty file.
    private void copyUri(Uri sourceUri, File target) throws Exception {
        try (
            InputStream input = getContext().getContentResolver().openInputStream(sourceUri);
            FileOutputStream output = new FileOutputStream(target, false)
        ) {
            if (input == null) throw new Exception("Android no devolvio datos para la fotografia.");
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
        if (target.length() == 0) throw new Exception("La fotografia original esta vacia.");
    }

    // Like copyOriginalToCache but without a fallback URI. The temporary file is deleted and the
    // exception is rethrown unchanged.
    private File copyMediaToCache(Uri mediaUri, String displayName) throws Exception {
        File directory = importDirectory();
        File temp = File.createTempFile(
            "recovered_",
            safeExtension(displayName, mimeType(displayName)),
            directory
        );
        try {
            copyUri(originalMediaUri(mediaUri), temp);
            return temp;
        } catch (Exception exception) {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            throw exception;
        }
    }

    // Decodes, orients and downsizes an image into a new JPEG in the import cache and returns it.
    // The caller owns the returned file and must delete it or hand it on as a cache key.
    private File renderJpeg(File source, ExifInterface exif, int index) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the dimensions are read, and no pixel memory is allocated.
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new Exception("Android no pudo decodificar el HEIC/JPG.");
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, so a transparent PNG
        // comes out with no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = 1;
        int largestSide = Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles the sample size until the sampled long edge fits. For 4032 px: 4032/1 and 4032/2
        // = 2016 both exceed 1600, and 4032/4 = 1008 stops at sample size 4.
        while (largestSide / options.inSampleSize > MAX_IMAGE_SIDE) {
            options.inSampleSize *= 2;
        }

        Bitmap decoded = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (decoded == null) throw new Exception("No se pudo convertir la fotografia a JPG.");

        // Pixels are decoded in stored order, so the EXIF orientation is applied here. The output
        // JPEG carries no orientation tag and must already be upright.
        int rotation = exif.getRotationDegrees();
        boolean flipped = exif.isFlipped();
        Bitmap bitmap = decoded;
        if (rotation != 0 || flipped) {
            Matrix matrix = new Matrix();
            // postScale then postRotate mirrors first and rotates second, which is how mirrored
            // EXIF orientations combine a flip with a rotation.
            if (flipped) matrix.postScale(-1f, 1f);
            if (rotation != 0) matrix.postRotate(rotation);
            Bitmap oriented = Bitmap.createBitmap(
                decoded,
                0,
                0,
                decoded.getWidth(),
                decoded.getHeight(),
                matrix,
                true
            );
            // createBitmap may return the same instance for an identity transform, and recycling
            // it then would destroy the bitmap still in use.
            if (oriented != decoded) decoded.recycle();
            bitmap = oriented;
        }

        int finalLargestSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Final guard on the oriented bitmap. A 1700 px long edge would give a scale of 1600/1700
        // ≈ 0.941, with both sides rounded and kept at least 1.
        if (finalLargestSide > MAX_IMAGE_SIDE) {
            float scale = MAX_IMAGE_SIDE / (float) finalLargestSide;
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            if (scaled != bitmap) bitmap.recycle();
            bitmap = scaled;
        }

        // The name combines the current millisecond with index+1 padded to four digits, so index 0
        // gives a suffix of "_0001.jpg". This name becomes the cache_key.
        File target = new File(
            importDirectory(),
            String.format(Locale.US, "urbantrack_native_%d_%04d.jpg", System.currentTimeMillis(), index + 1)
        );
        try (FileOutputStream output = new FileOutputStream(target)) {
            // Quality 86 on a 0 to 100 scale. A false return from compress is turned into an
            // exception, and the bitmap is recycled in either case.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 86, output)) {
                throw new Exception("Android no pudo escribir el JPG.");
            }
        } finally {
            bitmap.recycle();
        }
        return target;
    }

    // Cache folder holding temporary copies and rendered JPEGs. It is created on demand, and a
    // failed mkdirs only shows up later when files are written into it.
    private File importDirectory() {
        File directory = new File(getContext().getCacheDir(), "urbantrack-photo-import");
        if (!directory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            directory.mkdirs();
        }
        return directory;
    }

    // Prefers the external app-specific Pictures folder, then "Pictures" under the external app
    // root, and finally "Pictures" under internal storage.
    private File appPicturesDirectory() {
        File base = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            File root = getContext().getExternalFilesDir(null);
            if (root == null) root = getContext().getFilesDir();
            base = new File(root, "Pictures");
        }
        if (!base.exists()) {
            //noinspection ResultOfMethodCallIgnored
            base.mkdirs();
        }
        return base;
    }

    // Accepts only a bare file name that resolves to a path strictly inside the Pictures root.
    // "../x.jpg" fails because getName yields "x.jpg", and ".." passes that test but its canonical
    // path is the parent folder, so it fails the prefix check.
    private File appPictureFile(String requestedName) {
        if (requestedName == null || requestedName.trim().isEmpty()) return null;
        File root = appPicturesDirectory();
        if (root == null) return null;
        String baseName = new File(requestedName).getName();
        if (baseName.isEmpty() || !baseName.equals(requestedName)) return null;
        File file = new File(root, baseName);
        try {
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.startsWith(rootPath + File.separator) ? file : null;
        } catch (Exception exception) {
            return null;
        }
    }

    // Turns the requested name into a plain file name: "IMG 1.png" becomes "IMG_1.png", which
    // becomes "IMG_1.png.jpg". An empty result gets a generated name with a millisecond timestamp
    // and 8 UUID characters, and the whole name is capped at 170 characters.
    private String safeCaptureName(String requestedName) {
        String baseName = new File(requestedName == null ? "" : requestedName).getName();
        String safe = baseName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (safe.isEmpty()) {
            safe = "PULSO_" + System.currentTimeMillis() + "_" +
                UUID.randomUUID().toString().substring(0, 8) + ".jpg";
        }
        if (!safe.toLowerCase(Locale.ROOT).endsWith(".jpg")) safe += ".jpg";
        return safe.substring(0, Math.min(safe.length(), 170));
    }

    // JSON file next to the photo holding the location sent with the capture request.
    private File captureSidecar(File photoFile) {
        // The sidecar sits beside the photo under the photo's full name plus a suffix, so "a.jpg"
        // pairs with "a.jpg.pulso.json".
        return new File(
            photoFile.getParentFile(),
            photoFile.getName() + ".pulso.json"
        );
    }

    // Stores the request's location so it can be recovered if the camera result is never
    // delivered. Missing coordinates and non-finite altitudes are left out, and an existing
    // sidecar is overwritten.
    private void writeCaptureSidecar(File photoFile, PluginCall call) throws Exception {
        JSONObject payload = new JSONObject();
        Double latitude = call.getDouble("latitude");
        Double longitude = call.getDouble("longitude");
        Double altitude = call.getDouble("altitude");
        if (latitude != null) payload.put("latitude", latitude);
        if (longitude != null) payload.put("longitude", longitude);
        if (altitude != null && Double.isFinite(altitude)) {
            payload.put("altitude", altitude);
        }
        payload.put("captured_at", call.getString("capturedAt", ""));
        payload.put("capture_mode", call.getString("captureMode", "camera"));
        payload.put("created_at", System.currentTimeMillis());
        try (FileWriter writer = new FileWriter(captureSidecar(photoFile), false)) {
            writer.write(payload.toString());
        }
    }

    // Returns null both when the sidecar is absent and when it cannot be read or parsed, so
    // callers treat a damaged sidecar the same as a missing one.
    private JSONObject readCaptureSidecar(File photoFile) {
        File sidecar = captureSidecar(photoFile);
        if (!sidecar.isFile()) return null;
        try {
            return new JSONObject(new String(readAllBytes(sidecar), StandardCharsets.UTF_8));
        } catch (Exception exception) {
            return null;
        }
    }

    // Writes GPS, altitude and capture time into the photo's EXIF. Values from the call take
    // priority, and the sidecar fills in only those that are null or empty.
    private void stampCaptureMetadata(File photoFile, PluginCall call) throws Exception {
        JSONObject sidecar = readCaptureSidecar(photoFile);
        Double latitude = call.getDouble("latitude");
        Double longitude = call.getDouble("longitude");
        Double altitude = call.getDouble("altitude");
        String capturedAt = call.getString("capturedAt", "");
        if (sidecar != null) {
            if (latitude == null) latitude = finiteSidecarNumber(sidecar, "latitude");
            if (longitude == null) longitude = finiteSidecarNumber(sidecar, "longitude");
            if (altitude == null) altitude = finiteSidecarNumber(sidecar, "altitude");
            if (capturedAt == null || capturedAt.isEmpty()) {
                capturedAt = sidecar.optString("captured_at", "");
            }
        }
        ExifInterface exif = new ExifInterface(photoFile);
        // Latitude and longitude are written only as a finite pair, so one value alone never
        // reaches EXIF.
        if (latitude != null && longitude != null &&
            Double.isFinite(latitude) && Double.isFinite(longitude)) {
            exif.setLatLong(latitude, longitude);
        }
        if (altitude != null && Double.isFinite(altitude)) {
            exif.setAltitude(altitude);
        }
        if (capturedAt != null && !capturedAt.isEmpty()) {
            // Turns a leading ISO date with dashes into the colon-separated EXIF date form. The
            // rest of the string, including any ISO "T" separator or zone, is kept as it is.
            String exifDate = capturedAt.replaceFirst("^(\\d{4})-(\\d{2})-(\\d{2})", "$1:$2:$3");
            exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate);
            exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, exifDate);
        }
        // saveAttributes rewrites the file in place, which is why this runs only on a complete,
        // non-empty photo.
        exif.saveAttributes();
    }

    // optDouble yields NaN for a missing or non-numeric key, which is mapped to null here so
    // callers can use a single null check.
    private Double finiteSidecarNumber(JSONObject sidecar, String key) {
        double value = sidecar.optDouble(key, Double.NaN);
        return Double.isFinite(value) ? value : null;
    }

    // Copies the source over the destination in 64 KiB chunks and always deletes the source, even
    // when the copy fails. A zero-length destination afterwards throws.
    private void replaceFile(File source, File destination) throws Exception {
        try (InputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(destination, false)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            source.delete();
        }
        if (destination.length() == 0) {
            throw new Exception("El JPG normalizado quedo vacio.");
        }
    }

    // Maps a cache key to a file in the import cache, accepting only bare names. The caller checks
    // whether the file exists.
    private File cachedJpeg(String cacheKey) {
        if (cacheKey == null || cacheKey.isEmpty()) return null;
        File file = new File(importDirectory(), new File(cacheKey).getName());
        if (!file.getName().equals(cacheKey)) return null;
        return file;
    }

    // With 0, every file is deleted. Otherwise only files older than the threshold are deleted:
    // with 24 h, a file 25 h old is removed and one 1 h old is kept. Only successful deletions are
    // counted.
    private int clearImportCache(long olderThanMilliseconds) {
        File[] files = importDirectory().listFiles();
        if (files == null) return 0;
        long now = System.currentTimeMillis();
        int removed = 0;
        for (File file : files) {
            if (olderThanMilliseconds != 0L &&
                now - file.lastModified() <= olderThanMilliseconds) {
                continue;
            }
            if (file.delete()) removed++;
        }
        return removed;
    }

    private String displayName(Uri uri, int index) {
        // Any failure or blank display name falls back to a generated name. For index 0 that is
        // "fotografia_0001.heic", whose extension then steers safeExtension and the name-based
        // MIME guess.
        try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (column >= 0) {
                    String value = cursor.getString(column);
                    if (value != null && !value.trim().isEmpty()) return value;
                }
            }
        } catch (Exception ignored) {
        }
        return String.format(Locale.US, "fotografia_%04d.heic", index + 1);
    }

    // The content resolver's type wins, and the file name is consulted only when it returns
    // nothing.
    private String mimeType(Uri uri, String originalName) {
        String type = getContext().getContentResolver().getType(uri);
        if (type != null && !type.trim().isEmpty()) return type;
        return mimeType(originalName);
    }

    // Works only from the extension, and any unrecognized name is treated as image/jpeg.
    private String mimeType(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".heic") || lower.endsWith(".heif")) return "image/heic";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".webp")) return "image/webp";
        return "image/jpeg";
    }

    // Case-insensitive extension check that decides which files in the Pictures folder count as
    // photos.
    private boolean isImageFile(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") ||
            name.endsWith(".heic") || name.endsWith(".heif") ||
            name.endsWith(".png") || name.endsWith(".webp");
    }

    // The display name's extension comes first. Without one, a MIME type containing "hei"
    // (image/heic or image/heif) maps to ".heic", and everything else maps to ".jpg".
    private String safeExtension(String originalName, String mimeType) {
        String lower = originalName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".heic")) return ".heic";
        if (lower.endsWith(".heif")) return ".heif";
        if (lower.endsWith(".png")) return ".png";
        if (lower.endsWith(".webp")) return ".webp";
        if (mimeType != null && mimeType.contains("hei")) return ".heic";
        return ".jpg";
    }

    // "IMG 01.HEIC" becomes "IMG 01.jpg". Characters forbidden in Windows file names and control
    // characters become "_", trailing dots and spaces are removed, an empty result becomes
    // "fotografia", and the stem is capped at 150 characters before ".jpg" is added.
    private String jpgName(String originalName) {
        String clean = originalName.replaceFirst("(?i)\\.(heic|heif|jpeg|jpg|png|webp)$", "");
        clean = clean.replaceAll("[<>:\"/\\\\|?*\\x00-\\x1F]", "_")
            .replaceAll("[. ]+$", "");
        if (clean.isEmpty()) clean = "fotografia";
        return clean.substring(0, Math.min(clean.length(), 150)) + ".jpg";
    }

    private String stringAttribute(ExifInterface exif, String tag) {
        String value = exif.getAttribute(tag);
        return value == null ? "" : value.trim();
    }

    // Tries the original, then the digitized, then the plain EXIF date. A value in EXIF form
    // "yyyy:MM:dd hh:mm:ss" is rewritten with dashes in the date part only, since substring(8)
    // keeps the day and the time as they are.
    private String capturedAt(ExifInterface exif) {
        String raw = stringAttribute(exif, ExifInterface.TAG_DATETIME_ORIGINAL);
        if (raw.isEmpty()) raw = stringAttribute(exif, ExifInterface.TAG_DATETIME_DIGITIZED);
        if (raw.isEmpty()) raw = stringAttribute(exif, ExifInterface.TAG_DATETIME);
        if (raw.matches("^\\d{4}:\\d{2}:\\d{2} .*")) {
            return raw.substring(0, 4) + "-" + raw.substring(5, 7) + "-" + raw.substring(8);
        }
        return raw;
    }

    // Reads the whole file into memory, so the whole JPEG is held at once before Base64 encoding.
    private byte[] readAllBytes(File file) throws Exception {
        try (
            FileInputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()
        ) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            return output.toByteArray();
        }
    }

    @Override
    protected void handleOnDestroy() {
        // shutdownNow interrupts the running task and drops queued ones, so calls still waiting in
        // the queue are never resolved or rejected.
        executor.shutdownNow();
    }
}
