/*
 * Starts MainActivity through PhoneHost and checks that its bridge holds the three named plugins
 * and answers a call. On a fresh start readSession succeeds with an empty mobileToken, so no
 * session is stored before any save.
 */
package mx.belteto.territorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsTheBridgeWithThePluginsAndAnswersACall() throws Exception {
    PhoneHost host = PhoneHost.start();
    assertNotNull(host.bridge().getPlugin("NativePhotoImport"));
    assertNotNull(host.bridge().getPlugin("NativeCompass"));
    assertNotNull(host.bridge().getPlugin("NativeAppState"));

    // A null options argument is sent as an empty JSON object by PhoneHost.post.
    JSONObject answer = host.call("NativeAppState", "readSession", null);
    assertTrue(answer.getBoolean("success"));
    assertEquals("readSession", answer.getString("methodName"));
    assertEquals("", answer.getJSONObject("data").getString("mobileToken"));
  }
}
