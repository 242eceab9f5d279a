package mx.belteto.territorial;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone app on Robolectric: the device's part (an installed WebView package, compass sensors,
 * Wi-Fi), the permission dialog's, and the web layer's part of Capacitor's bridge, posting calls as
 * its JavaScript does and reading the answers that the bridge evaluates in the WebView. Shared by
 * the tests and the start example.
 */
public final class PhoneHost {
  private static final String ANSWER = "window.Capacitor.fromNative(";

  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;
  private int callbacks = 0;

  private PhoneHost(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
  }

  /** Starts MainActivity as Android does, through onCreate, onStart and onResume. */
  public static PhoneHost start() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "131.0.6778.200";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    return new PhoneHost(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** The device's compass sensors, an accelerometer and a magnetometer; given before the start. */
  public static void installCompass() {
    sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
  }

  /** One reading of the device's sensor of that type, sent to the listeners registered for it. */
  public static void sendReading(int type, float... values) {
    Sensor sensor = sensorManager().getDefaultSensor(type);
    sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
  }

  /** The device's active network: a validated Wi-Fi network with internet. */
  public static void connectWifi() {
    ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
      .getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), wifi);
  }

  public static SensorManager sensorManager() {
    return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
  }

  private static ShadowSensorManager sensors() {
    return shadowOf(sensorManager());
  }

  public Bridge bridge() {
    return activity.getBridge();
  }

  /** Posts one call to the bridge's message handler and returns its callbackId. */
  public String post(String pluginId, String methodName, JSONObject options) throws Exception {
    String callbackId = Integer.toString(++callbacks);
    JSONObject message = new JSONObject()
      .put("type", "message")
      .put("callbackId", callbackId)
      .put("pluginId", pluginId)
      .put("methodName", methodName)
      .put("options", options == null ? new JSONObject() : options);
    WebView webView = bridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /** Posts a call and waits for its answer. */
  public JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
    return answer(post(pluginId, methodName, options));
  }

  /** The permission dialog's part: answers the app's next permission request, for all it asks. */
  public void answerPermissions(boolean grant) throws Exception {
    Intent request = nextActivity();
    String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[permissions.length];
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    if (grant) shadowOf(activity.getApplication()).grantPermissions(permissions);
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
      .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
  }

  /** The intent of the next activity that the app starts for a result: a permission request, the picker. */
  public Intent nextActivity() throws Exception {
    await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    return shadowOf(activity).getNextStartedActivityForResult().intent;
  }

  private void await(BooleanSupplier condition) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) throw new AssertionError("The app did not ask");
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Waits up to ten seconds for the next answer to callbackId, and takes it. */
  public JSONObject answer(String callbackId) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      List<String> scripts = scripts();
      for (int index = 0; index < scripts.size(); index++) {
        JSONObject answer = parse(scripts.get(index));
        if (callbackId.equals(answer.optString("callbackId"))) {
          scripts.remove(index);
          return answer;
        }
      }
      if (System.currentTimeMillis() > deadline) throw new AssertionError("No answer for call " + callbackId);
      Thread.sleep(10);
    }
  }

  /** The answers sent back so far and not yet taken, such as a listener's events; takes them. */
  public List<JSONObject> takeAnswers() throws Exception {
    List<String> scripts = scripts();
    List<JSONObject> taken = new ArrayList<>();
    for (String script : scripts) taken.add(parse(script));
    scripts.clear();
    return taken;
  }

  private static JSONObject parse(String script) throws Exception {
    return new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
  }

  /** Runs what waits on the main thread, where the bridge sends its answers, and lists them. */
  private List<String> scripts() {
    shadowOf(Looper.getMainLooper()).idle();
    ShadowBridgeWebView shadow = Shadow.extract(bridge().getWebView());
    shadow.scripts.removeIf(script -> !script.startsWith(ANSWER));
    return shadow.scripts;
  }
}
