/*
 * Keeps the app's sharing state in static fields and mirrors it as JSON into one private
 * SharedPreferences file. That state covers paired web client sessions, a conversation per client
 * (draft, transfer records, texts in both directions, incoming upload requests), a draft received
 * before any client is chosen, and a few settings. Every public entry point is static
 * synchronized, so the ShareStore class lock guards all fields. init must run before anything is
 * persisted; until then every save helper returns early and state lives only in memory. Overloads
 * without a client id resolve their target through getSelectedWebClient, which may itself choose
 * and save a selection, and a null or empty id routes to one fallback conversation that is merged
 * into the next selected client.
 */
package com.evdaza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cannot be instantiated. The class object is the monitor for every synchronized static method and
 * for the explicit synchronized block in getCustomDownloadTreeUri, so all of them exclude one
 * another.
 */
final class ShareStore {
    /**
     * Values of ClientConversation.draftStatus. Pending means the draft went to an approved client
     * that was not seen in the last two minutes. Ready means that client is online. Downloaded is
     * set once every draft file is marked downloaded by the peer. A null status means none of
     * these applies.
     */
    static final String DRAFT_STATUS_PENDING = "pending";
    static final String DRAFT_STATUS_READY = "ready";
    static final String DRAFT_STATUS_DOWNLOADED = "downloaded";
    /**
     * Every key below lives in this one private preferences file. KEY_RECORDS, KEY_TEXT_MESSAGES
     * and KEY_PHONE_TEXT_MESSAGES are read only by the migration from the older
     * single-conversation layout, and are never written here.
     */
    private static final String PREFS_NAME = "share_store";
    private static final String KEY_SELECTED_WEB_CLIENT_ID = "selected_web_client_id";
    private static final String KEY_CLIENT_CONVERSATIONS = "client_conversations";
    private static final String KEY_RECORDS = "records";
    private static final String KEY_TEXT_MESSAGES = "text_messages";
    private static final String KEY_PHONE_TEXT_MESSAGES = "phone_text_messages";
    private static final String KEY_DOWNLOAD_TREE_URI = "download_tree_uri";
    private static final String KEY_DOWNLOAD_TREE_LABEL = "download_tree_label";
    private static final String KEY_WEB_DAV_ENABLED = "web_dav_enabled";
    private static final String KEY_AUTO_CLOSE_MINUTES = "auto_close_minutes";
    /**
     * The pending share draft is stored under its own pair of keys. savePendingShareDraft removes
     * both keys together whenever the draft has neither files nor text.
     */
    private static final String KEY_PENDING_SHARE_DRAFT = "pending_share_draft";
    private static final String KEY_PENDING_SHARE_DRAFT_TIME = "pending_share_draft_time";
    private static final String DEFAULT_DOWNLOAD_DIR_LABEL = "Download/随手发";
    /**
     * Zero turns auto-close off. It is also the value that loadAutoCloseMinutes and
     * setAutoCloseMinutes fall back to when a negative value is read or passed in.
     */
    private static final int DEFAULT_AUTO_CLOSE_MINUTES = 0;
    private static final String KEY_FIXED_HOST_LABEL = "fixed_host_label";
    private static final String KEY_WEB_CLIENTS = "web_clients";
    private static final String KEY_PRIVACY_CONSENTED = "privacy_consented";
    private static final String KEY_CONNECTION_GUIDE_SEEN = "connection_guide_seen";

    /**
     * Everything exchanged with one web client. The records, textMessages and phoneTextMessages
     * lists are kept newest first and capped. uploadRequests is kept oldest first by createdAt
     * whenever merges sort it. Instances are serialized one map entry at a time by
     * saveConversations.
     */
    private static final class ClientConversation {
        ShareDraft currentDraft = ShareDraft.empty();
        /**
         * Time the draft last changed, or zero when there is none. cleanupExpiredDrafts compares
         * it against DRAFT_TTL_MS. getChatMessages uses it to place the draft in the timeline.
         */
        long draftTimeMillis;
        String draftStatus;
        final ArrayList<TransferRecord> records = new ArrayList<>();
        final ArrayList<TextMessage> textMessages = new ArrayList<>();
        final ArrayList<TextMessage> phoneTextMessages = new ArrayList<>();
        final ArrayList<UploadRequest> uploadRequests = new ArrayList<>();
        /**
         * Raised when content arrives for a client other than the selected one. Cleared by
         * selecting the client or by clearing its history. It is not part of the saved JSON, so it
         * resets after a restart.
         */
        boolean unread;
        boolean autoReceiveEnabled;

        /**
         * A draft counts only when it has files or text. An empty ShareDraft object and a null one
         * are treated alike.
         */
        boolean hasDraft() {
            return currentDraft != null && (currentDraft.hasFiles() || currentDraft.hasText());
        }

        /**
         * The merge helpers use this test: a source conversation with nothing in it is dropped
         * without touching the target.
         */
        boolean isEmpty() {
            return !hasDraft()
                    && draftStatus == null
                    && records.isEmpty()
                    && textMessages.isEmpty()
                    && phoneTextMessages.isEmpty()
                    && uploadRequests.isEmpty()
                    && !unread
                    && !autoReceiveEnabled;
        }

        /**
         * Resets every field in place. The final lists are emptied rather than replaced, so any
         * reference to them held inside this class stays valid.
         */
        void clear() {
            currentDraft = ShareDraft.empty();
            draftTimeMillis = 0L;
            draftStatus = null;
            records.clear();
            textMessages.clear();
            phoneTextMessages.clear();
            uploadRequests.clear();
            unread = false;
            autoReceiveEnabled = false;
        }
    }

    /**
     * Application context recorded by init. While it is null, every load and save helper returns
     * without touching preferences.
     */
    private static Context appContext;
    /**
     * Conversation used by conversationFor for a null or empty client id. saveConversations never
     * writes it, so its content survives only in memory until mergeFallbackConversationInto moves
     * it into a selected client.
     */
    private static final ClientConversation fallbackConversation = new ClientConversation();
    /**
     * Keyed by client id. ensureConversation creates entries lazily, so entries may exist for ids
     * that have no session, including ids passed to read-only getters.
     */
    private static final HashMap<String, ClientConversation> conversations = new HashMap<>();
    /**
     * Stored order matters. setWebClientPinned keeps pinned clients ahead of unpinned ones,
     * moveWebClient swaps entries inside the list, and trimWebClients drops entries from the tail.
     */
    private static final ArrayList<WebClientSession> webClients = new ArrayList<>();
    /**
     * Draft held apart from every conversation until movePendingShareDraftToClient hands it to an
     * approved client.
     */
    private static ShareDraft pendingShareDraft = ShareDraft.empty();
    private static long pendingShareDraftTimeMillis;
    /**
     * Persisted id of the chosen client. It may name a session that was removed or is no longer
     * approved, so readers go through getSelectedWebClient, which checks the id and falls back to
     * another client.
     */
    private static String selectedWebClientId;
    private static String customDownloadTreeUri;
    private static String customDownloadDirLabel;
    private static boolean webDavEnabled;
    /**
     * Hotspot details live only in memory. No preference key exists for them, so they are empty
     * again after a process restart.
     */
    private static String faceToFaceHotspotSsid = "";
    private static String faceToFaceHotspotPassphrase = "";
    private static int autoCloseMinutes = DEFAULT_AUTO_CLOSE_MINUTES;
    /**
     * Starts at class load, so the auto-close idle time is measured from the first use of the
     * class even before any activity is recorded.
     */
    private static long lastConnectionActivityAt = System.currentTimeMillis();
    private static String fixedHostLabel;
    /**
     * The last connection event's client id, time and scan flag. Only markWebClientConnectionEvent
     * overwrites them, and they are never persisted.
     */
    private static String lastWebClientConnectionEventId = "";
    private static long lastWebClientConnectionEventAt = 0L;
    private static boolean lastWebClientConnectionEventScanned = false;
    private static Runnable webClientConnectionHook;
    /**
     * Caps on each conversation's lists and on the session list. Additions go to the front and
     * trimming removes from the end, so the oldest entries are dropped first.
     */
    private static final int MAX_RECORDS = 30;
    private static final int MAX_TEXT_MESSAGES = 20;
    private static final int MAX_PHONE_TEXTS = 20;
    private static final int MAX_WEB_CLIENTS = 10;
    /**
     * 24 hours, or 86,400,000 ms: older drafts are discarded during init. WEB_CLIENT_TTL_MS is 12
     * hours, after which non-approved sessions are purged. WEB_CLIENT_ACTIVE_MS is the two-minute
     * window in which a client counts as online.
     */
    private static final long DRAFT_TTL_MS = 24L * 60L * 60L * 1000L;
    private static final long WEB_CLIENT_TTL_MS = 12L * 60L * 60L * 1000L;
    private static final long WEB_CLIENT_ACTIVE_MS = 120_000L;

    private ShareStore() {
    }

    /**
     * Only the first call has any effect; later calls return at once even with another context.
     * The load order matters. Sessions load first because loadConversations and the legacy
     * migration ask getSelectedWebClient for a target. The pending draft loads before
     * cleanupExpiredDrafts, which checks its timestamp. getApplicationContext returns the
     * process-wide context rather than the caller's.
     */
    static synchronized void init(Context context) {
        if (appContext != null) {
            return;
        }
        appContext = context.getApplicationContext();
        loadWebClients();
        loadSelectedWebClientId();
        loadConversations();
        loadPendingShareDraft();
        cleanupExpiredDrafts();
        loadDownloadDir();
        loadWebDavEnabled();
        loadFixedHostLabel();
        loadAutoCloseMinutes();
    }

    /**
     * Read from preferences on every call rather than cached. Before init it reports false.
     */
    static synchronized boolean hasSeenConnectionGuide() {
        if (appContext == null) {
            return false;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_CONNECTION_GUIDE_SEEN, false);
    }

    /**
     * apply writes in the background. Before init the flag is not stored at all.
     */
    static synchronized void markConnectionGuideSeen() {
        if (appContext == null) {
            return;
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_CONNECTION_GUIDE_SEEN, true)
                .apply();
    }

    /**
     * Same pattern as the connection-guide flag: it reports false before init and is otherwise
     * read from preferences each time.
     */
    static synchronized boolean hasPrivacyConsent() {
        if (appContext == null) {
            return false;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_PRIVACY_CONSENTED, false);
    }

    static synchronized void setPrivacyConsent(boolean consented) {
        if (appContext == null) {
            return;
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_PRIVACY_CONSENTED, consented)
                .apply();
    }

    /**
     * Adds to the selected conversation's draft through mergeDraft instead of replacing it: files
     * accumulate and any new text replaces the old. A null or empty argument leaves the content
     * unchanged but refreshes its timestamp. The status is then derived from the merged result. No
     * content gives time 0 and a null status. With an approved selected client the status is ready
     * if that client is online, pending if not. Without one it stays null.
     */
    static synchronized void setCurrentDraft(ShareDraft draft) {
        ClientConversation clientConversation = conversationFor(selectedClientIdOrNull());
        clientConversation.currentDraft = mergeDraft(clientConversation.currentDraft, draft);
        clientConversation.draftTimeMillis = clientConversation.hasDraft() ? System.currentTimeMillis() : 0L;
        if (clientConversation.hasDraft()) {
            clientConversation.draftStatus = null;
            WebClientSession session = findWebClient(selectedClientIdOrNull());
            if (session != null && session.isApproved()) {
                clientConversation.draftStatus = isWebClientOnline(session) ? DRAFT_STATUS_READY : DRAFT_STATUS_PENDING;
            }
        } else {
            clientConversation.draftStatus = null;
        }
        touchConnectionActivity();
        saveConversations();
    }

    /**
     * Replaces the pending draft rather than merging into it. The timestamp is set only when the
     * new draft has files or text, and savePendingShareDraft deletes both keys otherwise.
     */
    static synchronized void setPendingShareDraft(ShareDraft draft) {
        pendingShareDraft = draft == null ? ShareDraft.empty() : draft;
        pendingShareDraftTimeMillis = hasPendingShareDraft() ? System.currentTimeMillis() : 0L;
        touchConnectionActivity();
        savePendingShareDraft();
    }

    static synchronized ShareDraft getPendingShareDraft() {
        return pendingShareDraft == null ? ShareDraft.empty() : pendingShareDraft;
    }

    /**
     * Reads through getPendingShareDraft, so a null field counts as empty.
     */
    static synchronized boolean hasPendingShareDraft() {
        ShareDraft draft = getPendingShareDraft();
        return draft.hasFiles() || draft.hasText();
    }

    static synchronized void clearPendingShareDraft() {
        pendingShareDraft = ShareDraft.empty();
        pendingShareDraftTimeMillis = 0L;
        touchConnectionActivity();
        savePendingShareDraft();
    }

    /**
     * Returns false and changes nothing when the pending draft is empty or the target is unknown
     * or not approved. On success the draft is appended to that client's current draft and the
     * pending draft is emptied. The client also becomes the selection, which folds any fallback
     * conversation into it.
     */
    static synchronized boolean movePendingShareDraftToClient(String clientId) {
        ShareDraft source = getPendingShareDraft();
        if (!source.hasFiles() && !source.hasText()) {
            return false;
        }
        WebClientSession session = findWebClient(clientId);
        if (session == null || !session.isApproved()) {
            return false;
        }
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.currentDraft = mergeDraft(clientConversation.currentDraft, source);
        clientConversation.draftTimeMillis = System.currentTimeMillis();
        // Unlike in setCurrentDraft, a status is always set here, because the target is already
        // known to be approved.
        clientConversation.draftStatus = isWebClientOnline(session) ? DRAFT_STATUS_READY : DRAFT_STATUS_PENDING;
        pendingShareDraft = ShareDraft.empty();
        pendingShareDraftTimeMillis = 0L;
        selectWebClientInternal(session);
        touchConnectionActivity();
        saveConversations();
        savePendingShareDraft();
        return true;
    }

    /**
     * Null arguments are stored as empty strings, so the getters never return null.
     */
    static synchronized void setFaceToFaceHotspotInfo(String ssid, String passphrase) {
        faceToFaceHotspotSsid = ssid == null ? "" : ssid;
        faceToFaceHotspotPassphrase = passphrase == null ? "" : passphrase;
    }

    static synchronized void clearFaceToFaceHotspotInfo() {
        faceToFaceHotspotSsid = "";
        faceToFaceHotspotPassphrase = "";
    }

    static synchronized String getFaceToFaceHotspotSsid() {
        return faceToFaceHotspotSsid;
    }

    static synchronized String getFaceToFaceHotspotPassphrase() {
        return faceToFaceHotspotPassphrase;
    }

    static synchronized ShareDraft getCurrentDraft() {
        return selectedConversation().currentDraft;
    }

    /**
     * conversationFor creates an empty conversation for an id it has not seen, so even read calls
     * like this add map entries. A null or empty id reads the fallback conversation.
     */
    static synchronized ShareDraft getCurrentDraft(String clientId) {
        return conversationFor(clientId).currentDraft;
    }

    static synchronized String getDraftStatus(String clientId) {
        return conversationFor(clientId).draftStatus;
    }

    /**
     * Only moves pending to ready; a null, ready or downloaded status is left as it is. Nothing is
     * saved here, so the new status stays in memory until the next saveConversations.
     */
    static synchronized void markDraftReady(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        if (DRAFT_STATUS_PENDING.equals(clientConversation.draftStatus)) {
            clientConversation.draftStatus = DRAFT_STATUS_READY;
            touchConnectionActivity();
        }
    }

