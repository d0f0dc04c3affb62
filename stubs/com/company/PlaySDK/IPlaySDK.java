/*
 * Keeps a static map from port to buffer size, so open, play, sound and input calls answer 1 or 0
 * by whether that port has an open stream. Stop and close return 1 even for an unopened port, and
 * the remaining calls always return 1 and ignore their arguments.
 */
package com.company.PlaySDK;

import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Dahua's PlaySDK, a native video decoder and renderer that no registry here serves.
 * It keeps each port's stream state and returns 1 when a call succeeds, 0 when the call does not
 * fit that state; it decodes and draws nothing.
 */
public class IPlaySDK {

    /** Open streams: port to buffer size. */
    private static final Map<Integer, Integer> streams = new HashMap<Integer, Integer>();

    public static synchronized int PLAYOpenStream(int port, byte[] header, int headerSize, int bufferSize) {
        if (streams.containsKey(port)) {
            return 0;
        }
        streams.put(port, bufferSize);
        return 1;
    }

    public static synchronized int PLAYPlay(int port, SurfaceView surfaceView) {
        return streams.containsKey(port) ? 1 : 0;
    }

    public static synchronized int PLAYPlaySound(int port) {
        return streams.containsKey(port) ? 1 : 0;
    }

    /** Takes the data when the port's stream is open and its buffer holds that much. */
    public static synchronized int PLAYInputData(int port, byte[] data, int size) {
        Integer bufferSize = streams.get(port);
        return bufferSize != null && size <= bufferSize ? 1 : 0;
    }

    public static synchronized int PLAYStop(int port) {
        streams.remove(port);
        return 1;
    }

    public static synchronized int PLAYCloseStream(int port) {
        streams.remove(port);
        return 1;
    }

    public static int InitSurface(int port, SurfaceView surfaceView) {
        return 1;
    }

    public static int PLAYSurfaceChange(int port, SurfaceView surfaceView) {
        return 1;
    }

    public static int PLAYViewResolutionChanged(int port, int width, int height, int flags) {
        return 1;
    }

    public static int PLAYSetStreamOpenMode(int port, int mode) {
        return 1;
    }

    public static int PLAYSetDecodeThreadNum(int port, int threads) {
        return 1;
    }

    public static int PLAYRigisterDrawFun(int port, int region, Object callback, int user) {
        return 1;
    }

    public static int PLAYCleanScreen(int port, int red, int green, int blue, int alpha, int region) {
        return 1;
    }

    public static int PLAYStopSound() {
        return 1;
    }
}
