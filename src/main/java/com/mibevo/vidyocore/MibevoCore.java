/*
 * Builds intents that start InCallActivity with the call deep link in a "url" extra, and hands
 * them back through an OKHTTPResponse callback, which may be null. The id-based overload asks an
 * access-control endpoint asynchronously and takes the link from the "deeplink" field of the JSON
 * reply. The string overload wraps a given link directly, and the test overload adds toast extras
 * to that intent. Static fields hold permission lists and a Handler that the constructor shares
 * across instances.
 */
package com.mibevo.vidyocore;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.mibevo.vidyocore.interfaces.OKHTTPResponse;
import com.mibevo.vidyocore.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/*
 * General purpose Mibevo Core
 */
public class MibevoCore extends Application
{
    public static final int REQUEST_CAM = 1;

    //Permissions for connector
    public static String[] PERMISSIONS_CAM = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Same as PERMISSIONS_CAM, plus read and write access to external storage.
     */
    public static String[] PERMISSIONS_CAM_LOG = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static boolean started = false;
    public static Uri data;
    public static String name;

    long address = 0;
    protected static Handler schedRoomHandle;
    static Handler hdlr;

    public static final String TAG = "MibevoCore";

    /**
     * OkHttp's enqueue runs these callbacks on a background thread, so a caller that touches views
     * must post back to the main thread. The URL is the base string with the two values appended:
     * for id 7 and mimkId 3 it is ACCESS_CONTROL_URL + "7&mimkID=3", so the base must already end
     * where the id belongs.
     */
    public static void newMibevoIntent(final Context context, final int id, final int mimkId, final OKHTTPResponse back) {
        Log.i(TAG, "newMibevoIntent start");
        OkHttpClient client = new OkHttpClient();
        Request accessRequest = new Request.Builder()
                .url(Utils.ACCESS_CONTROL_URL + id + "&mimkID=" + mimkId)
                .build();

        Log.i(TAG, "newMibevoIntent url: " + accessRequest.url().toString());
        client.newCall(accessRequest).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                Log.e(TAG, "newMibevoIntent error: " + e.getMessage());
                if (back != null) {
                    // The exception message is passed through as is, and it can be null.
                    back.onFailure(e.getMessage());
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                Log.i(TAG, "newMibevoIntent onResponse reached");
                try {
                    // The HTTP status is not looked at; only the parsed body decides success, and
                    // any parse error falls to the catch below.
                    JSONObject json = new JSONObject(response.body().string());
                    Log.i(TAG, "newMibevoIntent onResponse json" + json);
                    if (json.has("deeplink")) {
                        String deeplink = json.getString("deeplink");
                        // An empty link counts as a refusal: the server's "message" is preferred,
                        // and the localized error_join text is used only when the message is
                        // absent.
                        if (deeplink == null || deeplink.isEmpty()) {
                            if (back != null) {
                                if (json.has("message")) {
                                    back.onFailure(json.getString("message"));
                                } else {
                                    back.onFailure(context.getString(R.string.error_join));
                                }
                            }
                            return;
                        }
                        Log.i(TAG, "newMibevoIntent onResponse deeplink" + deeplink);
                        // InCallActivity receives only the link, under the "url" key.
                        Intent intentCall = new Intent(context, com.mibevo.vidyocore.activities.InCallActivity.class);
                        intentCall.putExtra("url", deeplink);
                        if (back != null) {
                            back.onResponse(intentCall);
                        }
                        } else if (back != null) {
                            back.onFailure(context.getString(R.string.error_join));
                        }
                    } catch (Exception e) {
                    // A body that fails to parse is reported as error_join.
                    Log.e(TAG, "newMibevoIntent error trying to parse json: " + e.getMessage());
                    if (back != null) {
                        back.onFailure(context.getString(R.string.error_join));
                    }
                    }
            }
        });
    }

    /**
     * Runs synchronously: the callback fires on the caller's thread before this returns, and
     * onFailure is never called.
     */
    public static void newMibevoIntent(final Context context, final String deepLink, final OKHTTPResponse back) {
        Intent intentCall = new Intent(context, com.mibevo.vidyocore.activities.InCallActivity.class);
        intentCall.putExtra("url", deepLink);
        if (back != null) {
            back.onResponse(intentCall);
        }
    }

    /**
     * The toast extras are added in the inner callback, after the plain overload builds the intent
     * and before it reaches back. Failures are forwarded unchanged.
     */
    public static void newTestMibevoIntent(final Context context, final String deepLink, final String toastMessage, final int toastDuration, final OKHTTPResponse back) {
        newMibevoIntent(context, deepLink, new OKHTTPResponse() {
            @Override
            public void onResponse(Intent intentCall) {
                intentCall.putExtra("toastMessage", toastMessage);
                intentCall.putExtra("toastDuration", toastDuration);
                if (back != null) {
                    back.onResponse(intentCall);
                }
            }

            @Override
            public void onFailure(String message) {
                if (back != null) {
                    back.onFailure(message);
                }
            }
        });
    }

    public int activeSpeaker = 0;

    /*
     * Default Constructor
     */
    public MibevoCore()
{
    }

    /**
     *  Constructor to provide an output Handler
     */
    public MibevoCore(Handler hdlr)
    {
        // This assigns the static field, so every instance shares one handler and the last
        // constructor call decides it.
        this.hdlr = hdlr;
    }
}