    /**
     * Unlike clearCurrentDraft, the withdraw variants also save the conversations.
     */
    static synchronized void withdrawCurrentDraft() {
        withdrawCurrentDraft(selectedClientIdOrNull());
    }

    static synchronized void withdrawCurrentDraft(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.currentDraft = ShareDraft.empty();
        clientConversation.draftTimeMillis = 0L;
        clientConversation.draftStatus = null;
        touchConnectionActivity();
        saveConversations();
    }

    /**
     * Setting lastSeenAt to zero puts the session outside the online window at once, because the
     * current time minus zero is far above 120,000 ms. The list is saved right away.
     */
    static synchronized void markWebClientOffline(String clientId) {
        WebClientSession session = findWebClient(clientId);
        if (session != null) {
            session.lastSeenAt = 0L;
            saveWebClients();
        }
    }

    /**
     * Unknown and unapproved sessions are ignored. The list is saved only when more than 15
     * seconds passed since the previous sighting. For example, sightings at 10,000 and then 20,000
     * keep the update in memory, while one at 26,000 after 10,000 saves. A session marked offline
     * has 0 stored, so its next sighting always saves.
     */
    static synchronized void markWebClientSeen(String clientId) {
        WebClientSession session = findWebClient(clientId);
        if (session != null && session.isApproved()) {
            long previous = session.lastSeenAt;
            session.lastSeenAt = System.currentTimeMillis();
            if (session.lastSeenAt - previous > 15_000L) {
                saveWebClients();
            }
        }
    }

    /**
     * Changes memory only, with no saveConversations. Each selectedConversation call resolves the
     * selection again; nothing here changes it, so all three reach the same conversation.
     */
    static synchronized void clearCurrentDraft() {
        selectedConversation().currentDraft = ShareDraft.empty();
        selectedConversation().draftTimeMillis = 0L;
        selectedConversation().draftStatus = null;
        touchConnectionActivity();
    }

    static synchronized void clearCurrentDraft(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.currentDraft = ShareDraft.empty();
        clientConversation.draftTimeMillis = 0L;
        clientConversation.draftStatus = null;
        touchConnectionActivity();
    }

    static synchronized void removeCurrentDraftText() {
        removeCurrentDraftText(selectedClientIdOrNull());
    }

    /**
     * Keeps the files and drops the text. If that leaves no content, the time and status reset as
     * for a withdrawn draft. A draft without text returns before any save.
     */
    static synchronized void removeCurrentDraftText(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        ShareDraft draft = clientConversation.currentDraft;
        if (draft == null || !draft.hasText()) {
            return;
        }
        clientConversation.currentDraft = new ShareDraft(draft.files, null);
        if (!clientConversation.hasDraft()) {
            clientConversation.draftTimeMillis = 0L;
            clientConversation.draftStatus = null;
        }
        saveConversations();
    }

    static synchronized void removeCurrentDraftFiles(List<Integer> indexes) {
        removeCurrentDraftFiles(selectedClientIdOrNull(), indexes);
    }

    /**
     * indexes are positions in the draft's file list as it stood when they were taken. The list is
     * rebuilt keeping every position not named, so repeated or out-of-range indexes have no
     * effect. For example, files [a, b, c] with indexes [0, 2, 5] leave [b]. Text is kept, and the
     * time and status reset only when nothing remains.
     */
    static synchronized void removeCurrentDraftFiles(String clientId, List<Integer> indexes) {
        if (indexes == null || indexes.isEmpty()) {
            return;
        }
        ClientConversation clientConversation = conversationFor(clientId);
        ShareDraft draft = clientConversation.currentDraft;
        if (draft == null || draft.files.isEmpty()) {
            return;
        }
        ArrayList<SharedItem> files = new ArrayList<>();
        for (int i = 0; i < draft.files.size(); i++) {
            if (!indexes.contains(i)) {
                files.add(draft.files.get(i));
            }
        }
        clientConversation.currentDraft = new ShareDraft(files, draft.text);
        if (!clientConversation.hasDraft()) {
            clientConversation.draftTimeMillis = 0L;
            clientConversation.draftStatus = null;
        }
        saveConversations();
    }

    /**
     * Viewed and downloaded marks go through the same helper. Only the downloaded path can change
     * the conversation's draft status.
     */
    static synchronized void markCurrentDraftFileViewed(String clientId, int index) {
        updateCurrentDraftFilePeerStatus(clientId, index, false);
    }

    static synchronized void markCurrentDraftFileDownloaded(String clientId, int index) {
        updateCurrentDraftFilePeerStatus(clientId, index, true);
    }

    /**
     * Null entries are skipped. Each index is applied on its own, so the all-downloaded check runs
     * again after every file.
     */
    static synchronized void markCurrentDraftFilesDownloaded(String clientId, List<Integer> indexes) {
        if (indexes == null || indexes.isEmpty()) {
            return;
        }
        for (Integer index : indexes) {
            if (index != null) {
                updateCurrentDraftFilePeerStatus(clientId, index, true);
            }
        }
    }

    /**
     * Builds a new file list, replaces the one changed item and wraps the list in a new
     * ShareDraft. An out-of-range index or null draft does nothing, and nothing changes when the
     * SharedItem helper returns the same instance. With two files, marking the first downloaded
     * keeps the previous status; marking the second sets downloaded. Nothing is saved here.
     */
    private static void updateCurrentDraftFilePeerStatus(String clientId, int index, boolean downloaded) {
        ClientConversation clientConversation = conversationFor(clientId);
        ShareDraft draft = clientConversation.currentDraft;
        if (draft == null || index < 0 || index >= draft.files.size()) {
            return;
        }
        ArrayList<SharedItem> files = new ArrayList<>(draft.files);
        SharedItem item = files.get(index);
        SharedItem updated = downloaded ? item.withPeerDownloaded() : item.withPeerViewed();
        if (updated == item) {
            return;
        }
        files.set(index, updated);
        clientConversation.currentDraft = new ShareDraft(files, draft.text);
        if (downloaded) {
            boolean allDownloaded = true;
            for (SharedItem file : files) {
                if (!file.downloadedByPeer) {
                    allDownloaded = false;
                    break;
                }
            }
            clientConversation.draftStatus = allDownloaded ? DRAFT_STATUS_DOWNLOADED : clientConversation.draftStatus;
        }
        touchConnectionActivity();
    }

    static synchronized void addRecord(TransferRecord record) {
        addRecord(selectedClientIdOrNull(), record);
    }

    /**
     * The new record goes to index 0 and the tail is trimmed. With 30 records stored, adding one
     * drops the oldest. Because of this order, getLatestUploadRecord can stop at its first match.
     */
    static synchronized void addRecord(String clientId, TransferRecord record) {
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.records.add(0, record);
        while (clientConversation.records.size() > MAX_RECORDS) {
            clientConversation.records.remove(clientConversation.records.size() - 1);
        }
        touchConnectionActivity();
        saveConversations();
    }

    static synchronized List<TransferRecord> getRecords() {
        return getRecords(selectedClientIdOrNull());
    }

    /**
     * Returns an unmodifiable copy. Later changes to the conversation do not show in it, and
     * callers cannot change the store through it.
     */
    static synchronized List<TransferRecord> getRecords(String clientId) {
        return Collections.unmodifiableList(new ArrayList<>(conversationFor(clientId).records));
    }

    static synchronized TransferRecord getLatestUploadRecord() {
        return getLatestUploadRecord(selectedClientIdOrNull());
    }

    /**
     * Records are newest first, so the first match is the latest "对方到本机" record that also carries
     * a non-empty file URI. Returns null when no record qualifies.
     */
    static synchronized TransferRecord getLatestUploadRecord(String clientId) {
        ArrayList<TransferRecord> records = conversationFor(clientId).records;
        for (int i = 0; i < records.size(); i++) {
            TransferRecord record = records.get(i);
            if ("对方到本机".equals(record.direction) && record.fileUri != null && !record.fileUri.isEmpty()) {
                return record;
            }
        }
        return null;
    }

    static synchronized void clearRecords() {
        clearRecords(selectedClientIdOrNull());
    }

    /**
     * Removes only the records; texts, draft and uploads stay.
     */
    static synchronized void clearRecords(String clientId) {
        conversationFor(clientId).records.clear();
        saveConversations();
    }

    static synchronized void clearChatHistory() {
        clearChatHistory(selectedClientIdOrNull());
    }

    /**
     * Wipes the draft, records, both text lists and every upload request, and clears unread.
     * autoReceiveEnabled is kept. Then saves.
     */
    static synchronized void clearChatHistory(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.currentDraft = ShareDraft.empty();
        clientConversation.draftTimeMillis = 0L;
        clientConversation.draftStatus = null;
        clientConversation.records.clear();
        clientConversation.textMessages.clear();
        clientConversation.phoneTextMessages.clear();
        clientConversation.uploadRequests.clear();
        clientConversation.unread = false;
        touchConnectionActivity();
        saveConversations();
    }

    static synchronized void clearLocalSideChatHistory() {
        clearLocalSideChatHistory(selectedClientIdOrNull());
    }

    /**
     * Removes what getChatMessages treats as sent by this device: the draft, the phone texts, and
     * records whose direction is "本机到对方". Records with other directions, upload requests and
     * computer texts stay.
     */
    static synchronized void clearLocalSideChatHistory(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.currentDraft = ShareDraft.empty();
        clientConversation.draftTimeMillis = 0L;
        clientConversation.draftStatus = null;
        clientConversation.phoneTextMessages.clear();
        removeRecordsByDirection(clientConversation, "本机到对方");
        clientConversation.unread = false;
        touchConnectionActivity();
        saveConversations();
    }

    /**
     * The peer-side counterpart: clears computer texts and upload requests, and removes records of
     * direction "对方到本机" and "对方文本". The draft, phone texts and auto-receive flag are not touched.
     */
    static synchronized void clearPeerSideChatHistory(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.textMessages.clear();
        clientConversation.uploadRequests.clear();
        removeRecordsByDirection(clientConversation, "对方到本机");
        removeRecordsByDirection(clientConversation, "对方文本");
        clientConversation.unread = false;
        touchConnectionActivity();
        saveConversations();
    }

    static synchronized boolean isAutoReceiveEnabled(String clientId) {
        return conversationFor(clientId).autoReceiveEnabled;
    }

    /**
     * Returns true when the flag changed, or when turning it on accepted at least one pending
     * upload file. Only then does it count as activity and save. For example, with the flag
     * already on and two pending files, it returns true because both files are accepted. Turning
     * it off leaves files that were already accepted as they are.
     */
    static synchronized boolean setAutoReceiveEnabled(String clientId, boolean enabled) {
        ClientConversation clientConversation = conversationFor(clientId);
        boolean changed = clientConversation.autoReceiveEnabled != enabled;
        clientConversation.autoReceiveEnabled = enabled;
        if (enabled) {
            changed |= acceptPendingUploadFiles(clientConversation);
        }
        if (changed) {
            touchConnectionActivity();
            saveConversations();
        }
        return changed;
    }

    /**
     * Does nothing and returns false unless auto-receive is on. Otherwise it accepts every pending
     * file and saves only if one changed.
     */
    static synchronized boolean acceptPendingUploadsIfAutoReceive(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        if (!clientConversation.autoReceiveEnabled) {
            return false;
        }
        boolean changed = acceptPendingUploadFiles(clientConversation);
        if (changed) {
            touchConnectionActivity();
            saveConversations();
        }
        return changed;
    }

    /**
     * Walks backwards so that removals do not shift the positions still to be visited.
     */
    private static void removeRecordsByDirection(ClientConversation clientConversation, String direction) {
        for (int i = clientConversation.records.size() - 1; i >= 0; i--) {
            TransferRecord record = clientConversation.records.get(i);
            if (direction.equals(record.direction)) {
                clientConversation.records.remove(i);
            }
        }
    }

    /**
     * Gives one of three labels: the built-in default when no tree URI is set, the generic custom
     * label when a URI exists without a stored name, otherwise the stored name.
     */
    static synchronized String getDownloadDirLabel() {
        if (customDownloadTreeUri == null || customDownloadTreeUri.isEmpty()) {
            return DEFAULT_DOWNLOAD_DIR_LABEL;
        }
        if (customDownloadDirLabel == null || customDownloadDirLabel.isEmpty()) {
            return "自定义目录";
        }
        return customDownloadDirLabel;
    }

    /**
     * A synchronized block on the class takes the same lock as the synchronized static methods.
     * Each call parses the stored string into a new Uri, or returns null when none is set.
     */
    static Uri getCustomDownloadTreeUri() {
        synchronized (ShareStore.class) {
            if (customDownloadTreeUri == null || customDownloadTreeUri.isEmpty()) {
                return null;
            }
            return Uri.parse(customDownloadTreeUri);
        }
    }

    /**
     * A null uri clears the tree URI. saveDownloadDir then removes both keys, so a display name
     * passed with a null uri is not kept across restarts.
     */
    static synchronized void setCustomDownloadDir(Uri uri, String displayName) {
        customDownloadTreeUri = uri == null ? null : uri.toString();
        customDownloadDirLabel = displayName == null || displayName.isEmpty() ? "自定义目录" : displayName;
        saveDownloadDir();
    }

    static synchronized void clearCustomDownloadDir() {
        customDownloadTreeUri = null;
        customDownloadDirLabel = null;
        saveDownloadDir();
    }

    static synchronized boolean isWebDavEnabled() {
        return webDavEnabled;
    }

    static synchronized void setWebDavEnabled(boolean enabled) {
        webDavEnabled = enabled;
        saveWebDavEnabled();
    }

    static synchronized int getAutoCloseMinutes() {
        return autoCloseMinutes;
    }

    /**
     * Clamped to 0 through 1440, one day. For example, -5 becomes 0, which turns auto-close off,
     * and 2000 becomes 1440. Changing the setting also restarts the idle timer.
     */
    static synchronized void setAutoCloseMinutes(int minutes) {
        int safeMinutes = minutes;
        if (safeMinutes < 0) {
            safeMinutes = DEFAULT_AUTO_CLOSE_MINUTES;
        }
        if (safeMinutes > 1440) {
            safeMinutes = 1440;
        }
        autoCloseMinutes = safeMinutes;
        saveAutoCloseMinutes();
        touchConnectionActivity();
    }

    /**
     * Zero has its own always-on label; any other value is shown as the number of idle minutes
     * before closing.
     */
    static synchronized String getAutoCloseLabel() {
        if (autoCloseMinutes == 0) {
            return "始终保持开启";
        }
        return autoCloseMinutes + " 分钟无操作后自动关闭";
    }

    /**
     * Resets the idle time measured by shouldAutoCloseConnection. Most methods that change state
     * call this.
     */
    static synchronized void touchConnectionActivity() {
        lastConnectionActivityAt = System.currentTimeMillis();
    }

    static synchronized void markWebClientConnectionEvent(String clientId) {
        markWebClientConnectionEvent(clientId, false);
    }

