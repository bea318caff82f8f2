package org.qtproject.qt5.android.bindings;

import android.content.Intent;
import android.net.Uri;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as Android would, with Robolectric as the host: -Dview=<file path or URI> opens
 * it with ACTION_VIEW, -Dshare=<text> shares text into it, neither launches it plainly. Then it
 * asks the app's TDA, as the Qt side does once loaded, and prints what the app received.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp
{
    @Test
    public void launch()
    {
        String view = System.getProperty("view"), share = System.getProperty("share");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (view != null)
            intent = new Intent(Intent.ACTION_VIEW, view.contains(":") ? Uri.parse(view) : Uri.fromFile(new File(view)));
        else if (share != null)
            intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
        TDAActivity activity = Robolectric.buildActivity(TDAActivity.class, intent).setup().get();
        TDA tda = ReflectionHelpers.getField(activity, "currentTDA");
        String info = tda.parseUriRecievedIntent();
        System.out.println("recieved_uri: " + TDA.recieved_uri + "\nrecieved_type: " + TDA.recieved_type
                + "\nrecieved_is_audio: " + TDA.recieved_is_audio + "\ninfo: " + info);
    }
}
