/*
 * Runs a guest video call screen: it takes a join link from the launching intent's extras, parses
 * host, room key, PIN and display name from it, and connects through a Connector that draws into
 * the VideoFrameLayout. onCreate gets camera permission, then tryInit posts init one second later;
 * init builds the views and the connector, registers this activity for camera, speaker, network
 * and log events, and parses the link, which starts the connection. Connector callbacks feed
 * changeState, which updates the loading pane and controls on the UI thread and reports ACTIVE,
 * FINISHED or DISCONNECTED to the caller through setResult before finishing. Resume and focus
 * handling poll every 1200 ms until readyToResume is set, then return the connector to the
 * foreground and reselect devices that onPause released. The camera and speaker buttons step
 * through name-sorted device lists, with a privacy step after the last device.
 */
package com.mibevo.vidyocore.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;

import com.mibevo.MibevoClient.Connector.Connector;
import com.mibevo.MibevoClient.Connector.ConnectorPkg;
import com.mibevo.MibevoClient.Device.Device;
import com.mibevo.MibevoClient.Device.LocalCamera;
import com.mibevo.MibevoClient.Device.LocalSpeaker;
import com.mibevo.MibevoClient.Endpoint.LogRecord;
import com.mibevo.MibevoClient.NetworkInterface;
import com.mibevo.vidyocore.R;
import com.mibevo.vidyocore.MibevoCore;
import com.mibevo.vidyocore.interfaces.CrudStateCallback;
import com.mibevo.vidyocore.interfaces.IVideoFrameListener;
import com.mibevo.vidyocore.utils.AlertDialog;
import com.mibevo.vidyocore.utils.Logger;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class InCallActivity extends Activity implements View.OnClickListener, Connector.IConnect, Connector.IRegisterLogEventListener, Connector.IRegisterNetworkInterfaceEventListener, Connector.IRegisterLocalCameraEventListener, Connector.IRegisterLocalSpeakerEventListener, IVideoFrameListener
{
    // Constants
    private static final Map<MibevoConnectorState, String> mStateDescription = new HashMap<MibevoConnectorState, String>()
    {
        {
            put(MibevoConnectorState.Connecting, "Connecting...");
            put(MibevoConnectorState.Connected, "Connected");
            put(MibevoConnectorState.Disconnecting, "Disconnecting...");
            put(MibevoConnectorState.Disconnected, "Disconnected");
            put(MibevoConnectorState.DisconnectedUnexpected, "Unexpected disconnection");
            put(MibevoConnectorState.Failure, "Connection failed");
            put(MibevoConnectorState.FailureInvalidResource, "Invalid Resource ID");
        }
    };
    private static final String TAG = "MibevoCoreActivity";
    private static final String[] mPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    private final int PERMISSIONS_REQUEST_ALL = 1988;
    public static boolean isHttps = false;
    // UI Controls
    private LinearLayout mControlsLayout = null;
    /**
     * The surface the connector draws into; init registers this activity for its frame events, and
     * startVideoViewSizeListener keeps the connector's view at the frame's full size.
     */
    private VideoFrameLayout mVideoFrame = null;
    /**
     * Shown while connecting or disconnecting, and hidden on Connected, on either kind of
     * disconnect and on failure.
     */
    private RelativeLayout mLoadingPane = null;
    // State of the MibevoConnector connection
    private MibevoConnectorState mMibevoConnectorState = MibevoConnectorState.Disconnected;
    // Mibevo Video Connector App
    private Connector mMibevoConnector = null;
    /**
     * The camera chosen last, by the user or by the connector. It is kept when devices are
     * released, so resumeCall can reselect it and the camera button can step to the next one.
     */
    private LocalCamera mLastSelectedCamera = null;
    /**
     * Cameras reported by onLocalCameraAdded, sorted by name on API 24 and later; the camera
     * button steps through them in this list's order.
     */
    private ArrayList<LocalCamera> localCameras = new ArrayList<>();
    /**
     * Speaker counterpart of mLastSelectedCamera, used the same way by the speaker button and
     * localSpeakers.
     */
    private LocalSpeaker mLastSelectedSpeaker = null;
    private ArrayList<LocalSpeaker> localSpeakers = new ArrayList<>();
    /**
     * Set in init, where speakerphone is forced on; onDestroy turns speakerphone off through it.
     */
    private AudioManager audioManager;
    // MibevoCloudCall Parameters
    private boolean mMibevoCloudJoin = true;
    /**
     * False once onPause has released camera, microphone and speaker outside a call; resumeCall
     * then reselects them once and sets it back to true.
     */
    private boolean mDevicesSelected = true;
    /**
     * 0 or 1 from the link's activespeaker parameter: the text false, in any case, gives 0, any
     * other value gives 1, and a missing parameter leaves the value as it is.
     */
    public int mActiveSpeaker = 0;
    /**
     * mPortal takes mHost once parseExternalLink accepts the link and is what doConnect passes on;
     * mRoomPin is kept from an earlier parse when it already holds non-blank text.
     */
    private String mPortal, mHost, mRoomKey, mRoomPin, mDisplayName; // Cloud Call Parameters
    /**
     * mReturnURL comes from the link's onEnd parameter and, when set, is returned as the returnURL
     * extra on the finishing results. mToastMessage comes from the toastMessage extra.
     */
    private String mReturnURL = null, mToastMessage = null;
    /**
     * Seconds, from the toastDuration extra. With a toast message and a value above 0, the
     * connected call shows the toast and then ends itself after this many seconds.
     */
    private int mToastDuration = 0;
    private boolean cameraPaused = false,cameraStarted = false;
    /**
     * mEnableDebug picks the more verbose log filter when the connector is built.
     */
    private boolean mEnableDebug = false, doReInit = false;
    // MibevoConnector Camera/Microphone/Speaker Privacy
    private boolean mSpeakerPrivacy = false, mCameraPrivacy = false, mMicrophonePrivacy = false;
    int showUI = 0;
    /**
     * readyToResume turns true in init only when a network is connected, and gates tryToResume and
     * tryOnWindowChanged. initStarted stops tryInit from scheduling init twice, and is cleared one
     * second after init finds a network.
     */
    boolean readyToResume = false, initStarted = false, prevSpeakerphoneOn = false;
    ImageView cameraView,stopView,micView,speakerView,moreView;
    long timeLastTouch = 0;
    Float xLastTouch = 0.0f,yLastTouch = 0.0f;
    /**
     * Set by the layout listener itself on its first callback, so onDestroy can remove it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayoutListener = null;
    /**
     * Cleared by tryToResume; tryOnWindowChanged resumes the call only while it is false.
     */
    private boolean mIsOnPause = false;
    /**
     * Created with the activity on the main thread, so the posted init, retry polls and toast
     * timers all run there; onDestroy clears everything still queued.
     */
    Handler mHandler = new Handler();
    StringBuffer message;

    /**
     * Mibevo video connector state
     */
    enum MibevoConnectorState
    {
        Connecting,
        Connected,
        Disconnecting,
        Disconnected,
        /**
         * Set when onDisconnected reports any reason other than a requested disconnect;
         * changeState ends the activity for it exactly as for Disconnected.
         */
        DisconnectedUnexpected,
        Failure,
        /**
         * changeState handles this state the same way as Failure.
         */
        FailureInvalidResource
    }

    /**
     * Result codes handed to setResult for the launching activity: ACTIVE once connected, FINISHED
     * after a disconnect, DISCONNECTED when the call fails or cannot start. All are above
     * RESULT_CANCELED (0), which the caller gets if back is pressed before init.
     */
    public enum ResultCode
    {
        ACTIVE(1),
        FINISHED(2),
        DISCONNECTED(3);

        private final int value;

        ResultCode(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "entering onCreate");
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, which is why it is the first
        // step after super.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // init sets this layout again; this first pass gives the screen a layout while the
        // permission prompt is up.
        setContentView(R.layout.conference);
        // changeState clears this flag again when the call ends or fails.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only CAMERA is checked here. When it is missing, the request uses REQUEST_CAM, which
        // onRequestPermissionsResult handles.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, MibevoCore.PERMISSIONS_CAM, MibevoCore.REQUEST_CAM);
        }else{
            tryInit();
        }
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    private void tryInit() {
        Log.i("", "tryInit start");
        // Both onCreate and a granted permission can reach here; the flag keeps init from being
        // scheduled twice.
        if (!initStarted) {
            initStarted = true;
            // init runs one second later, on the main thread through mHandler.
            mHandler.postDelayed(new Runnable() {
                public void run()
                {
                    init();
                }
            }, 1000);
        }
    }
    private void init()
    {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The previous speakerphone setting is recorded before it is forced on.
        prevSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        audioManager.setSpeakerphoneOn(true);
        // The layout is inflated again, so every view reference below comes from this inflation.
        setContentView(R.layout.conference);
        cameraView = findViewById(R.id.action_camera_icon); cameraView.setOnClickListener(this);
        stopView = findViewById(R.id.action_stop_icon); stopView.setOnClickListener(this);
        micView = findViewById(R.id.action_mic_icon); micView.setOnClickListener(this);
        speakerView = findViewById(R.id.action_speaker_icon); speakerView.setOnClickListener(this);
        moreView = findViewById(R.id.action_more_icon); moreView.setOnClickListener(this);
        mControlsLayout = findViewById(R.id.buttons);
        mVideoFrame = findViewById(R.id.glsurfaceview);
        // Registers this activity for frame events, which arrive at onVideoFrameClicked.
        mVideoFrame.Register(this);
        mLoadingPane = findViewById(R.id.loadingPanel);
        // The UI context is set first, then the package is initialized. When initialize returns
        // false, no connector is built and mMibevoConnector stays null.
        ConnectorPkg.setApplicationUIContext(this);
        if (ConnectorPkg.initialize())
        {
            // Construct the MibevoConnector object - constructs the library and prepares it for executing commands
            try
            {
                Log.i(TAG, "Constructing Connector");
                String logPath = "";
                // The debug filter raises the client category to debug and the portal session,
                // membership and signalling categories to all; the normal filter keeps them at
                // info.
                String logFileFilter = (mEnableDebug ? "warning debug@MibevoClient all@LmiPortalSession all@LmiPortalMembership info@LmiResourceManagerUpdates info@LmiPace info@LmiIce all@LmiSignaling" : "warning info@MibevoClient info@LmiPortalSession info@LmiPortalMembership info@LmiResourceManagerUpdates info@LmiPace info@LmiIce");
                // The connector draws tiled video into mVideoFrame. A failure in construction is
                // caught below and leaves mMibevoConnector null.
                mMibevoConnector = new Connector(mVideoFrame, Connector.ConnectorViewStyle.MIBEVO_CONNECTORVIEWSTYLE_Tiles,7,logFileFilter,logPath,0);
                Log.w(TAG, "MibevoClient-AndroidSDK " + mMibevoConnector.getVersion());
                // Register for local camera events
                if (!mMibevoConnector.registerLocalCameraEventListener(this))
                    Log.e(TAG, "registerLocalCameraEventListener failed");
                // Register for local speaker events
                if (!mMibevoConnector.registerLocalSpeakerEventListener(this))
                    Log.e(TAG, "registerLocalSpeakerEventListener failed");
                // Register for network interface events
                if (!mMibevoConnector.registerNetworkInterfaceEventListener(this))
                    Log.e(TAG, "registerNetworkInterfaceEventListener failed");
                // Register for log events
                if (!mMibevoConnector.registerLogEventListener(this, "info@MibevoClient info@MibevoConnector warning"))
                    Log.e(TAG, "registerLogEventListener failed");
                // Begin updating the mMibevoConnector with the dimensions of the window
                startVideoViewSizeListener();
            } catch (Exception e) {
                Log.e(TAG, "Connector Construction failed");
                Log.e(TAG, e.getMessage());
            }
        }
        // The network is read before the extras are handled, but the connect inside
        // parseBundleParams runs whether or not a network is up; this check only decides between
        // readyToResume and the no-internet dialog.
        final ConnectivityManager cm = (ConnectivityManager) InCallActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Intent data = getIntent();
        if (data != null)
        {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Log.i("MibevoCore", "testconnection bundle is: " + extras.toString());
                // A url extra starts the connection at once through doConnect.
                parseBundleParams(extras);
                // Without an active network, readyToResume stays false, so the polling resume
                // paths never reach resumeCall.
                if (activeNetwork != null && activeNetwork.isConnected()) {
                    readyToResume = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run()
                        {
                            // Clearing the guard one second later lets tryInit schedule init
                            // again.
                            initStarted = false;
                        }
                    }, 1000);
                }else{
                    // Show error message
                    AlertDialog.show(InCallActivity.this, getString(R.string.app_name),getString(R.string.error_no_internet), new CrudStateCallback() {
                        @Override
                        public void onResponse(int response, String callState)
                        {
                            // Closing the dialog ends the activity with DISCONNECTED, carrying
                            // returnURL when the link gave one.
                            if (mReturnURL != null) {
                                Intent data = new Intent();
                                data.putExtra("returnURL", mReturnURL);
                                setResult(ResultCode.DISCONNECTED.getValue(), data);
                            }else {
                                setResult(ResultCode.DISCONNECTED.getValue());
                            }
                            finish();
                        }
                    });
                }
            }else
            {
                // Without extras there is no link to join, so the user can only close the error
                // dialog, which finishes the activity.
                Log.e("MibevoCore", "ERROR no bundle passed to InCallActivity. Cannot connect.");
                showErrorAlert("Error", getString(R.string.error_connection));
            }
        }else
        {
            showErrorAlert("Error", getString(R.string.error_connection));
        }

    }
    public void doConnect() {
        // mMibevoCloudJoin starts true and no code here changes it, so the guest join is always
        // attempted.
        if (mMibevoCloudJoin) {
            changeState(MibevoConnectorState.Connecting);
            // A false return means the request was not started, so Failure is shown at once;
            // otherwise the outcome arrives later through onSuccess, onFailure or onDisconnected.
            if (!mMibevoConnector.connectToRoomAsGuest(mPortal, mDisplayName, mRoomKey, mRoomPin, this))
                changeState(MibevoConnectorState.Failure);
        }
        // changeState sets the field synchronously, so this logs true unless the request was
        // refused above or a callback has already moved the state on.
        Logger.info("MibevoConnectorConnect status = " + (mMibevoConnectorState == MibevoConnectorState.Connecting));
    }
    private void showErrorAlert(String header,String message)
    {
        AlertDialog.show(InCallActivity.this, header,message,new CrudStateCallback() {
            @Override
            public void onResponse(int response, String callState)
            {
                // Error paths end with DISCONNECTED and no returnURL extra.
                setResult(ResultCode.DISCONNECTED.getValue());
                finish();
            }
        });
    }
    private void parseBundleParams(Bundle extras)
    {
        // The toast fields are read before the link is parsed, so they are already set by the time
        // changeState handles Connected.
        if(extras.containsKey("toastDuration"))
            mToastDuration = extras.getInt("toastDuration");
        if(extras.containsKey("toastMessage"))
            mToastMessage = extras.getString("toastMessage");
        if(extras.containsKey("url")) {
            Uri data = Uri.parse(extras.getString("url"));
            Log.i("", "testconnection data is TEST: " + data);
            // Extract parameters from the link
            if (parseExternalLink(data)) {
                doConnect();
            } else {
                // Show error message
                showErrorAlert("Error", getString(R.string.error_connection));
            }
        }
    }
    public Boolean parseExternalLink(Uri externalLink)
    {
        // The host is only a first value; further down it may be swapped for one redirect host or
        // replaced by a portal parameter.
        mHost = externalLink.getHost();
        // secure is lowercased and only written to the log.
        String secure = externalLink.getQueryParameter("secure");
        if (secure != null)
        {
            secure = secure.toLowerCase();
        }else
        {
            // When the query parser returns no secure parameter, the raw text after secure= is
            // used. With one occurrence, everything after it is taken, so a link ending in
            // secure=TRUE&x=1 gives true&x=1.
            String[] stringArray = externalLink.toString().split("secure=");
            if(stringArray.length == 2) {
                secure = stringArray[1];
                secure = secure.toLowerCase();
            }
        }
        // The room key is tried in this order: the "key" parameter, then the text after "join/" up
        // to the first "&" or "?", then "room", then "roomKey". For example, ".../join/ABC123&x=1"
        // gives "ABC123". If none is found, the link is rejected.
        mRoomKey = externalLink.getQueryParameter("key");
        if (mRoomKey == null && externalLink.toString().contains("join/")) {
            String[] stringArray = externalLink.toString().split("join/");
            if(stringArray.length > 1) {
                mRoomKey = stringArray[1];
                // remove optional url parameters
                stringArray = mRoomKey.split("[&?]");
                if(stringArray.length > 1)
                    mRoomKey = stringArray[0];
            }
        }
        if (mRoomKey == null) {
            mRoomKey = externalLink.getQueryParameter("room");
        }
        if (mRoomKey == null) {
            mRoomKey = externalLink.getQueryParameter("roomKey");
        }
        if (mRoomKey == null) {
            Logger.error("parseExternalLink: Invalid room key.");
            return false;
        }
        mDisplayName = externalLink.getQueryParameter("guestname");
        if (mDisplayName == null){
            mDisplayName = "guest";
        }
        String activeSpeaker = externalLink.getQueryParameter("activespeaker");
        if(activeSpeaker != null)
        {
            if(activeSpeaker.toLowerCase().contentEquals("false"))
                mActiveSpeaker = 0;
            else
                mActiveSpeaker = 1;
        }
        // A PIN kept from an earlier parse wins; only a null or blank one is replaced by the pin
        // parameter.
        if(mRoomPin == null || mRoomPin.trim().isEmpty())
            mRoomPin = externalLink.getQueryParameter("pin");
        // Fallback for a pin= that the query parser did not return: the text after the first pin=
        // up to the next ampersand, so ...#pin=1234&a=b gives 1234.
        if (mRoomPin == null && externalLink.toString().contains("pin=")) {
            String[] stringArray = externalLink.toString().split("pin=");
            if(stringArray.length > 1) {
                mRoomPin = stringArray[1];
                // remove optional url parameters
                stringArray = mRoomPin.split("&");
                if(stringArray.length > 1)
                    mRoomPin = stringArray[0];
            }
        }
        // From here the PIN is never null; an empty PIN means none, and the logs print **** in
        // place of any real one.
        if (mRoomPin == null)
            mRoomPin = "";
        Log.i("", "pin is:" + (mRoomPin.isEmpty() ? "" : "****"));
        // This one redirect host is replaced with the portal host.
        if (mHost.contentEquals("join.meet-redirect.example")) {
            mHost = "portal.meet-host.example";
        }
        if (externalLink.toString().contains("portal")) {
            mHost = externalLink.getQueryParameter("portal");
        }
        if(mHost == null || mHost.isEmpty()) {
            Logger.error("parseExternalLink: Invalid host.");
            return false;
        }
        mPortal = mHost;
        Log.i(TAG,"host=" + mHost + ", key=" + mRoomKey + ", mRoomPin=" + (mRoomPin.isEmpty() ? "" : "****") + ", useHTTP=" + true + ", secure=" + secure);
        // save return url
        mReturnURL = externalLink.getQueryParameter("onEnd");
        return true;
    }
    /**
     * Start the video view size listener, which shows the video at the size of the video frame on every layout
     */
    private void startVideoViewSizeListener() {
        Log.d(TAG, "startVideoViewSizeListener");
        ViewTreeObserver viewTreeObserver = mVideoFrame.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Log.d(TAG, "showViewAt: width = " + mVideoFrame.getWidth() + ", height = " + mVideoFrame.getHeight());
                    // Runs on every layout pass, including after rotation, so the connector's view
                    // always covers the whole frame from its top-left corner.
                    mMibevoConnector.showViewAt(mVideoFrame, 0, 0, mVideoFrame.getWidth(), mVideoFrame.getHeight());
                    // The reference is stored from inside the callback, so it exists only after
                    // the first layout; onDestroy removes the listener through it.
                    mOnGlobalLayoutListener = this;
                }
            });
        }
        else {
            Log.d(TAG, "ERROR in startVideoViewSizeListener! Video will not be rendered.");
        }
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        if (mMibevoConnector != null) {
            // During a call or a connect attempt the devices stay selected; otherwise they are
            // released and mDevicesSelected is cleared so resumeCall reselects them.
            if (mMibevoConnectorState != MibevoConnectorState.Connected && mMibevoConnectorState != MibevoConnectorState.Connecting) {
                mMibevoConnector.selectLocalCamera(null);
                mMibevoConnector.selectLocalMicrophone(null);
                mMibevoConnector.selectLocalSpeaker(null);
                mDevicesSelected = false;
            }
            // Background mode is set in every case; resumeCall sets it back to foreground.
            mMibevoConnector.setMode(Connector.ConnectorMode.MIBEVO_CONNECTORMODE_Background);
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending init, resume polls and the test call's stop end with the activity.
        mHandler.removeCallbacksAndMessages(null);
        mLastSelectedCamera = null;
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
        }
        if (mMibevoConnector != null) {
            mMibevoConnector.selectLocalCamera(null);
            mMibevoConnector.selectLocalMicrophone(null);
            mMibevoConnector.selectLocalSpeaker(null);
        }
        // With the reference gone, onBackPressed falls back to the default handling and
        // tryOnWindowChanged skips resumeCall.
        mMibevoConnector = null;
        if (mOnGlobalLayoutListener != null) {
            // The listener is removed only when it has fired at least once, since its reference is
            // set in its first callback.
            mVideoFrame.getViewTreeObserver().removeOnGlobalLayoutListener(mOnGlobalLayoutListener);
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
        tryToResume();
    }
    private void tryToResume()
    {
        // Until init has found a network, this re-posts itself every 1200 ms; with no network it
        // keeps polling until onDestroy clears the handler.
        if (!readyToResume)
        {
            mHandler.postDelayed(new Runnable() {
                public void run()
                {
                    tryToResume();
                }
            }, 1200);
            return;
        }
        mIsOnPause = false;
        Log.i(TAG, "onResume Begin" + mSpeakerPrivacy);
        resumeCall();
    }
    @Override
    public void onBackPressed() {
        // Before init there is no call and the default back handling ends the activity. Otherwise
        // a disconnect is requested, and onDisconnected sets the result and ends the activity.
        if (mMibevoConnector == null) {
            super.onBackPressed();
            return;
        }
        pressedButtonStopped();
    }
    private void resumeCall()
    {
        // Set MibevoConnector to foreground mode(resume video capture)
        mMibevoConnector.setMode(Connector.ConnectorMode.MIBEVO_CONNECTORMODE_Foreground);
        // Devices are reselected only after onPause released them, so repeated resumes or focus
        // gains do not select them again.
        if (!mDevicesSelected)
        {
            mDevicesSelected = true;
            // Restore the last camera, the default microphone and speaker, and the privacy settings
            mMibevoConnector.selectLocalCamera(mLastSelectedCamera);
            mMibevoConnector.selectDefaultMicrophone();
            mMibevoConnector.selectDefaultSpeaker();
            mMibevoConnector.setCameraPrivacy(mCameraPrivacy);
            mMibevoConnector.setMicrophonePrivacy(mMicrophonePrivacy);
        }
    }
    private void pauseCall()
    {
        // Releases all three devices without touching mDevicesSelected, so resumeCall does not
        // reselect them by itself.
        mMibevoConnector.selectLocalCamera(null);
        mMibevoConnector.selectLocalMicrophone(null);
        mMibevoConnector.selectLocalSpeaker(null);
    }
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        tryOnWindowChanged(hasWindowFocus);
    }
    private void tryOnWindowChanged(final boolean hasWindowFocus)
    {
        // Same 1200 ms polling as tryToResume; the final parameter is captured, so each retry
        // keeps the focus value of the original event.
        if (!readyToResume)
        {
            mHandler.postDelayed(new Runnable() {
                public void run()
                {
                    tryOnWindowChanged(hasWindowFocus);
                }
            }, 1200);
            return;
        }
        Log.d(TAG, "ACTIVITY ON WINDOW FOCUS CHANGED " + (hasWindowFocus?"true":"false"));
        // The call resumes only when focus is gained, outside a pause and with a connector
        // present.
        if (hasWindowFocus && !mIsOnPause && mMibevoConnector != null) {
            resumeCall();
        }
    }
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onClick(View v) {
        Log.i("", "pressed on the button:" + v.getId());
        if (v.getId() == R.id.action_camera_icon) {
            Log.i("", "pressed on the button CAMERA");
            // On the last camera in the list, one press turns camera privacy on instead of
            // stepping; the next press steps. With cameras Back and Front, Front gives privacy,
            // then Back, then Front again. With an empty list, indexOf gives -1, which equals size
            // minus one, so the first press turns privacy on.
            if (localCameras.indexOf(mLastSelectedCamera) == (localCameras.size() - 1) && !mCameraPrivacy) {
                mCameraPrivacy = true;
                mMibevoConnector.setCameraPrivacy(mCameraPrivacy);
                cameraView.setImageResource(R.drawable.ic_camera_disabled);
            }else
                toggleCamera(null);
        } else if (v.getId() == R.id.action_mic_icon) {
            Log.i("", "pressed on the button MIC");
            // Each press flips microphone privacy and its icon, and the new value is passed to the
            // connector below.
            if (mMicrophonePrivacy) {
                mMicrophonePrivacy = false;
                micView.setImageResource(R.drawable.mic_on);
            }else{
                mMicrophonePrivacy = true;
                micView.setImageResource(R.drawable.mic_off);
            }
            mMibevoConnector.setMicrophonePrivacy(mMicrophonePrivacy);
        } else if (v.getId() == R.id.action_more_icon) {
            // The more button has no action
        } else if (v.getId() == R.id.action_speaker_icon) {
            Log.i("", "pressed on the button SPEAKER");
            // Same cycle as the camera button, over localSpeakers, with speaker privacy as the
            // step after the last speaker.
            if (localSpeakers.indexOf(mLastSelectedSpeaker) == (localSpeakers.size() - 1) && !mSpeakerPrivacy) {
                mSpeakerPrivacy = true;
                mMibevoConnector.setSpeakerPrivacy(mSpeakerPrivacy);
                speakerView.setImageResource(R.drawable.speaker_off);
            }else
                toggleSpeaker(null);

        } else if (v.getId() == R.id.action_stop_icon) {
            pressedButtonStopped();
        }
    }
    private void pressedButtonStopped()
    {
        Log.i("", "pressed on the button STOP");
        // The loading pane stays up until onDisconnected moves the state on, which sets the result
        // and finishes the activity.
        changeState(MibevoConnectorState.Disconnecting);
        mMibevoConnector.disconnect();
    }
    private void toggleCamera(LocalCamera camera) {
        // Any explicit camera choice turns camera privacy off first.
        mCameraPrivacy = false;
        mMibevoConnector.setCameraPrivacy(mCameraPrivacy);
        if (camera == null) { // get next camera
            // indexOf gives -1 for a camera not in the list, so the step lands on index 0;
            // stepping past the end also wraps to 0.
            int index = localCameras.indexOf(mLastSelectedCamera)+1;
            if(index >= localCameras.size())
                index = 0;
            camera = localCameras.get(index);
        }
        mLastSelectedCamera = camera;
        mMibevoConnector.selectLocalCamera(mLastSelectedCamera);
        // Only a camera named Back, in any case, gets the back-camera icon; every other name shows
        // the front-camera icon.
        if (mLastSelectedCamera.getName().equalsIgnoreCase("Back")) {
            cameraView.setImageResource(R.drawable.icon_back_camera);
        } else {
            cameraView.setImageResource(R.drawable.icon_front_camera);
        }
    }
    private void toggleSpeaker(LocalSpeaker speaker) {
        // Choosing a speaker turns speaker privacy off first; the next speaker is picked with the
        // same wrapping step as toggleCamera.
        mSpeakerPrivacy = false;
        mMibevoConnector.setSpeakerPrivacy(mSpeakerPrivacy);
        if (speaker == null) {
            int index = localSpeakers.indexOf(mLastSelectedSpeaker)+1;
            if(index >= localSpeakers.size())
                index = 0;
            speaker = localSpeakers.get(index);
        }
        mLastSelectedSpeaker = speaker;
        mMibevoConnector.selectLocalSpeaker(mLastSelectedSpeaker);
        if (mLastSelectedSpeaker.getName().equalsIgnoreCase("Back")) {
            speakerView.setImageResource(R.drawable.speaker_on);
        } else {
            speakerView.setImageResource(R.drawable.speaker_on);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.i("", "handleSignInResult onRequestPermissionsResult:" + requestCode);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MibevoCore.REQUEST_CAM: {
                // Only the first grant result is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted
                    tryInit();
                } else {
                    // Show dialog that the camera cannot start without permission
                    AlertDialog.show(InCallActivity.this,"Error", "Cannot start camera without permissions", new CrudStateCallback() {
                        @Override
                        public void onResponse(int response, String callState)
                        {
                            // A denial ends the activity with DISCONNECTED once the dialog is
                            // closed.
                            setResult(ResultCode.DISCONNECTED.getValue());
                            finish();
                        }
                    });
                }
                return;
            }
        }
    }
    private void changeState(final MibevoConnectorState state) {
        Log.i(TAG, "changeState: " + state.toString());
        // The field is set before posting, and the Runnable acts on the state it was given, so
        // each change is handled once. View changes go through runOnUiThread, so this can be
        // called from any thread.
        mMibevoConnectorState = state;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case Connecting:
                        mLoadingPane.setVisibility(View.VISIBLE);
                        mControlsLayout.setVisibility(View.GONE);
                        break;
                    case Connected:
                        mControlsLayout.setVisibility(View.VISIBLE);
                        mLoadingPane.setVisibility(View.GONE);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // The toast turns the call into a timed one; both timers go through
                        // mHandler, so onDestroy drops them if the activity ends first.
                        if (mToastMessage != null && mToastDuration > 0)
                        {
                            Style toastStyle = new Style.Builder().setBackgroundColor(R.color.colorAccent).setTextSize(13).setHeight(WindowManager.LayoutParams.WRAP_CONTENT).build();
                            final Crouton toastMessage = Crouton.makeText(InCallActivity.this,mToastMessage, toastStyle);
                            // The duration is given in seconds, and the factor of 1000 converts it
                            // to milliseconds.
                            toastMessage.setConfiguration(new de.keyboardsurfer.android.widget.crouton.Configuration.Builder().setDuration(mToastDuration * 1000).build());
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    toastMessage.show();
                                }
                            }, 1000);
                            // The stop is timed from now, not from when the toast appears, so a 10
                            // second duration shows the toast at 1 s and disconnects at 10 s,
                            // before its 10 s display is over.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pressedButtonStopped();
                                }
                            },mToastDuration * 1000);
                        }
                        // Send connected reply
                        setResult(ResultCode.ACTIVE.getValue(),getIntent());
                        break;
                    case Disconnecting:
                        mLoadingPane.setVisibility(View.VISIBLE);
                        mControlsLayout.setVisibility(View.GONE);
                        break;
                    case Disconnected:
                    case DisconnectedUnexpected:
                        // Both disconnect kinds end the same way: result FINISHED, with returnURL
                        // when the link gave onEnd, then finish.
                        mLoadingPane.setVisibility(View.GONE);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // Send disconnected reply
                        if (mReturnURL != null) {
                            Intent data = new Intent();
                            data.putExtra("returnURL", mReturnURL);
                            setResult(ResultCode.FINISHED.getValue(), data);
                        } else {
                            setResult(ResultCode.FINISHED.getValue());
                        }
                        finish();
                        break;
                    case Failure:
                    case FailureInvalidResource:
                        // The activity stays open behind the dialog and ends with DISCONNECTED
                        // when the dialog is answered; the keep-screen-on flag is cleared straight
                        // away.
                        mLoadingPane.setVisibility(View.GONE);
                        AlertDialog.show(InCallActivity.this,"Error", getString(R.string.error_connection), new CrudStateCallback() {
                            @Override
                            public void onResponse(int response, String callState)
                            {
                                setResult(ResultCode.DISCONNECTED.getValue());
                                finish();
                            }
                        });
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        break;
                }
            }
        });
    }
    /**
     * Mibevo video connector successful connection
     */
    @Override
    public void onSuccess() {
        Log.i(TAG, "onSuccess: successfully connected.");
        // This state change sets the ACTIVE result and shows the controls.
        changeState(MibevoConnectorState.Connected);
    }
    /**
     * Mibevo video connector error
     */
    @Override
    public void onFailure(final Connector.ConnectorFailReason reason) {
        // The reason is only logged; every failure leads to the same Failure state and dialog.
        Log.i(TAG, "onFailure: connection attempt failed, reason = " + reason.toString());
        changeState(MibevoConnectorState.Failure);
    }
    /**
     * Mibevo video connector connection dropped
     */
    @Override
    public void onDisconnected(Connector.ConnectorDisconnectReason reason) {
        // Only the plain disconnect reason counts as expected; any other reason becomes
        // DisconnectedUnexpected.
        if (reason == Connector.ConnectorDisconnectReason.MIBEVO_CONNECTORDISCONNECTREASON_Disconnected) {
            Log.i(TAG, "onDisconnected: successfully disconnected, reason = " + reason.toString());
            changeState(MibevoConnectorState.Disconnected);
        } else {
            Log.i(TAG, "onDisconnected: unexpected disconnection, reason = " + reason.toString());
            changeState(MibevoConnectorState.DisconnectedUnexpected);
        }
    }
    /**
     * Local camera added. Add it to the list, remember it if none has been selected yet, select it if it is the front camera.
     */
    @Override
    public void onLocalCameraAdded(LocalCamera localCamera) {
        Log.i(TAG, "onLocalCameraAdded: " + localCamera.getName());
        localCameras.add(localCamera);
        // The first camera reported becomes the remembered one even when it is not selected.
        if (mLastSelectedCamera == null) {
            mLastSelectedCamera = localCamera;
        }
        // A camera named Front, in any case, is selected at once, which also clears camera
        // privacy.
        if (localCamera.getName().equalsIgnoreCase("Front")) {
            toggleCamera(localCamera);
        }
        // The sort runs after the selection, so later button presses step through cameras in name
        // order, e.g. Back then Front; below API 24 the list keeps arrival order.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Collections.sort(localCameras, new Comparator<LocalCamera>() {
                @Override
                public int compare(LocalCamera camera1, LocalCamera camera2) {
                    return camera1.getName().compareToIgnoreCase(camera2.getName());
                }
            });
        }
    }
    @Override
    public void onLocalCameraRemoved(LocalCamera localCamera) {
        // Only logged; the camera stays in localCameras.
        Log.i(TAG, "onLocalCameraRemoved: " + localCamera.getName());
    }
    @Override
    public void onLocalCameraSelected(LocalCamera localCamera) {
        Log.i(TAG, "onLocalCameraSelected: " + (localCamera == null ? "none" : localCamera.getName()));
        // A null camera is ignored, so mLastSelectedCamera keeps the last real device for
        // resumeCall and for cycling.
        if (localCamera != null) {
            mLastSelectedCamera = localCamera;
        }
    }
    @Override
    public void onLocalCameraStateUpdated(LocalCamera localCamera, Device.DeviceState state) {
        // Camera state changes are only logged.
        Log.i(TAG, "onLocalCameraStateUpdated: name=" + localCamera.getName() + " state=" + state);

    }
    @Override
    public void onLocalSpeakerAdded(LocalSpeaker localSpeaker) {
        Log.i(TAG, "onLocalSpeakerAdded: " + localSpeaker.getName());
        localSpeakers.add(localSpeaker);
        if (mLastSelectedSpeaker == null) {
            mLastSelectedSpeaker = localSpeaker;
        }
        // A speaker named Speaker, in any case, is selected at once, which also clears speaker
        // privacy.
        if (localSpeaker.getName().equalsIgnoreCase("Speaker")) {
            toggleSpeaker(localSpeaker);
        }
        // Sorted by name after the selection, as for cameras, so the speaker button steps in name
        // order.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Collections.sort(localSpeakers, new Comparator<LocalSpeaker>() {
                @Override
                public int compare(LocalSpeaker speaker1, LocalSpeaker speaker2) {
                    return speaker1.getName().compareToIgnoreCase(speaker2.getName());
                }
            });
        }
    }
    @Override
    public void onLocalSpeakerRemoved(LocalSpeaker localSpeaker) {

    }
    @Override
    public void onLocalSpeakerSelected(LocalSpeaker localSpeaker) {
        Log.i(TAG, "onLocalSpeakerSelected: " + (localSpeaker == null ? "none" : localSpeaker.getName()));
        // A null speaker is ignored, so mLastSelectedSpeaker keeps the last real device for
        // cycling.
        if (localSpeaker != null) {
            mLastSelectedSpeaker = localSpeaker;
        }
    }
    @Override
    public void onLocalSpeakerStateUpdated(LocalSpeaker localSpeaker, Device.DeviceState state) {

    }
    @Override
    public void onNetworkInterfaceAdded(NetworkInterface networkInterface) {
        // Network interface events are only logged; none of them changes the call.
        Log.i(TAG, "onNetworkInterfaceAdded: name=" + networkInterface.getName() + " address=" + networkInterface.getAddress() + " type=" + networkInterface.getType() + " family=" + networkInterface.getFamily());
    }
    @Override
    public void onNetworkInterfaceRemoved(NetworkInterface networkInterface) {
        Log.i(TAG, "onNetworkInterfaceRemoved: name=" + networkInterface.getName() + " address=" + networkInterface.getAddress() + " type=" + networkInterface.getType() + " family=" + networkInterface.getFamily());

    }
    @Override
    public void onNetworkInterfaceSelected(NetworkInterface networkInterface, NetworkInterface.NetworkInterfaceTransportType type) {
        Log.i(TAG, "onNetworkInterfaceSelected: name=" + networkInterface.getName() + " address=" + networkInterface.getAddress() + " type=" + networkInterface.getType() + " family=" + networkInterface.getFamily());
    }
    @Override
    public void onNetworkInterfaceStateUpdated(NetworkInterface networkInterface, NetworkInterface.NetworkInterfaceState state) {
        Log.i(TAG, "onNetworkInterfaceStateUpdated: name=" + networkInterface.getName() + " address=" + networkInterface.getAddress() + " type=" + networkInterface.getType() + " family=" + networkInterface.getFamily() + " state=" + state);
    }
    @Override
    public void onLog(LogRecord log) {
    }
    @Override
    public void onVideoFrameClicked()
    {

    }
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {

    }
}