    /**
     * Ignores null or empty ids. Records the event, counts it as activity, then runs the hook
     * synchronously while still holding the class lock. The hook can therefore call back into
     * ShareStore, since the lock is reentrant, but any slow work inside it delays every other
     * caller.
     */
    static synchronized void markWebClientConnectionEvent(String clientId, boolean scanApproved) {
        if (clientId == null || clientId.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        lastWebClientConnectionEventId = clientId;
        lastWebClientConnectionEventAt = now;
        lastWebClientConnectionEventScanned = scanApproved;
        lastConnectionActivityAt = now;
        Runnable hook = webClientConnectionHook;
        if (hook != null) {
            hook.run();
        }
    }

    static synchronized String getWebClientConnectionEventId() {
        return lastWebClientConnectionEventId;
    }

    static synchronized long getWebClientConnectionEventAt() {
        return lastWebClientConnectionEventAt;
    }

    static synchronized boolean isWebClientConnectionEventScanned() {
        return lastWebClientConnectionEventScanned;
    }

    static synchronized void setWebClientConnectionHook(Runnable hook) {
        webClientConnectionHook = hook;
    }

    /**
     * Never closes while the setting is 0 or while any conversation, fallback included, has an
     * upload request with an active file. Otherwise the idle time is compared with minutes times
     * 60,000 in long arithmetic. With 30 minutes, closing is due once 1,800,000 ms have passed
     * since the last activity.
     */
    static synchronized boolean shouldAutoCloseConnection() {
        if (autoCloseMinutes == 0 || hasActiveTransferPrompt()) {
            return false;
        }
        return System.currentTimeMillis() - lastConnectionActivityAt >= autoCloseMinutes * 60_000L;
    }

    /**
     * Checks the fallback conversation and every map entry. It is not synchronized itself and
     * relies on its caller holding the class lock.
     */
    private static boolean hasActiveTransferPrompt() {
        if (hasActiveUpload(fallbackConversation)) {
            return true;
        }
        for (ClientConversation clientConversation : conversations.values()) {
            if (hasActiveUpload(clientConversation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generates and saves a label on first use when none is stored, so the result is never null.
     */
    static synchronized String getFixedHostLabel() {
        ensureFixedHostLabel();
        return fixedHostLabel;
    }

    /**
     * Appends the mDNS suffix to the label, so a label L yields L.local.
     */
    static synchronized String getFixedHost() {
        return getFixedHostLabel() + ".local";
    }

    /**
     * Returns false and keeps the old label when the input does not normalize to a valid label.
     * Otherwise the normalized form is stored and saved.
     */
    static synchronized boolean setFixedHostLabel(String value) {
        String normalized = normalizeFixedHostLabel(value);
        if (normalized == null) {
            return false;
        }
        fixedHostLabel = normalized;
        saveFixedHostLabel();
        return true;
    }

    static synchronized void addTextMessage(String content) {
        addTextMessage(selectedClientIdOrNull(), content);
    }

    /**
     * Local entries are built with TextMessage's one-argument constructor, inserted first and
     * trimmed to 20. unread is raised only when the target is not the selected client.
     */
    static synchronized void addTextMessage(String clientId, String content) {
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.textMessages.add(0, new TextMessage(content));
        while (clientConversation.textMessages.size() > MAX_TEXT_MESSAGES) {
            clientConversation.textMessages.remove(clientConversation.textMessages.size() - 1);
        }
        if (!isSelectedClient(clientId)) {
            clientConversation.unread = true;
        }
        touchConnectionActivity();
        saveConversations();
    }

    /**
     * Ignores blank content. The dedupe id is "remote:" plus the trimmed remote id. Without a
     * remote id it is "remote:", the time and the hex of the content's hash, for example
     * remote:1000: followed by the hash for time 1000. The same text resent with the same time is
     * then recognized. An id already in the list returns false. A non-positive time is replaced by
     * the current clock.
     */
    static synchronized boolean addRemoteTextMessageIfAbsent(String clientId, String remoteMessageId,
                                                             String content, long timeMillis) {
        String normalizedContent = content == null ? "" : content;
        if (normalizedContent.trim().isEmpty()) {
            return false;
        }
        String normalizedRemoteId = remoteMessageId == null ? "" : remoteMessageId.trim();
        String messageId = "remote:" + (normalizedRemoteId.isEmpty()
                ? timeMillis + ":" + Integer.toHexString(normalizedContent.hashCode())
                : normalizedRemoteId);
        ClientConversation clientConversation = conversationFor(clientId);
        for (TextMessage existing : clientConversation.textMessages) {
            if (messageId.equals(existing.id)) {
                return false;
            }
        }
        long resolvedTime = timeMillis > 0L ? timeMillis : System.currentTimeMillis();
        clientConversation.textMessages.add(0, new TextMessage(messageId, normalizedContent, resolvedTime,
                "sent"));
        // A remote timestamp may be older than messages already held. The list is therefore sorted
        // newest first before trimming, so an old arrival can be the entry that gets dropped.
        sortTextMessagesNewestFirst(clientConversation.textMessages);
        while (clientConversation.textMessages.size() > MAX_TEXT_MESSAGES) {
            clientConversation.textMessages.remove(clientConversation.textMessages.size() - 1);
        }
        if (!isSelectedClient(clientId)) {
            clientConversation.unread = true;
        }
        touchConnectionActivity();
        saveConversations();
        return true;
    }

    static synchronized List<TextMessage> getTextMessages() {
        return getTextMessages(selectedClientIdOrNull());
    }

    static synchronized List<TextMessage> getTextMessages(String clientId) {
        return Collections.unmodifiableList(new ArrayList<>(conversationFor(clientId).textMessages));
    }

    /**
     * Clears the selected client's computer texts and saves, without counting as activity.
     */
    static synchronized void clearTextMessages() {
        selectedConversation().textMessages.clear();
        saveConversations();
    }

    static synchronized void removeTextMessages(List<String> ids) {
        removeTextMessages(selectedClientIdOrNull(), ids);
    }

    /**
     * ids are bare TextMessage ids without the "ct:" prefix used in chat message ids;
     * removeChatMessages strips the prefix before calling here. Iterates backwards so removals
     * keep the remaining positions valid.
     */
    static synchronized void removeTextMessages(String clientId, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        ClientConversation clientConversation = conversationFor(clientId);
        for (int i = clientConversation.textMessages.size() - 1; i >= 0; i--) {
            if (ids.contains(clientConversation.textMessages.get(i).id)) {
                clientConversation.textMessages.remove(i);
            }
        }
        saveConversations();
    }

    static synchronized TextMessage getLatestTextMessage() {
        return getLatestTextMessage(selectedClientIdOrNull());
    }

    static synchronized TextMessage getLatestTextMessage(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        return clientConversation.textMessages.isEmpty() ? null : clientConversation.textMessages.get(0);
    }

    static synchronized TextMessage addPhoneTextMessage(String content) {
        return addPhoneTextMessage(content, true);
    }

    /**
     * delivered sets the status to "sent" or "failed" for the selected client's conversation.
     */
    static synchronized TextMessage addPhoneTextMessage(String content, boolean delivered) {
        return addPhoneTextMessage(selectedClientIdOrNull(), content, delivered);
    }

    /**
     * Inserts the message first, trims to 20 and saves. Only a delivered message also gets a
     * "本机文本" transfer record right away. A failed one gets its record later, when
     * retryPhoneTextMessage or markPhoneTextMessageStatus first marks it delivered.
     */
    static synchronized TextMessage addPhoneTextMessage(String clientId, String content, boolean delivered) {
        TextMessage message = new TextMessage(content, System.currentTimeMillis(),
                delivered ? "sent" : "failed");
        ClientConversation clientConversation = conversationFor(clientId);
        clientConversation.phoneTextMessages.add(0, message);
        trimPhoneTextMessages(clientConversation);
        touchConnectionActivity();
        saveConversations();
        if (delivered) {
            addPhoneTextRecord(clientId, message);
        }
        return message;
    }

    /**
     * Works only on the selected client's phone texts. If the selected client is not online, the
     * message is marked failed, saved, and false is returned. Otherwise it is marked sent, stamped
     * with the current time and moved to the front. A record is added only if the message had not
     * been delivered before, so retrying an already sent message adds no second record.
     */
    static synchronized boolean retryPhoneTextMessage(String id) {
        String clientId = selectedClientIdOrNull();
        ClientConversation clientConversation = conversationFor(clientId);
        TextMessage message = findPhoneTextMessage(clientConversation, id);
        if (message == null) {
            return false;
        }
        if (!hasOnlineWebClient()) {
            message.status = "failed";
            saveConversations();
            return false;
        }
        boolean alreadyDelivered = message.isSent();
        message.status = "sent";
        message.timeMillis = System.currentTimeMillis();
        clientConversation.phoneTextMessages.remove(message);
        clientConversation.phoneTextMessages.add(0, message);
        trimPhoneTextMessages(clientConversation);
        touchConnectionActivity();
        saveConversations();
        if (!alreadyDelivered) {
            addPhoneTextRecord(clientId, message);
        }
        return true;
    }

    /**
     * The time is bumped and a record added only on a change from not delivered to delivered.
     * Marking it sent twice adds one record. Marking it failed afterwards keeps the record already
     * written.
     */
    static synchronized void markPhoneTextMessageStatus(String clientId, String id, boolean delivered) {
        ClientConversation clientConversation = conversationFor(clientId);
        TextMessage message = findPhoneTextMessage(clientConversation, id);
        if (message == null) {
            return;
        }
        boolean alreadyDelivered = message.isSent();
        message.status = delivered ? "sent" : "failed";
        if (delivered && !alreadyDelivered) {
            message.timeMillis = System.currentTimeMillis();
            addPhoneTextRecord(clientId, message);
        }
        touchConnectionActivity();
        saveConversations();
    }

    static synchronized List<TextMessage> getPhoneTextMessages() {
        return getPhoneTextMessages(selectedClientIdOrNull());
    }

    static synchronized List<TextMessage> getPhoneTextMessages(String clientId) {
        return Collections.unmodifiableList(new ArrayList<>(conversationFor(clientId).phoneTextMessages));
    }

    static synchronized void clearPhoneTextMessages() {
        selectedConversation().phoneTextMessages.clear();
        saveConversations();
    }

    static synchronized void removePhoneTextMessages(List<String> ids) {
        removePhoneTextMessages(selectedClientIdOrNull(), ids);
    }

    static synchronized void removePhoneTextMessages(String clientId, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        ClientConversation clientConversation = conversationFor(clientId);
        for (int i = clientConversation.phoneTextMessages.size() - 1; i >= 0; i--) {
            if (ids.contains(clientConversation.phoneTextMessages.get(i).id)) {
                clientConversation.phoneTextMessages.remove(i);
            }
        }
        saveConversations();
    }

    static synchronized TextMessage getLatestPhoneTextMessage() {
        return getLatestPhoneTextMessage(selectedClientIdOrNull());
    }

    static synchronized TextMessage getLatestPhoneTextMessage(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        return clientConversation.phoneTextMessages.isEmpty() ? null : clientConversation.phoneTextMessages.get(0);
    }

    static synchronized TextMessage getLatestSentPhoneTextMessage() {
        return getLatestSentPhoneTextMessage(selectedClientIdOrNull());
    }

    /**
     * Returns the first message with isSent in newest-first order, or null when none was
     * delivered.
     */
    static synchronized TextMessage getLatestSentPhoneTextMessage(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        for (TextMessage message : clientConversation.phoneTextMessages) {
            if (message.isSent()) {
                return message;
            }
        }
        return null;
    }

    /**
     * Timeline for the selected client. Failed phone texts are included, and draft files carry
     * SharedItem's own peer status label.
     */
    static synchronized List<ChatMessage> getChatMessages() {
        return getChatMessages(selectedClientIdOrNull(), true);
    }

    /**
     * Timeline sent to the web side. Failed phone texts are left out, and draft file labels are
     * limited to received or viewed.
     */
    static synchronized List<ChatMessage> getChatMessagesForWeb(String clientId) {
        return getChatMessages(clientId, false, true);
    }

    static synchronized List<ChatMessage> getChatMessages(String clientId, boolean includeFailedPhone) {
        return getChatMessages(clientId, includeFailedPhone, false);
    }

    /**
     * Builds one flat timeline from records, computer texts, phone texts, the draft and one entry
     * per upload file. Records with the two text directions are skipped because the texts
     * themselves are listed. Records of direction "对方到本机" are hidden while they may belong to an
     * active upload. Ids carry prefixes (r:, ct:, pt:, dt, df:, upload:) that removeChatMessages
     * parses back. The result is sorted oldest first.
     */
    private static List<ChatMessage> getChatMessages(String clientId, boolean includeFailedPhone,
                                                     boolean webParties) {
        ClientConversation clientConversation = conversationFor(clientId);
        ArrayList<ChatMessage> messages = new ArrayList<>();
        // Computed once so that every record is checked against the same set of active requests.
        ArrayList<UploadRequest> activeUploads = activeUploadRequests(clientConversation);
        for (TransferRecord record : clientConversation.records) {
            if ("对方文本".equals(record.direction)
                    || "本机文本".equals(record.direction)) {
                continue;
            }
            if ("对方到本机".equals(record.direction) && overlapsActiveUploadRecord(record, activeUploads)) {
                continue;
            }
            boolean sentByMe = "本机到对方".equals(record.direction);
            messages.add(new ChatMessage(recordMessageId(record), "file", "record", String.valueOf(record.timeMillis),
                    sentByMe, record.timeMillis, null,
                    record.fileName, record.mimeType, record.size, -1, record.success ? "" : "未完成", false, true, null,
                    record.fileUri));
        }
        for (TextMessage message : clientConversation.textMessages) {
            messages.add(new ChatMessage("ct:" + message.id, "text", "computer_text", message.id, false,
                    message.timeMillis, message.content, null, "", -1L, -1, message.status, false, true, null));
        }
        for (TextMessage message : clientConversation.phoneTextMessages) {
            if (!includeFailedPhone && message.isFailed()) {
                continue;
            }
            messages.add(new ChatMessage("pt:" + message.id, "text", "phone_text", message.id, true,
                    message.timeMillis, message.content, null, "", -1L, -1, message.status, false, true, null));
        }
        ShareDraft draft = clientConversation.currentDraft == null ? ShareDraft.empty() : clientConversation.currentDraft;
        // A draft without a stored time is placed at the current clock, which puts it at the end
        // of the timeline.
        long draftTime = clientConversation.draftTimeMillis > 0L ? clientConversation.draftTimeMillis : System.currentTimeMillis();
        if (draft.hasText()) {
            messages.add(new ChatMessage("dt", "text", "draft_text", "", true, draftTime, draft.text,
                    null, "", draft.text.getBytes(StandardCharsets.UTF_8).length, -1, "", false, true, null));
        }
        // Each draft file is timed draftTime + 1 + i so files follow the draft text in index
        // order. With draftTime 5000, the text sits at 5000 and files 0 and 1 at 5001 and 5002.
        // The "df:" index is what removeChatMessages turns back into a file position.
        for (int i = 0; i < draft.files.size(); i++) {
            SharedItem item = draft.files.get(i);
            messages.add(new ChatMessage("df:" + i, imageMime(item.mimeType) ? "image" : "file",
                    "draft_file", String.valueOf(i), true, draftTime + 1L + i, null,
                    item.displayName, item.mimeType, item.size, i,
                    webParties ? webDraftFileStatusLabel(item) : item.peerStatusLabel(), true, true, null));
        }
        for (UploadRequest request : clientConversation.uploadRequests) {
            // Status is recomputed before the per-file fields are read. Each file becomes its own
            // entry with a one-element file list, timed createdAt + i to keep file order. Pending
            // files are flagged as awaiting a decision; pending and finished files are flagged as
            // removable.
            request.recomputeStatus();
            for (int i = 0; i < request.files.size(); i++) {
                UploadFileInfo file = request.files.get(i);
                ArrayList<UploadFileInfo> singleFile = new ArrayList<>();
                singleFile.add(file);
                messages.add(new ChatMessage(
                        "upload:" + request.id + ":" + i,
                        "upload",
                        "upload",
                        request.id,
                        false,
                        request.createdAt + i,
                        file.message,
                        file.name,
                        file.mimeType,
                        file.size,
                        i,
                        file.status,
                        "pending".equals(file.status),
                        canClearUpload(file.status) || "pending".equals(file.status),
                        singleFile,
                        file.fileUri));
            }
        }
        // Equal times fall back to comparing ids, which keeps the order of entries with the same
        // time fixed.
        Collections.sort(messages, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage left, ChatMessage right) {
                if (left.timeMillis < right.timeMillis) {
                    return -1;
                }
                if (left.timeMillis > right.timeMillis) {
                    return 1;
                }
                return left.id.compareTo(right.id);
            }
        });
        return Collections.unmodifiableList(messages);
    }

    /**
     * Only two labels exist here. A file neither viewed nor downloaded, or a null item, shows an
     * empty status.
     */
    private static String webDraftFileStatusLabel(SharedItem item) {
        if (item == null) {
            return "";
        }
        if (item.downloadedByPeer) {
            return "已接收";
        }
        if (item.viewedByPeer) {
            return "已查阅";
        }
        return "";
    }

    static synchronized void removeChatMessages(List<String> ids) {
        removeChatMessages(selectedClientIdOrNull(), ids);
    }

    /**
     * Sorts each id by its prefix. "dt" drops the draft text and "df:n" a draft file by index;
     * numbers that fail to parse are ignored. "ct:" and "pt:" yield bare text ids, and "r:" ids
     * are kept whole. An "upload:" id removes its whole request at once if the request has no
     * active file or is still pending. Null ids match no branch. The text is removed before the
     * files, and each helper saves before the final save.
     */
    static synchronized void removeChatMessages(String clientId, List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        ArrayList<Integer> draftIndexes = new ArrayList<>();
        ArrayList<String> textIds = new ArrayList<>();
        ArrayList<String> phoneTextIds = new ArrayList<>();
        ArrayList<String> recordIds = new ArrayList<>();
        boolean draftTextRemoved = false;
        ClientConversation clientConversation = conversationFor(clientId);
        for (String id : ids) {
            if ("dt".equals(id)) {
                draftTextRemoved = true;
                continue;
            }
            if (id != null && id.startsWith("df:")) {
                try {
                    draftIndexes.add(Integer.parseInt(id.substring(3)));
                } catch (NumberFormatException ignored) {
                }
                continue;
            }
            if (id != null && id.startsWith("ct:")) {
                textIds.add(id.substring(3));
                continue;
            }
            if (id != null && id.startsWith("pt:")) {
                phoneTextIds.add(id.substring(3));
                continue;
            }
            if (id != null && id.startsWith("r:")) {
                recordIds.add(id);
                continue;
            }
            if (id != null && id.startsWith("upload:")) {
                UploadRequest request = uploadRequestFromMessageId(clientConversation, id);
                if (request != null && (!request.hasActiveFile() || "pending".equals(request.status))) {
                    clientConversation.uploadRequests.remove(request);
                }
            }
        }
        if (draftTextRemoved) {
            removeCurrentDraftText(clientId);
        }
        removeCurrentDraftFiles(clientId, draftIndexes);
        removeTextMessages(clientId, textIds);
        removePhoneTextMessages(clientId, phoneTextIds);
        if (!recordIds.isEmpty()) {
            // Record ids are rebuilt with recordMessageId and compared whole. Two records sharing
            // time, direction and file name share an id and are removed together.
            for (int i = clientConversation.records.size() - 1; i >= 0; i--) {
                if (recordIds.contains(recordMessageId(clientConversation.records.get(i)))) {
                    clientConversation.records.remove(i);
                }
            }
        }
        touchConnectionActivity();
        saveConversations();
    }

    static synchronized WebClientSession requestWebClient(String clientId, String deviceName, String ipAddress) {
        return requestWebClient(clientId, deviceName, ipAddress, "");
    }

    /**
     * Finds an existing session by id, then by normalized device key, then by a single keyless
     * session with the same normalized name. A new session goes to the front, with a conversation
     * reserved under the caller's id. A found session gets the new name and address, keeps any
     * device key it had, moves from rejected back to pending and absorbs same-key duplicates. Only
     * approved sessions raise a connection event and are saved here.
     */
    static synchronized WebClientSession requestWebClient(String clientId, String deviceName, String ipAddress,
                                                          String deviceKey) {
        cleanupWebClients();
        String normalizedName = normalizeClientName(deviceName);
        String normalizedKey = normalizeDeviceKey(deviceKey);
        WebClientSession session = findWebClient(clientId);
        if (session == null) {
            session = findWebClientByDeviceKey(normalizedKey);
        }
        if (session == null) {
            session = findSingleWebClientByNameWithoutDeviceKey(normalizedName);
        }
        if (session == null) {
            session = new WebClientSession(clientId, normalizedName, ipAddress);
            session.deviceKey = normalizedKey;
            markIncomingClientEndpoint(session);
            webClients.add(0, session);
            ensureConversation(clientId);
            trimWebClients();
        } else {
            // Folds data held under the id the caller used into the session's own id. The two
            // differ when the session was matched by key or by name.
            mergeConversationInto(clientId, session.id);
            session.name = normalizedName;
            session.ipAddress = ipAddress;
            if (session.deviceKey == null || session.deviceKey.isEmpty()) {
                session.deviceKey = normalizedKey;
            }
            markIncomingClientEndpoint(session);
            if ("rejected".equals(session.status)) {
                session.status = "pending";
                session.message = "等待手机确认";
            }
            mergeDuplicateWebClients(session);
            if (session.isApproved()) {
                ensureConversation(session.id);
                markWebClientConnectionEvent(session.id);
                saveWebClients();
            }
        }
        return session;
    }

    /**
     * Uses the same lookup as requestWebClient, but approves the result outright, selects it and
     * raises a connection event with the scan flag set. A non-empty incoming key replaces the
     * stored one; an empty one leaves any stored key in place. Pending look-alikes are removed
     * before same-key duplicates are merged, and both sessions and conversations are saved.
     */
    static synchronized WebClientSession approveScannedWebClient(String clientId, String deviceName, String ipAddress,
                                                                 String deviceKey) {
        cleanupWebClients();
        String normalizedName = normalizeClientName(deviceName);
        String normalizedKey = normalizeDeviceKey(deviceKey);
        WebClientSession session = findWebClient(clientId);
        if (session == null) {
            session = findWebClientByDeviceKey(normalizedKey);
        }
        if (session == null) {
            session = findSingleWebClientByNameWithoutDeviceKey(normalizedName);
        }
        if (session == null) {
            session = new WebClientSession(clientId, normalizedName, ipAddress);
            session.deviceKey = normalizedKey;
            markIncomingClientEndpoint(session);
            webClients.add(0, session);
            trimWebClients();
        } else {
            mergeConversationInto(clientId, session.id);
        }
        session.name = normalizedName;
        session.ipAddress = ipAddress;
        if (!normalizedKey.isEmpty()) {
            session.deviceKey = normalizedKey;
        } else if (session.deviceKey == null || session.deviceKey.isEmpty()) {
            session.deviceKey = normalizedKey;
        }
        session.status = "approved";
        session.message = "扫码连接已允许";
        markIncomingClientEndpoint(session);
        removeDuplicatePendingWebClients(session);
        mergeDuplicateWebClients(session);
        ensureConversation(session.id);
        selectWebClientInternal(session);
        touchConnectionActivity();
        markWebClientConnectionEvent(session.id, true);
        saveWebClients();
        saveConversations();
        return session;
    }

    /**
     * Like every lookup here, it first runs cleanupWebClients, so expired non-approved sessions
     * disappear. It refreshes lastSeenAt in memory without saving; the peek variants leave it
     * untouched.
     */
    static synchronized WebClientSession getWebClient(String clientId) {
        cleanupWebClients();
        WebClientSession session = findWebClient(clientId);
        if (session != null) {
            session.lastSeenAt = System.currentTimeMillis();
        }
        return session;
    }

    static synchronized WebClientSession peekWebClient(String clientId) {
        cleanupWebClients();
        return findWebClient(clientId);
    }

    static synchronized WebClientSession getWebClientByDeviceKey(String deviceKey) {
        cleanupWebClients();
        WebClientSession session = findWebClientByDeviceKey(normalizeDeviceKey(deviceKey));
        if (session != null) {
            session.lastSeenAt = System.currentTimeMillis();
        }
        return session;
    }

    static synchronized WebClientSession peekWebClientByDeviceKey(String deviceKey) {
        cleanupWebClients();
        return findWebClientByDeviceKey(normalizeDeviceKey(deviceKey));
    }

    /**
     * Returns the approved session whose device key starts with "app:", whose address equals
     * ipAddress exactly, and that was seen most recently inside the online window. Its lastSeenAt
     * is refreshed in memory. Returns null for a blank address or when nothing matches.
     */
    static synchronized WebClientSession getRecentScannedAppClientByIp(String ipAddress) {
        cleanupWebClients();
        if (ipAddress == null || ipAddress.trim().isEmpty()) {
            return null;
        }
        long now = System.currentTimeMillis();
        WebClientSession best = null;
        for (WebClientSession session : webClients) {
            if (!session.isApproved() || session.deviceKey == null
                    || !session.deviceKey.startsWith("app:")
                    || !ipAddress.equals(session.ipAddress)) {
                continue;
            }
            // Only sessions still inside the online window used by isWebClientOnline.
            if (now - session.lastSeenAt > WEB_CLIENT_ACTIVE_MS) {
                continue;
            }
            if (best == null || session.lastSeenAt > best.lastSeenAt) {
                best = session;
            }
        }
        if (best != null) {
            best.lastSeenAt = now;
        }
        return best;
    }

    static synchronized WebClientSession addOrUpdateRemotePeer(String clientId, String deviceName,
                                                               String remoteUrl) {
        return addOrUpdateRemotePeer(clientId, deviceName, remoteUrl, "");
    }

    /**
     * Remote peers are approved immediately. An empty device key defaults to "remote:" plus the
     * client id. That string is also tried as a lookup key and as an older conversation id to
     * merge from. Unlike requestWebClient, the stored device key is overwritten on every update,
     * and the list is saved in both branches.
     */
    static synchronized WebClientSession addOrUpdateRemotePeer(String clientId, String deviceName,
                                                               String remoteUrl, String deviceKey) {
        cleanupWebClients();
        String normalizedName = normalizeClientName(deviceName);
        String normalizedKey = normalizeDeviceKey(deviceKey);
        if (normalizedKey.isEmpty()) {
            normalizedKey = "remote:" + clientId;
        }
        WebClientSession session = findWebClient(clientId);
        if (session == null) {
            session = findWebClientByDeviceKey(normalizedKey);
        }
        if (session == null) {
            session = findWebClientByDeviceKey("remote:" + clientId);
        }
        if (session == null) {
            session = new WebClientSession(clientId, normalizedName, "");
            session.deviceKey = normalizedKey;
            markRemoteServerEndpoint(session, remoteUrl);
            session.status = "approved";
            session.message = "已连接";
            webClients.add(0, session);
            ensureConversation(clientId);
            trimWebClients();
            saveWebClients();
        } else {
            mergeConversationInto(clientId, session.id);
            mergeConversationInto("remote:" + clientId, session.id);
            session.name = normalizedName;
            session.deviceKey = normalizedKey;
            markRemoteServerEndpoint(session, remoteUrl);
            session.status = "approved";
            session.message = "已连接";
            mergeDuplicateWebClients(session);
            ensureConversation(session.id);
            saveWebClients();
        }
        return session;
    }

    /**
     * First pending session in stored order, after expired sessions have been purged.
     */
    static synchronized WebClientSession getPendingWebClient() {
        cleanupWebClients();
        for (WebClientSession session : webClients) {
            if (session.isPending()) {
                return session;
            }
        }
        return null;
    }

    /**
     * Collections.sort is stable, so pinned and unpinned clients each keep their stored order,
     * including moves made by moveWebClient.
     */
    static synchronized List<WebClientSession> getApprovedWebClients() {
        cleanupWebClients();
        ArrayList<WebClientSession> approved = new ArrayList<>();
        for (WebClientSession session : webClients) {
            if (session.isApproved()) {
                approved.add(session);
            }
        }
        Collections.sort(approved, new Comparator<WebClientSession>() {
            @Override
            public int compare(WebClientSession left, WebClientSession right) {
                if (left.pinned == right.pinned) {
                    return 0;
                }
                return left.pinned ? -1 : 1;
            }
        });
        return Collections.unmodifiableList(approved);
    }

    /**
     * Same as {@link #getSelectedWebClient()}.
     */
    static synchronized WebClientSession getActiveWebClient() {
        return getSelectedWebClient();
    }

    /**
     * A stored selection is used only if it still exists and is approved. Otherwise the best
     * approved session wins: pinned before unpinned, then the latest lastSeenAt. It is selected
     * and saved, which also merges the fallback conversation into it. With no approved session,
     * null is returned and the stored id is left as it was.
     */
    static synchronized WebClientSession getSelectedWebClient() {
        cleanupWebClients();
        WebClientSession selected = findWebClient(selectedWebClientId);
        if (selected != null && selected.isApproved()) {
            return selected;
        }
        WebClientSession best = null;
        for (WebClientSession session : webClients) {
            if (!session.isApproved()) {
                continue;
            }
            if (best == null
                    || (session.pinned && !best.pinned)
                    || (session.pinned == best.pinned && session.lastSeenAt > best.lastSeenAt)) {
                best = session;
            }
        }
        if (best != null) {
            selectWebClientInternal(best);
        }
        return best;
    }

    static synchronized String getSelectedWebClientId() {
        WebClientSession selected = getSelectedWebClient();
        return selected == null ? null : selected.id;
    }

    /**
     * Explicitly selects a known approved client.
     */
    static synchronized boolean setSelectedWebClient(String clientId) {
        // Returns false for unknown or unapproved ids and leaves the current selection unchanged.
        WebClientSession session = findWebClient(clientId);
        if (session == null || !session.isApproved()) {
            return false;
        }
        selectWebClientInternal(session);
        return true;
    }

    /**
     * Pinning moves the session to the front. Unpinning reinserts it at the first unpinned slot
     * found after removal, that is, just after the remaining pinned clients: [A*, B*, C] with A
     * unpinned becomes [B*, A, C]. A call that does not change the flag returns true without
     * saving.
     */
    static synchronized boolean setWebClientPinned(String clientId, boolean pinned) {
        WebClientSession session = findWebClient(clientId);
        if (session == null || !session.isApproved()) {
            return false;
        }
        if (session.pinned == pinned) {
            return true;
        }
        session.pinned = pinned;
        webClients.remove(session);
        if (pinned) {
            webClients.add(0, session);
        } else {
            webClients.add(firstUnpinnedIndex(), session);
        }
        touchConnectionActivity();
        saveWebClients();
        return true;
    }

    /**
     * Moves the session one step within the group of approved sessions that share its pinned flag;
     * only the sign of direction matters. The swap happens in the stored list, so entries outside
     * the group stay where they are: [A*, P, B*] with B* moved up becomes [B*, P, A*]. Returns
     * false at either end of the group.
     */
    static synchronized boolean moveWebClient(String clientId, int direction) {
        WebClientSession session = findWebClient(clientId);
        if (session == null || !session.isApproved() || direction == 0) {
            return false;
        }
        ArrayList<WebClientSession> group = new ArrayList<>();
        for (WebClientSession item : webClients) {
            if (item.isApproved() && item.pinned == session.pinned) {
                group.add(item);
            }
        }
        int index = group.indexOf(session);
        int target = index + (direction < 0 ? -1 : 1);
        if (index < 0 || target < 0 || target >= group.size()) {
            return false;
        }
        WebClientSession other = group.get(target);
        int indexInStored = webClients.indexOf(session);
        int targetInStored = webClients.indexOf(other);
        if (indexInStored < 0 || targetInStored < 0) {
            return false;
        }
        Collections.swap(webClients, indexInStored, targetInStored);
        touchConnectionActivity();
        saveWebClients();
        return true;
    }

    /**
     * The remark is flattened to one line, trimmed and cut at 40 characters before it is saved.
     */
    static synchronized boolean setWebClientRemark(String clientId, String remark) {
        WebClientSession session = findWebClient(clientId);
        if (session == null || !session.isApproved()) {
            return false;
        }
        session.remark = normalizeRemark(remark);
        touchConnectionActivity();
        saveWebClients();
        return true;
    }

    /**
     * Renaming also refreshes lastSeenAt, so a renamed client counts as online.
     */
    static synchronized boolean setWebClientName(String clientId, String name) {
        WebClientSession session = findWebClient(clientId);
        if (session == null || !session.isApproved()) {
            return false;
        }
        session.name = normalizeClientName(name);
        session.lastSeenAt = System.currentTimeMillis();
        touchConnectionActivity();
        saveWebClients();
        return true;
    }

    /**
     * Uses map get rather than conversationFor, so asking never creates an entry. The selected
     * client never reports attention.
     */
    static synchronized boolean hasClientAttention(String clientId) {
        ClientConversation clientConversation = conversations.get(clientId);
        return clientConversation != null
                && !isSelectedClient(clientId)
                && (clientConversation.unread || hasActiveUpload(clientConversation));
    }

    /**
     * Checks only the stored selection, without the fallback choice that getSelectedWebClient
     * makes.
     */
    static synchronized boolean hasOnlineWebClient() {
        WebClientSession session = findWebClient(selectedWebClientId);
        return session != null && session.isApproved() && isWebClientOnline(session);
    }

    /**
     * The window is inclusive: a client last seen exactly 120,000 ms ago still counts as online.
     */
    static synchronized boolean isWebClientOnline(WebClientSession session) {
        return session != null && session.isApproved()
                && System.currentTimeMillis() - session.lastSeenAt <= WEB_CLIENT_ACTIVE_MS;
    }

    /**
     * Conversations are kept; only sessions and the selection are cleared.
     */
    static synchronized void clearWebClients() {
        webClients.clear();
        selectedWebClientId = null;
        saveWebClients();
        saveSelectedWebClientId();
    }

    /**
     * Also deletes the client's conversation. When the client was selected, the selection is reset
     * and getSelectedWebClient picks the next best approved client, which it already saves. The
     * assignment that follows writes the same value again.
     */
    static synchronized boolean removeWebClient(String clientId) {
        WebClientSession session = findWebClient(clientId);
        if (session == null) {
            return false;
        }
        webClients.remove(session);
        conversations.remove(clientId);
        if (clientId != null && clientId.equals(selectedWebClientId)) {
            selectedWebClientId = null;
            // Try to follow remaining approved clients by latest activity.
            WebClientSession next = getSelectedWebClient();
            selectedWebClientId = next == null ? null : next.id;
            saveSelectedWebClientId();
        }
        saveWebClients();
        saveConversations();
        return true;
    }

    static synchronized boolean isWebClientApproved(String clientId) {
        WebClientSession session = findWebClient(clientId);
        return session != null && session.isApproved();
    }

    /**
     * Only pending sessions can be approved; anything else is ignored. Approval removes other
     * pending requests from the same device, selects the client and raises a connection event.
     */
    static synchronized void approveWebClient(String clientId) {
        WebClientSession session = findWebClient(clientId);
        if (session == null || !session.isPending()) {
            return;
        }
        session.status = "approved";
        session.message = "手机已允许连接";
        session.lastSeenAt = System.currentTimeMillis();
        removeDuplicatePendingWebClients(session);
        ensureConversation(clientId);
        selectWebClientInternal(session);
        touchConnectionActivity();
        markWebClientConnectionEvent(clientId);
        saveWebClients();
        saveConversations();
    }

    /**
     * A pending entry counts as the same device when both have the same non-empty key, or when
     * both are keyless and share a non-empty normalized name. Conversations of removed entries are
     * dropped, not merged.
     */
    private static void removeDuplicatePendingWebClients(WebClientSession session) {
        if (session == null) {
            return;
        }
        String sessionKey = normalizeDeviceKey(session.deviceKey);
        String sessionName = normalizeClientName(session.name);
        for (int i = webClients.size() - 1; i >= 0; i--) {
            WebClientSession pending = webClients.get(i);
            if (pending == session || !pending.isPending()) {
                continue;
            }
            String pendingKey = normalizeDeviceKey(pending.deviceKey);
            boolean sameKey = !sessionKey.isEmpty() && sessionKey.equals(pendingKey);
            boolean sameNameWithoutKey = sessionKey.isEmpty() && pendingKey.isEmpty()
                    && !sessionName.isEmpty() && sessionName.equals(normalizeClientName(pending.name));
            if (!sameKey && !sameNameWithoutKey) {
                continue;
            }
            webClients.remove(i);
            conversations.remove(pending.id);
        }
    }

    /**
     * A primary without a key never absorbs anything. Each same-key duplicate hands over its
     * conversation and its metadata: its remark only if the primary has none, pinned if either is,
     * the later of each timestamp, and the remote URL from whichever had the newer remote contact.
     * A duplicate holding the selection passes it on.
     */
    private static void mergeDuplicateWebClients(WebClientSession primary) {
        if (primary == null) {
            return;
        }
        String primaryKey = normalizeDeviceKey(primary.deviceKey);
        if (primaryKey.isEmpty()) {
            return;
        }
        for (int i = webClients.size() - 1; i >= 0; i--) {
            WebClientSession other = webClients.get(i);
            if (other == primary) {
                continue;
            }
            String otherKey = normalizeDeviceKey(other.deviceKey);
            if (!primaryKey.equals(otherKey)) {
                continue;
            }
            mergeConversationInto(other.id, primary.id);
            if ((primary.remark == null || primary.remark.isEmpty())
                    && other.remark != null && !other.remark.isEmpty()) {
                primary.remark = other.remark;
            }
            primary.pinned = primary.pinned || other.pinned;
            if (other.lastIncomingClientAt > primary.lastIncomingClientAt) {
                primary.lastIncomingClientAt = other.lastIncomingClientAt;
            }
            if (other.lastRemoteServerAt > primary.lastRemoteServerAt) {
                primary.lastRemoteServerAt = other.lastRemoteServerAt;
                primary.remoteUrl = other.remoteUrl == null ? "" : other.remoteUrl;
            } else if ((primary.remoteUrl == null || primary.remoteUrl.isEmpty())
                    && other.remoteUrl != null && !other.remoteUrl.isEmpty()) {
                primary.remoteUrl = other.remoteUrl;
            }
            if (other.lastSeenAt > primary.lastSeenAt) {
                primary.lastSeenAt = other.lastSeenAt;
            }
            if (other.id != null && other.id.equals(selectedWebClientId)) {
                selectedWebClientId = primary.id;
                saveSelectedWebClientId();
            }
            webClients.remove(i);
        }
    }

    /**
     * Records a direct incoming contact; both timestamps take the same instant.
     */
    private static void markIncomingClientEndpoint(WebClientSession session) {
        if (session == null) {
            return;
        }
        long now = System.currentTimeMillis();
        session.lastIncomingClientAt = now;
        session.lastSeenAt = now;
    }

    /**
     * Records contact through a remote URL. A null URL is stored as an empty string, and both
     * timestamps take the same instant.
     */
    private static void markRemoteServerEndpoint(WebClientSession session, String remoteUrl) {
        if (session == null) {
            return;
        }
        long now = System.currentTimeMillis();
        session.remoteUrl = remoteUrl == null ? "" : remoteUrl;
        session.lastRemoteServerAt = now;
        session.lastSeenAt = now;
    }

    /**
     * Removes the source entry first, so even an empty source leaves the map. Records and texts
     * are concatenated, sorted newest first and trimmed; upload requests are deduplicated by id;
     * both flags combine by OR. The target's draft status is replaced by the source's only when
     * the target had none or had reached downloaded.
     */
    private static void mergeConversationInto(String sourceId, String targetId) {
        if (sourceId == null || sourceId.isEmpty() || targetId == null || targetId.isEmpty()
                || sourceId.equals(targetId)) {
            return;
        }
        ClientConversation sourceConversation = conversations.remove(sourceId);
        if (sourceConversation == null || sourceConversation.isEmpty()) {
            return;
        }
        ClientConversation targetConversation = ensureConversation(targetId);
        if (sourceConversation.hasDraft()) {
            targetConversation.currentDraft = mergeDraft(targetConversation.currentDraft, sourceConversation.currentDraft);
            targetConversation.draftTimeMillis = Math.max(targetConversation.draftTimeMillis,
                    sourceConversation.draftTimeMillis);
            if (targetConversation.draftStatus == null || DRAFT_STATUS_DOWNLOADED.equals(targetConversation.draftStatus)) {
                targetConversation.draftStatus = sourceConversation.draftStatus;
            }
        }
        targetConversation.records.addAll(sourceConversation.records);
        // Newest first; records with equal times keep their relative order because
        // Collections.sort is stable.
        Collections.sort(targetConversation.records, new Comparator<TransferRecord>() {
            @Override
            public int compare(TransferRecord left, TransferRecord right) {
                if (left.timeMillis > right.timeMillis) {
                    return -1;
                }
                if (left.timeMillis < right.timeMillis) {
                    return 1;
                }
                return 0;
            }
        });
        while (targetConversation.records.size() > MAX_RECORDS) {
            targetConversation.records.remove(targetConversation.records.size() - 1);
        }
        targetConversation.textMessages.addAll(sourceConversation.textMessages);
        sortTextMessagesNewestFirst(targetConversation.textMessages);
        while (targetConversation.textMessages.size() > MAX_TEXT_MESSAGES) {
            targetConversation.textMessages.remove(targetConversation.textMessages.size() - 1);
        }

        targetConversation.phoneTextMessages.addAll(sourceConversation.phoneTextMessages);
        sortTextMessagesNewestFirst(targetConversation.phoneTextMessages);
        trimPhoneTextMessages(targetConversation);
        mergeUploadRequests(targetConversation.uploadRequests, sourceConversation.uploadRequests);
        targetConversation.unread = targetConversation.unread || sourceConversation.unread;
        targetConversation.autoReceiveEnabled = targetConversation.autoReceiveEnabled
                || sourceConversation.autoReceiveEnabled;
    }

    /**
     * Newest first, with the id as tie-breaker, so merged lists end up in one fixed order.
     */
    private static void sortTextMessagesNewestFirst(ArrayList<TextMessage> messages) {
        Collections.sort(messages, new Comparator<TextMessage>() {
            @Override
            public int compare(TextMessage left, TextMessage right) {
                if (left.timeMillis > right.timeMillis) {
                    return -1;
                }
                if (left.timeMillis < right.timeMillis) {
                    return 1;
                }
                return left.id.compareTo(right.id);
            }
        });
    }

    /**
     * Only pending sessions can be rejected. A rejected session stays in memory until the 12-hour
     * purge, and requestWebClient can move it back to pending.
     */
    static synchronized void rejectWebClient(String clientId) {
        WebClientSession session = findWebClient(clientId);
        if (session == null || !session.isPending()) {
            return;
        }
        session.status = "rejected";
        session.message = "手机已拒绝连接";
        session.lastSeenAt = System.currentTimeMillis();
        touchConnectionActivity();
        saveWebClients();
    }

    static synchronized UploadRequest createUploadRequest(List<UploadFileInfo> files) {
        return createUploadRequest(selectedClientIdOrNull(), files);
    }

    /**
     * The request gets a random UUID id and is appended, which keeps the list oldest first. With
     * auto-receive on, its files are accepted at once. The target is marked unread unless it is
     * the selected client.
     */
    static synchronized UploadRequest createUploadRequest(String clientId, List<UploadFileInfo> files) {
        ClientConversation clientConversation = conversationFor(clientId);
        UploadRequest request = new UploadRequest(UUID.randomUUID().toString(), files);
        clientConversation.uploadRequests.add(request);
        if (clientConversation.autoReceiveEnabled) {
            acceptPendingUploadFiles(clientConversation);
        }
        if (!isSelectedClient(clientId)) {
            clientConversation.unread = true;
        }
        touchConnectionActivity();
        saveConversations();
        return request;
    }

    static synchronized UploadRequest getUploadRequest() {
        return getUploadRequestForClient(selectedClientIdOrNull());
    }

    static synchronized UploadRequest getUploadRequestForClient(String clientId) {
        return latestUploadRequest(conversationFor(clientId));
    }

    static synchronized UploadRequest getUploadRequest(String requestId) {
        return getUploadRequest(selectedClientIdOrNull(), requestId);
    }

    static synchronized UploadRequest getUploadRequest(String clientId, String requestId) {
        return findUploadRequest(conversationFor(clientId), requestId);
    }

    /**
     * Considers only the request that latestUploadRequest picks, and removes it only when its
     * status is finished. Returns false while that request still has work.
     */
    static synchronized boolean clearUploadRequest() {
        ClientConversation clientConversation = selectedConversation();
        UploadRequest request = latestUploadRequest(clientConversation);
        if (request == null || !canClearUpload(request.status)) {
            return false;
        }
        clientConversation.uploadRequests.remove(request);
        touchConnectionActivity();
        saveConversations();
        return true;
    }

    static synchronized void acceptUploadRequest() {
        acceptUploadRequest(selectedClientIdOrNull());
    }

    /**
     * Accepts every pending file in every request of the conversation. It saves only if something
     * changed, but counts as activity either way.
     */
    static synchronized void acceptUploadRequest(String clientId) {
        ClientConversation clientConversation = conversationFor(clientId);
        if (!clientConversation.uploadRequests.isEmpty()) {
            if (acceptPendingUploadFiles(clientConversation)) {
                saveConversations();
            }
            touchConnectionActivity();
        }
    }

    static synchronized boolean acceptUploadFile(String requestId, int index) {
        return acceptUploadFile(selectedClientIdOrNull(), requestId, index);
    }

    static synchronized boolean acceptUploadFile(String clientId, String requestId, int index) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        if (request == null || !acceptUploadFileInternal(request, index)) {
            return false;
        }
        request.recomputeStatus();
        touchConnectionActivity();
        saveConversations();
        return true;
    }

    /**
     * Only a pending file moves to accepted; any other state returns false. Both single-file and
     * bulk acceptance use this step.
     */
    private static boolean acceptUploadFileInternal(UploadRequest request, int index) {
        UploadFileInfo file = request.fileAt(index);
        if (file == null || !"pending".equals(file.status)) {
            return false;
        }
        file.status = "accepted";
        file.message = "已接收";
        return true;
    }

    /**
     * Returns true when at least one file moved from pending to accepted.
     */
    private static boolean acceptPendingUploadFiles(ClientConversation clientConversation) {
        if (clientConversation == null || clientConversation.uploadRequests.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (UploadRequest request : clientConversation.uploadRequests) {
            for (int i = 0; i < request.files.size(); i++) {
                changed |= acceptUploadFileInternal(request, i);
            }
            if (changed) {
                request.recomputeStatus();
            }
        }
        return changed;
    }

    static synchronized void rejectUploadRequest() {
        rejectUploadRequest(selectedClientIdOrNull());
    }

    /**
     * Rejects the pending files of the request that latestUploadRequest picks. When any file
     * changed, it saves and adds one failed record for the whole request, sized by its total;
     * addRecord saves again.
     */
    static synchronized void rejectUploadRequest(String clientId) {
        UploadRequest request = latestUploadRequest(conversationFor(clientId));
        if (request != null) {
            boolean changed = false;
            for (int i = 0; i < request.files.size(); i++) {
                changed |= rejectUploadFileInternal(request, i, "手机已拒绝");
            }
            if (changed) {
                request.recomputeStatus();
                saveConversations();
                addRecord(clientId, new TransferRecord(
                        "对方到本机",
                        "发送请求",
                        request.totalSize(),
                        false,
                        "手机拒绝接收"
                ));
            }
        }
    }

    static synchronized boolean rejectUploadFile(String requestId, int index) {
        return rejectUploadFile(selectedClientIdOrNull(), requestId, index);
    }

    /**
     * A single-file rejection also writes a failed record named after the file, or a generic one
     * when the file cannot be found again.
     */
    static synchronized boolean rejectUploadFile(String clientId, String requestId, int index) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        if (request == null || !rejectUploadFileInternal(request, index, "手机已拒绝")) {
            return false;
        }
        request.recomputeStatus();
        UploadFileInfo file = request.fileAt(index);
        addRecord(clientId, new TransferRecord(
                "对方到本机",
                file == null ? "发送请求" : file.name,
                file == null ? -1 : file.size,
                false,
                "手机拒绝接收"
        ));
        saveConversations();
        return true;
    }

    private static boolean rejectUploadFileInternal(UploadRequest request, int index, String message) {
        UploadFileInfo file = request.fileAt(index);
        if (file == null || !"pending".equals(file.status)) {
            return false;
        }
        file.status = "rejected";
        file.message = message == null || message.isEmpty() ? "手机已拒绝" : message;
        return true;
    }

    static synchronized boolean cancelUploadRequest(String requestId, String message) {
        return cancelUploadRequest(selectedClientIdOrNull(), requestId, message);
    }

    /**
     * Returns false when no file is still active. Files that are pending, accepted or uploading
     * become canceled with the given message or a default; finished files keep their state.
     */
    static synchronized boolean cancelUploadRequest(String clientId, String requestId, String message) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        if (request == null || !request.hasActiveFile()) {
            return false;
        }
        for (UploadFileInfo file : request.files) {
            if (canCancelUpload(file.status)) {
                file.status = "canceled";
                file.message = message == null || message.isEmpty() ? "发送已取消" : message;
            }
        }
        request.recomputeStatus();
        touchConnectionActivity();
        saveConversations();
        return true;
    }

    /**
     * Cancels one file only if it is still pending, accepted or uploading; otherwise returns
     * false.
     */
    static synchronized boolean cancelUploadFile(String clientId, String requestId, int index, String message) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        UploadFileInfo file = request == null ? null : request.fileAt(index);
        if (file == null || !canCancelUpload(file.status)) {
            return false;
        }
        file.status = "canceled";
        file.message = message == null || message.isEmpty() ? "发送已取消" : message;
        request.recomputeStatus();
        touchConnectionActivity();
        saveConversations();
        return true;
    }

