package org.qtproject.qt5.android.bindings;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * The link between TDAActivity and the app's Qt side, which reads these fields.
 */
public class TDA
{
    public static Uri recieved_uri;
    public static String recieved_type;
    public static boolean recieved_is_audio;
    public static String recieved_info;
    public int volume_selector = AudioManager.STREAM_MUSIC;
    public boolean night_mode;

    public void setNightMode(Configuration config)
    {
        night_mode = (config.uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        Log.i("TDA","night_mode "+night_mode);
    }

    /**
     * Returns the info for recieved_uri: null without a URI, the path of a file URI, "" for a
     * content URI whose copy in the cache is reported once done, else the URI itself.
     */
    public String parseUriRecievedIntent()
    {
        if (recieved_uri == null) return null;
        String scheme = recieved_uri.getScheme();
        if ("file".equals(scheme)) return recieved_uri.getPath();
        if ("content".equals(scheme))
        {
            String name = new File(recieved_uri.getLastPathSegment()).getName();
            String dest = new File(TDAActivity.currentActivity.getCacheDir(), name).getPath();
            TDAActivity.currentActivity.CopyStream(dest, recieved_uri);
            return "";
        }
        return recieved_uri.toString();
    }

    public static void onReceiveIntentInfo(String info)
    {
        recieved_info = info;
        Log.i("TDA","onReceiveIntentInfo "+info);
    }
}
