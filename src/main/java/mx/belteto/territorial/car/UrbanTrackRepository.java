/*
 * Fetches the list of points from the server's /api/points endpoint and turns each JSON object
 * into an UrbanTrackPoint. loadPoints builds the URL, sends the GET, rejects any status other than
 * 200, reads the whole body as UTF-8 through readText, and maps each array item with text for its
 * string fields. The connection is released in every case, whether loading returns or throws.
 */
package mx.belteto.territorial.car;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import mx.belteto.territorial.BuildConfig;

public class UrbanTrackRepository {
  // The server's address; a run or a test points it elsewhere with this system property.
  public static final String SERVER_URL_PROPERTY = "urbantrack.server.url";

  public List<UrbanTrackPoint> loadPoints() throws Exception {
    // A value set for the system property wins; the build's configured address is used only when
    // the property is unset.
    String base = System.getProperty(SERVER_URL_PROPERTY, BuildConfig.URBAN_TRACK_SERVER_URL);
    // Trailing slashes are stripped first, so a base ending in "/" or "//" still yields exactly
    // one slash before "api/points".
    HttpURLConnection connection = (HttpURLConnection) new URL(base.replaceAll("/+$", "") + "/api/points")
      .openConnection();
    // Each timeout is ten seconds; hitting one throws out of getResponseCode or the read, and the
    // caller gets no partial list.
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(10000);
    connection.setRequestProperty("Accept", "application/json");
    try {
      // Asking for the response code is what sends the request, so the timeouts and the Accept
      // header must be set before this line.
      int status = connection.getResponseCode();
      if (status != HttpURLConnection.HTTP_OK) {
        // Any other 2xx such as 204 also throws, with the numeric status in the message.
        throw new Exception("El servidor respondio con el estado " + status + ".");
      }
      // The top level must be a JSON array; an object or malformed body throws a JSONException to
      // the caller.
      JSONArray array = new JSONArray(readText(connection.getInputStream()));
      List<UrbanTrackPoint> points = new ArrayList<>();
      for (int index = 0; index < array.length(); index++) {
        // An element that is not an object throws and aborts the whole load; no points are
        // returned.
        JSONObject item = array.getJSONObject(index);
        // A missing id becomes 0, and a missing coordinate becomes NaN rather than 0.
        points.add(new UrbanTrackPoint(
          item.optLong("id"),
          text(item, "name"),
          text(item, "street"),
          text(item, "colony"),
          text(item, "zone"),
          text(item, "sector"),
          text(item, "type"),
          text(item, "subtype"),
          item.optDouble("latitude", Double.NaN),
          item.optDouble("longitude", Double.NaN)
        ));
      }
      return points;
    } finally {
      // The finally runs after both the return and any throw above.
      connection.disconnect();
    }
  }

  // A missing or null key reads as blank, which UrbanTrackPoint replaces with its fallback text.
  private static String text(JSONObject item, String key) {
    // The isNull check matters because optString renders a JSON null as the text "null"; a number
    // such as 5 comes back as "5".
    return item.isNull(key) ? "" : item.optString(key, "");
  }

  private static String readText(InputStream input) throws Exception {
    // Both streams are closed when the method leaves, even if a read fails.
    try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int read;
      while ((read = stream.read(buffer)) != -1) output.write(buffer, 0, read);
      // Decoding happens only after every chunk is collected, so a multi-byte character split
      // across two 8192-byte reads is still decoded whole.
      return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
  }
}
