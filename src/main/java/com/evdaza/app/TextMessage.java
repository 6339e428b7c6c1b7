package com.evdaza.app;

import java.util.UUID;

final class TextMessage {
    final String id;
    final String content;
    long timeMillis;
    String status;

    TextMessage(String content) {
        this(content, System.currentTimeMillis(), "sent");
    }

    TextMessage(String content, long timeMillis, String status) {
        this(null, content, timeMillis, status);
    }

    TextMessage(String id, String content, long timeMillis, String status) {
        // Older saved texts have no id. Ids are compared and sorted, so each gets a fresh one.
        this.id = id == null || id.isEmpty() ? UUID.randomUUID().toString() : id;
        this.content = content;
        this.timeMillis = timeMillis;
        this.status = status;
    }

    boolean isSent() {
        return "sent".equals(status);
    }

    boolean isFailed() {
        return "failed".equals(status);
    }
}
