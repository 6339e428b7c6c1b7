/*
 * Models one batch of files offered for upload, with its status derived from the statuses of its
 * files. Constructors copy the file list and then call recomputeStatus, so the status, message and
 * completed count a new request ends up with come from its files. Callers that change a file's
 * status call recomputeStatus again to refresh these fields. hasActiveFile and totalSize read the
 * same list without changing it.
 */
package com.evdaza.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class UploadRequest {
    static final String STATUS_PENDING = "pending";
    static final String STATUS_ACCEPTED = "accepted";
    static final String STATUS_UPLOADING = "uploading";
    static final String STATUS_COMPLETED = "completed";
    static final String STATUS_REJECTED = "rejected";
    static final String STATUS_CANCELED = "canceled";
    static final String STATUS_FAILED = "failed";

    final String id;
    final List<UploadFileInfo> files;
    final long createdAt;
    String status;
    String message;
    int completedCount;

    UploadRequest(String id, List<UploadFileInfo> files) {
        this(id, files, System.currentTimeMillis(), STATUS_PENDING, "等待手机确认", 0);
    }

    UploadRequest(String id, List<UploadFileInfo> files, long createdAt, String status, String message, int completedCount) {
        this.id = id;
        // The list is copied and then wrapped, so later changes to the caller's list do not reach
        // this request, and this request cannot add or remove files.
        this.files = Collections.unmodifiableList(new ArrayList<>(files));
        this.createdAt = createdAt <= 0 ? System.currentTimeMillis() : createdAt;
        this.status = status == null || status.isEmpty() ? STATUS_PENDING : status;
        this.message = message == null || message.isEmpty() ? "等待手机确认" : message;
        this.completedCount = Math.max(0, completedCount);
        // This overwrites the status, message and completedCount that were just normalized, so
        // those constructor arguments only matter until this call returns.
        recomputeStatus();
    }

    int fileCount() {
        return files.size();
    }

    /**
     * Any negative size makes the total -1 rather than a partial sum. For example, sizes 10 and 20
     * give 30, but 10 and -1 give -1.
     */
    long totalSize() {
        long total = 0;
        for (UploadFileInfo file : files) {
            if (file.size < 0) {
                return -1;
            }
            total += file.size;
        }
        return total;
    }

    /**
     * Returns null for an out-of-range index instead of throwing.
     */
    UploadFileInfo fileAt(int index) {
        if (index < 0 || index >= files.size()) {
            return null;
        }
        return files.get(index);
    }

    /**
     * Only the three exact active statuses count here. recomputeStatus treats a null or
     * unrecognized file status as pending, but this method does not count such a file as active.
     */
    boolean hasActiveFile() {
        for (UploadFileInfo file : files) {
            if (STATUS_PENDING.equals(file.status)
                    || STATUS_ACCEPTED.equals(file.status)
                    || STATUS_UPLOADING.equals(file.status)) {
                return true;
            }
        }
        return false;
    }

    // Derives the request status from the per-file statuses; active states take precedence over final ones.
    void recomputeStatus() {
        int completed = 0;
        int pending = 0;
        int uploading = 0;
        int accepted = 0;
        int rejected = 0;
        int canceled = 0;
        int failed = 0;
        for (UploadFileInfo file : files) {
            if (STATUS_COMPLETED.equals(file.status)) {
                completed++;
            } else if (STATUS_REJECTED.equals(file.status)) {
                rejected++;
            } else if (STATUS_CANCELED.equals(file.status)) {
                canceled++;
            } else if (STATUS_FAILED.equals(file.status)) {
                failed++;
            } else if (STATUS_UPLOADING.equals(file.status)) {
                uploading++;
            } else if (STATUS_ACCEPTED.equals(file.status)) {
                accepted++;
            } else {
                pending++;
            }
        }
        completedCount = completed;
        int count = files.size();
        // An empty batch is reported as failed, with a message saying there is nothing to send.
        if (count == 0) {
            status = STATUS_FAILED;
            message = "没有可发送的文件";
        } else if (uploading > 0) {
            status = STATUS_UPLOADING;
            message = "发送中";
        } else if (accepted > 0) {
            status = STATUS_ACCEPTED;
            message = "已接收";
        } else if (pending > 0) {
            status = STATUS_PENDING;
            message = count == 1 ? "等待手机确认" : "等待逐条接收";
        } else if (completed > 0) {
            status = STATUS_COMPLETED;
            message = completed >= count ? "全部文件已保存" : "已接收 " + completed + "/" + count;
        } else if (failed > 0) {
            status = STATUS_FAILED;
            message = "发送失败";
        } else if (canceled > 0 && rejected == 0) {
            status = STATUS_CANCELED;
            message = "发送已取消";
        } else {
            status = STATUS_REJECTED;
            message = "手机已拒绝";
        }
    }
}
