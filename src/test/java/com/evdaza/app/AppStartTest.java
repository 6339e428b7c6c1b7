/*
 * Checks that the application Robolectric builds from the manifest is App and that its onCreate
 * connects ShareStore to the "share_store" preferences. Consent set through ShareStore must land
 * there and survive a simulated restart.
 */
package com.evdaza.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void start() throws Exception {
        TestSupport.restart();
    }

    @Test
    public void appFromManifestInitialisesShareStore() throws Exception {
        // The cast fails if the manifest names another application class.
        App app = (App) RuntimeEnvironment.getApplication();
        assertFalse(ShareStore.hasPrivacyConsent());
        ShareStore.setPrivacyConsent(true);
        assertTrue(app.getSharedPreferences("share_store", Context.MODE_PRIVATE)
                .getBoolean("privacy_consented", false));
        TestSupport.restart();
        assertTrue(ShareStore.hasPrivacyConsent());
    }
}
