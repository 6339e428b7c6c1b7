/*
 * Exercises upload requests from a browser client, both per file and for the whole request:
 * accept, reject, start, complete, fail, cancel, auto-receive, and how a request's status and
 * message are derived from its files. Each test starts with c1 scanned, and restarts show what was
 * saved.
 */
package com.evdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    @Before
    public void start() throws Exception {
        TestSupport.restart();
        TestSupport.scannedClient("c1");
    }

    /**
     * Sizes 10 and 20, so request-level totals come to 30.
     */
    private static UploadRequest twoFiles() {
        return ShareStore.createUploadRequest("c1", Arrays.asList(
                TestSupport.pendingFile("a.txt", 10), TestSupport.pendingFile("b.txt", 20)));
    }

    @Test
    public void peerUploadIsAcceptedPerFileSavedAndCleared() throws Exception {
        UploadRequest request = twoFiles();
        // Two files wait for per-file acceptance. A single file waits for the phone to confirm the
        // whole request instead.
        assertEquals("等待逐条接收", request.message);
        assertTrue(ShareStore.acceptUploadFile("c1", request.id, 0));
        assertTrue(ShareStore.rejectUploadFile("c1", request.id, 1));
        // File 0 is already accepted, so a reject of it fails.
        assertFalse(ShareStore.rejectUploadFile("c1", request.id, 0));
        ShareStore.markUploadFileStarted("c1", request.id, 0);
        assertEquals("uploading", request.status);
        // No saved type is given, so savedMimeType falls back to the file's own text/plain.
        ShareStore.markUploadFileCompleted("c1", request.id, 0, "content://saved/a", "", null);

        TestSupport.restart();
        UploadRequest saved = ShareStore.getUploadRequest("c1", request.id);
        assertEquals("completed", saved.status);
        // One file completed out of two. The rejected file still counts in the total.
        assertEquals("已接收 1/2", saved.message);
        assertEquals("content://saved/a", saved.files.get(0).fileUri);
        assertEquals("text/plain", saved.files.get(0).savedMimeType);
        // The rejected file is logged as a record with the phone's reject message.
        TransferRecord rejected = ShareStore.getRecords("c1").get(0);
        assertEquals("b.txt", rejected.fileName);
        assertEquals("手机拒绝接收", rejected.message);
        assertTrue(ShareStore.clearUploadRequest());
        assertNull(ShareStore.getUploadRequestForClient("c1"));
    }

    @Test
    public void requestLevelStartFailAndComplete() {
        UploadRequest failing = twoFiles();
        ShareStore.acceptUploadRequest("c1");
        ShareStore.markUploadStarted("c1", failing.id);
        ShareStore.markUploadFailed("c1", failing.id, "磁盘已满");
        assertEquals("failed", failing.status);
        // A request-level failure copies its message to every file, including file 1, which never
        // started.
        assertEquals("磁盘已满", failing.files.get(1).message);

        UploadRequest completing = twoFiles();
        ShareStore.acceptUploadRequest("c1");
        ShareStore.markUploadStarted("c1", completing.id);
        ShareStore.markUploadFileCompleted("c1", completing.id);
        assertEquals(1, completing.completedCount);
        // Each request-level completion counts one file. The second call reaches 2 of 2 and
        // completes the request.
        ShareStore.markUploadFileCompleted("c1", completing.id);
        assertEquals("completed", completing.status);
        assertEquals(2, completing.completedCount);
    }

    @Test
    public void cancelingIsFinalAndRejectingAllLeavesOneRecord() {
        UploadRequest request = twoFiles();
        assertTrue(ShareStore.cancelUploadFile("c1", request.id, 0, null));
        assertTrue(ShareStore.isUploadFileCanceled("c1", request.id, 0));
        assertFalse(ShareStore.isUploadCanceled("c1", request.id));
        // An empty message falls back to the default cancel text. The request counts as canceled
        // only after this call, not after file 0 alone was canceled.
        assertTrue(ShareStore.cancelUploadRequest("c1", request.id, ""));
        assertTrue(ShareStore.isUploadCanceled("c1", request.id));
        assertEquals("发送已取消", request.files.get(1).message);
        assertFalse(ShareStore.cancelUploadRequest("c1", request.id, null));
        // After a cancel, late failure and completion calls leave both the request and file 1
        // canceled.
        ShareStore.markUploadFailed("c1", request.id, "late");
        ShareStore.markUploadFileFailed("c1", request.id, 1, "late");
        ShareStore.markUploadFileCompleted("c1", request.id, 1, "content://late", null, null);
        ShareStore.markUploadFileCompleted("c1", request.id);
        assertEquals("canceled", request.status);
        assertEquals("canceled", request.files.get(1).status);

        UploadRequest rejected = twoFiles();
        ShareStore.rejectUploadRequest("c1");
        assertEquals("rejected", rejected.status);
        // The second reject finds nothing pending. The single record totals 10 + 20 = 30 bytes.
        ShareStore.rejectUploadRequest("c1");
        assertEquals(1, ShareStore.getRecords("c1").size());
        assertEquals(30L, ShareStore.getRecords("c1").get(0).size);
    }

    @Test
    public void autoReceiveAcceptsPendingFilesAndIsSaved() throws Exception {
        UploadRequest waiting = twoFiles();
        // Enabling auto-receive accepts the waiting request. Enabling it again reports no change,
        // and new requests arrive already accepted.
        assertTrue(ShareStore.setAutoReceiveEnabled("c1", true));
        assertEquals("accepted", waiting.status);
        assertFalse(ShareStore.setAutoReceiveEnabled("c1", true));
        assertEquals("accepted", twoFiles().status);

        TestSupport.restart();
        assertTrue(ShareStore.isAutoReceiveEnabled("c1"));
        ShareStore.setAutoReceiveEnabled("c1", false);
        UploadRequest later = twoFiles();
        // With auto-receive off there is nothing to accept, so the later request stays pending.
        assertFalse(ShareStore.acceptPendingUploadsIfAutoReceive("c1"));
        assertEquals("pending", later.status);
    }

    @Test
    public void requestStatusFollowsItsFiles() {
        // No files gives "failed". Otherwise the precedence is: any uploading, then any accepted,
        // then any pending, where a null status counts as pending, then any completed, then any
        // failed, then rejected over canceled.
        assertEquals("failed", status());
        assertEquals("uploading", status("completed", "uploading", "accepted", "pending"));
        assertEquals("accepted", status("completed", "accepted", "pending"));
        assertEquals("pending", status("completed", null, "failed"));
        assertEquals("completed", status("completed", "failed", "rejected"));
        assertEquals("failed", status("failed", "canceled"));
        assertEquals("canceled", status("canceled", "canceled"));
        assertEquals("rejected", status("canceled", "rejected"));
        UploadRequest single = new UploadRequest("r", Collections.singletonList(TestSupport.pendingFile("a", 1)));
        assertEquals("等待手机确认", single.message);
        // The passed status "failed", message "x" and count 0 are ignored. The values are derived
        // from the files: both completed gives 2 and the all-saved message.
        UploadRequest done = new UploadRequest("r", Arrays.asList(file("completed", 4), file("completed", 5)),
                1L, "failed", "x", 0);
        assertEquals("全部文件已保存", done.message);
        assertEquals(2, done.completedCount);
        // The total is 4 + 5 = 9 bytes. One file of unknown size (-1) makes the total -1.
        assertEquals(9L, done.totalSize());
        assertEquals(-1L, new UploadRequest("r", Arrays.asList(file("pending", 10), file("pending", -1))).totalSize());
    }

    private static UploadFileInfo file(String status, long size) {
        return new UploadFileInfo("f", "text/plain", size, status, "", "", "");
    }

    /**
     * Builds a request whose files have the given statuses and returns the status it derives.
     */
    private static String status(String... fileStatuses) {
        UploadFileInfo[] files = new UploadFileInfo[fileStatuses.length];
        for (int i = 0; i < files.length; i++) {
            files[i] = file(fileStatuses[i], 1);
        }
        return new UploadRequest("r", Arrays.asList(files)).status;
    }
}
