package com.evdaza.app;

import java.util.Collections;
import java.util.List;

final class ShareDraft {
    final List<SharedItem> files;
    final String text;

    ShareDraft(List<SharedItem> files, String text) {
        // A null list becomes empty, so callers can read files without a check.
        this.files = files == null ? Collections.<SharedItem>emptyList() : files;
        this.text = text;
    }

    static ShareDraft empty() {
        return new ShareDraft(null, null);
    }

    boolean hasFiles() {
        return !files.isEmpty();
    }

    boolean hasText() {
        return text != null && !text.isEmpty();
    }
}
