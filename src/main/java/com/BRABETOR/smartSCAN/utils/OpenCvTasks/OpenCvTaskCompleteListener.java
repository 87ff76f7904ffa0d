/*
 * Callback that receives a finished task's result on the main thread.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

public interface OpenCvTaskCompleteListener<T> {
    void onTaskComplete(T result);
}
