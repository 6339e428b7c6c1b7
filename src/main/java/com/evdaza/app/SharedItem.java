package com.evdaza.app;

import android.net.Uri;

final class SharedItem {
    final Uri uri;
    final String displayName;
    final String mimeType;
    final long size;
    final boolean viewedByPeer;
    final boolean downloadedByPeer;

    SharedItem(Uri uri, String displayName, String mimeType, long size, boolean viewedByPeer,
               boolean downloadedByPeer) {
        this.uri = uri;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.size = size;
        this.viewedByPeer = viewedByPeer;
        this.downloadedByPeer = downloadedByPeer;
    }

    /**
     * Returns this same item when the flag is already set, so the caller can tell that nothing
     * changed.
     */
    SharedItem withPeerViewed() {
        if (viewedByPeer) {
            return this;
        }
        return new SharedItem(uri, displayName, mimeType, size, true, downloadedByPeer);
    }

    SharedItem withPeerDownloaded() {
        if (downloadedByPeer) {
            return this;
        }
        return new SharedItem(uri, displayName, mimeType, size, viewedByPeer, true);
    }

    /**
     * The phone's label for what the peer did with the file. Downloaded wins over viewed.
     */
    String peerStatusLabel() {
        if (downloadedByPeer) {
            return "对方已接收";
        }
        if (viewedByPeer) {
            return "对方已查阅";
        }
        return "";
    }
}
