/*
 * Checks ShareStore settings: consent and guide flags, hotspot details, download folder and label,
 * WebDAV, the auto-close timer and its clamping, and how the fixed host label is normalized,
 * generated and migrated. Restarts show which values are saved to the "share_store" preferences.
 */
package com.evdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Before
    public void start() throws Exception {
        TestSupport.restart();
    }

    /**
     * The same preferences file ShareStore writes, edited directly to plant old or out-of-range
     * values.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("share_store", Context.MODE_PRIVATE);
    }

    @Test
    public void consentAndConnectionGuideAreRemembered() throws Exception {
        assertFalse(ShareStore.hasSeenConnectionGuide());
        ShareStore.markConnectionGuideSeen();
        ShareStore.setPrivacyConsent(true);
        // The last write wins, so consent read after the restart is false.
        ShareStore.setPrivacyConsent(false);
        TestSupport.restart();
        assertTrue(ShareStore.hasSeenConnectionGuide());
        assertFalse(ShareStore.hasPrivacyConsent());
    }

    @Test
    public void hotspotDetailsAreHeldAndCleared() {
        // A null passphrase reads back as an empty string.
        ShareStore.setFaceToFaceHotspotInfo("AndroidAP", null);
        assertEquals("AndroidAP", ShareStore.getFaceToFaceHotspotSsid());
        assertEquals("", ShareStore.getFaceToFaceHotspotPassphrase());
        ShareStore.setFaceToFaceHotspotInfo("AndroidAP", "secret12");
        assertEquals("secret12", ShareStore.getFaceToFaceHotspotPassphrase());
        ShareStore.clearFaceToFaceHotspotInfo();
        assertEquals("", ShareStore.getFaceToFaceHotspotSsid());
    }

    @Test
    public void folderWebDavTimerAndHostNameAreSaved() throws Exception {
        assertEquals("Download/随手发", ShareStore.getDownloadDirLabel());
        // An empty folder name falls back to the generic custom-folder label.
        ShareStore.setCustomDownloadDir(Uri.parse("content://tree/photos"), "");
        assertEquals("自定义目录", ShareStore.getDownloadDirLabel());
        ShareStore.setCustomDownloadDir(Uri.parse("content://tree/photos"), "照片");
        ShareStore.setWebDavEnabled(true);
        ShareStore.setAutoCloseMinutes(30);
        // The input is trimmed, and scheme, port and path are stripped. It is lowercased and the
        // underscore becomes a hyphen, leaving "my-phone.local".
        assertTrue(ShareStore.setFixedHostLabel(" http://My_Phone.local:8080/x "));
        TestSupport.restart();
        assertEquals("照片", ShareStore.getDownloadDirLabel());
        assertEquals(Uri.parse("content://tree/photos"), ShareStore.getCustomDownloadTreeUri());
        assertTrue(ShareStore.isWebDavEnabled());
        assertEquals("30 分钟无操作后自动关闭", ShareStore.getAutoCloseLabel());
        assertEquals("my-phone.local", ShareStore.getFixedHost());

        ShareStore.touchConnectionActivity();
        assertFalse(ShareStore.shouldAutoCloseConnection());
        Field lastActivity = ShareStore.class.getDeclaredField("lastConnectionActivityAt");
        lastActivity.setAccessible(true);
        // Backdates the last activity by exactly the 30-minute setting, which is enough to trigger
        // closing.
        lastActivity.set(null, System.currentTimeMillis() - 30L * 60_000L);
        assertTrue(ShareStore.shouldAutoCloseConnection());
        ShareStore.createUploadRequest(Collections.singletonList(TestSupport.pendingFile("a", 1)));
        // With an upload request open, even an activity time of 0 does not close the connection.
        lastActivity.set(null, 0L);
        assertFalse(ShareStore.shouldAutoCloseConnection());

        ShareStore.clearCustomDownloadDir();
        // A null tree uri is ignored, so the cleared folder stays cleared and the default label
        // returns.
        ShareStore.setCustomDownloadDir(null, "ignored");
        TestSupport.restart();
        assertNull(ShareStore.getCustomDownloadTreeUri());
        assertEquals("Download/随手发", ShareStore.getDownloadDirLabel());
    }

    @Test
    public void autoCloseMinutesAreClamped() throws Exception {
        ShareStore.setAutoCloseMinutes(2000);
        // Values above the limit are clamped, so 2000 becomes 1440.
        assertEquals(1440, ShareStore.getAutoCloseMinutes());
        ShareStore.setAutoCloseMinutes(-5);
        assertEquals("始终保持开启", ShareStore.getAutoCloseLabel());
        assertFalse(ShareStore.shouldAutoCloseConnection());
        // An out-of-range value already in storage reads back as 0 after a restart, not as the
        // clamped value.
        prefs().edit().putInt("auto_close_minutes", 5000).commit();
        TestSupport.restart();
        assertEquals(0, ShareStore.getAutoCloseMinutes());
    }

    @Test
    public void hostLabelsAreNormalizedGeneratedAndMigrated() throws Exception {
        // A run of underscores becomes one hyphen and letters are lowercased. "ab" is too short,
        // and a leading hyphen, a "!" or a 34-character label each give null.
        assertEquals("a-b", ShareStore.normalizeFixedHostLabel("A__B"));
        assertNull(ShareStore.normalizeFixedHostLabel("ab"));
        assertNull(ShareStore.normalizeFixedHostLabel("-abc"));
        assertNull(ShareStore.normalizeFixedHostLabel("abc!"));
        assertNull(ShareStore.normalizeFixedHostLabel("a123456789012345678901234567890123"));
        assertFalse(ShareStore.setFixedHostLabel("手机"));

        String generated = ShareStore.getFixedHostLabel();
        // With no valid label set, one is generated as "ssf-" plus four hex digits and saved, so
        // the restart returns the same label.
        assertTrue(generated.matches("ssf-[0-9a-f]{4}"));
        TestSupport.restart();
        assertEquals(generated, ShareStore.getFixedHostLabel());
        // A label stored with the old "suishoufa-" prefix is rewritten to "ssf-" and saved back.
        prefs().edit().putString("fixed_host_label", "suishoufa-abcd").commit();
        TestSupport.restart();
        assertEquals("ssf-abcd", ShareStore.getFixedHostLabel());
        assertEquals("ssf-abcd", prefs().getString("fixed_host_label", null));
    }
}
