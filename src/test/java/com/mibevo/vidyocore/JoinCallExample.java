/*
 * Plays a host app end to end under Robolectric: picks one of MibevoCore's three intent builders
 * from system properties, waits for its answer and starts InCallActivity with the returned intent.
 * It then steps the main looper one second at a time, printing the connector state, which panels
 * are shown and any dialog it dismisses, and finally the result code and returnURL. Nothing is
 * asserted; the printed output is the result.
 */
package com.mibevo.vidyocore;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mibevo.vidyocore.activities.InCallActivity;
import com.mibevo.vidyocore.interfaces.OKHTTPResponse;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does a host app's part with Robolectric as the host. Run with
 * -Dlink=... (and -Dtoast=... -Dseconds=... for a test call) or -Dmeeting=... -Dmember=...
 */
@RunWith(RobolectricTestRunner.class)
public class JoinCallExample {
    @Test
    public void joinCall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Holds the single answer; a second callback would make add throw, since the capacity is
        // one.
        final BlockingQueue<Object> answer = new ArrayBlockingQueue<>(1);
        OKHTTPResponse back = new OKHTTPResponse() {
            @Override
            public void onResponse(Intent intent) {
                answer.add(intent);
            }

            @Override
            public void onFailure(String error) {
                answer.add(error);
            }
        };
        String link = System.getProperty("link");
        // Defaults to 0; it is both the test call's length and part of the loop bound below.
        int seconds = Integer.getInteger("seconds", 0);
        if (link == null) {
            // With no link, joins by meeting id through the access-control service, with the
            // member defaulting to 0.
            MibevoCore.newMibevoIntent(app, Integer.getInteger("meeting"), Integer.getInteger("member", 0), back);
        } else if (System.getProperty("toast") != null) {
            MibevoCore.newTestMibevoIntent(app, link, System.getProperty("toast"), seconds, back);
        } else {
            MibevoCore.newMibevoIntent(app, link, back);
        }
        // Waits up to 15 seconds; a timeout gives null, and both null and a failure String end
        // here with a message.
        Object got = answer.poll(15, TimeUnit.SECONDS);
        if (!(got instanceof Intent)) {
            System.out.println("No call: " + got);
            return;
        }
        System.out.println("Starting InCallActivity with url=" + ((Intent) got).getStringExtra("url"));
        // Grants camera and microphone up front so the activity does not stop at a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        InCallActivity activity = Robolectric.buildActivity(InCallActivity.class, (Intent) got).setup().get();
        // Runs at most seconds + 2 steps, for example five for a three-second test call, leaving
        // time after the call's own end, and stops early once the activity finishes.
        for (int second = 1; second <= seconds + 2 && !activity.isFinishing(); second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("after " + second + " s: state " + ReflectionHelpers.getField(activity, "mMibevoConnectorState")
                    + (activity.findViewById(R.id.buttons).getVisibility() == View.VISIBLE ? ", buttons shown" : ", buttons hidden")
                    + (activity.findViewById(R.id.loadingPanel).getVisibility() == View.VISIBLE ? ", loading pane shown" : ", loading pane hidden"));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Pressing OK on a shown alert lets the activity go on to end; the idle runs what the
            // press queued.
            if (dialog != null && dialog.isShowing()) {
                System.out.println("dialog: " + shadowOf(dialog).getMessage() + " (pressing OK)");
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        // The activity may not have set a result intent, so null is printed as the returnURL.
        Intent data = shadowOf(activity).getResultIntent();
        System.out.println("result code " + shadowOf(activity).getResultCode()
                + (activity.isFinishing() ? " (activity ended)" : " (call still open)")
                + ", returnURL=" + (data == null ? null : data.getStringExtra("returnURL")));
    }
}
