/*
 * Covers ShareStore's chat history: transfer records, texts from the computer, texts sent from the
 * phone, the combined timeline in its phone and web forms, removal from that timeline, clearing by
 * side, and the caps on stored history. Setup approves c2 and then c1, so c1 ends up selected, and
 * calls without a client id act on it. Restarts confirm what was persisted.
 */
package com.evdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    @Before
    public void start() throws Exception {
        TestSupport.restart();
        TestSupport.scannedClient("c2");
        TestSupport.scannedClient("c1");
    }

    /**
     * A successful incoming record of 3 bytes with a saved content uri, the kind that
     * getLatestUploadRecord returns.
     */
    private static TransferRecord received(String name, long time) {
        return new TransferRecord("对方到本机", name, 3, true, "已保存", time, "content://saved/" + name, "text/plain");
    }

    private static List<String> ids(List<ChatMessage> messages) {
        ArrayList<String> ids = new ArrayList<>();
        for (ChatMessage message : messages) {
            ids.add(message.id);
        }
        return ids;
    }

    @Test
    public void recordsAreNewestFirstWithTheLatestReceivedFile() throws Exception {
        ShareStore.addRecord(received("old.txt", 1000L));
        ShareStore.addRecord(received("new.txt", 2000L));
        ShareStore.addRecord(new TransferRecord("本机到对方", "sent.txt", 1, true, "已发送"));
        // The record added last, at the current time, comes first. The latest upload ignores the
        // outgoing sent.txt and picks new.txt (time 2000) over old.txt (time 1000).
        assertEquals("sent.txt", ShareStore.getRecords().get(0).fileName);
        assertEquals("new.txt", ShareStore.getLatestUploadRecord().fileName);
        TestSupport.restart();
        assertEquals(3, ShareStore.getRecords("c1").size());
        assertEquals("content://saved/new.txt", ShareStore.getLatestUploadRecord("c1").fileUri);
        ShareStore.clearRecords();
        TestSupport.restart();
        assertTrue(ShareStore.getRecords().isEmpty());
        assertNull(ShareStore.getLatestUploadRecord());
    }

    @Test
    public void computerTextsAreDeduplicatedAndMarkUnread() throws Exception {
        ShareStore.addTextMessage("hello");
        ShareStore.addTextMessage("c2", "elsewhere");
        // Text for the selected client c1 raises no flag, while text for c2, which is not
        // selected, marks c2 for attention.
        assertFalse(ShareStore.hasClientAttention("c1"));
        assertTrue(ShareStore.hasClientAttention("c2"));
        // Remote ids are trimmed, so " m1 " and "m1" are the same id and the second add returns
        // false. Blank content is refused.
        assertTrue(ShareStore.addRemoteTextMessageIfAbsent("c1", " m1 ", "remote", 500L));
        assertFalse(ShareStore.addRemoteTextMessageIfAbsent("c1", "m1", "again", 600L));
        assertFalse(ShareStore.addRemoteTextMessageIfAbsent("c1", "m2", " ", 600L));
        // Newest first: "hello", stamped now, comes before the remote text dated 500 ms.
        assertEquals("remote:m1", ShareStore.getTextMessages().get(1).id);
        TestSupport.restart();
        // The duplicate check still holds after a restart, so the seen ids are persisted.
        assertFalse(ShareStore.addRemoteTextMessageIfAbsent("c1", "m1", "remote", 500L));
        TextMessage latest = ShareStore.getLatestTextMessage();
        assertEquals("hello", latest.content);
        ShareStore.removeTextMessages(Collections.singletonList(latest.id));
        assertEquals("remote", ShareStore.getLatestTextMessage("c1").content);
        ShareStore.clearTextMessages();
        TestSupport.restart();
        // Clearing acts only on the selected client c1. The text added for c2 remains.
        assertTrue(ShareStore.getTextMessages("c1").isEmpty());
        assertEquals(1, ShareStore.getTextMessages("c2").size());
    }

    @Test
    public void phoneTextsAreSentFailedRetriedAndConfirmedOnce() throws Exception {
        TextMessage sent = ShareStore.addPhoneTextMessage("hello");
        TextMessage failed = ShareStore.addPhoneTextMessage("oops", false);
        assertTrue(failed.isFailed());
        assertSame(failed, ShareStore.getLatestPhoneTextMessage());
        assertSame(sent, ShareStore.getLatestSentPhoneTextMessage());
        // Only the sent text writes a record. The failed one adds the second record only once its
        // retry succeeds.
        assertEquals(1, ShareStore.getRecords().size());
        assertTrue(ShareStore.retryPhoneTextMessage(failed.id));
        assertTrue(failed.isSent());
        assertEquals(2, ShareStore.getRecords().size());
        ShareStore.markPhoneTextMessageStatus("c1", failed.id, true);
        // Confirming a text that is already sent adds no further record.
        assertEquals(2, ShareStore.getRecords().size());
        ShareStore.markPhoneTextMessageStatus("c1", sent.id, false);
        TestSupport.restart();
        // Newest first puts "hello" at index 1. After it is marked failed, the latest sent text
        // becomes "oops".
        assertTrue(ShareStore.getPhoneTextMessages().get(1).isFailed());
        assertEquals("oops", ShareStore.getLatestSentPhoneTextMessage("c1").content);
        assertEquals("本机文本", ShareStore.getRecords().get(0).direction);

        ShareStore.markWebClientOffline("c1");
        // A retry toward an offline client returns false and the text stays failed.
        assertFalse(ShareStore.retryPhoneTextMessage(failed.id));
        assertTrue(ShareStore.getLatestPhoneTextMessage("c1").isFailed());
        ShareStore.removePhoneTextMessages(Collections.singletonList(failed.id));
        assertEquals(1, ShareStore.getPhoneTextMessages("c1").size());
        ShareStore.clearPhoneTextMessages();
        TestSupport.restart();
        assertNull(ShareStore.getLatestPhoneTextMessage("c1"));
    }

    @Test
    public void chatTimelineForPhoneAndWebAndRemovingFromIt() {
        ShareStore.addRecord(new TransferRecord("本机到对方", "a.txt", 1, true, "已发送", 1000L));
        ShareStore.addTextMessage("from pc");
        ShareStore.addPhoneTextMessage("from phone");
        ShareStore.addPhoneTextMessage("not sent", false);
        ShareStore.setCurrentDraft(new ShareDraft(Collections.singletonList(new SharedItem(
                Uri.parse("content://files/p"), "p.png", "image/png", 9, true, false)), "draft"));
        UploadRequest upload = ShareStore.createUploadRequest(
                Collections.singletonList(TestSupport.pendingFile("u.txt", 2)));
        List<ChatMessage> phone = ShareStore.getChatMessages();
        // Seven entries: the record, the computer text, two phone texts, the draft text, the draft
        // file and the upload file. The web view for c1 has one entry fewer.
        assertEquals(7, phone.size());
        // The record is dated long before every other entry, so it comes first. Its id joins "r",
        // the time, the direction and the file name.
        assertEquals("r:1000:本机到对方:a.txt", phone.get(0).id);
        assertTrue(ids(phone).containsAll(List.of("dt", "df:0", "upload:" + upload.id + ":0")));
        assertEquals("对方已查阅", phone.get(ids(phone).indexOf("df:0")).status);
        List<ChatMessage> web = ShareStore.getChatMessagesForWeb("c1");
        assertEquals(6, web.size());
        assertEquals("已查阅", web.get(ids(web).indexOf("df:0")).status);

        ShareStore.removeChatMessages(ids(phone));
        assertTrue(ShareStore.getChatMessages().isEmpty());
    }

    @Test
    public void removingFromTheTimelineKeepsUploadsInProgressAndDraftIndexes() {
        UploadRequest running = ShareStore.createUploadRequest(
                Collections.singletonList(TestSupport.pendingFile("r.txt", 1)));
        ShareStore.acceptUploadFile(running.id, 0);
        ShareStore.markUploadFileStarted("c1", running.id, 0);
        ShareStore.addRecord(received("r.txt", System.currentTimeMillis()));
        UploadRequest waiting = ShareStore.createUploadRequest(
                Collections.singletonList(TestSupport.pendingFile("w.txt", 1)));
        assertEquals(2, ShareStore.getChatMessages().size());
        ShareStore.setCurrentDraft(new ShareDraft(List.of(
                new SharedItem(Uri.parse("content://files/a"), "a", "text/plain", 1, false, false),
                new SharedItem(Uri.parse("content://files/b"), "b", "text/plain", 1, false, false)), "text"));
        // The upload whose file has already started is kept, while the waiting one is dropped.
        // "df:x" has no numeric index and is ignored. "df:1" removes only b, so a stays at index
        // 0.
        ShareStore.removeChatMessages(List.of("upload:" + running.id + ":0", "upload:" + waiting.id + ":0",
                "dt", "df:1", "df:x"));
        assertSame(running, ShareStore.getUploadRequest(running.id));
        assertNull(ShareStore.getUploadRequest(waiting.id));
        assertNull(ShareStore.getCurrentDraft().text);
        assertEquals("a", ShareStore.getCurrentDraft().files.get(0).displayName);
        assertEquals(1, ShareStore.getCurrentDraft().files.size());
    }

    @Test
    public void chatHistoryIsClearedWholeOrBySide() throws Exception {
        ShareStore.setAutoReceiveEnabled("c1", true);
        ShareStore.addPhoneTextMessage("mine");
        ShareStore.addRecord(new TransferRecord("本机到对方", "out.txt", 1, true, "已发送"));
        ShareStore.addRecord(received("in.txt", 1000L));
        ShareStore.addTextMessage("theirs");
        ShareStore.createUploadRequest(Collections.singletonList(TestSupport.pendingFile("u.txt", 1)));
        ShareStore.setCurrentDraft(new ShareDraft(null, "draft"));
        // Clearing the local side drops phone texts, the draft text and outgoing records. Computer
        // texts and incoming records stay.
        ShareStore.clearLocalSideChatHistory();
        TestSupport.restart();
        assertTrue(ShareStore.getPhoneTextMessages().isEmpty());
        assertFalse(ShareStore.getCurrentDraft().hasText());
        assertEquals(1, ShareStore.getTextMessages().size());
        assertEquals("in.txt", ShareStore.getLatestUploadRecord().fileName);
        for (TransferRecord record : ShareStore.getRecords()) {
            assertFalse("本机到对方".equals(record.direction));
        }

        // Clearing the peer side drops computer texts, the upload request and incoming records.
        ShareStore.clearPeerSideChatHistory("c1");
        assertTrue(ShareStore.getTextMessages().isEmpty());
        assertNull(ShareStore.getUploadRequest());
        assertNull(ShareStore.getLatestUploadRecord());
        ShareStore.addTextMessage("new");
        ShareStore.clearChatHistory();
        TestSupport.restart();
        assertTrue(ShareStore.getChatMessages().isEmpty());
        assertTrue(ShareStore.getRecords().isEmpty());
        // A full clear empties the timeline and the records but keeps the auto-receive setting.
        assertTrue(ShareStore.isAutoReceiveEnabled("c1"));
    }

    @Test
    public void recordsAndTextsAreCapped() throws Exception {
        // Writes 31 of each. Records carry times 1 to 31, so the oldest one is the first to be
        // dropped.
        for (int i = 1; i <= 31; i++) {
            ShareStore.addRecord(received("f" + i, i));
            ShareStore.addTextMessage("t" + i);
            ShareStore.addPhoneTextMessage("p" + i, false);
        }
        TestSupport.restart();
        assertEquals(30, ShareStore.getRecords().size());
        // Records are capped at 30: f1 is dropped and f2, the oldest kept, sits last at index 29.
        assertEquals("f2", ShareStore.getRecords().get(29).fileName);
        assertEquals(20, ShareStore.getTextMessages().size());
        // Texts are capped at 20: t1 to t11 are dropped, and t12, the oldest kept, sits last.
        assertEquals("t12", ShareStore.getTextMessages().get(19).content);
        assertEquals(20, ShareStore.getPhoneTextMessages().size());
    }
}