    static synchronized boolean isUploadCanceled(String requestId) {
        return isUploadCanceled(selectedClientIdOrNull(), requestId);
    }

    static synchronized boolean isUploadCanceled(String clientId, String requestId) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        return request != null && "canceled".equals(request.status);
    }

    static synchronized boolean isUploadFileCanceled(String clientId, String requestId, int index) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        UploadFileInfo file = request == null ? null : request.fileAt(index);
        return file != null && "canceled".equals(file.status);
    }

    static synchronized void markUploadStarted(String requestId) {
        markUploadStarted(selectedClientIdOrNull(), requestId);
    }

    static synchronized void markUploadStarted(String clientId, String requestId) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        if (request == null) {
            return;
        }
        for (int i = 0; i < request.files.size(); i++) {
            markUploadFileStartedInternal(request, i);
        }
        request.recomputeStatus();
        touchConnectionActivity();
        saveConversations();
    }

    static synchronized void markUploadFileStarted(String clientId, String requestId, int index) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        if (request == null || !markUploadFileStartedInternal(request, index)) {
            return;
        }
        request.recomputeStatus();
        touchConnectionActivity();
        saveConversations();
    }

    /**
     * Only accepted files move to uploading. Pending and finished files are skipped, so
     * markUploadStarted starts just the files that were already accepted.
     */
    private static boolean markUploadFileStartedInternal(UploadRequest request, int index) {
        UploadFileInfo file = request.fileAt(index);
        if (file == null || !"accepted".equals(file.status)) {
            return false;
        }
        file.status = "uploading";
        file.message = "发送中";
        return true;
    }

    static synchronized void markUploadFileCompleted(String requestId) {
        markUploadFileCompleted(selectedClientIdOrNull(), requestId);
    }

    /**
     * Marks the request's next unfinished file saved. Example: with 3 files started, the second
     * call leaves completedCount 2 and the third sets "completed". A canceled request is not
     * touched.
     */
    static synchronized void markUploadFileCompleted(String clientId, String requestId) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        if (request == null) {
            return;
        }
        if ("canceled".equals(request.status)) {
            return;
        }
        for (int i = 0; i < request.fileCount(); i++) {
            if (canCancelUpload(request.files.get(i).status)) {
                markUploadFileCompleted(clientId, requestId, i, null, null, null);
                return;
            }
        }
    }

    /**
     * Applies to any file that is not canceled, whatever its current state. A null URI is stored
     * as an empty string, and the saved MIME type falls back to the declared one.
     */
    static synchronized void markUploadFileCompleted(String clientId, String requestId, int index,
                                                     String fileUri, String mimeType, String message) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        UploadFileInfo file = request == null ? null : request.fileAt(index);
        if (file == null || "canceled".equals(file.status)) {
            return;
        }
        file.status = "completed";
        file.message = message == null || message.isEmpty() ? "已保存" : message;
        file.fileUri = fileUri == null ? "" : fileUri;
        file.savedMimeType = mimeType == null || mimeType.isEmpty() ? file.mimeType : mimeType;
        request.recomputeStatus();
        touchConnectionActivity();
        saveConversations();
    }

    static synchronized void markUploadFailed(String requestId, String message) {
        markUploadFailed(selectedClientIdOrNull(), requestId, message);
    }

    /**
     * Fails every file still pending, accepted or uploading and leaves finished ones alone. A
     * request whose overall status is canceled is ignored.
     */
    static synchronized void markUploadFailed(String clientId, String requestId, String message) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        if (request == null) {
            return;
        }
        if ("canceled".equals(request.status)) {
            return;
        }
        for (UploadFileInfo file : request.files) {
            if (canCancelUpload(file.status)) {
                file.status = "failed";
                file.message = message == null || message.isEmpty() ? "发送失败" : message;
            }
        }
        request.recomputeStatus();
        touchConnectionActivity();
        saveConversations();
    }

    /**
     * Marks one file failed unless it was canceled.
     */
    static synchronized void markUploadFileFailed(String clientId, String requestId, int index, String message) {
        UploadRequest request = getUploadRequest(clientId, requestId);
        UploadFileInfo file = request == null ? null : request.fileAt(index);
        if (file == null || "canceled".equals(file.status)) {
            return;
        }
        file.status = "failed";
        file.message = message == null || message.isEmpty() ? "保存文件失败" : message;
        request.recomputeStatus();
        touchConnectionActivity();
        saveConversations();
    }

    /**
     * Used only during migration. A parse error anywhere discards every legacy record instead of
     * keeping a partial list.
     */
    private static ArrayList<TransferRecord> loadLegacyRecords(SharedPreferences prefs) {
        ArrayList<TransferRecord> legacyRecords = new ArrayList<>();
        String recordsJson = prefs.getString(KEY_RECORDS, "[]");
        try {
            JSONArray array = new JSONArray(recordsJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                legacyRecords.add(new TransferRecord(
                        item.optString("direction"),
                        item.optString("fileName"),
                        item.optLong("size", -1),
                        item.optBoolean("success"),
                        item.optString("message"),
                        item.optLong("timeMillis", System.currentTimeMillis())
                ));
            }
        } catch (JSONException ignored) {
            legacyRecords.clear();
        }
        return legacyRecords;
    }

    /**
     * Missing keys leave both fields null, which getDownloadDirLabel maps to the default label.
     */
    private static void loadDownloadDir() {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        customDownloadTreeUri = prefs.getString(KEY_DOWNLOAD_TREE_URI, null);
        customDownloadDirLabel = prefs.getString(KEY_DOWNLOAD_TREE_LABEL, null);
    }

    private static void loadWebDavEnabled() {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        webDavEnabled = prefs.getBoolean(KEY_WEB_DAV_ENABLED, false);
    }

    /**
     * Normalizes the stored value, so an invalid one becomes null. It then renames a label that
     * has the older prefix and generates one if the label is still missing.
     */
    private static void loadFixedHostLabel() {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        fixedHostLabel = normalizeFixedHostLabel(prefs.getString(KEY_FIXED_HOST_LABEL, null));
        migrateLegacyFixedHostLabel();
        ensureFixedHostLabel();
    }

    /**
     * A stored value outside 0 to 1440 resets to 0.
     */
    private static void loadAutoCloseMinutes() {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        autoCloseMinutes = prefs.getInt(KEY_AUTO_CLOSE_MINUTES, DEFAULT_AUTO_CLOSE_MINUTES);
        if (autoCloseMinutes < 0 || autoCloseMinutes > 1440) {
            autoCloseMinutes = DEFAULT_AUTO_CLOSE_MINUTES;
        }
    }

    private static void loadSelectedWebClientId() {
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        selectedWebClientId = prefs.getString(KEY_SELECTED_WEB_CLIENT_ID, null);
    }

    /**
     * Clears the map and the fallback first. Data then loads from the per-client list; when that
     * list is empty or unreadable, the older single-conversation keys are migrated instead.
     * Finally a missing or unknown selection is replaced by getSelectedWebClient's choice, or kept
     * when there is none.
     */
    private static void loadConversations() {
        conversations.clear();
        fallbackConversation.clear();
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        boolean migrated = loadConversationList(prefs.getString(KEY_CLIENT_CONVERSATIONS, "[]"));
        if (!migrated) {
            migrateLegacyConversation(prefs);
        }
        if (selectedWebClientId == null || findWebClient(selectedWebClientId) == null) {
            WebClientSession selected = getSelectedWebClient();
            selectedWebClientId = selected == null ? selectedWebClientId : selected.id;
            saveSelectedWebClientId();
        }
    }

    /**
     * Nested lists are stored as JSON strings inside each entry, matching saveConversations.
     * Returns true only for a non-empty array, so an empty list also triggers legacy migration. A
     * parse error discards everything loaded so far. A single "uploadRequest" object from older
     * data is merged in after the list.
     */
    private static boolean loadConversationList(String conversationsJson) {
        try {
            JSONArray array = new JSONArray(conversationsJson);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String clientId = item.optString("clientId");
                if (clientId == null || clientId.isEmpty()) {
                    continue;
                }
                ClientConversation clientConversation = ensureConversation(clientId);
                loadRecordList(clientConversation.records, item.optString("records", "[]"), MAX_RECORDS);
                loadTextList(clientConversation.textMessages, item.optString("textMessages", "[]"), MAX_TEXT_MESSAGES);
                loadTextList(clientConversation.phoneTextMessages, item.optString("phoneTextMessages", "[]"), MAX_PHONE_TEXTS);
                clientConversation.currentDraft = draftFromJson(item.optJSONObject("currentDraft"));
                clientConversation.draftTimeMillis = item.optLong("draftTimeMillis", 0L);
                clientConversation.draftStatus = item.optString("draftStatus", null);
                if (clientConversation.draftStatus != null && clientConversation.draftStatus.isEmpty()) {
                    clientConversation.draftStatus = null;
                }
                clientConversation.uploadRequests.clear();
                loadUploadRequestList(clientConversation.uploadRequests, item.optJSONArray("uploadRequests"));
                UploadRequest legacyUpload = uploadRequestFromJson(item.optJSONObject("uploadRequest"));
                if (legacyUpload != null) {
                    mergeUploadRequests(clientConversation.uploadRequests, Collections.singletonList(legacyUpload));
                }
                clientConversation.autoReceiveEnabled = item.optBoolean("autoReceiveEnabled", false);
            }
            return array.length() > 0;
        } catch (JSONException ignored) {
            conversations.clear();
            return false;
        }
    }

    /**
     * Legacy data goes to the selected client's conversation when one exists, otherwise to the
     * fallback conversation. Saving afterwards writes it in the current format.
     */
    private static void migrateLegacyConversation(SharedPreferences prefs) {
        ClientConversation target = fallbackConversation;
        WebClientSession active = getSelectedWebClient();
        if (active != null) {
            target = ensureConversation(active.id);
        }
        target.records.addAll(loadLegacyRecords(prefs));
        loadTextList(target.textMessages, prefs.getString(KEY_TEXT_MESSAGES, "[]"), MAX_TEXT_MESSAGES);
        loadTextList(target.phoneTextMessages, prefs.getString(KEY_PHONE_TEXT_MESSAGES, "[]"), MAX_PHONE_TEXTS);
        saveConversations();
    }

    /**
     * Runs from init. A draft with time zero is kept regardless of age. The pending share draft is
     * checked against the same 24-hour limit.
     */
    private static void cleanupExpiredDrafts() {
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (ClientConversation clientConversation : conversations.values()) {
            if (clientConversation.hasDraft()
                    && clientConversation.draftTimeMillis > 0
                    && now - clientConversation.draftTimeMillis > DRAFT_TTL_MS) {
                clientConversation.currentDraft = ShareDraft.empty();
                clientConversation.draftTimeMillis = 0L;
                clientConversation.draftStatus = null;
                changed = true;
            }
        }
        if (fallbackConversation.hasDraft()
                && fallbackConversation.draftTimeMillis > 0
                && now - fallbackConversation.draftTimeMillis > DRAFT_TTL_MS) {
            fallbackConversation.currentDraft = ShareDraft.empty();
            fallbackConversation.draftTimeMillis = 0L;
            fallbackConversation.draftStatus = null;
            changed = true;
        }
        if (hasPendingShareDraft() && pendingShareDraftTimeMillis > 0L
                && now - pendingShareDraftTimeMillis > DRAFT_TTL_MS) {
            pendingShareDraft = ShareDraft.empty();
            pendingShareDraftTimeMillis = 0L;
            savePendingShareDraft();
        }
        if (changed) {
            saveConversations();
        }
    }

    /**
     * Only approved sessions are ever saved, so each loaded one is restored as approved. At most
     * MAX_WEB_CLIENTS entries are read, and entries without an id are skipped. A missing
     * lastRemoteServerAt falls back to lastSeenAt only when a remote URL is stored.
     */
    private static void loadWebClients() {
        webClients.clear();
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String clientsJson = prefs.getString(KEY_WEB_CLIENTS, "[]");
        try {
            JSONArray array = new JSONArray(clientsJson);
            int count = Math.min(array.length(), MAX_WEB_CLIENTS);
            for (int i = 0; i < count; i++) {
                JSONObject item = array.getJSONObject(i);
                String clientId = item.optString("id");
                if (clientId == null || clientId.isEmpty()) {
                    continue;
                }
                WebClientSession session = new WebClientSession(
                        clientId,
                        normalizeClientName(item.optString("name")),
                        item.optString("ipAddress", ""),
                        normalizeDeviceKey(item.optString("deviceKey", "")),
                        item.optLong("createdAt", System.currentTimeMillis()),
                        item.optLong("lastSeenAt", 0L),
                        "approved",
                        "手机已允许连接",
                        item.optBoolean("pinned", false)
                );
                session.remark = normalizeRemark(item.optString("remark", ""));
                session.remoteUrl = item.optString("remoteUrl", "");
                session.lastIncomingClientAt = item.optLong("lastIncomingClientAt", 0L);
                session.lastRemoteServerAt = item.optLong("lastRemoteServerAt",
                        session.remoteUrl.isEmpty() ? 0L : session.lastSeenAt);
                webClients.add(session);
            }
        } catch (JSONException ignored) {
            webClients.clear();
        }
    }

    /**
     * The cap applies to the raw array before empty entries are skipped, so fewer than max
     * messages may load. A parse error leaves the list empty.
     */
    private static void loadTextList(ArrayList<TextMessage> target, String json, int max) {
        target.clear();
        try {
            JSONArray array = new JSONArray(json);
            int count = Math.min(array.length(), max);
            for (int i = 0; i < count; i++) {
                JSONObject item = array.getJSONObject(i);
                String content = item.optString("content");
                if (content != null && !content.isEmpty()) {
                    target.add(new TextMessage(
                            item.optString("id", null),
                            content,
                            item.optLong("timeMillis", System.currentTimeMillis()),
                            item.optString("status", "sent")
                    ));
                }
            }
        } catch (JSONException ignored) {
            target.clear();
        }
    }

    /**
     * Same capping and failure handling as loadTextList. Missing times default to the current
     * clock.
     */
    private static void loadRecordList(ArrayList<TransferRecord> target, String json, int max) {
        target.clear();
        try {
            JSONArray array = new JSONArray(json);
            int count = Math.min(array.length(), max);
            for (int i = 0; i < count; i++) {
                JSONObject item = array.getJSONObject(i);
                target.add(new TransferRecord(
                        item.optString("direction"),
                        item.optString("fileName"),
                        item.optLong("size", -1),
                        item.optBoolean("success"),
                        item.optString("message"),
                        item.optLong("timeMillis", System.currentTimeMillis()),
                        item.optString("fileUri", ""),
                        item.optString("mimeType", "")
                ));
            }
        } catch (JSONException ignored) {
            target.clear();
        }
    }

    /**
     * Writes only the map entries, never the fallback conversation. Nested lists are written as
     * strings, which the loaders read with optString before parsing. A null status is written as
     * an empty string and read back as null. An entry that fails to serialize is left out.
     */
    private static void saveConversations() {
        if (appContext == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<String, ClientConversation> entry : conversations.entrySet()) {
            JSONObject item = new JSONObject();
            try {
                item.put("clientId", entry.getKey());
                ClientConversation clientConversation = entry.getValue();
                item.put("records", recordListJson(clientConversation.records).toString());
                item.put("textMessages", textListJson(clientConversation.textMessages).toString());
                item.put("phoneTextMessages", textListJson(clientConversation.phoneTextMessages).toString());
                item.put("currentDraft", draftToJson(clientConversation.currentDraft));
                item.put("draftTimeMillis", clientConversation.draftTimeMillis);
                item.put("draftStatus", clientConversation.draftStatus == null ? "" : clientConversation.draftStatus);
                item.put("uploadRequests", uploadRequestListJson(clientConversation.uploadRequests));
                item.put("autoReceiveEnabled", clientConversation.autoReceiveEnabled);
                array.put(item);
            } catch (JSONException ignored) {
            }
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_CLIENT_CONVERSATIONS, array.toString())
                .apply();
    }

    /**
     * An empty selection removes the key instead of storing an empty string.
     */
    private static void saveSelectedWebClientId() {
        if (appContext == null) {
            return;
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (selectedWebClientId == null || selectedWebClientId.isEmpty()) {
            editor.remove(KEY_SELECTED_WEB_CLIENT_ID);
        } else {
            editor.putString(KEY_SELECTED_WEB_CLIENT_ID, selectedWebClientId);
        }
        editor.apply();
    }

    /**
     * Pending and rejected sessions are skipped, so they do not survive a restart.
     */
    private static void saveWebClients() {
        if (appContext == null) {
            return;
        }
        JSONArray array = new JSONArray();
        for (WebClientSession session : webClients) {
            if (!session.isApproved()) {
                continue;
            }
            JSONObject item = new JSONObject();
            try {
                item.put("id", session.id);
                item.put("name", session.name);
                item.put("ipAddress", session.ipAddress);
                item.put("deviceKey", session.deviceKey);
                item.put("createdAt", session.createdAt);
                item.put("lastSeenAt", session.lastSeenAt);
                item.put("remark", session.remark);
                item.put("pinned", session.pinned);
                item.put("remoteUrl", session.remoteUrl);
                item.put("lastIncomingClientAt", session.lastIncomingClientAt);
                item.put("lastRemoteServerAt", session.lastRemoteServerAt);
                array.put(item);
            } catch (JSONException ignored) {
            }
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_WEB_CLIENTS, array.toString())
                .apply();
    }

    private static JSONArray textListJson(List<TextMessage> source) {
        JSONArray array = new JSONArray();
        for (TextMessage message : source) {
            JSONObject item = new JSONObject();
            try {
                item.put("content", message.content);
                item.put("timeMillis", message.timeMillis);
                item.put("id", message.id);
                item.put("status", message.status);
                array.put(item);
            } catch (JSONException ignored) {
            }
        }
        return array;
    }

    private static JSONArray recordListJson(List<TransferRecord> source) {
        JSONArray array = new JSONArray();
        for (TransferRecord record : source) {
            JSONObject item = new JSONObject();
            try {
                item.put("direction", record.direction);
                item.put("fileName", record.fileName);
                item.put("size", record.size);
                item.put("success", record.success);
                item.put("message", record.message);
                item.put("timeMillis", record.timeMillis);
                item.put("fileUri", record.fileUri);
                item.put("mimeType", record.mimeType);
                array.put(item);
            } catch (JSONException ignored) {
            }
        }
        return array;
    }

    /**
     * A file with a null Uri is written with an empty uri, which draftFromJson then skips.
     */
    private static JSONObject draftToJson(ShareDraft draft) {
        JSONObject json = new JSONObject();
        if (draft == null) {
            draft = ShareDraft.empty();
        }
        try {
            JSONArray files = new JSONArray();
            for (SharedItem item : draft.files) {
                JSONObject file = new JSONObject();
                file.put("uri", item.uri == null ? "" : item.uri.toString());
                file.put("displayName", item.displayName);
                file.put("mimeType", item.mimeType);
                file.put("size", item.size);
                file.put("viewedByPeer", item.viewedByPeer);
                file.put("downloadedByPeer", item.downloadedByPeer);
                files.put(file);
            }
            json.put("files", files);
            json.put("text", draft.text == null ? "" : draft.text);
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * Files whose uri is empty or fails to parse are dropped. Empty text becomes null, which
     * ShareDraft holds as no text.
     */
    private static ShareDraft draftFromJson(JSONObject json) {
        if (json == null) {
            return ShareDraft.empty();
        }
        ArrayList<SharedItem> files = new ArrayList<>();
        JSONArray array = json.optJSONArray("files");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String uriText = item.optString("uri", "");
                Uri uri = uriText == null || uriText.isEmpty() ? null : safeParseUri(uriText);
                if (uri == null) {
                    continue;
                }
                files.add(new SharedItem(uri,
                        item.optString("displayName", "文件"),
                        item.optString("mimeType", "application/octet-stream"),
                        item.optLong("size", -1),
                        item.optBoolean("viewedByPeer", false),
                        item.optBoolean("downloadedByPeer", false)));
            }
        }
        String text = json.optString("text", "");
        return new ShareDraft(files, text.isEmpty() ? null : text);
    }

    /**
     * Status is recomputed before writing, so the stored status matches the files being written.
     */
    private static JSONObject uploadRequestToJson(UploadRequest request) {
        if (request == null) {
            return null;
        }
        request.recomputeStatus();
        JSONObject item = new JSONObject();
        try {
            item.put("id", request.id);
            item.put("createdAt", request.createdAt);
            item.put("status", request.status);
            item.put("message", request.message);
            item.put("completedCount", request.completedCount);
            JSONArray files = new JSONArray();
            for (UploadFileInfo file : request.files) {
                JSONObject fileJson = new JSONObject();
                fileJson.put("name", file.name);
                fileJson.put("mimeType", file.mimeType);
                fileJson.put("size", file.size);
                fileJson.put("status", file.status);
                fileJson.put("message", file.message);
                fileJson.put("fileUri", file.fileUri);
                fileJson.put("savedMimeType", file.savedMimeType);
                files.put(fileJson);
            }
            item.put("files", files);
        } catch (JSONException ignored) {
        }
        return item;
    }

    private static JSONArray uploadRequestListJson(List<UploadRequest> requests) {
        JSONArray array = new JSONArray();
        if (requests == null) {
            return array;
        }
        for (UploadRequest request : requests) {
            JSONObject item = uploadRequestToJson(request);
            if (item != null) {
                array.put(item);
            }
        }
        return array;
    }

    /**
     * Requests whose id is already present are skipped, so the first copy read wins.
     */
    private static void loadUploadRequestList(ArrayList<UploadRequest> target, JSONArray array) {
        if (target == null || array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            UploadRequest request = uploadRequestFromJson(array.optJSONObject(i));
            if (request != null) {
                mergeUploadRequest(target, request);
            }
        }
    }

    /**
     * Returns null when there is no file array or when every entry is unusable. A missing id gets
     * a new random UUID. The MIME type falls back to a "type" field, then to
     * application/octet-stream; a missing status defaults to pending.
     */
    private static UploadRequest uploadRequestFromJson(JSONObject item) {
        if (item == null) {
            return null;
        }
        JSONArray filesJson = item.optJSONArray("files");
        if (filesJson == null || filesJson.length() == 0) {
            return null;
        }
        ArrayList<UploadFileInfo> files = new ArrayList<>();
        for (int i = 0; i < filesJson.length(); i++) {
            JSONObject fileJson = filesJson.optJSONObject(i);
            if (fileJson == null) {
                continue;
            }
            files.add(new UploadFileInfo(
                    fileJson.optString("name", "uploaded-file"),
                    fileJson.optString("mimeType", fileJson.optString("type", "application/octet-stream")),
                    fileJson.optLong("size", -1),
                    fileJson.optString("status", "pending"),
                    fileJson.optString("message", ""),
                    fileJson.optString("fileUri", ""),
                    fileJson.optString("savedMimeType", "")
            ));
        }
        if (files.isEmpty()) {
            return null;
        }
        return new UploadRequest(
                item.optString("id", UUID.randomUUID().toString()),
                files,
                item.optLong("createdAt", System.currentTimeMillis()),
                item.optString("status", "pending"),
                item.optString("message", ""),
                item.optInt("completedCount", 0)
        );
    }

    /**
     * Reset first, so a missing or corrupt value leaves an empty draft with time zero.
     */
    private static void loadPendingShareDraft() {
        pendingShareDraft = ShareDraft.empty();
        pendingShareDraftTimeMillis = 0L;
        if (appContext == null) {
            return;
        }
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_PENDING_SHARE_DRAFT, "");
        if (json == null || json.isEmpty()) {
            return;
        }
        try {
            pendingShareDraft = draftFromJson(new JSONObject(json));
            pendingShareDraftTimeMillis = prefs.getLong(KEY_PENDING_SHARE_DRAFT_TIME, 0L);
        } catch (JSONException ignored) {
            pendingShareDraft = ShareDraft.empty();
            pendingShareDraftTimeMillis = 0L;
        }
    }

    /**
     * An empty draft removes both keys rather than storing empty JSON.
     */
    private static void savePendingShareDraft() {
        if (appContext == null) {
            return;
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (!hasPendingShareDraft()) {
            editor.remove(KEY_PENDING_SHARE_DRAFT);
            editor.remove(KEY_PENDING_SHARE_DRAFT_TIME);
        } else {
            editor.putString(KEY_PENDING_SHARE_DRAFT, draftToJson(pendingShareDraft).toString());
            editor.putLong(KEY_PENDING_SHARE_DRAFT_TIME, pendingShareDraftTimeMillis);
        }
        editor.apply();
    }

    /**
     * With no tree URI, both keys are removed, including any stored label.
     */
    private static void saveDownloadDir() {
        if (appContext == null) {
            return;
        }
        SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (customDownloadTreeUri == null || customDownloadTreeUri.isEmpty()) {
            editor.remove(KEY_DOWNLOAD_TREE_URI);
            editor.remove(KEY_DOWNLOAD_TREE_LABEL);
        } else {
            editor.putString(KEY_DOWNLOAD_TREE_URI, customDownloadTreeUri);
            editor.putString(KEY_DOWNLOAD_TREE_LABEL, customDownloadDirLabel);
        }
        editor.apply();
    }

    private static void saveWebDavEnabled() {
        if (appContext == null) {
            return;
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_WEB_DAV_ENABLED, webDavEnabled)
                .apply();
    }

    /**
     * Empty labels are never stored, so nothing overwrites a stored label with an empty one.
     */
    private static void saveFixedHostLabel() {
        if (appContext == null || fixedHostLabel == null || fixedHostLabel.isEmpty()) {
            return;
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_FIXED_HOST_LABEL, fixedHostLabel)
                .apply();
    }

    private static void saveAutoCloseMinutes() {
        if (appContext == null) {
            return;
        }
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_AUTO_CLOSE_MINUTES, autoCloseMinutes)
                .apply();
    }

    /**
     * Renames an older label first. If no label exists, it takes the first four hex digits of a
     * random UUID, lower-cases them, prefixes "ssf-" and saves the result.
     */
    private static void ensureFixedHostLabel() {
        migrateLegacyFixedHostLabel();
        if (fixedHostLabel != null && !fixedHostLabel.isEmpty()) {
            return;
        }
        String random = UUID.randomUUID().toString()
                .replace("-", "")
                .substring(0, 4)
                .toLowerCase(Locale.US);
        fixedHostLabel = "ssf-" + random;
        saveFixedHostLabel();
    }

    /**
     * Swaps the older prefix for "ssf-" and keeps the rest unchanged.
     */
    private static void migrateLegacyFixedHostLabel() {
        if (fixedHostLabel == null || !fixedHostLabel.startsWith("suishoufa-")) {
            return;
        }
        fixedHostLabel = "ssf-" + fixedHostLabel.substring("suishoufa-".length());
        saveFixedHostLabel();
    }

    static String normalizeFixedHostLabel(String value) {
        if (value == null) {
            return null;
        }
        String normalized = value.trim().toLowerCase(Locale.US);
        if (normalized.startsWith("http://")) {
            normalized = normalized.substring("http://".length());
        } else if (normalized.startsWith("https://")) {
            normalized = normalized.substring("https://".length());
        }
        int slash = normalized.indexOf('/');
        if (slash >= 0) {
            normalized = normalized.substring(0, slash);
        }
        int colon = normalized.indexOf(':');
        if (colon >= 0) {
            normalized = normalized.substring(0, colon);
        }
        if (normalized.endsWith(".local")) {
            normalized = normalized.substring(0, normalized.length() - ".local".length());
        }
        normalized = normalized.replace('_', '-').replace(' ', '-');
        // String.replace does not rescan its own output, so "a---b" becomes "a--b" after one pass
        // and "a-b" after the second; the loop repeats until no "--" is left.
        while (normalized.contains("--")) {
            normalized = normalized.replace("--", "-");
        }
        if (normalized.length() < 3 || normalized.length() > 32
                || normalized.startsWith("-") || normalized.endsWith("-")) {
            return null;
        }
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z')
                    || (c >= '0' && c <= '9')
                    || c == '-';
            if (!ok) {
                return null;
            }
        }
        return normalized;
    }

    /**
     * Exact match on the session id. A null or empty id finds nothing.
     */
    private static WebClientSession findWebClient(String clientId) {
        if (clientId == null || clientId.isEmpty()) {
            return null;
        }
        for (WebClientSession session : webClients) {
            if (session.id.equals(clientId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Exact match; callers pass keys already normalized, because stored keys are normalized too.
     */
    private static WebClientSession findWebClientByDeviceKey(String deviceKey) {
        if (deviceKey == null || deviceKey.isEmpty()) {
            return null;
        }
        for (WebClientSession session : webClients) {
            if (deviceKey.equals(session.deviceKey)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Returns null when two or more keyless sessions share the name, so an ambiguous name never
     * picks one of them.
     */
    private static WebClientSession findSingleWebClientByNameWithoutDeviceKey(String deviceName) {
        if (deviceName == null || deviceName.isEmpty()) {
            return null;
        }
        WebClientSession found = null;
        for (WebClientSession session : webClients) {
            boolean keyless = session.deviceKey == null || session.deviceKey.isEmpty();
            if (!keyless || !deviceName.equals(normalizeClientName(session.name))) {
                continue;
            }
            if (found != null) {
                return null;
            }
            found = session;
        }
        return found;
    }

    /**
     * Trims, cuts at 128 characters, then keeps only ASCII letters, digits and '-', '_', '.', ':';
     * null becomes empty. For example, " app:AB#12 " becomes "app:AB12".
     */
    private static String normalizeDeviceKey(String deviceKey) {
        if (deviceKey == null) {
            return "";
        }
        String normalized = deviceKey.trim();
        if (normalized.length() > 128) {
            normalized = normalized.substring(0, 128);
        }
        StringBuilder safe = new StringBuilder();
        for (int i = 0; i < normalized.length(); i++) {
            char c = normalized.charAt(i);
            if ((c >= 'a' && c <= 'z')
                    || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9')
                    || c == '-'
                    || c == '_'
                    || c == '.'
                    || c == ':') {
                safe.append(c);
            }
        }
        return safe.toString();
    }

    private static ClientConversation selectedConversation() {
        return conversationFor(selectedClientIdOrNull());
    }

    /**
     * Goes through getSelectedWebClient, so resolving the id may choose and save a client and
     * merge the fallback conversation into it.
     */
    private static String selectedClientIdOrNull() {
        WebClientSession selected = getSelectedWebClient();
        return selected == null ? null : selected.id;
    }

    /**
     * "Outgoing" means: send a file/text/upload-request to a specific peer.
     * If exactly one approved client is online, prefer that one.
     * Otherwise pick by selected/last-seen.
     */
    private static String outgoingClientIdOrNull() {
        WebClientSession out = getOutgoingWebClient();
        return out == null ? null : out.id;
    }

    private static WebClientSession getOutgoingWebClient() {
        cleanupWebClients();
        WebClientSession selected = findWebClient(selectedWebClientId);
        long now = System.currentTimeMillis();
        int onlineCount = 0;
        WebClientSession latestOnline = null;
        WebClientSession latestApproved = null;
        for (WebClientSession session : webClients) {
            if (!session.isApproved()) {
                continue;
            }
            if (latestApproved == null || session.lastSeenAt > latestApproved.lastSeenAt) {
                latestApproved = session;
            }
            boolean online = now - session.lastSeenAt <= WEB_CLIENT_ACTIVE_MS;
            if (online) {
                onlineCount++;
                if (latestOnline == null || session.lastSeenAt > latestOnline.lastSeenAt) {
                    latestOnline = session;
                }
            }
        }
        if (onlineCount == 1 && latestOnline != null
                && (selected == null || !latestOnline.id.equals(selected.id))) {
            selectWebClientInternal(latestOnline);
            return latestOnline;
        }
        if (selected != null && selected.isApproved()) {
            return selected;
        }
        if (latestApproved != null) {
            selectWebClientInternal(latestApproved);
            return latestApproved;
        }
        return null;
    }

    /**
     * Selecting clears the client's unread flag, saves the id and moves the fallback conversation
     * into the client before saving all conversations.
     */
    private static void selectWebClientInternal(WebClientSession session) {
        selectedWebClientId = session.id;
        ensureConversation(session.id).unread = false;
        saveSelectedWebClientId();
        mergeFallbackConversationInto(session.id);
        saveConversations();
    }

    /**
     * With no selection, only a null or empty id counts as selected, which matches how
     * conversationFor routes those ids to the fallback.
     */
    private static boolean isSelectedClient(String clientId) {
        String selected = selectedClientIdOrNull();
        return (selected == null || selected.isEmpty())
                ? (clientId == null || clientId.isEmpty())
                : selected.equals(clientId);
    }

    /**
     * Never returns null: a null or empty id maps to the fallback conversation, and any other id
     * gets a map entry.
     */
    private static ClientConversation conversationFor(String clientId) {
        if (clientId == null || clientId.isEmpty()) {
            return fallbackConversation;
        }
        return ensureConversation(clientId);
    }

    private static ClientConversation ensureConversation(String clientId) {
        if (clientId == null || clientId.isEmpty()) {
            return fallbackConversation;
        }
        ClientConversation clientConversation = conversations.get(clientId);
        if (clientConversation == null) {
            clientConversation = new ClientConversation();
            conversations.put(clientId, clientConversation);
        }
        return clientConversation;
    }

    /**
     * The fallback's entries are placed ahead of the client's own, as the newest, and the lists
     * are then trimmed. The fallback is cleared afterwards. Unread is not carried over.
     */
    private static void mergeFallbackConversationInto(String clientId) {
        if (clientId == null || clientId.isEmpty() || fallbackConversation.isEmpty()) {
            return;
        }
        ClientConversation clientConversation = ensureConversation(clientId);
        if (fallbackConversation.hasDraft()) {
            clientConversation.currentDraft = mergeDraft(clientConversation.currentDraft, fallbackConversation.currentDraft);
            clientConversation.draftTimeMillis = Math.max(clientConversation.draftTimeMillis, fallbackConversation.draftTimeMillis);
            if (clientConversation.draftStatus == null || DRAFT_STATUS_DOWNLOADED.equals(clientConversation.draftStatus)) {
                clientConversation.draftStatus = fallbackConversation.draftStatus;
            }
        }
        clientConversation.records.addAll(0, fallbackConversation.records);
        while (clientConversation.records.size() > MAX_RECORDS) {
            clientConversation.records.remove(clientConversation.records.size() - 1);
        }
        clientConversation.textMessages.addAll(0, fallbackConversation.textMessages);
        while (clientConversation.textMessages.size() > MAX_TEXT_MESSAGES) {
            clientConversation.textMessages.remove(clientConversation.textMessages.size() - 1);
        }
        clientConversation.phoneTextMessages.addAll(0, fallbackConversation.phoneTextMessages);
        trimPhoneTextMessages(clientConversation);
        mergeUploadRequests(clientConversation.uploadRequests, fallbackConversation.uploadRequests);
        clientConversation.autoReceiveEnabled = clientConversation.autoReceiveEnabled || fallbackConversation.autoReceiveEnabled;
        fallbackConversation.clear();
        saveConversations();
    }

    /**
     * Prefers the newest request that still has an active file, otherwise the newest request. Each
     * request's status is recomputed along the way.
     */
    private static UploadRequest latestUploadRequest(ClientConversation clientConversation) {
        if (clientConversation == null || clientConversation.uploadRequests.isEmpty()) {
            return null;
        }
        UploadRequest active = null;
        UploadRequest latest = null;
        for (UploadRequest request : clientConversation.uploadRequests) {
            if (request == null) {
                continue;
            }
            request.recomputeStatus();
            if (latest == null || request.createdAt > latest.createdAt) {
                latest = request;
            }
            if (request.hasActiveFile() && (active == null || request.createdAt > active.createdAt)) {
                active = request;
            }
        }
        return active == null ? latest : active;
    }

    private static UploadRequest findUploadRequest(ClientConversation clientConversation, String requestId) {
        if (clientConversation == null || requestId == null || requestId.isEmpty()) {
            return null;
        }
        for (UploadRequest request : clientConversation.uploadRequests) {
            if (request != null && requestId.equals(request.id)) {
                return request;
            }
        }
        return null;
    }

    private static UploadRequest uploadRequestFromMessageId(ClientConversation clientConversation, String messageId) {
        if (clientConversation == null || messageId == null || !messageId.startsWith("upload:")) {
            return null;
        }
        for (UploadRequest request : clientConversation.uploadRequests) {
            if (request != null && messageId.startsWith("upload:" + request.id + ":")) {
                return request;
            }
        }
        return null;
    }

    /**
     * Requests that still have an active file; getChatMessages checks records against these.
     */
    private static ArrayList<UploadRequest> activeUploadRequests(ClientConversation clientConversation) {
        ArrayList<UploadRequest> active = new ArrayList<>();
        if (clientConversation == null) {
            return active;
        }
        for (UploadRequest request : clientConversation.uploadRequests) {
            if (request != null && request.hasActiveFile()) {
                active.add(request);
            }
        }
        return active;
    }

    /**
     * A record is hidden when its time is at or after the creation time of any active request.
     * With a request created at 1000, a record at 1200 is hidden and one at 900 is shown.
     */
    private static boolean overlapsActiveUploadRecord(TransferRecord record, List<UploadRequest> activeUploads) {
        if (record == null || activeUploads == null || activeUploads.isEmpty()) {
            return false;
        }
        for (UploadRequest request : activeUploads) {
            if (request == null) {
                continue;
            }
            if (record.timeMillis >= request.createdAt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the target's copy when ids clash, then sorts oldest first with the id as tie-breaker.
     */
    private static void mergeUploadRequests(ArrayList<UploadRequest> target, List<UploadRequest> source) {
        if (target == null || source == null) {
            return;
        }
        for (UploadRequest request : source) {
            mergeUploadRequest(target, request);
        }
        Collections.sort(target, new Comparator<UploadRequest>() {
            @Override
            public int compare(UploadRequest left, UploadRequest right) {
                if (left.createdAt < right.createdAt) {
                    return -1;
                }
                if (left.createdAt > right.createdAt) {
                    return 1;
                }
                return left.id.compareTo(right.id);
            }
        });
    }

    private static void mergeUploadRequest(ArrayList<UploadRequest> target, UploadRequest request) {
        if (target == null || request == null) {
            return;
        }
        for (UploadRequest existing : target) {
            if (existing != null && existing.id.equals(request.id)) {
                return;
            }
        }
        target.add(request);
    }

    /**
     * True if any request in the conversation still has an active file; drives attention markers
     * and blocks auto-close.
     */
    private static boolean hasActiveUpload(ClientConversation clientConversation) {
        if (clientConversation == null) {
            return false;
        }
        for (UploadRequest request : clientConversation.uploadRequests) {
            if (hasActiveUpload(request)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveUpload(UploadRequest request) {
        return request != null && request.hasActiveFile();
    }

    private static TextMessage findPhoneTextMessage(ClientConversation clientConversation, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (TextMessage message : clientConversation.phoneTextMessages) {
            if (id.equals(message.id)) {
                return message;
            }
        }
        return null;
    }

    private static void trimPhoneTextMessages(ClientConversation clientConversation) {
        while (clientConversation.phoneTextMessages.size() > MAX_PHONE_TEXTS) {
            clientConversation.phoneTextMessages.remove(clientConversation.phoneTextMessages.size() - 1);
        }
    }

    /**
     * Records the text's first 32 characters as the name and its UTF-8 byte count as the size,
     * always as a success.
     */
    private static void addPhoneTextRecord(String clientId, TextMessage message) {
        addRecord(clientId, new TransferRecord(
                "本机文本",
                summarizeText(message.content),
                message.content.getBytes(StandardCharsets.UTF_8).length,
                true,
                "已发送到网页"
        ));
    }

    /**
     * An empty side yields the other unchanged. Otherwise files are concatenated, left then right,
     * and the right text wins when present. For example, left [x] with text "hi" and right [y]
     * with no text give [x, y] with "hi".
     */
    private static ShareDraft mergeDraft(ShareDraft left, ShareDraft right) {
        ShareDraft a = left == null ? ShareDraft.empty() : left;
        ShareDraft b = right == null ? ShareDraft.empty() : right;
        if (!a.hasFiles() && !a.hasText()) {
            return b;
        }
        if (!b.hasFiles() && !b.hasText()) {
            return a;
        }
        ArrayList<SharedItem> files = new ArrayList<>(a.files);
        files.addAll(b.files);
        String text = b.hasText() ? b.text : a.text;
        return new ShareDraft(files, text);
    }

    /**
     * Non-approved sessions idle for more than 12 hours are removed, then the list is capped at 10
     * from the end.
     */
    private static void cleanupWebClients() {
        long now = System.currentTimeMillis();
        for (int i = webClients.size() - 1; i >= 0; i--) {
            WebClientSession session = webClients.get(i);
            if (!session.isApproved() && now - session.lastSeenAt > WEB_CLIENT_TTL_MS) {
                webClients.remove(i);
            }
        }
        trimWebClients();
    }

    private static void trimWebClients() {
        while (webClients.size() > MAX_WEB_CLIENTS) {
            webClients.remove(webClients.size() - 1);
        }
    }

    /**
     * Returns the list size when every session is pinned, so the insert goes to the end.
     */
    private static int firstUnpinnedIndex() {
        for (int i = 0; i < webClients.size(); i++) {
            if (!webClients.get(i).pinned) {
                return i;
            }
        }
        return webClients.size();
    }

    /**
     * States in which a file is still active and may be canceled or failed.
     */
    private static boolean canCancelUpload(String status) {
        return "pending".equals(status)
                || "accepted".equals(status)
                || "uploading".equals(status);
    }

    /**
     * Finished states; requests in these states may be cleared from the chat.
     */
    private static boolean canClearUpload(String status) {
        return "completed".equals(status)
                || "failed".equals(status)
                || "rejected".equals(status)
                || "canceled".equals(status);
    }

    /**
     * Cleans the name with WebClientSession.cleanDeviceName. A blank result becomes the default
     * device name, and anything longer is cut at 40 characters.
     */
    private static String normalizeClientName(String name) {
        String normalized = WebClientSession.cleanDeviceName(name);
        if (normalized.isEmpty()) {
            return "对方设备";
        }
        if (normalized.length() > 40) {
            return normalized.substring(0, 40);
        }
        return normalized;
    }

    private static String normalizeRemark(String remark) {
        String normalized = remark == null ? "" : remark.replace("\r", " ").replace("\n", " ").trim();
        if (normalized.length() > 40) {
            normalized = normalized.substring(0, 40);
        }
        return normalized;
    }

    private static boolean imageMime(String mimeType) {
        return mimeType != null && mimeType.toLowerCase(Locale.US).startsWith("image/");
    }

    /**
     * Returns null instead of throwing when parsing fails.
     */
    private static Uri safeParseUri(String uriText) {
        try {
            return Uri.parse(uriText);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Built from time, direction and file name, so two records that match on all three share an
     * id.
     */
    private static String recordMessageId(TransferRecord record) {
        return "r:" + record.timeMillis + ":" + record.direction + ":" + record.fileName;
    }

    /**
     * Flattens line breaks and trims. Text longer than 32 characters is cut to 32 with "..."
     * added: a 40-character text becomes 35 characters.
     */
    private static String summarizeText(String text) {
        String normalized = text == null ? "" : text.replace("\r", " ").replace("\n", " ").trim();
        if (normalized.length() <= 32) {
            return normalized;
        }
        return normalized.substring(0, 32) + "...";
    }
}
