/*
 * Holds the state of one file inside an upload request. Name, type and size are fixed. Status,
 * message, saved uri and saved type change as the file moves through its states.
 */
package com.evdaza.app;

final class UploadFileInfo {
    final String name;
    final String mimeType;
    final long size;
    String status;
    String message;
    String fileUri;
    String savedMimeType;

    UploadFileInfo(String name, String mimeType, long size, String status, String message, String fileUri,
                   String savedMimeType) {
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.status = status;
        this.message = message;
        this.fileUri = fileUri;
        this.savedMimeType = savedMimeType;
    }
}
