// Stand-in for the video SDK's connector (the maker's SDK, a renderer, devices and a conferencing
// server, can't be had here). It renders nothing: it reports two cameras and two speakers, keeps
// what it is told, and answers connects and disconnects later on the main thread.
package com.mibevo.MibevoClient.Connector;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mibevo.MibevoClient.Device.Device;
import com.mibevo.MibevoClient.Device.LocalCamera;
import com.mibevo.MibevoClient.Device.LocalSpeaker;
import com.mibevo.MibevoClient.Endpoint.LogRecord;
import com.mibevo.MibevoClient.NetworkInterface;

public class Connector {
    public enum ConnectorViewStyle { MIBEVO_CONNECTORVIEWSTYLE_Tiles }

    public enum ConnectorMode { MIBEVO_CONNECTORMODE_Foreground, MIBEVO_CONNECTORMODE_Background }

    public enum ConnectorFailReason { MIBEVO_CONNECTORFAILREASON_ConnectionFailed }

    public enum ConnectorDisconnectReason { MIBEVO_CONNECTORDISCONNECTREASON_Disconnected, MIBEVO_CONNECTORDISCONNECTREASON_ConnectionLost }

    public interface IConnect {
        void onSuccess();

        void onFailure(ConnectorFailReason reason);

        void onDisconnected(ConnectorDisconnectReason reason);
    }

    public interface IRegisterLogEventListener {
        void onLog(LogRecord log);
    }

    public interface IRegisterNetworkInterfaceEventListener {
        void onNetworkInterfaceAdded(NetworkInterface networkInterface);

        void onNetworkInterfaceRemoved(NetworkInterface networkInterface);

        void onNetworkInterfaceSelected(NetworkInterface networkInterface, NetworkInterface.NetworkInterfaceTransportType type);

        void onNetworkInterfaceStateUpdated(NetworkInterface networkInterface, NetworkInterface.NetworkInterfaceState state);
    }

    public interface IRegisterLocalCameraEventListener {
        void onLocalCameraAdded(LocalCamera localCamera);

        void onLocalCameraRemoved(LocalCamera localCamera);

        void onLocalCameraSelected(LocalCamera localCamera);

        void onLocalCameraStateUpdated(LocalCamera localCamera, Device.DeviceState state);
    }

    public interface IRegisterLocalSpeakerEventListener {
        void onLocalSpeakerAdded(LocalSpeaker localSpeaker);

        void onLocalSpeakerRemoved(LocalSpeaker localSpeaker);

        void onLocalSpeakerSelected(LocalSpeaker localSpeaker);

        void onLocalSpeakerStateUpdated(LocalSpeaker localSpeaker, Device.DeviceState state);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocalCamera[] cameras = { new LocalCamera("Back"), new LocalCamera("Front") };
    private final LocalSpeaker[] speakers = { new LocalSpeaker("Earpiece"), new LocalSpeaker("Speaker") };
    private final Device defaultMicrophone = new Device("Microphone");
    private View view;
    private int viewX, viewY, viewWidth, viewHeight;
    private IRegisterLocalCameraEventListener cameraListener;
    private IRegisterLocalSpeakerEventListener speakerListener;
    private IRegisterNetworkInterfaceEventListener networkListener;
    private IRegisterLogEventListener logListener;
    private IConnect connectListener;
    private LocalCamera camera;
    private LocalSpeaker speaker;
    private Device microphone;
    private boolean cameraPrivacy, microphonePrivacy, speakerPrivacy;
    private ConnectorMode mode = ConnectorMode.MIBEVO_CONNECTORMODE_Foreground;

    public Connector(View view, ConnectorViewStyle style, int remoteParticipants, String logFileFilter, String logFileName, long userData) {
        this.view = view;
    }

    public String getVersion() {
        return "stand-in";
    }

    public boolean registerLocalCameraEventListener(IRegisterLocalCameraEventListener listener) {
        cameraListener = listener;
        for (LocalCamera localCamera : cameras) {
            listener.onLocalCameraAdded(localCamera);
        }
        return true;
    }

    public boolean registerLocalSpeakerEventListener(IRegisterLocalSpeakerEventListener listener) {
        speakerListener = listener;
        for (LocalSpeaker localSpeaker : speakers) {
            listener.onLocalSpeakerAdded(localSpeaker);
        }
        return true;
    }

    public boolean registerNetworkInterfaceEventListener(IRegisterNetworkInterfaceEventListener listener) {
        networkListener = listener;
        return true;
    }

    public boolean registerLogEventListener(IRegisterLogEventListener listener, String filter) {
        logListener = listener;
        return true;
    }

    public void showViewAt(View view, int x, int y, int width, int height) {
        this.view = view;
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void selectLocalCamera(LocalCamera localCamera) {
        camera = localCamera;
        if (cameraListener != null) {
            cameraListener.onLocalCameraSelected(localCamera);
        }
    }

    public void selectLocalSpeaker(LocalSpeaker localSpeaker) {
        speaker = localSpeaker;
        if (speakerListener != null) {
            speakerListener.onLocalSpeakerSelected(localSpeaker);
        }
    }

    public void selectLocalMicrophone(Device localMicrophone) {
        microphone = localMicrophone;
    }

    public void selectDefaultMicrophone() {
        selectLocalMicrophone(defaultMicrophone);
    }

    public void selectDefaultSpeaker() {
        selectLocalSpeaker(speakers[0]);
    }

    public void setCameraPrivacy(boolean privacy) {
        cameraPrivacy = privacy;
    }

    public void setMicrophonePrivacy(boolean privacy) {
        microphonePrivacy = privacy;
    }

    public void setSpeakerPrivacy(boolean privacy) {
        speakerPrivacy = privacy;
    }

    public void setMode(ConnectorMode mode) {
        this.mode = mode;
    }

    public boolean connectToRoomAsGuest(String host, String displayName, String roomKey, String pin, final IConnect listener) {
        connectListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
        return true;
    }

    public void disconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectListener != null) {
                    connectListener.onDisconnected(ConnectorDisconnectReason.MIBEVO_CONNECTORDISCONNECTREASON_Disconnected);
                }
            }
        });
    }
}
