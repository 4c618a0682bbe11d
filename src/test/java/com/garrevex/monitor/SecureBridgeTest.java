/*
 * Drives the KhazzaniSecure bridge by reflection, as the page would. The tests check that the
 * device list survives a save and load without appearing in plain text in the
 * khazzani_secure_store preferences. They check recovery after the keystore key is lost and a
 * fallback when no keystore provider exists. They also cover the reported version code, the
 * refusal of unsigned update announcements, and the browser handoff for the setup portal. Each
 * test starts with a freshly registered keystore provider and a new activity.
 */
package com.garrevex.monitor;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Security;
import java.util.Base64;

import standin.AndroidKeyStoreProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** KhazzaniSecure as the page calls it, on the keystore stand-in that the platform would register. */
@RunWith(RobolectricTestRunner.class)
public class SecureBridgeTest {
  private static final String DEVICES = "[{\"id\":\"roof-tank\",\"name\":\"Roof\"},{\"id\":\"well-pump\",\"name\":\"Well\"}]";
  private MainActivity activity;
  private WebView web;

  @Before
  public void start() {
    // Removed first because Security.addProvider does nothing when a provider of that name is
    // already installed.
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreProvider());
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    web = Host.webView(activity);
  }

  private Object call(String name, Object... arguments) throws Exception {
    return Host.call(web, "KhazzaniSecure", name, arguments);
  }

  @Test
  public void keepsTheDeviceListEncrypted() throws Exception {
    assertEquals(true, call("saveDevices", DEVICES));
    assertEquals(DEVICES, call("loadDevices"));
    // getAll().toString() dumps every stored key and value, so an id or name stored in plain form
    // would show up here.
    String stored = activity.getSharedPreferences("khazzani_secure_store", Context.MODE_PRIVATE).getAll().toString();
    assertFalse(stored, stored.contains("roof-tank") || stored.contains("Roof"));
  }

  @Test
  public void aLostKeystoreKeyReadsAsNullUntilTheNextSave() throws Exception {
    call("saveDevices", DEVICES);
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    // Drops the key the list was encrypted with; loading must then give null rather than throw,
    // and the next save must work again.
    keyStore.deleteEntry("khazzani-device-store-v1");
    assertNull(call("loadDevices"));
    assertEquals(true, call("saveDevices", DEVICES));
    assertEquals(DEVICES, call("loadDevices"));
  }

  @Test
  public void withoutAKeystoreTheListGoesToPrivateStorage() throws Exception {
    // With no provider named AndroidKeyStore, saving and loading are still expected to round-trip.
    Security.removeProvider("AndroidKeyStore");
    assertEquals(true, call("saveDevices", DEVICES));
    assertEquals(DEVICES, call("loadDevices"));
  }

  @Test
  public void reportsTheManifestVersionCode() throws Exception {
    assertEquals(14, call("currentVersionCode"));
  }

  /**
   * Wraps a release description in the base64 body/sig envelope; the signature is signatureBytes
   * zero bytes, so no signing key made it.
   */
  private static String envelope(int signatureBytes) throws Exception {
    String release = new JSONObject().put("versionCode", 99).put("versionName", "9.9")
        .put("url", "https://updates.example/app.apk").put("sha256", "0".repeat(64))
        .put("sizeBytes", 4096).toString();
    Base64.Encoder base64 = Base64.getEncoder();
    return new JSONObject().put("body", base64.encodeToString(release.getBytes(StandardCharsets.UTF_8)))
        .put("sig", base64.encodeToString(new byte[signatureBytes])).toString();
  }

  @Test
  public void refusesAnnouncementsNotSignedByTheMaker() throws Exception {
    assertNull(call("verifyUpdateAnnouncement", envelope(384)));
    assertNull(call("verifyUpdateAnnouncement", envelope(256)));
    for (String entry : new String[] {"downloadUpdate", "installDownloadedUpdate"}) {
      // Evaluating an empty script clears the last evaluated script, so the assertion sees only
      // what this call produced.
      web.evaluateJavascript("", null);
      call(entry, envelope(384));
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("KhazzaniUpdateStatus(\"error\","));
      // A refused announcement must not start an installer or any other activity.
      assertNull(shadowOf(activity).getNextStartedActivity());
    }
  }

  @Test
  public void opensTheSetupPortalInTheBrowser() throws Exception {
    call("openSetupPortal");
    // Checked on the application's shadow, because the bridge is expected to start the browser
    // through the application context.
    assertEquals("http://192.168.4.1/",
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
  }
}
