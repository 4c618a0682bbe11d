/*
 * Checks a signed release announcement and, when it is valid and newer than the installed build,
 * opens its https download link outside the app. verify parses a JSON envelope of base64 body and
 * signature, checks the RSA signature over the raw body bytes against the embedded key, then
 * parses and range-checks the body's fields into a Release. download (and install, which delegates
 * to it) chains verify, a comparison with currentVersionCode, and openVerifiedDownload. Any
 * failure in that chain ends in one error status reported to the activity. The class keeps no
 * mutable state.
 */
package com.garrevex.monitor;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

final class MobileUpdateManager {
    private static final String PUBLIC_KEY = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAvza1a04YYAKJZMwMWlwmILFThnsXqJS7Z+VHHRgt9TA8W1Nn6WtXk9L4pSqRrcnLE4hUhzL9+ilf8iXF3cJla2tKhrHK+MGfwMeIsgFzjOE0kmQ6heD+KcF7QMZGlMKrP8HLsLLMXez54JiS134FzgKMQHVNcW/jGU/hR2EgWxLk9HzEac/IXxe7SVCLCen2epNwOjnUmahE1Ql+fwYZOS46oi0GERIGANjlvSQp61dB8hs/v49bRmlDzppCcIsQTnL64BeAmYhHIKenB7AaSO1PWPdnqu90OQdVABdfXiofPxLVQPewfwnpKaJqMF7s92QEI/+X8Z5DSxZJChQaBkK6ZPGnKm/XvV4sNvP9QOnlm5/UJDHU2OelFxu1bKmI9l7uXgFBRBCKOuAuAN49LJ+bckfcVbY/ZsPXefA6i4hNvbyfZ80Syg930iA2QhZtF7pDnFN9EuDhAR8juIQE9HSAHtasA2fwyxCstfuWAbAojnQdZDdvyf7SWTDx3he5AgMBAAE=";
    /**
     * 100 MiB, i.e. 104,857,600 bytes, the upper bound accepted for the announced sizeBytes.
     */
    private static final long MAX_APK_BYTES = 100L * 1024L * 1024L;

    private MobileUpdateManager() {}

    /**
     * Falls back to 0 when the lookup throws, so any announcement that passes verify (code at
     * least 15) then counts as newer. On P and later the long code is cast to int, keeping only
     * its low 32 bits.
     */
    static int currentVersionCode(MainActivity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                (int) info.getLongVersionCode() : info.versionCode;
        } catch (Exception ignored) {
            return 0;
        }
    }

    static Release verify(String json) throws Exception {
        // Size limits run before any parsing or crypto: null or more than 8192 characters is
        // rejected at once.
        if (json == null || json.length() > 8192) throw new SecurityException("Invalid release announcement");
        JSONObject envelope = new JSONObject(json);
        byte[] body = Base64.decode(envelope.getString("body"), Base64.DEFAULT);
        byte[] signature = Base64.decode(envelope.getString("sig"), Base64.DEFAULT);
        // These bounds are checked before the key is built and the RSA check runs: body at most
        // 4096 bytes, signature exactly 384.
        if (body.length > 4096 || signature.length != 384) throw new SecurityException("Invalid release signature size");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
            new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        // The signature covers the decoded body bytes exactly as received, so the body is parsed
        // as JSON only after verify succeeds.
        verifier.update(body);
        if (!verifier.verify(signature)) throw new SignatureException("Release announcement signature mismatch");
        JSONObject release = new JSONObject(new String(body, StandardCharsets.UTF_8));
        int code = release.getInt("versionCode");
        String name = release.getString("versionName");
        String url = release.getString("url");
        String sha = release.getString("sha256");
        long size = release.getLong("sizeBytes");
        String notes = release.optString("notes", "");
        // A malformed url throws here, and download catches it like any other rejection.
        URL parsed = new URL(url);
        // Each field must be in range; for example sizeBytes 1023, an empty name or an uppercase
        // hex digest is rejected.
        if (code < 15 || name.length() < 1 || name.length() > 40 || notes.length() > 240 ||
            !"https".equalsIgnoreCase(parsed.getProtocol()) || parsed.getUserInfo() != null ||
            !sha.matches("[0-9a-f]{64}") || size < 1024 || size > MAX_APK_BYTES) {
            throw new SecurityException("Invalid release fields");
        }
        return new Release(code, name, url, size, notes);
    }

    static void download(MainActivity activity, String json) {
        try {
            Release release = verify(json);
            // An equal code is also rejected, so announcing the installed build again does
            // nothing.
            if (release.code <= currentVersionCode(activity)) {
                throw new SecurityException("This update is not newer");
            }
            openVerifiedDownload(activity, release.url);
        } catch (Exception e) {
            activity.reportUpdateStatus("error", "إعلان التحديث غير صالح");
        }
    }

    static void install(MainActivity activity, String json) { download(activity, json); }

    private static void openVerifiedDownload(MainActivity activity, String url) {
        // Posting to the UI thread lets download be called from any thread; a failure to start the
        // activity is reported from there.
        activity.runOnUiThread(() -> {
            try {
                Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // CATEGORY_BROWSABLE limits resolution to activities that accept browsable links.
                view.addCategory(Intent.CATEGORY_BROWSABLE);
                activity.startActivity(view);
            } catch (Exception ignored) {
                activity.reportUpdateStatus("error", "تعذر فتح رابط التنزيل الآمن.");
            }
        });
    }

    static final class Release {
        final int code;
        final String name;
        final String url;
        final long size;
        final String notes;
        Release(int code, String name, String url, long size, String notes) {
            this.code = code; this.name = name; this.url = url; this.size = size; this.notes = notes;
        }

        /**
         * The url is left out, so the serialized form carries only display data.
         */
        String toJson() throws Exception {
            return new JSONObject()
                .put("versionCode", code)
                .put("versionName", name)
                .put("notes", notes)
                .put("sizeBytes", size)
                .toString();
        }
    }
}
