/*
 * Streams a compass heading to the web layer from the accelerometer and magnetometer. load looks
 * up both sensors once. start registers this object as the listener for both; stop, pause and
 * destroy unregister it, and resume registers it again whenever both sensors exist. Each reading
 * is smoothed into gravity or geomagnetic. Once both arrays have data, a rotation matrix gives an
 * azimuth in degrees, which is emitted as a heading event and kept in lastHeading for getHeading.
 */
package mx.belteto.territorial;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeCompass")
public class NativeCompassPlugin extends Plugin implements SensorEventListener {
  private SensorManager sensorManager;
  private Sensor accelerometer;
  private Sensor magnetometer;
  private final float[] gravity = new float[3];
  private final float[] geomagnetic = new float[3];
  private boolean hasGravity = false;
  private boolean hasGeomagnetic = false;
  /**
   * NaN marks that no heading has been emitted yet; it turns off the jitter filter for the first
   * reading and makes getHeading answer -1.
   */
  private float lastHeading = Float.NaN;

  @Override
  public void load() {
    sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
    if (sensorManager != null) {
      accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    }
  }

  @PluginMethod
  public void start(PluginCall call) {
    // If any sensor is missing, the call is rejected before either listener is registered.
    if (sensorManager == null || accelerometer == null || magnetometer == null) {
      call.reject("Este dispositivo no ofrece brújula compatible.");
      return;
    }

    sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);

    JSObject result = new JSObject();
    result.put("active", true);
    call.resolve(result);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    if (sensorManager != null) {
      sensorManager.unregisterListener(this);
    }

    JSObject result = new JSObject();
    result.put("active", false);
    call.resolve(result);
  }

  @PluginMethod
  public void getHeading(PluginCall call) {
    JSObject result = new JSObject();
    // -1 stands for no heading yet, since real headings always fall in the range 0 up to but not
    // including 360.
    result.put("heading", Float.isNaN(lastHeading) ? -1 : lastHeading);
    call.resolve(result);
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    // The two sensors report at independent times, so each event updates only its own smoothed
    // array and marks that array as filled.
    if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
      lowPass(event.values, gravity);
      hasGravity = true;
    } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
      lowPass(event.values, geomagnetic);
      hasGeomagnetic = true;
    }

    // No heading is computed until both sensors have reported at least once.
    if (!hasGravity || !hasGeomagnetic) return;

    float rotation[] = new float[9];
    float inclination[] = new float[9];
    // getRotationMatrix returns false when the inputs give no usable rotation, for example in free
    // fall; the event is then dropped and lastHeading keeps its value.
    if (!SensorManager.getRotationMatrix(rotation, inclination, gravity, geomagnetic)) return;

    float orientation[] = new float[3];
    SensorManager.getOrientation(rotation, orientation);
    float azimuth = (float) Math.toDegrees(orientation[0]);
    // orientation[0] is the azimuth in radians from -π to π, so its degrees run from -180 to 180;
    // adding 360 and taking the remainder moves them into 0 to 360, e.g. -90 becomes 270 and 45
    // stays 45.
    float normalized = (azimuth + 360f) % 360f;

    // Skip changes under two degrees to avoid flooding listeners with jitter.
    if (!Float.isNaN(lastHeading)) {
      float difference = Math.abs(normalized - lastHeading);
      // Takes the shorter way round the circle so crossing north counts as a small change: 359 to
      // 1 gives 358, then min(358, 2) = 2, which is not under the threshold and is emitted.
      difference = Math.min(difference, 360f - difference);
      if (difference < 2f) return;
    }

    // lastHeading changes only when an event is emitted, so the threshold is measured from the
    // last emitted heading; slow drift still gets through once it adds up to two degrees.
    lastHeading = normalized;
    JSObject result = new JSObject();
    result.put("heading", normalized);
    notifyListeners("heading", result);
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    JSObject result = new JSObject();
    result.put("accuracy", accuracy);
    // Accuracy changes from either sensor are forwarded unchanged, using SensorManager's accuracy
    // constant as the value.
    notifyListeners("accuracy", result);
  }

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    if (sensorManager != null) sensorManager.unregisterListener(this);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    if (sensorManager != null && accelerometer != null && magnetometer != null) {
      sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
      sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }
  }

  @Override
  protected void handleOnDestroy() {
    if (sensorManager != null) sensorManager.unregisterListener(this);
    super.handleOnDestroy();
  }

  // Exponential smoothing of raw sensor readings.
  private void lowPass(float[] input, float[] output) {
    float alpha = 0.18f;
    for (int i = 0; i < 3; i++) {
      // Each call moves the stored value 18% of the way toward the new reading: from 0 with input
      // 10 it becomes 1.8, then 3.28 after a second reading of 10.
      output[i] = output[i] + alpha * (input[i] - output[i]);
    }
  }
}
