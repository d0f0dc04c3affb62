package biz.tordavio.cordova.plugin.android.dahua.playsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova entry point that opens the full-screen Dahua stream player.
 */
public class DahuaPlaySdkPlugin extends CordovaPlugin {

    /**
     * The action name is ignored: every call starts FullscreenActivity with args[0] as the stream
     * URL, then calls callbackContext.success. A missing argument ends in callbackContext.error and
     * a false return.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        Log.d("[DahuaPlaySdkPlugin]", "execute");
        boolean result = false;
        Context context = cordova.getActivity().getApplicationContext();
        try {
            String url = args.getString(0);
            Log.d("[DahuaPlaySdkPlugin]", "url: " + url);
            Intent fullScreenView = new Intent(context, FullscreenActivity.class);
            fullScreenView.putExtra(FullscreenActivity.URL, url);
            cordova.getActivity().startActivity(fullScreenView);
            callbackContext.success();

            result = true;
        } catch (Exception e) {
            callbackContext.error(e.getMessage());
        }
        return result;
    }
}
