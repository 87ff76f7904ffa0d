package com.BRABETOR.smartSCAN.AbbyCloudOcr.Sdk;

/**
 * A task on the OCR service, as last reported by it.
 */
public class Task {

    public enum TaskStatus {
        Submitted,
        Queued,
        InProgress,
        Completed,
        ProcessingFailed,
        Deleted,
        NotEnoughCredits
    }

    public String Id;
    public TaskStatus Status;

    /**
     * Submitted counts as active: the caller keeps polling the task that submitImage returned,
     * which the service moves on once processing starts.
     */
    public boolean isTaskActive() {
        return Status == TaskStatus.Submitted
                || Status == TaskStatus.Queued
                || Status == TaskStatus.InProgress;
    }
}
