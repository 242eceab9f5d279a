/*
 * Gives the web layer a persisted session store and a network check through Capacitor.
 * saveSession, readSession and clearSession all go through one private SharedPreferences file, so
 * a saved session is what later reads return until it is cleared. A session that was never saved
 * reads back as empty strings and 0. networkStatus reads the capabilities of the active network on
 * every call and keeps no state.
 */
package mx.belteto.territorial;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeAppState")
public class NativeAppStatePlugin extends Plugin {
  private static final String PREFERENCES = "pulso_mobile_state";
  private static final String SESSION_USER = "session_user";
  private static final String SESSION_TOKEN = "session_token";
  private static final String SESSION_EXPIRES_AT = "session_expires_at";

  @PluginMethod
  public void saveSession(PluginCall call) {
    String userJson = call.getString("userJson", "");
    String mobileToken = call.getString("mobileToken", "");
    Long expiresAt = call.getLong("expiresAt", 0L);

    // Both the user JSON and the token must be non-blank; whitespace-only values are rejected like
    // missing ones, and nothing is written in that case.
    if (userJson == null || userJson.trim().isEmpty() || mobileToken == null || mobileToken.trim().isEmpty()) {
      call.reject("La sesion movil esta incompleta.");
      return;
    }

    // apply() writes asynchronously, so the call resolves before the data reaches disk; a null
    // expiresAt is stored as 0.
    preferences().edit()
      .putString(SESSION_USER, userJson)
      .putString(SESSION_TOKEN, mobileToken)
      .putLong(SESSION_EXPIRES_AT, expiresAt == null ? 0L : expiresAt)
      .apply();

    JSObject result = new JSObject();
    result.put("saved", true);
    call.resolve(result);
  }

  @PluginMethod
  public void readSession(PluginCall call) {
    SharedPreferences preferences = preferences();
    JSObject result = new JSObject();
    // A session that was never saved, or has been cleared, comes back as empty strings and an
    // expiresAt of 0 rather than as a rejection.
    result.put("userJson", preferences.getString(SESSION_USER, ""));
    result.put("mobileToken", preferences.getString(SESSION_TOKEN, ""));
    result.put("expiresAt", preferences.getLong(SESSION_EXPIRES_AT, 0L));
    call.resolve(result);
  }

  @PluginMethod
  public void clearSession(PluginCall call) {
    preferences().edit()
      .remove(SESSION_USER)
      .remove(SESSION_TOKEN)
      .remove(SESSION_EXPIRES_AT)
      .apply();

    JSObject result = new JSObject();
    result.put("cleared", true);
    call.resolve(result);
  }

  @PluginMethod
  public void networkStatus(PluginCall call) {
    ConnectivityManager manager = (ConnectivityManager) getContext()
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    // Each step tolerates null: no connectivity service, no active network or no capabilities all
    // leave capabilities null, which gives connected false and type none.
    Network network = manager == null ? null : manager.getActiveNetwork();
    NetworkCapabilities capabilities = manager == null || network == null
      ? null
      : manager.getNetworkCapabilities(network);

    boolean hasInternet = capabilities != null
      && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    boolean validated = capabilities != null
      && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

    String type = "none";
    if (capabilities != null) {
      // Transports are checked in a fixed order and the first match wins, so a network with both
      // Wi-Fi and VPN reports wifi; vpn appears only when none of the first three transports is
      // present.
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "wifi";
      else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ethernet";
      else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cellular";
      else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) type = "vpn";
      else type = "unknown";
    }

    JSObject result = new JSObject();
    // connected needs both INTERNET and VALIDATED, so a network that offers internet but has not
    // passed the system's validation check, such as a captive portal, reports false.
    result.put("connected", hasInternet && validated);
    result.put("validated", validated);
    result.put("connectionType", type);
    // wifi is true only for a validated Wi-Fi or Ethernet network; a validated cellular or VPN
    // network gives false.
    result.put("wifi", validated && ("wifi".equals(type) || "ethernet".equals(type)));
    call.resolve(result);
  }

  private SharedPreferences preferences() {
    // The fixed file name and MODE_PRIVATE make every method here share the same app-private
    // store.
    return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
