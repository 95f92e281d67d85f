package com.mibevo.vidyocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.mibevo.MibevoClient.Connector.Connector;
import com.mibevo.MibevoClient.Device.Device;
import com.mibevo.vidyocore.activities.InCallActivity;
import com.mibevo.vidyocore.interfaces.OKHTTPResponse;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {
    /**
     * Carries a room key, a guest name and an onEnd address; tests that end a call started from
     * this link expect onEnd back as the returnURL extra.
     */
    private static final String LINK = "https://video.example.com/join?key=ROOM42&guestname=Ann&onEnd=https://host.example/back";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<InCallActivity> controller;
    private InCallActivity activity;

    private Intent intent;
    /**
     * Records the intent MibevoCore hands back; failures are ignored, so a refused build leaves
     * the field as it was.
     */
    private final OKHTTPResponse keepIntent = new OKHTTPResponse() {
        @Override
        public void onResponse(Intent i) {
            intent = i;
        }

        @Override
        public void onFailure(String error) {
        }
    };

    /**
     * Reads the field right after the call, so it expects newMibevoIntent with a link to answer
     * before it returns rather than later.
     */
    private Intent intentFor(String link) {
        MibevoCore.newMibevoIntent(app, link, keepIntent);
        return intent;
    }

    private void start(Intent intent) {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        controller = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        activity = controller.get();
        idle(1);
    }

    /**
     * Advances the main looper's clock by the given time and runs everything due in it, which is
     * how posted connector answers and timed actions fire in these tests.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Reads a private field of the Connector the activity holds, such as the selected device or a
     * privacy flag, to see what the activity told it.
     */
    private <T> T connector(String field) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mMibevoConnector"), field);
    }

    /**
     * Returns the drawable resource id the icon was created from, as Robolectric records it.
     */
    private int icon(int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Checks the newest dialog's text, presses OK, then runs what that press queued so the
     * activity can end.
     */
    private void pressOkOnAlert(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A missing result intent counts as a null returnURL.
     */
    private void assertEnded(int resultCode, String returnURL) {
        assertTrue(activity.isFinishing());
        assertEquals(resultCode, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(returnURL, data == null ? null : data.getStringExtra("returnURL"));
    }

    @Test
    public void joinByLinkConnectsAndReportsActive() {
        start(intentFor(LINK));
        assertEquals(View.VISIBLE, visibility(R.id.buttons));
        assertEquals(View.GONE, visibility(R.id.loadingPanel));
        assertEquals(InCallActivity.ResultCode.ACTIVE.getValue(), shadowOf(activity).getResultCode());
        assertEquals(LINK, shadowOf(activity).getResultIntent().getStringExtra("url"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linkParsingRules() {
        start(intentFor(LINK));
        // Rows show the precedence: key beats a /join/ path segment and room, room beats roomKey,
        // a path segment stops at the first '&', the name defaults to guest, a missing pin becomes
        // an empty string, one redirect host maps to a fixed portal host, and a portal parameter
        // replaces the link's host.
        String[][] cases = {
                // link, room key, host, display name, pin
                {"https://a.example/join/ABC?key=K1&room=R", "K1", "a.example", "guest", ""},
                {"https://a.example/join/ABC123&x=1&pin=77", "ABC123", "a.example", "guest", "77"},
                {"https://a.example/join/ABC?guestname=Bo", "ABC", "a.example", "Bo", ""},
                {"https://a.example/x?room=R2&roomKey=RK", "R2", "a.example", "guest", ""},
                {"https://a.example/x?roomKey=RK&guestname=Bo&pin=12", "RK", "a.example", "Bo", "12"},
                {"https://join.meet-redirect.example/x?key=K", "K", "portal.meet-host.example", "guest", ""},
                {"https://a.example/x?key=K&portal=p.example", "K", "p.example", "guest", ""},
        };
        for (String[] c : cases) {
            // Clears the pin before each row, so an expected empty pin shows the parser set it
            // itself instead of keeping the previous row's value.
            ReflectionHelpers.setField(activity, "mRoomPin", null);
            assertTrue(c[0], activity.parseExternalLink(Uri.parse(c[0])));
            assertEquals(c[0], c[1], ReflectionHelpers.getField(activity, "mRoomKey"));
            assertEquals(c[0], c[2], ReflectionHelpers.getField(activity, "mPortal"));
            assertEquals(c[0], c[3], ReflectionHelpers.getField(activity, "mDisplayName"));
            assertEquals(c[0], c[4], ReflectionHelpers.getField(activity, "mRoomPin"));
        }
        // A link with no room key is refused.
        assertFalse(activity.parseExternalLink(Uri.parse("https://a.example/x?guestname=Bo")));
        // A link on this host is refused even though it has a key.
        assertFalse(activity.parseExternalLink(Uri.parse("https://portal.example/x?key=K")));
        // activespeaker=FALSE, in capitals, gives 0, while another value such as yes gives 1.
        activity.parseExternalLink(Uri.parse("https://a.example/x?key=K&activespeaker=FALSE"));
        assertEquals(0, activity.mActiveSpeaker);
        activity.parseExternalLink(Uri.parse("https://a.example/x?key=K&activespeaker=yes"));
        assertEquals(1, activity.mActiveSpeaker);
    }

    @Test
    public void testCallShowsToastAndEndsItself() {
        // Asks for a three-second test call; start idles one second and the next line another, so
        // two seconds have passed when the toast is checked.
        MibevoCore.newTestMibevoIntent(app, LINK, "Test call running", 3, keepIntent);
        start(intent);
        idle(1);
        ArrayList<View> found = new ArrayList<>();
        // The toast text is looked for in the activity's own window, where exactly one view must
        // carry it.
        activity.getWindow().getDecorView().findViewsWithText(found, "Test call running", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        assertFalse(activity.isFinishing());
        // Two more seconds bring the total to four, past the three-second limit, so the call ends
        // itself as FINISHED with the onEnd address.
        idle(2);
        assertEnded(InCallActivity.ResultCode.FINISHED.getValue(), "https://host.example/back");
    }

    @Test
    public void testCallStoppedEarlyDoesNotStopAgainAfterDestroy() {
        MibevoCore.newTestMibevoIntent(app, LINK, "Test call running", 3, keepIntent);
        start(intent);
        // Stops the call by hand well before the three-second timer.
        click(R.id.action_stop_icon);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
        // Four seconds carry the clock past the timer after the activity is destroyed; the result
        // must still be the one the manual stop set.
        idle(4);
        assertEnded(InCallActivity.ResultCode.FINISHED.getValue(), "https://host.example/back");
    }

    @Test
    public void refusedLinkAlertsAndEndsDisconnected() {
        // This link has no key, so parsing refuses it; with no onEnd either, the returnURL is
        // expected to be null.
        start(intentFor("https://video.example.com/join?guestname=Ann"));
        pressOkOnAlert(app.getString(R.string.error_connection));
        assertEnded(InCallActivity.ResultCode.DISCONNECTED.getValue(), null);
    }

    @Test
    public void noNetworkAlertsAndEndsWithReturnUrl() {
        // A null active network makes the activity see no connection.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        start(intentFor(LINK));
        pressOkOnAlert(app.getString(R.string.error_no_internet));
        // Unlike the refused link, this one carries onEnd, so even a failed start hands it back.
        assertEnded(InCallActivity.ResultCode.DISCONNECTED.getValue(), "https://host.example/back");
    }

    @Test
    public void refusedCameraPermissionAlertsAndEndsDisconnected() {
        // Built without start, so no permission is granted and the activity asks for it.
        activity = Robolectric.buildActivity(InCallActivity.class, intentFor(LINK)).setup().get();
        String[] requested = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // Answers the activity's own request with a denial, reusing the permissions it asked for.
        activity.onRequestPermissionsResult(MibevoCore.REQUEST_CAM, requested, new int[]{PackageManager.PERMISSION_DENIED});
        pressOkOnAlert("Cannot start camera without permissions");
        assertEnded(InCallActivity.ResultCode.DISCONNECTED.getValue(), null);
        // No connector is created when the camera is refused.
        assertNull(ReflectionHelpers.getField(activity, "mMibevoConnector"));
    }

    @Test
    public void cameraButtonCyclesCamerasWithPrivacyStep() {
        start(intentFor(LINK));
        assertEquals(R.drawable.icon_front_camera, icon(R.id.action_camera_icon));
        // Each click is one step: privacy on while Front stays selected, then Back with privacy
        // off, then Front again.
        int[] icons = {R.drawable.ic_camera_disabled, R.drawable.icon_back_camera, R.drawable.icon_front_camera};
        String[] cameras = {"Front", "Back", "Front"};
        for (int i = 0; i < icons.length; i++) {
            click(R.id.action_camera_icon);
            assertEquals(icons[i], icon(R.id.action_camera_icon));
            assertEquals(cameras[i], ((Device) connector("camera")).getName());
            assertEquals(i == 0, connector("cameraPrivacy"));
        }
    }

    @Test
    public void micButtonTogglesPrivacy() {
        start(intentFor(LINK));
        click(R.id.action_mic_icon);
        assertEquals(R.drawable.mic_off, icon(R.id.action_mic_icon));
        assertEquals(true, connector("microphonePrivacy"));
        click(R.id.action_mic_icon);
        assertEquals(R.drawable.mic_on, icon(R.id.action_mic_icon));
        assertEquals(false, connector("microphonePrivacy"));
    }

    @Test
    public void speakerButtonCyclesSpeakersWithPrivacyStep() {
        start(intentFor(LINK));
        assertEquals("Speaker", ((Device) connector("speaker")).getName());
        click(R.id.action_speaker_icon);
        assertEquals(R.drawable.speaker_off, icon(R.id.action_speaker_icon));
        assertEquals(true, connector("speakerPrivacy"));
        click(R.id.action_speaker_icon);
        assertEquals(R.drawable.speaker_on, icon(R.id.action_speaker_icon));
        assertEquals(false, connector("speakerPrivacy"));
        // Turning privacy off also switches output, so two clicks move it from Speaker to
        // Earpiece.
        assertEquals("Earpiece", ((Device) connector("speaker")).getName());
    }

    @Test
    public void stopButtonEndsFinishedWithReturnUrl() {
        start(intentFor(LINK));
        click(R.id.action_stop_icon);
        assertEquals(View.VISIBLE, visibility(R.id.loadingPanel));
        assertEquals(View.GONE, visibility(R.id.buttons));
        shadowOf(Looper.getMainLooper()).idle();
        assertEnded(InCallActivity.ResultCode.FINISHED.getValue(), "https://host.example/back");
    }

    @Test
    public void backEndsFinished() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // No idle after setup, so the posted connect answer has not run when back is pressed.
        ActivityController<InCallActivity> beforeInit = Robolectric.buildActivity(InCallActivity.class, intentFor(LINK)).setup();
        // Before the connect completes, back finishes the activity at once.
        beforeInit.get().onBackPressed();
        assertTrue(beforeInit.get().isFinishing());
        beforeInit.pause().stop().destroy();
        idle(2);
        // After destroy and two seconds of looper time the activity has dropped its connector.
        assertNull(ReflectionHelpers.getField(beforeInit.get(), "mMibevoConnector"));

        // The room key is in the path and there is no onEnd, so the expected returnURL is null.
        start(intentFor("https://video.example.com/join/ROOM42"));
        activity.onBackPressed();
        // the activity ends only once the disconnect has set its result
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertEnded(InCallActivity.ResultCode.FINISHED.getValue(), null);
    }

    @Test
    public void connectorFailureAlertsAndEndsDisconnected() {
        start(intentFor(LINK));
        // Calls the activity's connect-failure callback directly, as the connector would.
        activity.onFailure(Connector.ConnectorFailReason.MIBEVO_CONNECTORFAILREASON_ConnectionFailed);
        assertEquals(View.GONE, visibility(R.id.loadingPanel));
        pressOkOnAlert(app.getString(R.string.error_connection));
        // Although LINK has onEnd, a connect failure ends with no returnURL.
        assertEnded(InCallActivity.ResultCode.DISCONNECTED.getValue(), null);
    }

    @Test
    public void unexpectedDropEndsFinished() {
        start(intentFor(LINK));
        // A lost connection ends the call as FINISHED with the onEnd address without any dialog
        // being pressed.
        activity.onDisconnected(Connector.ConnectorDisconnectReason.MIBEVO_CONNECTORDISCONNECTREASON_ConnectionLost);
        assertEnded(InCallActivity.ResultCode.FINISHED.getValue(), "https://host.example/back");
    }

    @Test
    public void pauseOutsideCallReleasesDevicesAndResumeReselects() {
        // A link without a key never connects, so the pause below happens outside a call.
        start(intentFor("https://video.example.com/join?guestname=Ann"));
        // Turns microphone privacy on so the resume can be checked for reapplying it.
        click(R.id.action_mic_icon);
        // Outside a call, pause clears all three device selections and sets the connector to
        // background mode.
        controller.pause();
        assertNull(connector("camera"));
        assertNull(connector("speaker"));
        assertNull(connector("microphone"));
        assertEquals(Connector.ConnectorMode.MIBEVO_CONNECTORMODE_Background, connector("mode"));
        // devices come back without privacy until the activity reapplies it
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "mMibevoConnector"), "microphonePrivacy", false);
        // Resume switches back to foreground and selects Front, Earpiece and the default
        // microphone.
        controller.resume();
        assertEquals(Connector.ConnectorMode.MIBEVO_CONNECTORMODE_Foreground, connector("mode"));
        assertEquals("Front", ((Device) connector("camera")).getName());
        assertEquals("Earpiece", ((Device) connector("speaker")).getName());
        assertEquals("Microphone", ((Device) connector("microphone")).getName());
        assertEquals(true, connector("microphonePrivacy"));
    }

    @Test
    public void pauseInCallKeepsDevices() {
        start(intentFor(LINK));
        // During a call, pause only switches to background mode and leaves the camera selected.
        controller.pause();
        assertEquals("Front", ((Device) connector("camera")).getName());
        assertEquals(Connector.ConnectorMode.MIBEVO_CONNECTORMODE_Background, connector("mode"));
    }

    @Test
    public void videoIsShownAtFrameSize() {
        start(intentFor(LINK));
        View frame = activity.findViewById(R.id.glsurfaceview);
        // Lays the frame out at 300 by 200 and fires the layout callback; the activity passes the
        // frame and that size on to the connector.
        frame.layout(0, 0, 300, 200);
        frame.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(frame, connector("view"));
        assertEquals(300, (int) connector("viewWidth"));
        assertEquals(200, (int) connector("viewHeight"));
    }
}
