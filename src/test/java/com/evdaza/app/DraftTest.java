/*
 * Exercises the draft the phone offers a browser client: merging and saving it, tracking peer
 * views and downloads per file, removing parts, withdrawing, the pending draft kept from a share
 * until an approved client exists, and the one-day expiry applied at start. Restarts in the middle
 * of a test prove that a value was read back from saved preferences.
 */
package com.evdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DraftTest {
    @Before
    public void start() throws Exception {
        TestSupport.restart();
    }

    /**
     * Builds a draft with one 5-byte text/plain item per name, each at a content uri made from its
     * name. Passing no names gives an empty file list.
     */
    private static ShareDraft draft(String text, String... names) {
        SharedItem[] files = new SharedItem[names.length];
        for (int i = 0; i < names.length; i++) {
            files[i] = new SharedItem(Uri.parse("content://files/" + names[i]), names[i], "text/plain", 5, false, false);
        }
        return new ShareDraft(Arrays.asList(files), text);
    }

    @Test
    public void draftMergesTracksThePeerAndIsWithdrawn() throws Exception {
        TestSupport.scannedClient("c1");
        ShareStore.setCurrentDraft(draft("old", "a.txt"));
        // The second draft merges into the first instead of replacing it. The text becomes
        // "hello", a.txt stays at index 0 and b.txt is appended at index 1.
        ShareStore.setCurrentDraft(draft("hello", "b.txt"));
        assertEquals("ready", ShareStore.getDraftStatus("c1"));
        TestSupport.restart();
        ShareDraft saved = ShareStore.getCurrentDraft();
        assertEquals("hello", saved.text);
        assertEquals("b.txt", saved.files.get(1).displayName);

        ShareStore.markCurrentDraftFileViewed("c1", 0);
        assertEquals("对方已查阅", ShareStore.getCurrentDraft("c1").files.get(0).peerStatusLabel());
        // A download of file 1 alone keeps the status "ready". Only after both indexes 0 and 1 are
        // downloaded does it become "downloaded".
        ShareStore.markCurrentDraftFileDownloaded("c1", 1);
        assertEquals("ready", ShareStore.getDraftStatus("c1"));
        ShareStore.markCurrentDraftFilesDownloaded("c1", Arrays.asList(0, 1));
        assertEquals("downloaded", ShareStore.getDraftStatus("c1"));

        ShareStore.removeCurrentDraftText();
        // Index 7 is out of range and is ignored. Removing index 0 leaves b.txt as the only file,
        // now at index 0.
        ShareStore.removeCurrentDraftFiles(Arrays.asList(0, 7));
        TestSupport.restart();
        assertNull(ShareStore.getCurrentDraft().text);
        assertEquals(1, ShareStore.getCurrentDraft().files.size());
        assertEquals("b.txt", ShareStore.getCurrentDraft().files.get(0).displayName);
        ShareStore.withdrawCurrentDraft();
        TestSupport.restart();
        assertFalse(ShareStore.getCurrentDraft().hasFiles());

        // While c1 is offline, a new draft waits as "pending" until markDraftReady is called.
        ShareStore.markWebClientOffline("c1");
        ShareStore.setCurrentDraft(draft("later"));
        assertEquals("pending", ShareStore.getDraftStatus("c1"));
        ShareStore.markDraftReady("c1");
        assertEquals("ready", ShareStore.getDraftStatus("c1"));
        ShareStore.clearCurrentDraft();
        assertNull(ShareStore.getDraftStatus("c1"));
        assertFalse(ShareStore.getCurrentDraft("c1").hasText());
    }

    @Test
    public void sharedDraftWaitsThenMovesToAnApprovedClient() throws Exception {
        ShareStore.setPendingShareDraft(draft("shared", "a.txt"));
        TestSupport.restart();
        assertTrue(ShareStore.hasPendingShareDraft());
        ShareStore.requestWebClient("w", "PC", "127.0.0.2");
        // A browser that only asked for access and was never approved cannot take the shared
        // draft.
        assertFalse(ShareStore.movePendingShareDraftToClient("w"));
        TestSupport.scannedClient("c1");
        TestSupport.scannedClient("c2");
        assertTrue(ShareStore.movePendingShareDraftToClient("c1"));
        assertEquals("shared", ShareStore.getCurrentDraft().text);
        assertEquals("ready", ShareStore.getDraftStatus("c1"));
        // The first move used up the pending draft, so a second move finds nothing to move.
        assertFalse(ShareStore.movePendingShareDraftToClient("c1"));

        ShareStore.setPendingShareDraft(draft("again"));
        // Clearing the pending draft leaves the draft c1 already took untouched.
        ShareStore.clearPendingShareDraft();
        TestSupport.restart();
        assertFalse(ShareStore.hasPendingShareDraft());
        assertEquals("shared", ShareStore.getCurrentDraft("c1").text);
    }

    @Test
    public void draftsOlderThanADayAreDroppedAtStart() throws Exception {
        TestSupport.scannedClient("c1");
        ShareStore.setCurrentDraft(draft("expired"));
        ShareStore.setPendingShareDraft(draft("fresh"));
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("share_store", Context.MODE_PRIVATE);
        // One day plus one second ago, that is 86,400,000 + 1,000 ms before now, puts the value
        // just past the cut-off.
        long dayAgo = System.currentTimeMillis() - 24L * 60L * 60L * 1000L - 1000L;
        // Ages every client draft inside the saved conversation JSON. The pending draft keeps its
        // own fresh timestamp, so only the client draft expires.
        prefs.edit().putString("client_conversations", prefs.getString("client_conversations", "")
                .replaceAll("\"draftTimeMillis\":\\d+", "\"draftTimeMillis\":" + dayAgo)).commit();
        TestSupport.restart();
        assertFalse(ShareStore.getCurrentDraft("c1").hasText());
        assertTrue(ShareStore.hasPendingShareDraft());
        // The pending draft's timestamp lives in a separate key, so it is aged on its own.
        prefs.edit().putLong("pending_share_draft_time", dayAgo).commit();
        TestSupport.restart();
        assertFalse(ShareStore.hasPendingShareDraft());
    }
}
