package mx.belteto.territorial;

import android.hardware.Sensor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The phone app's start (README): starts MainActivity on Robolectric and plays the web layer,
 * posting each call of the JSON file named by -Dcalls ({pluginId, methodName, options}) to the
 * bridge and printing the answers it sends back. The device has a compass, whose readings the file
 * may give ({sensor, values}), and Wi-Fi. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppStart {
  @Test
  public void run() throws Exception {
    String file = System.getProperty("calls", "examples/session.json");
    JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    // The device's part: a compass and a validated Wi-Fi network.
    PhoneHost.installCompass();
    PhoneHost.connectWifi();
    PhoneHost host = PhoneHost.start();
    for (int index = 0; index < calls.length(); index++) {
      JSONObject call = calls.getJSONObject(index);
      System.out.println("> " + call);
      if (call.has("sensor")) {
        // A reading of the device's "accelerometer" or "magnetometer", not a call.
        JSONArray values = call.getJSONArray("values");
        PhoneHost.sendReading(
          "magnetometer".equals(call.getString("sensor")) ? Sensor.TYPE_MAGNETIC_FIELD : Sensor.TYPE_ACCELEROMETER,
          (float) values.getDouble(0), (float) values.getDouble(1), (float) values.getDouble(2));
      } else if ("addListener".equals(call.getString("methodName"))) {
        // A listener is answered only by its events, printed as they come.
        host.post(call.getString("pluginId"), "addListener", call.optJSONObject("options"));
      } else {
        System.out.println("< " + host.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options")));
      }
      for (JSONObject event : host.takeAnswers()) System.out.println("< " + event);
    }
  }
}
