/*
 * Plays a live stream received over a WebSocket, full screen, through the IPlaySDK player.
 * onCreate sizes the video surface and button container. Once the surface exists, openStream opens
 * the player in stream mode, starts video and sound, then connects to the URL from the intent and
 * feeds each binary message to PLAYInputData. A failed open or play, a socket failure or close, or
 * the close button finishes the activity. onDestroy then cancels the socket and stops and closes
 * the player on the shared static port.
 */
package biz.tordavio.cordova.plugin.android.dahua.playsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.company.PlaySDK.IPlaySDK;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;
import com.squareup.okhttp.ws.WebSocket;
import com.squareup.okhttp.ws.WebSocketCall;
import com.squareup.okhttp.ws.WebSocketListener;

import java.io.IOException;

import okio.Buffer;

public class FullscreenActivity extends Activity {

    /**
     * One client per activity; onDestroy shuts down its dispatcher's executor.
     */
    private OkHttpClient client = new OkHttpClient();
    /**
     * Null until openStream reaches WebSocketCall.create; surfaceCreated checks it so the stream
     * is opened only once per activity.
     */
    private WebSocketCall call;
    private String url;
    private ProgressBar progressBar;
    /**
     * Bytes accepted by the player since openStream reset it; used only to decide when to hide the
     * progress bar.
     */
    private int byteCount;
    private RelativeLayout buttonContainer;
    private ImageButton imageButton;
    /**
     * height and width hold the display's portrait-orientation height and width whatever the
     * current orientation, so both layout passes start from the same numbers.
     */
    private int height;
    private int width;
    private SurfaceView surfaceView;
    public static final String URL = "url";
    /**
     * Static and shared by every instance; every IPlaySDK call in this class addresses the player
     * through it.
     */
    static int port;

