/*
 * Robolectric tests for the main recorder screen, driven through its buttons, list, dialogs and
 * options menu. Before each test, two fake recordings are written into a SoundRecorder folder on
 * the shadow external storage, with playback durations registered on ShadowMediaPlayer, so listing
 * and playback work without real audio. The private fields mediaRecorder and recordingPlayer are
 * read by reflection to check recorder and player state. The dialog helpers click a button and
 * then idle the main looper so posted work finishes before asserting. takeAwayRecordAudio edits
 * the package info to make one permission count as missing.
 */
package com.daltatec.productivity.android.sound.recorder.minus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import daltatec.pojo.productivity.sound.recorder.Recording;

import org.daltatec.mobile.android.permissions.Permissions;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundRecorderActivityTest
{
    /**
     * Order matters: the permission request must equal this array exactly, and takeAwayRecordAudio
     * keeps entries 0 and 2 to drop RECORD_AUDIO.
     */
    private static final String[] PERMISSIONS = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * SoundRecorder folder under external storage, which makeRecordings sets up again before each
     * test.
     */
    private File directory;

    /**
     * a.3gp, registered as 2345 ms long.
     */
    private File first;

    /**
     * b.3gp, registered as 61007 ms long.
     */
    private File second;

    @Before
    public void makeRecordings() throws IOException
    {
        directory = new File(Environment.getExternalStorageDirectory(), "SoundRecorder");
        // Made before any activity starts, so the activity lists these files during setup.
        directory.mkdirs();
        // These durations make the list show 2.345 and 61.007 seconds, and let playback of the
        // second file be run to its end.
        first = recording("a.3gp", 2345);
        second = recording("b.3gp", 61007);
    }

    private File recording(String name, int duration) throws IOException
    {
        File file = new File(directory, name);
        // Three bytes of content; the set-as test expects SIZE 3 from this.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // Media info is keyed by data source, so it is built from the same file URI the activity
        // is expected to play. A file without an entry, like notes.txt below, shows a zero
        // duration.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(file));
        // The second argument is the preparation delay; zero makes prepare finish at once.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(duration, 0));
        return file;
    }

    private SoundRecorderActivity start()
    {
        return Robolectric.buildActivity(SoundRecorderActivity.class).setup().get();
    }

    private static List<String> names(SoundRecorderActivity activity)
    {
        // Names come from the adapter's Recording items in adapter order; tests look rows up by
        // name, so they do not rely on the sort order.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.recordingsList)).getAdapter();
        List<String> names = new ArrayList<String>();
        for(int i = 0; i < adapter.getCount(); i++)
        {
            names.add(((Recording) adapter.getItem(i)).file.getName());
        }
        return names;
    }

    private static void select(SoundRecorderActivity activity, File file)
    {
        ListView list = activity.findViewById(R.id.recordingsList);
        // A name that is not in the list gives position -1.
        int position = names(activity).indexOf(file.getName());
        // Passing a null view still drives the list's item click listener with this position.
        list.performItemClick(null, position, position);
    }

    private static AlertDialog clickForDialog(SoundRecorderActivity activity, int buttonId)
    {
        activity.findViewById(buttonId).performClick();
        // Returns the newest dialog shown anywhere, so the clicked button must open one for this
        // to be the right dialog.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int which)
    {
        dialog.getButton(which).performClick();
        // Idles the main looper so work posted by the button handler has run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int statusImage(SoundRecorderActivity activity)
    {
        ImageView image = activity.findViewById(R.id.recordingStatusImage);
        // Compares by source resource id, so tests can tell the idle mic_128 image from the
        // recording mic_red_128 image.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static void takeAwayRecordAudio(SoundRecorderActivity activity)
    {
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Keeping only the two storage permissions in requestedPermissions makes RECORD_AUDIO
        // count as missing, as the last test confirms.
        info.requestedPermissions = new String[] {PERMISSIONS[0], PERMISSIONS[2]};
    }

    @Test
    public void startAsksForMissingPermissionsAndRecordsNothing()
    {
        SoundRecorderActivity activity = start();
        takeAwayRecordAudio(activity);
        // With a permission missing, Start requests all three and creates no recorder.
        activity.findViewById(R.id.startButton).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
        assertNull(ReflectionHelpers.getField(activity, "mediaRecorder"));
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
        assertEquals(R.drawable.mic_128, statusImage(activity));

        // Stop with no recorder still leaves Start enabled.
        activity.findViewById(R.id.stopButton).performClick();
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
    }

    @Test
    public void recordsInTheMusicFolderWhenTheFirstFolderCannotBeMade()
    {
        // A file where the storage folder should be makes the first folder impossible to create.
        ShadowEnvironment.setExternalStorageDirectory(first.toPath());
        SoundRecorderActivity activity = start();
        activity.findViewById(R.id.startButton).performClick();

        // The fallback is a SoundRecorder folder inside the public Music directory, which Start
        // must create.
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "SoundRecorder");
        assertTrue(music.isDirectory());
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        // The recorder's output file goes straight into that fallback folder.
        assertEquals(music, new File(shadowOf(recorder).getOutputPath()).getParentFile());
    }

    @Test
    public void leavingReleasesThePlayerAndTheRecorder()
    {
        ActivityController<SoundRecorderActivity> controller = Robolectric.buildActivity(SoundRecorderActivity.class).setup();
        SoundRecorderActivity activity = controller.get();
        activity.findViewById(R.id.startButton).performClick();
        // Play is tapped with no row selected; the test expects it still to create a player.
        activity.findViewById(R.id.playButton).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        MediaPlayer player = ReflectionHelpers.getField(activity, "recordingPlayer");

        // Running pause, stop and destroy must release the recorder and put the player in its END
        // state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void startRecordsAndStopReleasesAndReloads() throws IOException
    {
        SoundRecorderActivity activity = start();
        activity.findViewById(R.id.startButton).performClick();

        MediaRecorder recorder = ReflectionHelpers.getField(activity, "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        assertEquals(MediaRecorder.AudioSource.MIC, shadow.getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, shadow.getOutputFormat());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, shadow.getAudioEncoder());
        String path = shadow.getOutputPath();
        // Matches a four-digit year, then a one- or two-digit field, then four two-digit fields,
        // all separated by dots.
        String timestamp = "\\d{4}\\.\\d{1,2}(\\.\\d{2}){4}";
        // Output goes into the SoundRecorder folder, named recording, the timestamp and 3gp,
        // joined by dots.
        assertTrue(path, path.matches(directory.getAbsolutePath() + "/recording\\." + timestamp + "\\.3gp"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
        assertFalse(activity.findViewById(R.id.startButton).isEnabled());
        assertEquals(R.drawable.mic_red_128, statusImage(activity));
        assertEquals("Recording...", ShadowToast.getTextOfLatestToast());

        // The shadow recorder writes no file, so one is created here for the reload after Stop to
        // list.
        new File(path).createNewFile();
        activity.findViewById(R.id.stopButton).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
        assertEquals(R.drawable.mic_128, statusImage(activity));
        // Stop releases the recorder, restores the idle state and reloads the list, which now
        // holds the new file.
        assertTrue(names(activity).contains(new File(path).getName()));
    }

    @Test
    public void stopWithNoRecorderOnlyEnablesStart()
    {
        SoundRecorderActivity activity = start();
        activity.findViewById(R.id.startButton).performClick();
        // Delete releases the active recorder, so Stop then finds none.
        click(clickForDialog(activity, R.id.delete_button), DialogInterface.BUTTON_NEGATIVE);
        assertNull(ReflectionHelpers.getField(activity, "mediaRecorder"));

        activity.findViewById(R.id.stopButton).performClick();
        assertTrue(activity.findViewById(R.id.startButton).isEnabled());
        // With no recorder, Stop leaves the red recording image in place and only enables Start
        // again.
        assertEquals(R.drawable.mic_red_128, statusImage(activity));
    }

    @Test
    public void listShowsEachFileWithItsDuration() throws IOException
    {
        File unplayable = new File(directory, "notes.txt");
        // An empty non-audio file is listed as well, which makes three rows.
        unplayable.createNewFile();
        SoundRecorderActivity activity = start();
        ListView list = activity.findViewById(R.id.recordingsList);
        List<String> names = names(activity);
        assertEquals(3, names.size());

        // Registered durations in milliseconds are shown as seconds with three decimals: 2345
        // becomes 2.345 and 61007 becomes 61.007. The file with no media info shows 0.000.
        String[] expected = {"2.345 secs", "61.007 secs", "0.000 secs"};
        String[] files = {first.getName(), second.getName(), unplayable.getName()};
        for(int i = 0; i < files.length; i++)
        {
            // Each row is built by the adapter directly, with no recycled view.
            View row = list.getAdapter().getView(names.indexOf(files[i]), null, list);
            assertEquals(files[i], ((TextView) row.findViewById(R.id.toptext)).getText().toString());
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.bottomtext)).getText().toString());
        }
    }

    @Test
    public void playPlaysTheSelectionUntilTappedOrEnded()
    {
        SoundRecorderActivity activity = start();
        select(activity, second);
        Button play = activity.findViewById(R.id.playButton);
        play.performClick();
        MediaPlayer player = ReflectionHelpers.getField(activity, "recordingPlayer");
        assertEquals(Uri.fromFile(second), shadowOf(player).getSourceUri());
        assertTrue(player.isPlaying());
        // While a recording plays, the Play button reads Stop.
        assertEquals("Stop", play.getText().toString());

        play.performClick();
        assertEquals("Play", play.getText().toString());
        // A second tap stops and releases the player, which reaches END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        play.performClick();
        assertEquals("Stop", play.getText().toString());
        // Advancing 61100 ms passes the 61007 ms length of b.3gp, so the completion handler runs
        // and resets the label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(61100));
        assertEquals("Play", play.getText().toString());
    }

    @Test
    public void deleteAsksFirst()
    {
        SoundRecorderActivity activity = start();
        select(activity, first);
        // The negative button cancels, so the file stays.
        click(clickForDialog(activity, R.id.delete_button), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(first.exists());

        click(clickForDialog(activity, R.id.delete_button), DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        // After the delete, the reloaded list holds only b.3gp.
        assertEquals(List.of(second.getName()), names(activity));
    }

    @Test
    public void deletingTheLastRowsLeavesTheButtonsOnTheList()
    {
        SoundRecorderActivity activity = start();
        String kept = names(activity).get(0);
        ListView list = activity.findViewById(R.id.recordingsList);
        // Selects the second row by position rather than by name.
        list.performItemClick(null, 1, 1);
        click(clickForDialog(activity, R.id.delete_button), DialogInterface.BUTTON_POSITIVE);
        Button play = activity.findViewById(R.id.playButton);
        // After the selected row is deleted, Play is expected to play the one row that is left.
        play.performClick();
        MediaPlayer player = ReflectionHelpers.getField(activity, "recordingPlayer");
        assertEquals(Uri.fromFile(new File(directory, kept)), shadowOf(player).getSourceUri());
        // Stops that playback before the next delete.
        play.performClick();

        click(clickForDialog(activity, R.id.delete_button), DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of(), names(activity));
        // With the list empty, each file button is tapped; none may throw or start an activity, as
        // checked below.
        for(int button : new int[] {R.id.playButton, R.id.renameButton, R.id.setAsButton, R.id.shareButton})
        {
            activity.findViewById(button).performClick();
        }
        // Delete is confirmed once more on the empty list, where nothing is left to remove.
        click(clickForDialog(activity, R.id.delete_button), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Play", play.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void renameDropsIllegalCharacters()
    {
        SoundRecorderActivity activity = start();
        select(activity, first);
        AlertDialog dialog = clickForDialog(activity, R.id.renameButton);
        EditText field = dialog.findViewById(R.id.renameRecordingField);
        // The field starts with the current file name.
        assertEquals("a.3gp", field.getText().toString());

        // The slash and colon are dropped while the space is kept, so a/b: c.3gp becomes ab c.3gp.
        field.setText("a/b: c.3gp");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(first.exists());
        assertTrue(new File(directory, "ab c.3gp").exists());
        assertTrue(names(activity).contains("ab c.3gp"));

        // A name that another recording has is refused, so that recording is kept.
        select(activity, second);
        dialog = clickForDialog(activity, R.id.renameButton);
        ((EditText) dialog.findViewById(R.id.renameRecordingField)).setText("ab c.3gp");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(second.exists());
    }

    @Test
    public void setAsMakesTheRecordingTheDefaultOfEachType()
    {
        SoundRecorderActivity activity = start();
        select(activity, second);
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // Dialog items 0, 1 and 2 map to these three types, in this order.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for(int item = 0; item < types.length; item++)
        {
            AlertDialog dialog = clickForDialog(activity, R.id.setAsButton);
            shadowOf(dialog).clickOnItem(item);
            // Idled so the handler's insert and its default-sound update finish before the checks.
            shadowOf(Looper.getMainLooper()).idle();

            // Each pass adds one insert, so the statement at index item belongs to this pass.
            ShadowContentResolver.InsertStatement insert = resolver.getInsertStatements().get(item);
            // The insert goes to the audio content URI chosen for the file's path.
            assertEquals(MediaStore.Audio.Media.getContentUriForPath(second.getAbsolutePath()), insert.getUri());
            ContentValues values = insert.getContentValues();
            assertEquals("b.3gp", values.getAsString(MediaStore.MediaColumns.TITLE));
            // SIZE is the three bytes written by recording().
            assertEquals(3L, (long) values.getAsLong(MediaStore.MediaColumns.SIZE));
            assertEquals("audio/3gpp", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            // The test expects inserts to get ids 1, 2 and 3 in order, and each new row to become
            // the default for its type.
            Uri row = ContentUris.withAppendedId(insert.getUri(), 1 + item);
            assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(activity, types[item]));
        }
    }

    @Test
    public void shareSendsTheSelectedFile()
    {
        SoundRecorderActivity activity = start();
        select(activity, second);
        activity.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/3gpp", share.getType());
        // The stream is a plain file URI of the selected recording.
        assertEquals(Uri.fromFile(second), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("b.3gp", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The subject is the file name, and the body puts Attached is before it.
        assertEquals("Attached is b.3gp", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuTogglesTheSplashAndGoesBack()
    {
        SoundRecorderActivity activity = start();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Item 3's title names the action it will take: disable while the splash is on.
        assertEquals(activity.getString(R.string.disableSplash), menu.findItem(3).getTitle().toString());
        SharedPreferences settings = activity.getSharedPreferences(SoundRecorderActivity.PREFERENCES_KEY, 0);

        shadowOf(activity).clickMenuItem(3);
        // Each tap writes the opposite value into the PREFERENCES_KEY preferences and swaps the
        // title to match.
        assertEquals(SoundRecorderActivity.DISABLED, settings.getString(SoundRecorderActivity.PREFERENCES_KEY_SPLASH_TOGGLE, null));
        assertEquals(activity.getString(R.string.enableSplash), menu.findItem(3).getTitle().toString());

        shadowOf(activity).clickMenuItem(3);
        assertEquals(SoundRecorderActivity.ENABLED, settings.getString(SoundRecorderActivity.PREFERENCES_KEY_SPLASH_TOGGLE, null));
        assertEquals(activity.getString(R.string.disableSplash), menu.findItem(3).getTitle().toString());

        // Item 2 finishes the recorder screen.
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionsAreMissingOnlyWhenOneIsNotGranted()
    {
        SoundRecorderActivity activity = start();
        String packageName = activity.getPackageName();
        assertFalse(Permissions.areMissing(PERMISSIONS, activity, packageName));
        // An empty permission list counts as not missing.
        assertFalse(Permissions.areMissing(new String[0], activity, packageName));
        takeAwayRecordAudio(activity);
        // Dropping a single requested permission is enough to count as missing.
        assertTrue(Permissions.areMissing(PERMISSIONS, activity, packageName));
    }
}
