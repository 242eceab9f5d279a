package mx.belteto.territorial;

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
 * bridge and printing the answer it sends back. Not a test: surefire runs it only by name.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneAppStart {
  @Test
  public void run() throws Exception {
    String file = System.getProperty("calls", "examples/session.json");
    JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    PhoneHost host = PhoneHost.start();
    for (int index = 0; index < calls.length(); index++) {
      JSONObject call = calls.getJSONObject(index);
      System.out.println("> " + call);
      JSONObject answer = host.call(call.getString("pluginId"), call.getString("methodName"), call.optJSONObject("options"));
      System.out.println("< " + answer);
    }
  }
}
