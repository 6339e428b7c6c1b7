/*
 * Holds one chat timeline entry as an immutable value: every field is final and set once by the
 * constructors. The uploadFiles list is stored as the reference passed in, not copied.
 */
package com.evdaza.app;

import java.util.List;

/**
 * One entry of the chat timeline that ShareStore.getChatMessages builds.
 */
final class ChatMessage {
    final String id;
    final String type;
    final String source;
    final String sourceId;
    final boolean sentByMe;
    final long timeMillis;
    final String text;
    final String fileName;
    final String mimeType;
    final long size;
    final int fileIndex;
    /**
     * For draft files this carries a peer label: the phone view shows 对方已查阅 and the web view shows
     * 已查阅 for the same file.
     */
    final String status;
    final boolean actionable;
    final boolean removable;
    final List<UploadFileInfo> uploadFiles;
    final String fileUri;

    /**
     * The fifteen-argument form leaves fileUri null, for entries with no saved file location.
     */
    ChatMessage(String id, String type, String source, String sourceId, boolean sentByMe, long timeMillis,
                String text, String fileName, String mimeType, long size, int fileIndex, String status,
                boolean actionable, boolean removable, List<UploadFileInfo> uploadFiles) {
        this(id, type, source, sourceId, sentByMe, timeMillis, text, fileName, mimeType, size, fileIndex, status,
                actionable, removable, uploadFiles, null);
    }

    ChatMessage(String id, String type, String source, String sourceId, boolean sentByMe, long timeMillis,
                String text, String fileName, String mimeType, long size, int fileIndex, String status,
                boolean actionable, boolean removable, List<UploadFileInfo> uploadFiles, String fileUri) {
        this.id = id;
        this.type = type;
        this.source = source;
        this.sourceId = sourceId;
        this.sentByMe = sentByMe;
        this.timeMillis = timeMillis;
        this.text = text;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
        this.fileIndex = fileIndex;
        this.status = status;
        this.actionable = actionable;
        this.removable = removable;
        this.uploadFiles = uploadFiles;
        this.fileUri = fileUri;
    }
}
