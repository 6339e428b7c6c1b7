package com.evdaza.app;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/**
 * ShareStore keeps its state for the life of the class loader, which Robolectric reuses from
 * test to test, and init acts once. Clearing its context and starting the app again stands for a
 * restart: the fresh init reads back only what was saved.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void restart() throws Exception {
        Field context = ShareStore.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, null);
        RuntimeEnvironment.getApplication().onCreate();
    }

    /** A browser that scanned the phone's code: approved, selected and online. */
    static WebClientSession scannedClient(String id) {
        return ShareStore.approveScannedWebClient(id, "PC " + id, "127.0.0.1", "key-" + id);
    }

    static UploadFileInfo pendingFile(String name, long size) {
        return new UploadFileInfo(name, "text/plain", size, "pending", "", "", "");
    }
}
