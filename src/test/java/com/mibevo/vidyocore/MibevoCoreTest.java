/*
 * Tests the meeting-id path of MibevoCore.newMibevoIntent against an OkHttp MockWebServer. Each
 * test points the access-control URL at the mock server, queues one reply and waits for the single
 * answer, an Intent on success or a String on failure.
 */
package com.mibevo.vidyocore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.mibevo.vidyocore.activities.InCallActivity;
import com.mibevo.vidyocore.interfaces.OKHTTPResponse;
import com.mibevo.vidyocore.utils.Utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MibevoCoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Capacity one: each join takes its answer off before the next join, so one test can join
     * several times.
     */
    private final BlockingQueue<Object> answers = new ArrayBlockingQueue<>(1);
    private final OKHTTPResponse back = new OKHTTPResponse() {
        @Override
        public void onResponse(Intent intent) {
            answers.add(intent);
        }

        @Override
        public void onFailure(String error) {
            answers.add(error);
        }
    };

    @Before
    public void startServer() throws Exception {
        server.start();
        // ACCESS_CONTROL_URL is a static field, so setting it before each test sends every request
        // to this server's port.
        Utils.ACCESS_CONTROL_URL = server.url("/access").toString() + "?id=";
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /**
     * Returns the Intent or error String, or null if nothing arrives within ten seconds.
     */
    private Object join(String body) throws Exception {
        server.enqueue(new MockResponse().setBody(body));
        MibevoCore.newMibevoIntent(context, 42, 7, back);
        return answers.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void joinByMeetingIdHandsBackCallIntent() throws Exception {
        Intent intent = (Intent) join("{\"deeplink\": \"https://video.example.com/join?key=ROOM42\"}");
        // Meeting 42 and member 7 give the query id=42&mimkID=7, so the builder appends the member
        // after the id.
        assertEquals("/access?id=42&mimkID=7", server.takeRequest().getPath());
        assertEquals(InCallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://video.example.com/join?key=ROOM42", intent.getStringExtra("url"));
    }

    @Test
    public void refusedMeetingIdsReportWhy() throws Exception {
        String errorJoin = context.getString(R.string.error_join);
        assertEquals("Meeting not found", join("{\"deeplink\": \"\", \"message\": \"Meeting not found\"}"));
        assertEquals(errorJoin, join("{\"deeplink\": \"\"}"));
        assertEquals(errorJoin, join("{\"message\": \"no link\"}"));
        assertEquals(errorJoin, join("<html>Bad gateway</html>"));
    }

    @Test
    public void networkFailureReportsExceptionMessage() throws Exception {
        int port = server.getPort();
        // Shutting the server down leaves its port closed, so the request fails to connect and the
        // reported message names that port.
        server.shutdown();
        MibevoCore.newMibevoIntent(context, 42, 7, back);
        String answer = (String) answers.poll(10, TimeUnit.SECONDS);
        assertTrue(answer, answer.contains("Failed to connect") && answer.contains(":" + port));
    }
}
