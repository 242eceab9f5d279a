/*
 * Registers the photo-import, compass and app-state plugins before calling super.onCreate, so the
 * Capacitor bridge built during that call includes them.
 */
package mx.belteto.territorial;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativePhotoImportPlugin.class);
    registerPlugin(NativeCompassPlugin.class);
    registerPlugin(NativeAppStatePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
