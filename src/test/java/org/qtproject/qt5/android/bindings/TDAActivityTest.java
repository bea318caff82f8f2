/*
 * Drives TDAActivity under Robolectric and checks what it hands to the Qt side. Each test starts
 * through launch, which keeps the controller and activity in fields so later steps can deliver new
 * intents, results, configuration changes or destroy. Received data is read from TDA's static
 * fields, which reset clears before every test. Keys passed on are read back from the lines
 * QtActivity logs, media buttons are pushed straight into the media session's callback, and
 * content copies are awaited by idling the main looper until their dialog closes.
 */
package org.qtproject.qt5.android.bindings;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TDAActivityTest
{
    /**
     * Its file scheme makes parseUriRecievedIntent return just the path, "/sdcard/song.mp3", which
     * several tests compare against.
     */
    static final Uri FILE = Uri.parse("file:///sdcard/song.mp3");
    ActivityController<TDAActivity> controller;
    TDAActivity activity;

    @Before
    public void reset()
    {
        // These fields are static and outlive each activity, so a value left by an earlier test
        // could pass or fail a later assertion.
        TDA.recieved_uri = null;
        TDA.recieved_info = null;
    }

    TDAActivity launch(Intent intent)
    {
        // setup() moves the activity through create, start and resume; the controller is kept for
        // newIntent, configurationChange and destroy.
        controller = Robolectric.buildActivity(TDAActivity.class, intent).setup();
        return activity = controller.get();
    }

    TDAActivity launch()
    {
        // A plain launch with no data, so nothing is received.
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    TDA tda()
    {
        // Reads the activity's currentTDA field by name through ReflectionHelpers.
        return ReflectionHelpers.getField(activity, "currentTDA");
    }

    List<String> qtKeys()
    {
        // QtActivity logs "onKeyDown = <code>" or "onKeyUp = <code>" for each key passed to it, so
        // this list gives the codes and their order.
        return ShadowLog.getLogsForTag("QtActivity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Delivers a media button as the system does, to the session's callback; false once it has none. */
    boolean mediaButton(int action, int code)
    {
        // The session's mCallback holds a wrapper whose own mCallback is the app's
        // MediaSession.Callback; it is null once no callback is set, which the destroy test relies
        // on.
        Object handler = ReflectionHelpers.getField(TDAActivity.mediaSession.getMediaSession(), "mCallback");
        if (handler == null) return false;
        MediaSession.Callback callback = ReflectionHelpers.getField(handler, "mCallback");
        return callback.onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
    }

    void waitUntilDismissed(Dialog dialog) throws InterruptedException
    {
        // At most 500 rounds of 10 ms, about 5 s: sleeping lets work on other threads go on, and
        // idling runs what it posted to the main looper, such as the dismissal.
        for (int i = 0; i < 500 && dialog.isShowing(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void launchLinksTdaAsksPermissionAndStartsMediaSession()
    {
        // "+night" sets UI_MODE_NIGHT_YES in uiMode, so (uiMode & UI_MODE_NIGHT_MASK) ==
        // UI_MODE_NIGHT_YES in setNightMode gives true.
        RuntimeEnvironment.setQualifiers("+night");
        launch();
        assertTrue(tda().night_mode);
        // RECORD_AUDIO is not yet granted here, so one request is outstanding.
        assertEquals(1, activity.wait_for_permissions);
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(TDAActivity.mediaSession.isActive());
    }

    @Test
    public void grantedPermissionIsNotAsked()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO);
        launch();
        assertEquals(0, activity.wait_for_permissions);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void grantCountsDown()
    {
        // Request code 13 with a grant is expected to bring the count from 1 to 0.
        launch().onRequestPermissionsResult(13, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_GRANTED});
        assertEquals(0, activity.wait_for_permissions);
    }

    @Test
    public void denialAndEmptyAnswerLeaveCount()
    {
        // Both a denial and the empty arrays Android may pass for an interrupted request are
        // expected to leave the count at 1.
        launch().onRequestPermissionsResult(13, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_DENIED});
        activity.onRequestPermissionsResult(13, new String[0], new int[0]);
        assertEquals(1, activity.wait_for_permissions);
    }

    @Test
    public void viewAtLaunchIsStoredAndWhileRunningForwarded()
    {
        // At launch the URI is only stored, for the Qt side to ask for later; an intent arriving
        // while running is reported at once in recieved_info.
        launch(new Intent(Intent.ACTION_VIEW, FILE));
        assertEquals(FILE, TDA.recieved_uri);
        assertNull(TDA.recieved_info);
        assertEquals("/sdcard/song.mp3", tda().parseUriRecievedIntent());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/b.ogg")));
        assertEquals("/sdcard/b.ogg", TDA.recieved_info);
    }

    @Test
    public void contentUriIsCopiedIntoCacheUnderProgressDialog() throws Exception
    {
        launch();
        // getLastPathSegment decodes this to "primary:Music/song.wav", and File.getName keeps
        // "song.wav", the name expected in the cache.
        Uri content = Uri.parse("content://docs/document/primary%3AMusic%2Fsong.wav");
        shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream("RIFF".getBytes()));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, content));
        // The latest dialog is the one shown while the copy runs.
        waitUntilDismissed(ShadowDialog.getLatestDialog());
        assertEquals(new File(activity.getCacheDir(), "song.wav").getPath(), TDA.recieved_info);
        assertEquals("RIFF", new String(Files.readAllBytes(Paths.get(TDA.recieved_info))));
    }

    @Test
    public void unreadableContentIsNotReportedAndDialogCloses() throws Exception
    {
        launch();
        Uri content = Uri.parse("content://docs/broken.wav");
        // The first read throws, so the copy fails before writing anything.
        shadowOf(activity.getContentResolver()).registerInputStream(content, new InputStream()
        {
            public int read() throws IOException
            {
                throw new IOException("gone");
            }
        });
        controller.newIntent(new Intent(Intent.ACTION_VIEW, content));
        waitUntilDismissed(ShadowDialog.getLatestDialog());
        assertNull(TDA.recieved_info);
    }

    @Test
    public void replayedMultipleAndUnknownIntentsAreIgnored()
    {
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks an old intent replayed from recents, which is
        // expected not to be stored.
        launch(new Intent(Intent.ACTION_VIEW, FILE).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertNull(TDA.recieved_uri);
        // Neither ACTION_SEND_MULTIPLE nor ACTION_EDIT is expected to be handled.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, FILE));
        controller.newIntent(new Intent(Intent.ACTION_EDIT, FILE));
        assertNull(TDA.recieved_uri);
        assertNull(TDA.recieved_info);
    }

    @Test
    public void sharedStreamAndTextAreReceived()
    {
        launch();
        // An audio type sets recieved_is_audio, and the shared file URI is reported as its path.
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/x-wav").putExtra(Intent.EXTRA_STREAM, FILE));
        assertEquals("/sdcard/song.mp3", TDA.recieved_info);
        assertTrue(TDA.recieved_is_audio);
        controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
        // Shared text is expected as a data URI, "data:text/plain," followed by the text, with
        // type "text/txt".
        assertEquals("data:text/plain,hello", TDA.recieved_info);
        assertEquals("text/txt", TDA.recieved_type);
        assertFalse(TDA.recieved_is_audio);
    }

    @Test
    public void requestFileStartsChooserAndHandlesPick()
    {
        // requestFile is expected to start a chooser for PICK_A_FILE whose EXTRA_INTENT carries
        // the ACTION_GET_CONTENT request with the given type.
        launch().requestFile("audio/*");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(TDAActivity.PICK_A_FILE, started.requestCode);
        Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("audio/*", get.getType());
        // receiveResult finds the request code from the started intent and calls onActivityResult
        // with it.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(FILE));
        assertEquals("/sdcard/song.mp3", TDA.recieved_info);
    }

    @Test
    public void cancelledPickAndOtherRequestAreNotHandled()
    {
        Intent data = new Intent().setData(FILE);
        // A cancelled pick and an unknown request code 1 must both leave recieved_uri null.
        launch().onActivityResult(TDAActivity.PICK_A_FILE, Activity.RESULT_CANCELED, data);
        activity.onActivityResult(1, Activity.RESULT_OK, data);
        assertNull(TDA.recieved_uri);
    }

    @Test
    public void volumeKeysStepMusicStream()
    {
        AudioManager audio = launch().getApplicationContext().getSystemService(AudioManager.class);
        // A middle level, so one step up and one down each change the volume rather than stopping
        // at a limit.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(before, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Volume keys are consumed here and never reach QtActivity.
        assertEquals(List.of(), qtKeys());
    }

    @Test
    public void headsetButtonBecomesSpaceOtherKeysPassUnchanged()
    {
        launch().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // KEYCODE_HEADSETHOOK (79) is expected to reach QtActivity as KEYCODE_SPACE (62), while
        // KEYCODE_A (29) arrives unchanged.
        assertEquals(List.of("onKeyDown = 62", "onKeyDown = 29"), qtKeys());
    }

    @Test
    public void mediaButtonsGoThroughKeyHandling()
    {
        launch();
        assertTrue(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(mediaButton(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        // Only the press is expected to be turned into 62; the release reaches onKeyUp as 79.
        assertEquals(List.of("onKeyDown = 62", "onKeyUp = 79"), qtKeys());
    }

    @Test
    public void configurationChangeUpdatesNightMode()
    {
        launch();
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        // Clears the night bits, then sets UI_MODE_NIGHT_YES, leaving the other uiMode bits as
        // they were.
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | Configuration.UI_MODE_NIGHT_YES;
        controller.configurationChange(config);
        assertTrue(tda().night_mode);
    }

    @Test
    public void destroyReleasesMediaSession()
    {
        launch();
        controller.destroy();
        // After destroy the session is expected to have no callback, so mediaButton returns false.
        assertFalse(mediaButton(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
    }
}
