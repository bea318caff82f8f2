/*
 * An Android activity that extends a Qt activity to pass content opened with or shared to the app
 * into its TDA object, to route the volume and media buttons, and to ask for microphone
 * permission. onCreate links a new TDA, stores static handles to the context, the activity and the
 * window, reads the starting intent, requests RECORD_AUDIO and, on API 26 and later, opens a media
 * session whose button events are replayed through onKeyDown and onKeyUp. catchIntent writes the
 * received URI, its type and an audio flag into static TDA fields; onNewIntent and
 * onActivityResult both go through it. CopyStream shows a progress dialog on the UI thread, then
 * copies a content URI to a file on a background thread and reports the path to TDA.
 */
package org.qtproject.qt5.android.bindings;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TDAActivity extends QtActivity 
{
    /**
     * Request code for the file picker; onActivityResult consumes a result only when it carries
     * this code, RESULT_OK and non-null data.
     */
    static final int PICK_A_FILE  = 0xF17E;
    /**
     * Set by the UI-thread runnable and dismissed by the copy thread, so the two share it through
     * this static field.
     */
    static ProgressDialog myProgressDialog;
    public static MediaSessionCompat  mediaSession;
    /**
     * These static handles are overwritten by each new activity instance, so they always refer to
     * the most recently created one.
     */
    public static Context currentContext;
    public static TDAActivity currentActivity;
    private int m_displayDensity = -1;
    public static Window wnd;
    private AudioManager audio ;
    private static final int REQUEST_PERMISSIONS = 13;
    /**
     * Counts outstanding permission requests: it rises once for each permission asked for and
     * falls once for each RECORD_AUDIO grant, so a denial leaves it above zero.
     */
    public int wait_for_permissions=0;
    /**
     * Stays null until linkTDA runs; onKeyDown dereferences it for the volume keys.
     */
    private TDA currentTDA=null;

    public TDAActivity()
    {
        // Assigned in the constructor, so the handle exists before onCreate runs.
        currentActivity=this;
    }
    
   
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.i("TDAActivity","onCreate");
        super.onCreate(savedInstanceState);
        // Linking first makes currentTDA non-null for key presses and configuration changes, and
        // applies the current night mode at once.
        linkTDA(new TDA());
        currentContext=getApplicationContext();
        audio = (AudioManager) currentContext.getSystemService(Context.AUDIO_SERVICE);
        wnd=getWindow();
        // A VM policy built with no detections enabled replaces any VM policy that was active
        // before.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Intent startingIntent = this.getIntent();
        // Intents relaunched from the recents list are skipped, so a share that was already
        // handled is not taken again; createstate true stores the URI without passing it to TDA
        // yet.
        if(startingIntent != null)
            if((startingIntent.getFlags()&Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)==0)
                catchIntent(startingIntent, true);
        // The answer arrives asynchronously in onRequestPermissionsResult.
        TestAndAskPermissions();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            mediaSession = new MediaSessionCompat(currentContext, "TAG");
            mediaSession.setMediaButtonReceiver(null);
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setCallback(
                    new MediaSessionCompat.Callback()
                    {
                        @Override
                        public boolean onMediaButtonEvent(Intent mediaButtonEvent)
                        {
                            // Both the down and the up events are replayed through the activity's
                            // key handlers, so media buttons behave like hardware keys; for
                            // example, the headset hook ends up as the space key.
                            KeyEvent keyEvent = mediaButtonEvent.getExtras().getParcelable(Intent.EXTRA_KEY_EVENT);
                            if (keyEvent != null)
                            {
                                Log.i("MediaSessionCompat", keyEvent.toString());
                                if (keyEvent.getAction() ==  KeyEvent.ACTION_DOWN) onKeyDown(keyEvent.getKeyCode(),keyEvent);
                                if (keyEvent.getAction() ==  KeyEvent.ACTION_UP)   onKeyUp(keyEvent.getKeyCode(),keyEvent);
                            }
                            // Returns true for every event, so the session consumes media button
                            // intents even when they carry no key event.
                            return true;
                        }
                    }
            );
            mediaSession.setActive(true);
        }
        Log.i("TDAActivity","After loadApplication");
    }

    @Override
    protected void onDestroy()
    {
        Log.i("TDAActivity","onDestroy");
        // The session exists only on API 26 and later, hence the null check.
        if (mediaSession != null) mediaSession.release();
        super.onDestroy();
    }


   @Override 
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
        Log.i("TDAActivity","onKeyDown = "+keyCode);
        // The volume keys adjust the stream chosen by TDA's volume_selector, show the system UI
        // and are consumed, so Qt never sees them.
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audio.adjustStreamVolume(currentTDA.volume_selector,
                        AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;

            case KeyEvent.KEYCODE_VOLUME_UP:
                audio.adjustStreamVolume(currentTDA.volume_selector,
                        AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI);
                return true;

            case KeyEvent.KEYCODE_HEADSETHOOK:
                // the headset button is passed on as the space key
                keyCode = KeyEvent.KEYCODE_SPACE;
                break;
            default:
                break;
        }
        // All other keys, including a remapped headset hook, go on to Qt's handler.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.i("TDATDA","onActivityResult");
        // Anything other than a successful picker result with data falls through to the
        // superclass.
        if (resultCode == RESULT_OK )
        {
            switch (requestCode) {
                case PICK_A_FILE:
                    if(data!=null)
                    {
                        // createstate false makes catchIntent forward the picked URI to TDA
                        // immediately.
                        catchIntent(data, false);
                        return;
                    }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.i("TDATDA","onNewIntent");
        // Only intents that yield a URI are consumed; the rest reach Qt.
        if(catchIntent(intent, false)) 
            return;
        super.onNewIntent(intent);
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(currentTDA!=null)
            currentTDA.setNightMode(newConfig);
    }

    public boolean TestAndAskPermissions()
    {
        // Below API 23 permissions are granted at install, so nothing is requested and false is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        int index=0;
        // index counts the filled slots, and only that prefix is copied into an array of exact
        // length before the request; the method returns true when a request was issued.
        String[] NeededPers = new String[4];
        if (currentContext.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
        {
            Log.i("TDA","AskPermissionandroid.permission.RECORD_AUDIO");
            NeededPers[index++]=android.Manifest.permission.RECORD_AUDIO;
            wait_for_permissions++;
        }
        Log.i("TDA","wait_for_permissions "+wait_for_permissions);
        if (index>0)
        {
            String[] NeededPers2 = new String[index];
            System.arraycopy(NeededPers, 0, NeededPers2, 0, index);
            requestPermissions(NeededPers2, REQUEST_PERMISSIONS);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        Log.i("TDA","onRequestPermissionsResult "+grantResults.length);

        // Empty result arrays come back when the request is interrupted, so nothing is counted.
        if (grantResults.length < 1) return;
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                        Log.i("TDA","Granted "+permissions[i]);
                        if (permissions[i].equals(android.Manifest.permission.RECORD_AUDIO))
                        {
                            wait_for_permissions--;
                        }
                    }
                    else
                    {
                        Log.i("TDA","Denied "+permissions[i]);
                    }
                }
                Log.i("TDA","wait_for_permissions "+wait_for_permissions);

            break;
        }
    }


    /**
     * Returns true when a URI was extracted. For example, ACTION_SEND of text/plain with the text
     * "hello" becomes the URI data:text/plain,hello with the type text/txt.
     */
    boolean catchIntent(Intent intent, boolean createstate)
    {
        String action = intent.getAction();
        String type = intent.getType();
        // Clears the previous URI and audio flag first, so a non-matching intent leaves no stale
        // URI; recieved_type is not cleared.
        TDA.recieved_uri=null;
        TDA.recieved_is_audio=false;
        // A null action also covers picker results, whose data intent usually carries only a URI.
        if (action == null || Intent.ACTION_VIEW.equals(action))
        {
            Uri uri=intent.getData();
            if(uri!=null)
            {
                TDA.recieved_uri=uri;
                TDA.recieved_type=getContentResolver().getType(uri);
                Log.i("TDATDA requestFile responce", TDA.recieved_uri.toString());
            }
        }
        else if (Intent.ACTION_SEND.equals(action) && type != null)
        {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null)
            {
                    TDA.recieved_uri=uri;
                    TDA.recieved_type=type;
            }
            else if ("text/plain".equals(type))
            {
                TDA.recieved_uri = Uri.parse("data:text/plain,"+intent.getStringExtra(Intent.EXTRA_TEXT));
                TDA.recieved_type="text/txt";
            }
            if (TDA.recieved_uri != null)
            {
                Log.i("TDATDA send responce", TDA.recieved_uri.toString());
                Log.i("TDATDA type:", TDA.recieved_type.toString());
                // The audio flag is set only for send types containing "wav", such as audio/wav or
                // audio/x-wav.
                if(TDA.recieved_type.contains("wav"))
                    TDA.recieved_is_audio=true;
            }
        }
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
        {
                // multiple shared items are not handled
        }
        else
        {
            Log.i("TDATDA", "Unknown Activity:");
            if (action != null)Log.i("TDATDA", action);
        }
        // When the activity is being created, TDA reads the static fields later; otherwise the URI
        // is parsed now, and only non-empty info is passed on.
        if (!createstate && TDA.recieved_uri!=null && currentTDA!=null)
        {
            String info=currentTDA.parseUriRecievedIntent();
            if(info!=null && !info.isEmpty())
            {
                currentTDA.onReceiveIntentInfo(info);
            }
        }
       if(TDA.recieved_uri!=null)  return true;
       return false;
    }

    void CopyStream(String dstfpath,Uri orig)
    {
        // Posted to the UI thread so the progress dialog is created there; the copy itself runs on
        // a separate thread.
        runOnUiThread(new CopyStreamRun(dstfpath,orig));
    }

    class CopyStreamRun implements Runnable
    {
        private String destpath;
        private Uri uri;
        public CopyStreamRun(String destination,Uri orig)
        {
            destpath=destination;
            uri=orig;
        }
        public void run()
        {
            // The indeterminate dialog is stored before the thread starts, so the thread's finally
            // block always has a dialog to dismiss.
            TDAActivity.myProgressDialog = ProgressDialog.show(TDAActivity.currentActivity, "Caching Content","Please wait...", true);
            (new CopyStreamThread(destpath,uri)).start();
        }
    }

    class CopyStreamThread extends Thread
    {
        private String destpath;
        private Uri uri;
        public CopyStreamThread(String destination,Uri orig)
        {
            destpath=destination;
            uri=orig;
        }
        public void run()
        {
            try
            {
                File dest=new File(destpath);
                // Makes the destination writable for all users if the file already exists.
                dest.setWritable(true,false);
                try (OutputStream output = new FileOutputStream(dest);
                     InputStream input = currentActivity.getContentResolver().openInputStream(uri))
                {
                    byte[] buffer = new byte[1024];
                    int len;
                    // Copies in 1 KB chunks until read returns -1 at end of stream; a return of 0
                    // also ends the loop.
                    while ((len = input.read(buffer)) > 0)
                    {
                        output.write(buffer, 0, len);
                    }
                }
                // Reached only after a complete copy; on an IOException the path is only logged,
                // not reported.
                TDA.onReceiveIntentInfo(destpath);
            }
            catch (final IOException e)
            {
                Log.e("TDATDA", "CopyStreamThread error", e);
            }
            finally
            {
                // Dismissed whether the copy succeeded or failed.
                TDAActivity.myProgressDialog.dismiss();
            }
        }
    }
    
    public void requestFile(String type)
    {
        Log.i("TDATDA",String.format("requestCode %1$d ",PICK_A_FILE));
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent i=Intent.createChooser(intent, "Datei");
        startActivityForResult(i,PICK_A_FILE);
    }



    public void linkTDA(TDA parent)
    {
        currentTDA=parent;
        // Applies the current night mode right away; later changes arrive through
        // onConfigurationChanged.
        currentTDA.setNightMode(getResources().getConfiguration());
    }

}