    @Override
    protected void onResume() {
        // Rebinds the player to surfaceView before the activity becomes visible again.
        IPlaySDK.PLAYSurfaceChange(FullscreenActivity.port, this.surfaceView);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d("[FullscreenActivity]", "onDestroy");
        try {
            // Both are set only once openStream got as far as creating the call; the player
            // shutdown below runs either way.
            if (this.call != null && this.client != null) {
                this.call.cancel();
                this.client.getDispatcher().getExecutorService().shutdown();
            }
        } catch (Exception e) {
            Log.e("[FullscreenActivity]", e.getMessage());
        }
        // Unregisters the draw callback and stops sound before stopping playback and closing the
        // stream.
        IPlaySDK.PLAYRigisterDrawFun(FullscreenActivity.port, 0, null, 0);
        IPlaySDK.PLAYStopSound();
        IPlaySDK.PLAYCleanScreen(FullscreenActivity.port, 0, 0, 0, 1, 0);
        IPlaySDK.PLAYStop(FullscreenActivity.port);
        IPlaySDK.PLAYCloseStream(FullscreenActivity.port);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("[FullscreenActivity]", "onCreate");
        super.onCreate(savedInstanceState);

        // No status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature must run before setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        url = getIntent().getStringExtra(URL);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int orientation = getResources().getConfiguration().orientation;
        // Swaps the metrics in landscape: a 1920x1080 landscape display gives height 1920 and
        // width 1080, as in portrait.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            height = dm.heightPixels;
            width = dm.widthPixels;
        } else {
            height = dm.widthPixels;
            width = dm.heightPixels;
        }
        // Landscape uses the full display. In portrait the height becomes 16:9 of width with
        // integer division first: width 1080 gives 1080 / 16 = 67, times 9 = 603.
        int layoutWidth = height;
        int layoutHeight = width;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutHeight = layoutHeight / 16 * 9;
        }
        Log.d("[FullscreenActivity]", "layoutWidth: " + layoutWidth);
        Log.d("[FullscreenActivity]", "layoutHeight: " + layoutHeight);
        // Resources are looked up by name in the host app's package, so the layout and these ids
        // must exist there under exactly these names; getIdentifier returns 0 for a missing name.
        setContentView(getResources().getIdentifier("fullscreen_layout", "layout", getPackageName()));
        progressBar = findViewById(getResources().getIdentifier("progressBar", "id", getPackageName()));
        buttonContainer = findViewById(getResources().getIdentifier("buttonContainer", "id", getPackageName()));
        buttonContainer.getLayoutParams().width = layoutWidth;
        buttonContainer.getLayoutParams().height = layoutHeight;
        buttonContainer.requestLayout();

        imageButton = findViewById(getResources().getIdentifier("imageButton", "id", getPackageName()));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        surfaceView = findViewById(getResources().getIdentifier("surfaceView", "id", getPackageName()));
        surfaceView.getLayoutParams().width = layoutWidth;
        surfaceView.getLayoutParams().height = layoutHeight;
        surfaceView.requestLayout();
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            // The stream is opened only once the surface exists, because PLAYPlay renders into
            // surfaceView. A surface created again on return from the background keeps that stream.
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                IPlaySDK.InitSurface(port, surfaceView);
                Log.d("[playsdk]", "surface surfaceCreated");
                if (call == null) {
                    FullscreenActivity.this.openStream();
                }
            }

            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                // Passes the new surface size to the player so it scales output to it.
                IPlaySDK.PLAYViewResolutionChanged(port, width, height, 0);
                Log.d("[playsdk]", " surface surfaceChanged");
            }

            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                Log.d("[playsdk]", "surface surfaceDestroyed");
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        try {
            int layoutWidth = height;
            int layoutHeight = width;
            // Same sizing rule as onCreate, applied to the new orientation using the stored
            // portrait dimensions.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                layoutHeight = width / 16 * 9;
            }
            surfaceView.getLayoutParams().width = layoutWidth;
            surfaceView.getLayoutParams().height = layoutHeight;
            surfaceView.requestLayout();
            buttonContainer.getLayoutParams().width = layoutWidth;
            buttonContainer.getLayoutParams().height = layoutHeight;
            buttonContainer.requestLayout();
            Log.d("[FullscreenActivity]", "layoutWidth: " + layoutWidth);
            Log.d("[FullscreenActivity]", "layoutHeight: " + layoutHeight);
        } catch (Exception e) {
            Log.e("[FullscreenActivity]", e.getMessage());
        }
    }

    public void openStream() {
        try {

            IPlaySDK.PLAYSetStreamOpenMode(FullscreenActivity.port, 1);

            // Opens the port with a 5 MiB (5,242,880 byte) stream buffer; a 0 return is treated as
            // failure and ends the activity.
            if (IPlaySDK.PLAYOpenStream(FullscreenActivity.port, null, 0, 1024 * 1024 * 5) == 0) {
                Log.d("[playsdk]", " PLAYOpenStream Failed.");
                finish();
                return;
            }

            IPlaySDK.PLAYSetDecodeThreadNum(FullscreenActivity.port, 4);

            if (IPlaySDK.PLAYPlay(FullscreenActivity.port, surfaceView) == 0) {
                Log.d("[playsdk]", "PLAYPlay Failed.");
                finish();
                return;
            }

            // Sound failure is only logged; video keeps playing.
            if (IPlaySDK.PLAYPlaySound(FullscreenActivity.port) == 0) {
                Log.d("[playsdk]", "PLAYPlaySound Failed.");
            }

            Request request = new Request.Builder()
                    .url(FullscreenActivity.this.url)
                    .build();
            // From here on call is non-null, so a recreated surface will not open a second stream.
            call = WebSocketCall.create(client, request);
            byteCount = 0;
            // Listener callbacks run on OkHttp's threads, not the UI thread, which is why the
            // progress bar is hidden through runOnUiThread.
            call.enqueue(new WebSocketListener() {
                @Override
                public void onOpen(final WebSocket webSocket, final Response response) {
                    Log.d("[playsdk]", "onOpen, response: " + response);
                }

                @Override
                public void onFailure(final IOException e, final Response response) {
                    Log.e("[playsdk]", "onFailure response: " + response, e);
                    finish();
                }

                @Override
                public void onMessage(final ResponseBody message) throws IOException {
                    byte[] valueData = message.bytes();
                    // Data the player rejects is logged and dropped and does not count toward
                    // byteCount.
                    if (IPlaySDK.PLAYInputData(FullscreenActivity.port, valueData, valueData.length) == 0) {
                        Log.d("[playsdk]", "PLAYInputData Failed.");
                    } else if (progressBar.getVisibility() != View.GONE) {
                        byteCount += valueData.length;
                        // With 2000-byte messages the third brings the count to 6000 and hides the
                        // bar. The visibility check runs off the UI thread, so more than one hide
                        // may be posted before it takes effect.
                        if (byteCount > 5000) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onPong(final Buffer payload) {
                    Log.d("[playsdk]", "onPong");
                }

                @Override
                public void onClose(final int code, final String reason) {
                    Log.d("[playsdk]", "onClose, code: " + code + ", reason: " + reason);
                    finish();
                }
            });
        } catch (Exception e) {
            Log.e("[playsdk]", e.getMessage());
            // Any exception while starting the player or the socket ends the activity.
            finish();
        }
    }
}
