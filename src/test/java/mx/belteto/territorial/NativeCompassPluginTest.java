/*
 * Drives the NativeCompass plugin through the bridge with Robolectric's sensor manager. One test
 * feeds an accelerometer and a magnetometer reading and expects a 90 degree heading, both as a
 * listener event and from getHeading. It also checks that the sensor listener follows pause,
 * resume and stop. The other test expects start to fail when only an accelerometer exists.
 */
package mx.belteto.territorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class NativeCompassPluginTest {
  @Test
  public void startSendsHeadingsFromTheSensorsUntilPausedOrStopped() throws Exception {
    PhoneHost.installCompass();
    PhoneHost host = PhoneHost.start();
    // The plugin instance is itself the sensor listener, so its registration can be checked on the
    // shadow sensor manager.
    SensorEventListener compass = (SensorEventListener) host.bridge().getPlugin("NativeCompass").getInstance();
    // With no reading yet, getHeading answers -1.
    assertEquals(-1.0, heading(host.call("NativeCompass", "getHeading", null)), 0.0);

    assertTrue(host.call("NativeCompass", "start", null).getJSONObject("data").getBoolean("active"));
    // addListener is only posted, not awaited; its callbackId later receives the heading events.
    String listener = host.post("NativeCompass", "addListener", new JSONObject().put("eventName", "heading"));
    // Lying flat, with magnetic north along the device's -x axis: the top points east.
    PhoneHost.sendReading(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
    PhoneHost.sendReading(Sensor.TYPE_MAGNETIC_FIELD, -20f, 0f, -40f);
    // Both readings are needed before a heading exists; the listener's answer and getHeading must
    // agree within half a degree.
    assertEquals(90.0, heading(host.answer(listener)), 0.5);
    assertEquals(90.0, heading(host.call("NativeCompass", "getHeading", null)), 0.5);

    // Pausing the activity unregisters the listener, and resuming while started registers it
    // again.
    host.controller.pause();
    assertFalse(shadowOf(PhoneHost.sensorManager()).hasListener(compass));
    host.controller.resume();
    assertTrue(shadowOf(PhoneHost.sensorManager()).hasListener(compass));

    // stop answers active false and leaves no listener registered, even though the activity is
    // still resumed.
    assertFalse(host.call("NativeCompass", "stop", null).getJSONObject("data").getBoolean("active"));
    assertFalse(shadowOf(PhoneHost.sensorManager()).hasListener(compass));
  }

  @Test
  public void startIsRejectedWithoutAMagnetometer() throws Exception {
    // Only an accelerometer is installed, so start has no magnetometer to use.
    shadowOf(PhoneHost.sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    PhoneHost host = PhoneHost.start();
    JSONObject answer = host.call("NativeCompass", "start", null);
    assertFalse(answer.getBoolean("success"));
    assertEquals("Este dispositivo no ofrece brújula compatible.", answer.getJSONObject("error").getString("message"));
  }

  private static double heading(JSONObject answer) throws Exception {
    return answer.getJSONObject("data").getDouble("heading");
  }
}
