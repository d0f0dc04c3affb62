/*
 * Robolectric tests drive the DahuaPlaySdk Cordova plugin and FullscreenActivity against a
 * MockWebServer WebSocket that sends zero-filled binary messages of chosen sizes and then closes.
 * Each stream() call queues one such response and returns its ws URL. Each play() call builds and
 * sets up an activity, records its controller for tearDown and can fire surfaceCreated by hand.
 * Streaming runs off the test thread, so awaitFinishing polls. The hold latch, open by default,
 * lets a test delay the server's sends.
 */
package biz.tordavio.cordova.plugin.android.dahua.playsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import biz.tordavio.alltid24.R;
import com.company.PlaySDK.IPlaySDK;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** The app's Cordova activity, as the app's JavaScript reaches it. */
    public static class App extends CordovaActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // CordovaActivity.loadUrl builds appView when it is still null, so plugins() has a
            // plugin manager to return; the blank page gives the web view nothing to run.
            loadUrl("about:blank");
        }

        PluginManager plugins() {
            return appView.getPluginManager();
        }
    }

    private final MockWebServer server = new MockWebServer();
    /**
     * Every activity that play() builds, so tearDown can destroy it; tests that destroy one early
     * remove it first so it is not torn down twice.
     */
    private final List<ActivityController<FullscreenActivity>> players = new ArrayList<ActivityController<FullscreenActivity>>();
    /** The served stream waits for this before it sends. */
    private CountDownLatch hold = new CountDownLatch(0);

    @After
    public void tearDown() throws IOException {
        // Released before the activities are destroyed, so a server thread still blocked in
        // hold.await can finish and the server can shut down.
        hold.countDown();
        for (ActivityController<FullscreenActivity> player : players) {
            player.pause().stop().destroy();
        }
        server.shutdown();
    }

    @Test
    public void appOpensPlayerThatPlaysStream() throws Exception {
        // 3000 + 2001 = 5001 bytes, one more than the 5000 that spinnerStaysUntilMoreThan5000Bytes
        // sends, so the spinner must be gone.
        String url = stream(3000, 2001);
        App app = Robolectric.setupActivity(App.class);
        app.plugins().exec("DahuaPlaySdk", "open", "cb1", new JSONArray().put(url).toString());

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(FullscreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra(FullscreenActivity.URL));
        FullscreenActivity player = play(intent, true);
        awaitFinishing(player);
        assertEquals(View.GONE, spinner(player));
    }

    @Test
    public void returnFromBackgroundKeepsTheOneStreamPlaying() throws Exception {
        // No data is sent until the activity has been backgrounded and brought back, so a reopened
        // stream would appear as a second request in getRequestCount.
        hold = new CountDownLatch(1);
        FullscreenActivity player = play(stream(6000), true);
        // Backgrounding is simulated as lifecycle pause and stop plus surfaceDestroyed, then
        // restart and resume plus surfaceCreated.
        players.get(0).pause().stop();
        surface(player, false);
        players.get(0).restart().resume();
        surface(player, true);
        assertFalse(player.isFinishing());
        hold.countDown();
        awaitFinishing(player);
        assertEquals(View.GONE, spinner(player));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void callWithoutUrlFailsAndOpensNothing() throws Exception {
        App app = Robolectric.setupActivity(App.class);
        final List<PluginResult> results = new ArrayList<PluginResult>();
        // A null web view here is never touched, because sendPluginResult is overridden to record
        // the result instead.
        CallbackContext callback = new CallbackContext("cb2", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };
        assertFalse(app.plugins().getPlugin("DahuaPlaySdk").execute("open", new JSONArray(), callback));
        // getStatus returns an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.ERROR.ordinal(), results.get(0).getStatus());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void spinnerStaysUntilMoreThan5000Bytes() throws Exception {
        // 3000 + 2000 = exactly 5000 bytes, so the spinner must still be visible after the stream
        // closes.
        FullscreenActivity player = play(stream(3000, 2000), true);
        awaitFinishing(player);
        assertEquals(View.VISIBLE, spinner(player));
    }

    @Test
    public void playerFinishesWhenStreamCannotOpen() throws Exception {
        // Binding port 0 gets a free port, and closing it leaves nothing listening there, so the
        // WebSocket connect fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        String unreachable = "ws://127.0.0.1:" + closed.getLocalPort() + "/";
        awaitFinishing(play(unreachable, true));
        players.remove(0).pause().stop().destroy();

        // Taking FullscreenActivity.port in the SDK first makes the next player's PLAYOpenStream
        // return 0, and that player must already be finishing right after setup, with no waiting.
        IPlaySDK.PLAYOpenStream(FullscreenActivity.port, null, 0, 1);
        assertTrue(play(unreachable, true).isFinishing());
    }

    @Test
    public void closeButtonAndBackFinish() {
        // No surface is created here, so only the button and back handling are exercised.
        FullscreenActivity player = play(stream(), false);
        player.findViewById(R.id.imageButton).performClick();
        assertTrue(player.isFinishing());

        player = play(stream(), false);
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void rotationSizesSurfaceAndButtons() {
        FullscreenActivity player = play(stream(), false);
        Configuration config = new Configuration();
        config.orientation = Configuration.ORIENTATION_LANDSCAPE;
        player.onConfigurationChanged(config);
        // With the test display unchanged, landscape sizes both views to 470 by 320.
        assertSize(player, 470, 320);

        config.orientation = Configuration.ORIENTATION_PORTRAIT;
        player.onConfigurationChanged(config);
        // Portrait keeps width 470 and expects a 16:9 height, 320 / 16 * 9, which integer division
        // makes 20 * 9 = 180.
        assertSize(player, 470, 320 / 16 * 9);
    }

    @Test
    public void destroyReleasesPortForNextPlayer() throws Exception {
        // stream() with no sizes opens and closes at once, so the first player finishes without
        // data.
        awaitFinishing(play(stream(), true));
        players.remove(0).pause().stop().destroy();

        // The 6000 bytes only hide the spinner if destroy gave the port back, since an occupied
        // port makes PLAYOpenStream fail.
        FullscreenActivity next = play(stream(6000), true);
        awaitFinishing(next);
        assertEquals(View.GONE, spinner(next));
    }

    /** Serves a WebSocket that sends one binary message per size, then closes. */
    private String stream(final int... sizes) {
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                try {
                    // Blocks the server's onOpen thread until the test counts hold down.
                    hold.await();
                    for (int size : sizes) {
                        webSocket.sendMessage(RequestBody.create(WebSocket.BINARY, new byte[size]));
                    }
                    webSocket.close(1000, "end");
                } catch (Exception e) {
                    // onOpen cannot throw checked exceptions, so await and send failures are
                    // wrapped.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onFailure(IOException e, Response response) {
            }

            @Override
            public void onMessage(ResponseBody message) throws IOException {
                // Client messages are discarded, but each body is closed.
                message.close();
            }

            @Override
            public void onPong(Buffer payload) {
            }

            @Override
            public void onClose(int code, String reason) {
            }
        }));
        return server.url("/live").toString().replace("http", "ws");
    }

    private FullscreenActivity play(String url, boolean surface) {
        return play(new Intent().putExtra(FullscreenActivity.URL, url), surface);
    }

    private FullscreenActivity play(Intent intent, boolean surface) {
        // setup() runs create, start, postCreate, resume and visible, so the activity is in the
        // foreground on return.
        ActivityController<FullscreenActivity> controller = Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
        players.add(controller);
        FullscreenActivity player = controller.get();
        if (surface) {
            surface(player, true);
        }
        return player;
    }

    private static void surface(FullscreenActivity player, boolean created) {
        SurfaceView view = player.findViewById(R.id.surfaceView);
        // Robolectric creates no real surface, so the callbacks registered on its fake
        // SurfaceHolder are invoked by hand.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            if (created) {
                callback.surfaceCreated(view.getHolder());
            } else {
                callback.surfaceDestroyed(view.getHolder());
            }
        }
    }

    private static void awaitFinishing(FullscreenActivity player) throws InterruptedException {
        // Polls for at most 200 × 50 ms = 10 seconds before the assertion fails.
        for (int i = 0; i < 200 && !player.isFinishing(); i++) {
            Thread.sleep(50);
        }
        assertTrue(player.isFinishing());
        // Runs tasks posted to the main looper, such as view updates, so the following assertions
        // see them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int spinner(FullscreenActivity player) {
        return player.findViewById(R.id.progressBar).getVisibility();
    }

    private static void assertSize(FullscreenActivity player, int width, int height) {
        // The surface and the button container must both get the same size.
        for (int id : new int[] {R.id.surfaceView, R.id.buttonContainer}) {
            View view = player.findViewById(id);
            assertEquals(width, view.getLayoutParams().width);
            assertEquals(height, view.getLayoutParams().height);
        }
    }
}
