/*
 * Holds the state of one remote client that asks to connect, which the phone approves or rejects.
 * The status starts as pending, and the approval checks compare it to the constants below. The
 * displayed name is the trimmed remark when one is set; otherwise it is the cleaned device name
 * with an icon in front. The icon and the cleaning rules come from the raw name, the id and the
 * deviceKey.
 */
package com.evdaza.app;

import java.util.Locale;

final class WebClientSession {
    static final String STATUS_PENDING = "pending";
    static final String STATUS_APPROVED = "approved";
    static final String STATUS_REJECTED = "rejected";

    final String id;
    String name;
    String ipAddress;
    final long createdAt;
    long lastSeenAt;
    String status;
    String message;
    boolean pinned;
    String deviceKey;
    String remark;
    long lastIncomingClientAt;
    String remoteUrl = "";
    long lastRemoteServerAt;

    WebClientSession(String id, String name, String ipAddress) {
        // Both timestamps come from separate clock reads, so they may differ by a millisecond.
        this(id, name, ipAddress, System.currentTimeMillis(), System.currentTimeMillis(), STATUS_PENDING, "等待手机确认");
    }

    WebClientSession(String id, String name, String ipAddress, long createdAt, long lastSeenAt, String status, String message) {
        this(id, name, ipAddress, createdAt, lastSeenAt, status, message, false);
    }

    WebClientSession(String id, String name, String ipAddress, long createdAt, long lastSeenAt, String status, String message, boolean pinned) {
        this(id, name, ipAddress, "", createdAt, lastSeenAt, status, message, pinned);
    }

    WebClientSession(String id, String name, String ipAddress, String deviceKey, long createdAt, long lastSeenAt, String status, String message, boolean pinned) {
        this.id = id;
        this.name = name;
        this.ipAddress = ipAddress;
        // A null key becomes empty so the prefix checks in isAppPeer never see null.
        this.deviceKey = deviceKey == null ? "" : deviceKey;
        this.createdAt = createdAt;
        this.lastSeenAt = lastSeenAt;
        this.status = status == null || status.isEmpty() ? STATUS_PENDING : status;
        this.message = message == null || message.isEmpty() ? "等待手机确认" : message;
        // The remark always starts empty, so displayName falls back to deviceName until a remark
        // is assigned.
        this.remark = "";
        this.pinned = pinned;
    }

    boolean isPending() {
        return STATUS_PENDING.equals(status);
    }

    boolean isApproved() {
        return STATUS_APPROVED.equals(status);
    }

    String displayName() {
        if (remark != null && !remark.trim().isEmpty()) {
            return remark.trim();
        }
        return deviceName();
    }

    /**
     * For example, the name "💻 Laptop(客户端)" gives "💻 Laptop". An empty or null name gives the icon
     * followed by a generic label.
     */
    String deviceName() {
        String cleanName = cleanDeviceName(name);
        return cleanName.isEmpty() ? deviceIcon() + " 对方设备" : deviceIcon() + " " + cleanName;
    }

    String deviceIcon() {
        // Lower-casing with a fixed locale lets "iPhone" or "Android" match regardless of the
        // default locale.
        String source = name == null ? "" : name.trim().toLowerCase(Locale.US);
        if (isAppPeer() || source.contains("📱") || source.contains("iphone") || source.contains("ipad")
                || source.contains("android")) {
            return "📱";
        }
        return "💻";
    }

    // Strips leading device icons and trailing server/client role suffixes.
    static String cleanDeviceName(String value) {
        String cleaned = value == null ? "" : value.replace("\r", " ").replace("\n", " ").trim();
        while (cleaned.startsWith("📱") || cleaned.startsWith("💻")) {
            // Each icon is one supplementary code point, stored as two UTF-16 chars, so two chars
            // are removed. The loop strips repeated icons.
            cleaned = cleaned.substring(2).trim();
        }
        boolean changed;
        // The pass repeats until no suffix matches, so stacked suffixes such as "X（服务端）(客户端)"
        // reduce to "X".
        do {
            changed = false;
            for (String suffix : new String[] { "（服务端）", "（客户端）", "(服务端)", "(客户端)" }) {
                if (cleaned.endsWith(suffix)) {
                    cleaned = cleaned.substring(0, cleaned.length() - suffix.length()).trim();
                    changed = true;
                }
            }
        } while (changed);
        return cleaned;
    }

    private boolean isAppPeer() {
        String sessionId = id == null ? "" : id;
        String key = deviceKey == null ? "" : deviceKey;
        // A session counts as an app peer if its id or its device key has one of these prefixes;
        // the raw name is not consulted.
        return sessionId.startsWith("app-") || key.startsWith("app:") || key.startsWith("remote:app-");
    }
}
