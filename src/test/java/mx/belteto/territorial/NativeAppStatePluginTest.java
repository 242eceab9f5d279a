/*
 * Drives the NativeAppState plugin through the bridge: a session is saved, read back and cleared,
 * and network status follows the device's active network. A rejected save must leave the earlier
 * session in place.
 */
package mx.belteto.territorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeAppStatePluginTest {
  @Test
  public void savesReadsAndClearsTheSession() throws Exception {
    PhoneHost host = PhoneHost.start();
    JSONObject session = new JSONObject()
      .put("userJson", "{\"id\":7}").put("mobileToken", "tok-1").put("expiresAt", 1893456000000L);
    // The saved flag in the answer's data confirms the write; assertSession then reads all three
    // fields back.
    assertTrue(data(host.call("NativeAppState", "saveSession", session)).getBoolean("saved"));
    assertSession(host, "{\"id\":7}", "tok-1", 1893456000000L);

    // A token of only spaces, with no expiresAt, is refused as incomplete.
    JSONObject blank = host.call("NativeAppState", "saveSession",
      new JSONObject().put("userJson", "{\"id\":8}").put("mobileToken", "  "));
    assertFalse(blank.getBoolean("success"));
    assertEquals("La sesion movil esta incompleta.", blank.getJSONObject("error").getString("message"));
    // The failed save leaves the first session untouched, user id 7 included.
    assertSession(host, "{\"id\":7}", "tok-1", 1893456000000L);

    assertTrue(data(host.call("NativeAppState", "clearSession", null)).getBoolean("cleared"));
    // After clearing, the strings read as empty and the expiry as 0.
    assertSession(host, "", "", 0L);
  }

  @Test
  public void networkStatusReadsTheActiveNetwork() throws Exception {
    // The Wi-Fi network must be set before the activity starts.
    PhoneHost.connectWifi();
    PhoneHost host = PhoneHost.start();
    JSONObject status = data(host.call("NativeAppState", "networkStatus", null));
    assertTrue(status.getBoolean("connected"));
    assertTrue(status.getBoolean("wifi"));
    assertEquals("wifi", status.getString("connectionType"));

    ConnectivityManager connectivity = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    // With no active network info, the plugin reports not connected and the connection type
    // "none".
    shadowOf(connectivity).setActiveNetworkInfo(null);
    status = data(host.call("NativeAppState", "networkStatus", null));
    assertFalse(status.getBoolean("connected"));
    assertEquals("none", status.getString("connectionType"));
  }

  /**
   * Reads the session through the bridge and compares the user JSON, the token and the expiry.
   */
  private static void assertSession(PhoneHost host, String user, String token, long expiresAt) throws Exception {
    JSONObject session = data(host.call("NativeAppState", "readSession", null));
    assertEquals(user, session.getString("userJson"));
    assertEquals(token, session.getString("mobileToken"));
    assertEquals(expiresAt, session.getLong("expiresAt"));
  }

  private static JSONObject data(JSONObject answer) throws Exception {
    return answer.getJSONObject("data");
  }
}
