/*
 * Base for the image tasks. Before the background work it shows a progress dialog on the main
 * thread; afterwards it dismisses the dialog and passes the result to the listener. Subclasses
 * override doInBackground and call these hooks through super, and they can change the dialog's
 * message once super.onPreExecute has made sure a dialog exists.
 */
package com.BRABETOR.smartSCAN.utils.OpenCvTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.BRABETOR.smartSCAN.utils.Dialogs.ProgressDialogFragment;

public class OpenCvTaskBase extends AsyncTask<Object, Object, Object> {
    public double mFocalLength;
    public Context ctx;
    public ProgressDialogFragment progress;
    public OpenCvTaskCompleteListener callback;

    public OpenCvTaskBase(Context ctx, OpenCvTaskCompleteListener callback, ProgressDialogFragment progress) {
        this.ctx = ctx;
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    protected void onPostExecute(Object o) {
        if (progress != null) {
            progress.dismissAllowingStateLoss();
        }

        if(callback!=null)callback.onTaskComplete(o);

    }

    @Override
    protected void onPreExecute() {
        // A dialog is created when none was passed in; ctx must be an AppCompatActivity for the
        // cast below.
        if (progress == null) {
            progress = ProgressDialogFragment.newInstance();
        }

        progress.showLoss((AppCompatActivity) ctx);
    }

    protected void setDialogTitle( String message ) {
        progress.setMessage(message);
    }

    @Override
    protected Object doInBackground(Object... voids) {

        return null;
    }
}
