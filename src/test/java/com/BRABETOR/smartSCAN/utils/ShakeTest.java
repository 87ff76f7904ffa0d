/*
 * Robolectric test of shake-to-send feedback. The shake helper feeds the activity's sensor
 * listeners a still accelerometer reading and then a jolt, and the test answers the dialog that
 * opens and then picks one of the four feedback options. For each option it checks that an email
 * intent starts with that option's subject and an attached screenshot that decodes as an image.
 */
package com.BRABETOR.smartSCAN.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.widget.ListView;

import com.BRABETOR.smartSCAN.MainActivity;
import com.BRABETOR.smartSCAN.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    /** The host's part: the accelerometer reports a still phone, then a jolt 120 ms later. */
    static void shake(SensorManager sensors) throws InterruptedException {
        // The sensor object only labels the events; the readings are delivered straight to the
        // registered listeners.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The first reading is still, with 9.8 on z only; the second adds 30 on x and y. The sleep
        // before each keeps at least 120 ms between their System.nanoTime timestamps.
        for (float x : new float[]{0f, 30f}) {
            Thread.sleep(120);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[]{x, x, 9.8f}).setTimestamp(System.nanoTime()).build());
            Screen.idle();
        }
    }

    @Test
    public void shakeOffersFeedbackByEmailWithAScreenshot() throws Exception {
        MainActivity activity = Screen.startApp().get();
        // This clears intents started during launch, so the next started activity is the email.
        shadowOf(activity).clearNextStartedActivities();
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        String[] subjects = {"smartSCAN: a question", "smartSCAN: a problem report", "smartSCAN: something I like",
                "smartSCAN: a suggestion"};
        // Each option gets a fresh shake, because each round's email closes the dialogs.
        for (int option = 0; option < 4; option++) {
            shake(sensors);
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(shadowOf(asked).getMessage().toString().startsWith("You shook your device!"));
            asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Screen.idle();
            ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
            options.performItemClick(options.getAdapter().getView(option, null, options), option, option);
            Screen.idle();

            Intent mail = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(subjects[option], mail.getStringExtra(Intent.EXTRA_SUBJECT));
            Uri screenshot = mail.getParcelableExtra(Intent.EXTRA_STREAM);
            // The stream URI's path is decoded as a file, so the screenshot must be readable at
            // that path and hold a valid image.
            assertNotNull(BitmapFactory.decodeFile(screenshot.getPath()));
        }
    }
}
