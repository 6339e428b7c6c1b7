/*
 * Holds one immutable transfer log entry. The shorter constructors chain into the full one,
 * filling in the current clock time and then empty strings for fileUri and mimeType. Those two
 * fields are null only if a caller passes null to the full constructor.
 */
package com.evdaza.app;

final class TransferRecord {
    final String direction;
    final String fileName;
    final long size;
    final boolean success;
    final String message;
    final long timeMillis;
    final String fileUri;
    final String mimeType;

    TransferRecord(String direction, String fileName, long size, boolean success, String message) {
        this(direction, fileName, size, success, message, System.currentTimeMillis());
    }

    TransferRecord(String direction, String fileName, long size, boolean success, String message, long timeMillis) {
        // Records made this way carry no saved location, so file lookups see "" rather than null.
        this(direction, fileName, size, success, message, timeMillis, "", "");
    }

    TransferRecord(String direction, String fileName, long size, boolean success, String message, long timeMillis,
                   String fileUri, String mimeType) {
        this.direction = direction;
        this.fileName = fileName;
        this.size = size;
        this.success = success;
        this.message = message;
        this.timeMillis = timeMillis;
        this.fileUri = fileUri;
        this.mimeType = mimeType;
    }
}
