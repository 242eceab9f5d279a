package mx.belteto.territorial;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, keeping every script the bridge evaluates, in order, not just the last. */
@Implements(WebView.class)
public class ShadowBridgeWebView extends ShadowWebView {
  final List<String> scripts = new ArrayList<>();

  @Implementation
  @Override
  protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    // Robolectric's own handling runs first, so its record of the last script still works
    // alongside this full list.
    super.evaluateJavascript(script, callback);
    scripts.add(script);
  }
}
