package mx.belteto.territorial;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone app on Robolectric: the device's part (an installed WebView package) and the web
 * layer's part of Capacitor's bridge, posting calls as its JavaScript does and reading the answers
 * that the bridge evaluates in the WebView. Shared by the tests and the start example.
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

  /** Waits up to ten seconds for the next answer to callbackId, and takes it. */
  public JSONObject answer(String callbackId) throws Exception {
    long deadline = System.currentTimeMillis() + 10_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      for (String script : scripts()) {
        JSONObject answer = new JSONObject(script.substring(ANSWER.length(), script.length() - 1));
        if (callbackId.equals(answer.optString("callbackId"))) {
          scripts().remove(script);
          return answer;
        }
      }
      if (System.currentTimeMillis() > deadline) throw new AssertionError("No answer for call " + callbackId);
      Thread.sleep(10);
    }
  }

  private java.util.List<String> scripts() {
    ShadowBridgeWebView shadow = Shadow.extract(bridge().getWebView());
    shadow.scripts.removeIf(script -> !script.startsWith(ANSWER));
    return shadow.scripts;
  }
}
