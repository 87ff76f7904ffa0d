/*
 * Watches the accelerometer for a shake and, when one occurs, leads the user through a feedback
 * flow: a confirmation dialog, a screenshot of the current activity, a menu of feedback kinds, and
 * an email intent carrying the screenshot. All state is static and shared across the process. init
 * must run first, because it creates the sensor manager that registering and unregistering use.
 * enableShake must supply the activity whose window and fragment manager the dialogs and the
 * screenshot use. The listener throttles readings and computes a rate of change; past the
 * threshold it shows the confirmation dialog. The dialog's OK button calls showOptions, which ends
 * in sendFeedback.
 */
package com.BRABETOR.smartSCAN.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.Window;

import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.Dialogs.MenuDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShakeController {

    /**
     * Once enableShake(false) clears this flag, registerSensorListener does nothing until shaking
     * is enabled again.
     */
    private static boolean             mEnable          = true;
    /**
     * A single fragment instance is reused for every shake, and showDialog checks isAdded so that
     * it is never shown twice at once.
     */
    private static ShakeDialogFragment dlg              = new ShakeDialogFragment();
    /**
     * This holds the activity last passed with shaking enabled. It stays null until then, and
     * takeScreenshot returns null in that case.
     */
    private static Activity            mAct             = null;
    private static Context             mContext         = null;
    private static SensorManager       mSensorManager   = null;
    private static Sensor              mAccelerometer   = null;
    /**
     * These hold the axis values of the last processed sample, which the next sample is compared
     * against.
     */
    private static float last_x         = 0.0f;
    private static float last_y         = 0.0f;
    private static float last_z         = 0.0f;
    private static final int SHAKE_THRESHOLD = 3000;
    /**
     * This is the time in milliseconds of the last processed sample. Starting at zero makes the
     * first event pass the throttle.
     */
    private static long lastUpdate  = 0l;

    private static SensorEventListener shakeListener    = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            long curTime = System.currentTimeMillis();

            long diffTime = (curTime - lastUpdate);
            // Samples arriving within 100 ms of the last processed one are dropped entirely,
            // including the update of the stored axis values.
            if (diffTime > 100) {
                lastUpdate = curTime;

                // The change in the sum of all three axes is divided by the elapsed milliseconds
                // and scaled by 10000. For example, a sum moving from 9.8 to 45.8 over 110 ms
                // gives 36 / 110 * 10000 ≈ 3273, which exceeds 3000 and shows the dialog. Opposite
                // movements on two axes cancel out in the sum.
                float speed = Math.abs(x + y + z - last_x - last_y - last_z) / diffTime * 10000;

                if (speed > SHAKE_THRESHOLD) {
                    showDialog();
                }

                // The stored values are updated on every processed sample, whether or not it
                // triggered the dialog.
                last_x = x;
                last_y = y;
                last_z = z;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    /**
     * This must be called before enableShake or disableShake, since both use mSensorManager.
     */
    public static void init(Context context){
        mContext = context;
        mSensorManager  = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer  = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    private static void setEnabled(boolean enabled){
        mEnable = enabled;
    }
    public static boolean isEnabled(){
        return mEnable;
    }
    /**
     * true stores the activity and starts listening, and false clears the flag and stops
     * listening.
     */
    public static void enableShake(boolean enabled, Activity act){
        setEnabled(enabled);
        if(enabled == false){
            unregisterSensorListener();
        }
        else {
            registerSensorListener(act);
        }
    }
    /**
     * This stops sensor events but leaves mEnable as it was, so isEnabled still reports the
     * earlier setting.
     */
    public static void disableShake(){
        unregisterSensorListener();
    }
    private static void registerSensorListener(Activity act){
        if(mEnable) {
            mAct = act;
            mSensorManager.registerListener(shakeListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }
    private static void unregisterSensorListener(){
        mSensorManager.unregisterListener(shakeListener);
    }

    /**
     * The file lands in the app's external "Screenshots" directory, named to the second, so two
     * captures in the same second share a path. The decor view's drawing cache is switched on only
     * for the capture and written as a quality-100 JPEG.
     */
    public static File takeScreenshot() throws IOException {
        Time now = new Time();
        File file;
        now.setToNow();
        String path = mContext.getExternalFilesDir("Screenshots") +"/Screenshot_" + now.format("%Y%m%d_%H%M%S") + ".jpg";
        if(mAct != null){
            Window w = mAct.getWindow();
            View v = w.getDecorView().getRootView();
            v.setDrawingCacheEnabled(true);
            Bitmap bitmap = v.getDrawingCache();
            file = new File(path);
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            v.setDrawingCacheEnabled(false);
        }
        else{
            return null;
        }
        return file;
    }

    /**
     * The screenshot is taken before the menu is built, so every menu choice refers to the same
     * file. Any exception from the capture or from building the menu is printed, and no menu is
     * shown.
     */
    private static void showOptions() {
        try {
            final File screenShot = takeScreenshot();

            MenuDialog.build().menu(R.menu.send_feedback_options)
                    .title(R.string.menu_page_send_title)
                    .icon(android.R.drawable.ic_menu_upload)
                    .action(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the id of an item from R.menu.send_feedback_options, and
                            // each item maps to its own subject string. Any other id does nothing
                            // and leaves the dialog open.
                            switch (which){
                                case R.id.ask:{
                                    dialog.dismiss();
                                    sendFeedback(R.string.FO_Ask, screenShot.getAbsolutePath());
                                }break;
                                case R.id.report:{
                                    dialog.dismiss();
                                    sendFeedback(R.string.FO_Report, screenShot.getAbsolutePath());
                                }break;
                                case R.id.like:{
                                    dialog.dismiss();
                                    sendFeedback(R.string.FO_Like, screenShot.getAbsolutePath());
                                }break;
                                case R.id.suggest:{
                                    dialog.dismiss();
                                    sendFeedback(R.string.FO_Suggest, screenShot.getAbsolutePath());
                                }break;
                            }
                        }
                    }).show(mAct.getFragmentManager());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private static void showDialog(){
        if(dlg.isAdded()) return;
        dlg.show(mAct.getFragmentManager(), ShakeDialogFragment.TAG);
    }
    /**
     * The message/rfc822 type targets email apps, and the screenshot is attached as a file URI.
     */
    private static void sendFeedback(int subject, String filePath){

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");

        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@support.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, mAct.getString(subject));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        mAct.startActivity(intent);
    }

    /**
     * The class is public and static so that the framework can recreate the fragment through its
     * no-argument constructor.
     */
    public static class ShakeDialogFragment extends DialogFragment{
        public static final String TAG = "FR_SHAKE";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
            b.setMessage("You shook your device! Your feedback and suggestions help us improve smartscan mobile. " +
                    "\r\n"+
                    "To disable shake gesture, visit Settings");
            // Cancelling is turned off, so the dialog closes only through one of its two buttons.
            b.setCancelable(false);
            b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShakeDialogFragment.this.dismiss();
                    // OK closes this dialog and then starts the screenshot and menu flow.
                    showOptions();
                }
            });
            b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ShakeDialogFragment.this.dismiss();
                }
            });
            return b.create();
        }
    }
}
