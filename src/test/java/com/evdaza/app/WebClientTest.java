/*
 * Robolectric tests that drive ShareStore's client registry through browser approval and
 * rejection, scanned app clients, remote peers, list order, names, selection, online state and
 * merging by device key. Each test begins after TestSupport.restart() in start(). Several tests
 * call restart() again partway through, then check which entries, flags and selection are still
 * reported afterwards.
 */
package com.evdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebClientTest {
    @Before
    public void start() throws Exception {
        TestSupport.restart();
    }

    /**
     * Copies ids in the order getApprovedWebClients() returns them, so tests can compare list
     * order directly against List.of(...).
     */
    private static List<String> approvedIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (WebClientSession session : ShareStore.getApprovedWebClients()) {
            ids.add(session.id);
        }
        return ids;
    }

    @Test
    public void browserAsksPhoneApprovesScanAndRemotePeerJoin() throws Exception {
        // A one-element array lets the lambda increment a counter, since captured locals must be
        // effectively final.
        int[] events = new int[1];
        ShareStore.setWebClientConnectionHook(() -> events[0]++);
        WebClientSession asked = ShareStore.requestWebClient("w1", "Office PC", "127.0.0.2", "dev-1");
        assertTrue(asked.isPending());
        assertSame(asked, ShareStore.getPendingWebClient());
        assertFalse(ShareStore.isWebClientApproved("w1"));
        ShareStore.approveWebClient("w1");
        assertTrue(ShareStore.isWebClientApproved("w1"));
        assertEquals("w1", ShareStore.getWebClientConnectionEventId());
        assertFalse(ShareStore.isWebClientConnectionEventScanned());
        assertEquals(1, events[0]);
        // The key is passed with surrounding spaces, so this lookup only matches if device keys
        // are trimmed before comparing.
        assertSame(asked, ShareStore.peekWebClientByDeviceKey(" dev-1 "));

        ShareStore.requestWebClient("w2", "Other", "127.0.0.3");
        ShareStore.rejectWebClient("w2");
        assertNull(ShareStore.getPendingWebClient());

        // A scanned approval counts as the second connection event and marks that event as
        // scanned, unlike the plain approveWebClient above.
        WebClientSession scanned = ShareStore.approveScannedWebClient("a1", "Pixel", "127.0.0.4", "app:p1");
        assertTrue(ShareStore.isWebClientConnectionEventScanned());
        assertTrue(ShareStore.getWebClientConnectionEventAt() > 0L);
        assertEquals(2, events[0]);
        assertSame(scanned, ShareStore.getRecentScannedAppClientByIp("127.0.0.4"));
        assertNull(ShareStore.getRecentScannedAppClientByIp("127.0.0.5"));
        // Clearing the hook means the remote peer and later calls no longer touch the counter.
        ShareStore.setWebClientConnectionHook(null);

        WebClientSession remote = ShareStore.addOrUpdateRemotePeer("r1", "Tablet", "http://localhost:8080");
        assertEquals("remote:r1", remote.deviceKey);
        assertTrue(remote.isApproved());

        // peekWebClient must return lastSeenAt unchanged (1), while getWebClient must refresh it
        // to something later.
        asked.lastSeenAt = 1L;
        assertEquals(1L, ShareStore.peekWebClient("w1").lastSeenAt);
        assertTrue(ShareStore.getWebClient("w1").lastSeenAt > 1L);

        // After the restart, approved w1 and remote r1 are still found, rejected w2 is gone, and
        // the selection is a1, the last client approved.
        TestSupport.restart();
        assertEquals("w1", ShareStore.getWebClientByDeviceKey("dev-1").id);
        assertNull(ShareStore.peekWebClient("w2"));
        assertEquals("http://localhost:8080", ShareStore.peekWebClient("r1").remoteUrl);
        assertEquals("a1", ShareStore.getSelectedWebClientId());
    }

    @Test
    public void clientListOrderNamesSelectionAndOnlineState() throws Exception {
        TestSupport.scannedClient("a");
        TestSupport.scannedClient("b");
        TestSupport.scannedClient("c");
        // Scanned clients come out newest first: c, b, a.
        assertEquals(List.of("c", "b", "a"), approvedIds());
        assertTrue(ShareStore.setWebClientPinned("a", true));
        assertEquals(List.of("a", "c", "b"), approvedIds());
        // With a pinned at the top, moving b up by 3 leaves it just below a, and moving a up fails
        // because it is already first.
        assertTrue(ShareStore.moveWebClient("b", -3));
        assertFalse(ShareStore.moveWebClient("a", -1));
        assertEquals(List.of("a", "b", "c"), approvedIds());
        // The remark is trimmed, and the name loses its bracketed suffix when displayed.
        assertTrue(ShareStore.setWebClientRemark("b", " 我的电脑\n"));
        assertTrue(ShareStore.setWebClientName("c", "📱 iPhone (客户端)"));
        assertEquals("我的电脑", ShareStore.peekWebClient("b").displayName());
        assertEquals("📱 iPhone", ShareStore.peekWebClient("c").displayName());

        assertTrue(ShareStore.setSelectedWebClient("b"));
        assertEquals("b", ShareStore.getActiveWebClient().id);
        assertTrue(ShareStore.hasOnlineWebClient());
        // Marking the only selected client offline drops hasOnlineWebClient, and markWebClientSeen
        // brings it back.
        ShareStore.markWebClientOffline("b");
        assertFalse(ShareStore.hasOnlineWebClient());
        ShareStore.markWebClientSeen("b");
        assertTrue(ShareStore.isWebClientOnline(ShareStore.peekWebClient("b")));
        // A message from a raises attention for a only.
        ShareStore.addTextMessage("a", "hi");
        assertTrue(ShareStore.hasClientAttention("a"));
        assertFalse(ShareStore.hasClientAttention("b"));

        TestSupport.restart();
        assertEquals(List.of("a", "b", "c"), approvedIds());
        assertTrue(ShareStore.peekWebClient("a").pinned);
        assertEquals("我的电脑", ShareStore.peekWebClient("b").remark);
        assertEquals("b", ShareStore.getSelectedWebClient().id);
        assertTrue(ShareStore.hasOnlineWebClient());
        // Removing the selected client still leaves some client selected; clearing everything and
        // restarting leaves none.
        assertTrue(ShareStore.removeWebClient("b"));
        assertNotNull(ShareStore.getSelectedWebClient());
        ShareStore.clearWebClients();
        TestSupport.restart();
        assertTrue(ShareStore.getApprovedWebClients().isEmpty());
        assertNull(ShareStore.getSelectedWebClient());
    }

    @Test
    public void requestFindsKnownDeviceAndItsHistoryFollows() {
        WebClientSession known = TestSupport.scannedClient("c1");
        ShareStore.addTextMessage("c1-new", "sent before the new id was known");
        // The new id carries a device key that must match the scanned c1, so the existing session
        // is returned, its IP is updated, and the message stored under c1-new is counted under c1.
        assertSame(known, ShareStore.requestWebClient("c1-new", "PC", "127.0.0.9", "key-c1"));
        assertEquals("127.0.0.9", known.ipAddress);
        assertEquals(1, ShareStore.getTextMessages("c1").size());

        // Requests without a key are matched by name and IP, so n2 reuses n1's pending session;
        // once that is rejected, n3 gets a fresh pending one.
        WebClientSession keyless = ShareStore.requestWebClient("n1", "Laptop", "127.0.0.2");
        assertSame(keyless, ShareStore.requestWebClient("n1", "Laptop", "127.0.0.2"));
        assertSame(keyless, ShareStore.requestWebClient("n2", "Laptop", "127.0.0.2"));
        ShareStore.rejectWebClient("n1");
        assertTrue(ShareStore.requestWebClient("n3", "Laptop", "127.0.0.2").isPending());

        // 13 h = 13 × 3,600,000 = 46,800,000 ms ago, which is old enough for the pending keyless
        // entry to vanish, while the approved c1 with the same age stays.
        keyless.lastSeenAt = System.currentTimeMillis() - 13L * 60L * 60L * 1000L;
        known.lastSeenAt = keyless.lastSeenAt;
        assertNull(ShareStore.peekWebClient("n1"));
        assertSame(known, ShareStore.peekWebClient("c1"));
    }

    @Test
    public void entriesSharingADeviceKeyAreMergedIntoOne() {
        WebClientSession primary = ShareStore.requestWebClient("a", "Desk", "127.0.0.2");
        ShareStore.approveWebClient("a");
        TestSupport.scannedClient("b");
        ShareStore.setWebClientPinned("b", true);
        ShareStore.setWebClientRemark("b", "书房");
        ShareStore.addTextMessage("b", "from b");
        // Re-requesting a with b's key merges b into a, moving its pin, remark and messages, and
        // leaves a selected.
        assertSame(primary, ShareStore.requestWebClient("a", "Desk", "127.0.0.2", "key-b"));
        assertNull(ShareStore.peekWebClient("b"));
        assertTrue(primary.pinned);
        assertEquals("书房", primary.remark);
        assertEquals("a", ShareStore.getSelectedWebClientId());
        assertEquals("from b", ShareStore.getLatestTextMessage("a").content);
    }

    @Test
    public void lostSelectionGoesToPinnedThenLatestSeen() {
        WebClientSession a = TestSupport.scannedClient("a");
        WebClientSession b = TestSupport.scannedClient("b");
        TestSupport.scannedClient("c");
        WebClientSession d = TestSupport.scannedClient("d");
        ShareStore.setSelectedWebClient("c");
        ShareStore.setWebClientPinned("a", true);
        // d has been seen later than a, yet the pinned a must win when selection c is removed.
        a.lastSeenAt = 1L;
        d.lastSeenAt = 2L;
        ShareStore.removeWebClient("c");
        assertEquals("a", ShareStore.getSelectedWebClientId());
        // With a gone, b wins over d, because d's forced lastSeenAt of 2 is older than b's.
        ShareStore.removeWebClient("a");
        assertSame(b, ShareStore.getSelectedWebClient());
    }

    @Test
    public void deviceNamesIconsAndDisplayNames() {
        // Leading emoji, both fullwidth and ASCII bracketed suffixes, and the trailing newline are
        // all stripped.
        assertEquals("Pixel", WebClientSession.cleanDeviceName("📱💻 Pixel（客户端）(服务端)\n"));
        assertEquals("📱", new WebClientSession("x", "My iPhone", "").deviceIcon());
        // An id starting with app- yields the phone icon even for a desk-like name.
        assertEquals("📱", new WebClientSession("app-1", "Desk", "").deviceIcon());
        WebClientSession desk = new WebClientSession("x", "💻", "");
        // A name that is only an icon falls back to the icon plus a default label, and a blank
        // remark does not override it.
        assertEquals("💻 对方设备", desk.deviceName());
        desk.remark = "  ";
        assertEquals("💻 对方设备", desk.displayName());
    }
}
