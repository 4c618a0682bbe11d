/*
 * Exercises the KhazzaniLocal bridge as the page uses it: a test calls its request method by
 * reflection with a request id, device id, HTTP method, path and body. The answer arrives later as
 * a script passed to the WebView's evaluateJavascript that hands window.KhazzaniLocalResult the id
 * and a JSON object with ok, status, body and ip. The request helper drains the main looper until
 * that script appears. The TankController in each test binds the controller address, and closing
 * it frees those ports for the next test.
 */
package com.garrevex.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import standin.TankController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** KhazzaniLocal on the test LAN (stubs/test-lan), where the controller stand-in is 10.77.0.10. */
@RunWith(RobolectricTestRunner.class)
public class LocalControlTest {
  private static final String DEVICE = "tank-01";
  private static final String DEVICE_IP = "10.77.0.10";
  private MainActivity activity;
  private WebView web;
  /**
   * Counts this test's requests so each gets its own id; JUnit makes a new instance per test, so
   * ids restart at req-1.
   */
  private int requests;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = Host.webView(activity);
  }

  /** Sends a request as the page does and waits, boundedly, for the reply that reaches it. */
  private JSONObject request(String deviceId, String method, String path, String body) throws Exception {
    String requestId = "req-" + (++requests);
    Host.call(web, "KhazzaniLocal", "request", requestId, deviceId, method, path, body);
    // Found with indexOf rather than startsWith because the evaluated script may carry a guard in
    // front, as the 400 reply in refusesBadArgumentsAtOnce shows.
    String prefix = "window.KhazzaniLocalResult(" + JSONObject.quote(requestId) + ",";
    // Polls for up to 20 seconds, because the reply comes from work off the main thread and is
    // only evaluated once the main looper runs the task posted to it.
    for (long until = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < until; ) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = shadowOf(web).getLastEvaluatedJavascript();
      int start = script == null ? -1 : script.indexOf(prefix);
      // Cuts from after the prefix up to, but not including, the final parenthesis, so req-1 with
      // a script ending ("req-1",{"ok":true}) yields {"ok":true}.
      if (start >= 0) return new JSONObject(script.substring(start + prefix.length(), script.length() - 1));
      Thread.sleep(20);
    }
    throw new AssertionError("no reply to " + requestId);
  }

  @Test
  public void findsTheControllerByDiscoveryAndKeepsItsSettings() throws Exception {
    // The last argument makes the controller answer discovery, so no subnet is set up here;
    // closing it ends its sockets.
    try (TankController controller = new TankController(DEVICE, DEVICE_IP, 73, true)) {
      JSONObject state = request(DEVICE, "GET", "/api/local/state", "");
      assertTrue(state.getBoolean("ok"));
      assertEquals(200, state.getInt("status"));
      assertEquals(DEVICE_IP, state.getString("ip"));
      // The controller's own reply arrives as a string in body and is parsed a second time.
      JSONObject body = new JSONObject(state.getString("body"));
      assertEquals(DEVICE, body.getString("id"));
      assertEquals(73, body.getInt("waterLevel"));

      // The second request reads back what the first stored, showing the bridge passes POST bodies
      // through and the controller keeps them.
      assertTrue(request(DEVICE, "POST", "/api/local/settings", "{\"alarmLevel\":20}").getBoolean("ok"));
      JSONObject settings = request(DEVICE, "GET", "/api/local/settings", "");
      assertEquals(200, settings.getInt("status"));
      assertEquals(20, new JSONObject(settings.getString("body")).getInt("alarmLevel"));
    }
  }

  @Test
  public void refusesBadArgumentsAtOnce() throws Exception {
    // Two bad inputs: an unknown device id, and a path outside the allowed ones.
    for (String[] bad : new String[][] {{"no", "/api/local/state"}, {DEVICE, "/api/local/other"}}) {
      Host.call(web, "KhazzaniLocal", "request", "bad-1", bad[0], "GET", bad[1], "");
      // One idle pass is enough, since these replies are expected before any network work starts.
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("window.KhazzaniLocalResult&&window.KhazzaniLocalResult(\"bad-1\","
          + "{\"ok\":false,\"status\":400,\"body\":\"\",\"ip\":\"\"})", shadowOf(web).getLastEvaluatedJavascript());
    }
  }

  @Test
  public void scansTheWifiSubnetForAControllerThatIgnoresDiscovery() throws Exception {
    ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    LinkProperties wifi = new LinkProperties();
    wifi.addLinkAddress(new LinkAddress("10.77.0.2/24"));
    for (Network network : connectivity.getAllNetworks()) {
      if (connectivity.getNetworkCapabilities(network).hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
        shadowOf(connectivity).setLinkProperties(network, wifi);
      }
    }
    // False leaves the controller without a UDP socket, so only a subnet scan can find it.
    try (TankController controller = new TankController(DEVICE, DEVICE_IP, 40, false)) {
      JSONObject state = request(DEVICE, "GET", "/api/local/state", "");
      assertEquals(200, state.getInt("status"));
      assertEquals(DEVICE_IP, state.getString("ip"));
    }
  }

  @Test
  public void answersStatusZeroWhenNoControllerAnswers() throws Exception {
    // No controller runs, so the expected reply is ok false with status 0.
    JSONObject reply = request(DEVICE, "GET", "/api/local/state", "");
    assertFalse(reply.getBoolean("ok"));
    assertEquals(0, reply.getInt("status"));
  }

  @Test
  public void readerTakesOneResponseByItsContentLengthWithinTheLimit() throws Exception {
    // Only the two body bytes named by Content-Length are taken; the trailing text is left unread.
    assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok",
        read("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok and more", 1024));
    // Refused in turn: no Content-Length, two Content-Length headers, and 39 header bytes plus a
    // 40-byte body read with a 64-byte limit.
    for (String refused : new String[] {
        "HTTP/1.1 200 OK\r\n\r\nok",
        "HTTP/1.1 200 OK\r\nContent-Length: 2\r\nContent-Length: 2\r\n\r\nok",
        "HTTP/1.1 200 OK\r\nContent-Length: 40\r\n\r\n" + "x".repeat(40)}) {
      try {
        read(refused, 64);
        fail("accepted " + refused);
      } catch (IOException expected) {
      }
    }
  }

  private static String read(String response, int limit) throws IOException {
    return LocalHttpReader.read(new ByteArrayInputStream(response.getBytes(StandardCharsets.US_ASCII)), limit);
  }
}
