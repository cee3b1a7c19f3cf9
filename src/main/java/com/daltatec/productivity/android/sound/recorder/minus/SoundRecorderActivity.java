/*
 * Records microphone audio into 3GP files in a storage folder, lists those files in a second tab,
 * and lets the user play, delete, rename, share or set the selected file as a ringtone,
 * notification or alarm sound. The constructor picks the folder and the path prefix for new files,
 * and onCreate wires the two tabs, the buttons and the list. The list adapter is backed by
 * recordingsList, which layoutRecordingsButtons refills from the folder after each stop, delete
 * and rename. Listeners share currentRecordingPosition (which recording the action buttons use),
 * mediaRecorder (live from Start until Stop or release), the player state, and a cache of
 * durations measured on demand and keyed by file name.
 */
package com.daltatec.productivity.android.sound.recorder.minus;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.daltatec.productivity.sound.recorder.AppModes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import daltatec.pojo.productivity.sound.recorder.Recording;

import org.daltatec.mobile.android.permissions.Permissions;

/**
 * A TabActivity whose first tab holds the recorder controls and whose second tab holds the
 * recordings list and its action buttons; all listeners are inner classes that read and write this
 * activity's fields.
 */
public class SoundRecorderActivity 
             extends TabActivity
{
    /**
     * Options menu item ids; onOptionsItemSelected switches on them, so the three values must stay
     * distinct.
     */
    private static final int ABOUT_ID = 1;
    
    private static final int BACK_ID = 2;
    
    private static final int SPLASH_TOGGLE_ID = 3;

    /**
     * Name of the shared preferences file that both onCreateOptionsMenu and onOptionsItemSelected
     * read and write.
     */
    public static final String PREFERENCES_KEY = "PREFERENCES_KEY";

    /**
     * Key whose value is ENABLED or DISABLED; a missing key is read as ENABLED.
     */
    public static final String PREFERENCES_KEY_SPLASH_TOGGLE = "PREFERENCES_KEY_SPLASH_TOGGLE";

    /**
     * Key for the stored app mode; onCreate reads it with REGULAR as the default.
     */
    public static final String PREFERENCES_KEY_APP_MODE = "PREFERENCES_KEY_APP_MODE";

    public static final String ENABLED = "ENABLED";

    public static final String DISABLED = "DISABLED";
    
    private final float SELECTED_RECORDING_TEXT_SIZE = 15;

    private final float UNSELECTED_RECORDING_TEXT_SIZE = 12;

    private TabHost mTabHost;
        
    /**
     * Kept from onCreateOptionsMenu so the splash item can be removed and re-added with a new
     * label when it is tapped; null until the menu is first created.
     */
    private Menu menu;

    /**
     * Decides whether the splash item changes the preference or only shows an upgrade toast.
     */
    private AppModes appMode;

    /**
     * Shared with recordingsListAdapter as its backing list, so it always holds the rows on
     * screen.
     */
    private List<Recording> recordingsList;

    /**
     * Index into recordingsList of the last tapped row; it starts at 0, so the action buttons act
     * on the first recording before any row is tapped. Deleting the last row moves it to the new
     * last row; while the list is empty, no button acts on a recording.
     */
    private int currentRecordingPosition;
    
    private RecordingsListAdapter recordingsListAdapter;
    
    /**
     * Non-null only from a successful Start until Stop or releaseCurrentMedia; Stop tests it for
     * null to know whether a recording is running.
     */
    private MediaRecorder mediaRecorder;

    private ImageView recordingsStatusImage;

    private Drawable recorderActiveImage;

    private Drawable recorderIdleImage;

    /**
     * Absolute path of the file being recorded, set by startRecording and read by Stop to get the
     * new file's name.
     */
    private String recordingFilename;
    
    /**
     * Durations in milliseconds keyed by file name only; a renamed file has no entry under its new
     * name and is measured again when its row is drawn.
     */
    private Map<String, Long> durations;
    
    /**
     * True between a successful Play and stopPlayback; the Play button toggles on it.
     */
    private boolean playingRecording;
    
    /**
     * Player for the recording being played; created per Play tap and stopped and released by
     * stopPlayback.
     */
    private MediaPlayer recordingPlayer;
    
    private Button startButton;

    private Button stopButton;

    private Button playButton;

    private Button shareButton;

    private Button setAsButton;
    
    private RecordingButtonsListener recordingButtonsListener;
    
    private PlayButtonListener playButtonListener;

    /**
     * Starts as a SoundRecorder folder at the external storage root and may be switched to one
     * under the public Music folder by the constructor.
     */
    private File recordingsDirectory;

    private final String CLASS_NAME;

    /**
     * Folder path ending in the file separator, so a file name can be appended directly.
     */
    private final String recordingsPath;
    
    /**
     * Runs before onCreate, so only plain storage calls are made here. If the SoundRecorder folder
     * at the storage root neither exists nor can be made, the folder is switched to SoundRecorder
     * under the public Music directory, which is only checked and not made here.
     */
    public SoundRecorderActivity()
    {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();
        recordingsDirectory = new File(externalStorageDirectory, "SoundRecorder");

        // CLASS_NAME is assigned before any logging below, since the log calls use it as their
        // tag.
        CLASS_NAME = getClass().getName();

        if(recordingsDirectory.exists())
        {
            Log.i(CLASS_NAME, "The recording directory already exists.");
        }
        else
        {
            boolean dirMade = recordingsDirectory.mkdirs();
            String dirStatusMessage = "The recording directory could not be created...";
            if(dirMade)
            {
                Log.i(CLASS_NAME, "The recording directory was created.");
            }
            else
            {
                Log.i(CLASS_NAME, dirStatusMessage);

                // try the public directory
                File publicMusicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

                // No mkdirs call follows for this folder; startRecording makes it when recording
                // begins.
                recordingsDirectory = new File(publicMusicDirectory, "SoundRecorder");

                if(recordingsDirectory.exists())
                {
                    Log.i(CLASS_NAME, "The public recording directory was created.");
                }
                else
                {
                    Log.i(CLASS_NAME, "The public recording directory could not be created either!");
                }
            }
        }

        // With the trailing separator, recordingsPath + "recording.x.3gp" lands inside the folder
        // instead of beside it.
        String filePathSeparator = System.getProperty("file.separator");
        recordingsPath = recordingsDirectory.getAbsolutePath() + filePathSeparator;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sound_recorder_activity);

        SharedPreferences  settings = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
        String app_mode = settings.getString(PREFERENCES_KEY_APP_MODE, AppModes.REGULAR.toString());
        appMode = AppModes.REGULAR;
       
        // Created before loadRecordings runs further down, because loadRecordings reads from this
        // map; a null map there would throw a NullPointerException.
        durations = new HashMap<String, Long>();
        playingRecording = false;
        
        recorderActiveImage = getResources().getDrawable(R.drawable.mic_red_128);
        recorderIdleImage = getResources().getDrawable(R.drawable.mic_128);
        
        // Must exist before layoutRecordingsButtons, which attaches it to the buttons it builds.
        recordingButtonsListener = new RecordingButtonsListener();
                
        mTabHost = getTabHost();
        
        // The Record tab gets index 0 and the Recordings tab index 1, so setCurrentTab(0) opens on
        // the recorder controls.
        mTabHost.addTab(mTabHost.newTabSpec("tab_test2").setIndicator("Record").setContent(R.id.textview2));
        mTabHost.addTab(mTabHost.newTabSpec("tab_test3").setIndicator("Recordings").setContent(R.id.recordingsTabLayout));
        
        mTabHost.setCurrentTab(0);

        startButton = findViewById(R.id.startButton);
        StartButtonListener startButtonListener = new StartButtonListener();
        startButton.setOnClickListener(startButtonListener);
        
        stopButton = findViewById(R.id.stopButton);
        StopButtonListener stopButtonListener = new StopButtonListener();
        stopButton.setOnClickListener(stopButtonListener);
        
        playButtonListener = new PlayButtonListener();
        playButton = findViewById(R.id.playButton);
        playButton.setOnClickListener(playButtonListener);
        
        Button deleteButton = findViewById(R.id.delete_button);
        DeleteButtonListener deleteListener = new DeleteButtonListener();
        deleteButton.setOnClickListener(deleteListener);
        
        Button renameButton = findViewById(R.id.renameButton);
        RenameButtonListener renameListener = new RenameButtonListener();
        renameButton.setOnClickListener(renameListener);
        
        setAsButton = findViewById(R.id.setAsButton);
        SetAsButtonListener setAsListener = new SetAsButtonListener();
        setAsButton.setOnClickListener(setAsListener);

        shareButton = findViewById(R.id.shareButton);
        ShareButtonListener shareButtonListener = new ShareButtonListener();
        shareButton.setOnClickListener(shareButtonListener);
        
        // The status image starts idle; startRecording switches it to the active image and back on
        // failure, and Stop resets it.
        recordingsStatusImage = findViewById(R.id.recordingStatusImage);
        recordingsStatusImage.setImageDrawable(recorderIdleImage);
        
        recordingsList = loadRecordings();
        int rowDef = R.layout.sports_schedules_activity_leagues_row;
        // ArrayAdapter keeps a reference to recordingsList as its backing list, so the adapter's
        // clear, add and remove also change recordingsList. That is what keeps
        // recordingsList.get(currentRecordingPosition) in step with the row the user tapped.
        recordingsListAdapter = new RecordingsListAdapter(this, rowDef, recordingsList);
        layoutRecordingsButtons();
        
        ListView listView = findViewById(R.id.recordingsList);
        int choiceMode = AbsListView.CHOICE_MODE_SINGLE;
        // Single choice mode keeps one row highlighted, matching the single index kept in
        // currentRecordingPosition.
        listView.setChoiceMode(choiceMode);
        listView.setAdapter(recordingsListAdapter);
        
        AdapterView.OnItemClickListener listener = new RecordingsListListener();
        listView.setOnItemClickListener(listener);
    }

    @Override
    protected void onDestroy()
    {
        // Leaving the screen ends playback and recording and frees the player and the recorder.
        if(playingRecording)
        {
            stopPlayback();
        }
        // The recorder is released even mid-recording, so a recording left running is not carried
        // past this screen.
        releaseCurrentMedia();

        super.onDestroy();
    }
    
    /**
     * Adds the About, Back and splash toggle items and keeps the menu for later label swaps. In
     * REGULAR mode the splash label follows the stored preference; in any other mode it always
     * reads as disable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        super.onCreateOptionsMenu(menu);

        this.menu = menu;
        
        int aboutString = R.string.about;
        MenuItem aboutItem = menu.add(Menu.NONE, ABOUT_ID, Menu.NONE, aboutString);
        aboutItem.setShortcut('0', 'a');

        int backString = R.string.back;
        MenuItem backItem = menu.add(Menu.NONE, BACK_ID, Menu.NONE, backString);
        backItem.setShortcut('1', 'b');
        
        int splashEnable = R.string.enableSplash;
        int splashDisable = R.string.disableSplash;
        if(appMode == AppModes.REGULAR)
        {
            SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);

            // A missing key counts as ENABLED, as in EntryActivity. The item's label names the
            // action a tap will take: "disable" while the value is ENABLED, "enable" otherwise.
            String splashToggle = settings.getString(PREFERENCES_KEY_SPLASH_TOGGLE, ENABLED);
            
            boolean disable = splashToggle.equals(ENABLED);
            if(disable)
            {
                MenuItem splashToggleItem = menu.add(Menu.NONE, SPLASH_TOGGLE_ID, Menu.NONE, splashDisable);
                splashToggleItem.setShortcut('3', 'S');
            }
            else
            {
                MenuItem splashToggleItem = menu.add(Menu.NONE, SPLASH_TOGGLE_ID, Menu.NONE, splashEnable);    
                splashToggleItem.setShortcut('3', 'S');
            }
        }
        else 
        {
            MenuItem splashToggleItem = menu.add(Menu.NONE, SPLASH_TOGGLE_ID, Menu.NONE, splashDisable);    
            splashToggleItem.setShortcut('3', 'S');
        }
        
        return true;
    }
    
    /**
     * About opens AboutActivity, Back finishes this activity, and the splash item flips the stored
     * preference. Every other id goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            case ABOUT_ID:
            {
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);

              return true;
            }
            
            case BACK_ID:
            {
                finish();

              return true;
            }
            
            // In REGULAR mode the stored value is flipped and the item is replaced so its label
            // names the next action. For example, a stored ENABLED is written as DISABLED and the
            // item is re-added with the enable label.
            case SPLASH_TOGGLE_ID:
            {
                SharedPreferences settings = getSharedPreferences(PREFERENCES_KEY, MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                String splashToggle = settings.getString(PREFERENCES_KEY_SPLASH_TOGGLE, ENABLED);
                boolean disable = splashToggle.equals(ENABLED);

                if(appMode == AppModes.REGULAR)
                {
                    if(disable)
                    {
                        editor.putString(PREFERENCES_KEY_SPLASH_TOGGLE, DISABLED);

                        // Removing and re-adding under the same id swaps the label; the re-added
                        // item goes to the end of the menu.
                        menu.removeItem(SPLASH_TOGGLE_ID);

                        int splashEnableString = R.string.enableSplash;
                        MenuItem splashToggleItem = menu.add(Menu.NONE, SPLASH_TOGGLE_ID, Menu.NONE, splashEnableString);
                        splashToggleItem.setShortcut('3', 'S');
                    }
                    else
                    {
                        editor.putString(PREFERENCES_KEY_SPLASH_TOGGLE, ENABLED);

                        menu.removeItem(SPLASH_TOGGLE_ID);

                        int splashDisableString = R.string.disableSplash;
                        MenuItem splashToggleItem = menu.add(Menu.NONE, SPLASH_TOGGLE_ID, Menu.NONE, splashDisableString);
                        splashToggleItem.setShortcut('3', 'S');
                    }

                    // commit writes the flipped value before returning, so EntryActivity and the
                    // next menu build see it.
                    editor.commit();
                }
                else 
                {
                    // Outside REGULAR mode the preference is left as it is and only a long toast
                    // is shown.
                    String dialogMessage = getText(R.string.splashToggleUpgradePrompt).toString();
                    int duration = Toast.LENGTH_LONG;
                    Toast splashToggleUpgradeDialog = Toast.makeText(this, dialogMessage, duration);
                    splashToggleUpgradeDialog.show();
                }

              return true;
            }
        }
       
        return super.onOptionsItemSelected(item);
    }

    /**
     * Array adapter whose items field is the same list passed to the superclass, so items and
     * recordingsList are one object.
     */
    private class RecordingsListAdapter
                  extends ArrayAdapter<Recording>
    {
        private List<Recording> items;

        public RecordingsListAdapter(Context context, int rowDef, List<Recording> theItems)
        {
            super(context, rowDef, theItems);
            this.items = theItems;
        }
        
        /**
         * Reuses the recycled row when the ListView passes one and inflates the row layout
         * otherwise. The top line shows the file name and the bottom line its duration, measured
         * on first display and then read from durations.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;

            if (v == null)
            {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                int rowDef = R.layout.sports_schedules_activity_leagues_row;
                v = vi.inflate(rowDef, null);
            }

            Recording item = items.get(position);

            if (item != null)
            {
                ImageView imageView = v.findViewById(R.id.row_icon);
                Drawable icon = getResources().getDrawable(R.drawable.icon);
                imageView.setImageDrawable(icon);

                int id = R.id.toptext;
                TextView topText = v.findViewById(id);
                String name = item.file.getName();
                if(topText != null)
                {
                    topText.setText(name);
                }
                
                id = R.id.bottomtext;
                TextView bottomText = v.findViewById(id);
                if(bottomText != null)
                {
                    // A missing cache entry triggers one measurement; if MediaPlayer cannot open
                    // the file nothing is cached, the row shows 0.000 secs, and the file is tried
                    // again on the next redraw.
                    Long duration = durations.get(name);
                    if(duration == null)
                    {
                        loadDuration(name);

                        duration = durations.get(name);
                        if(duration == null)
                        {
                            duration = 0L;
                        }
                    }

                    // Milliseconds are split into whole seconds and a remainder of three digits,
                    // e.g. 2345 becomes "2.345 secs" and 2050 becomes "2.050 secs".
                    String durationLine = (duration / 1000) + "." + String.format(Locale.ROOT, "%03d", duration % 1000) + " secs";
                    bottomText.setText(durationLine);
                }
            }

            return v;
        }
    }

    /**
     * Builds one Recording per entry that listFiles returns, with no filter on type or extension,
     * so any file in the folder becomes a row. listFiles returns null when the folder is missing
     * or unreadable, which yields an empty list. Row order is whatever listFiles returns.
     */
    private List<Recording> loadRecordings()
    {
        List<Recording> recordings = new ArrayList<Recording>();
        
        File[] files = recordingsDirectory.listFiles();
        
        if(files != null && files.length > 0)
        {
            for(File file: files)
            {
                Recording recording = new Recording();
                recording.file = file;
                
                String name = file.getName();
                
                Long duration = durations.get(name);
    
                recordings.add(recording);
            }
        }

        return recordings;
    }

    /**
     * Only records the tapped row's position; Play, Delete, Rename, Set as and Share all read
     * currentRecordingPosition when tapped.
     */
    private class RecordingsListListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parentView, View childView, int position, long id)
        {
            ListView listView = (ListView) parentView;
            
            Log.d("list listener", "current: " + currentRecordingPosition + ", position: " + position);
            
            View previousView = listView.getChildAt(currentRecordingPosition);
            currentRecordingPosition = position;
            View currentView = listView.getChildAt(position);
        }
    }
    
    /**
     * Opens the file with MediaPlayer.create, which prepares it, and caches getDuration in
     * milliseconds under the file name. The player is released at once so only the number is kept.
     * When create returns null, nothing is stored and callers see no entry.
     */
    private void loadDuration(String name)
    {
        File recording = new File(recordingsDirectory, name);
        
        String className = getClass().getName();
        Log.d(className, "duration path: " + recording.getAbsolutePath());
        
        Uri uri = Uri.fromFile(recording);
        MediaPlayer newMediaPlayer = MediaPlayer.create(this, uri);
        
        
        if(newMediaPlayer != null)
        {
            long duration = newMediaPlayer.getDuration();
            durations.put(name, duration);
            
            newMediaPlayer.release();
        }
    }
    
    /**
     * Clears the adapter, which empties recordingsList too, then reloads the folder and re-adds
     * each file, so a deleted file disappears and a renamed one shows its new name. Each add
     * notifies the ListView, which redraws the rows.
     */
    private void layoutRecordingsButtons()
    {
        recordingsListAdapter.clear();
        
        // load all of the previous recordings in the list
        List<Recording> loadedRecordings = loadRecordings();
        if(loadedRecordings != null && loadedRecordings.size() > 0)
        {
            for(Recording loadedRecording:loadedRecordings)
            {
                recordingsListAdapter.add(loadedRecording);
            
                TextView newLine = new TextView(this);
                newLine.setText(" ");
                
                ViewGroup.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
                
                Button newButton = new Button(this);                
                newButton.setOnClickListener(recordingButtonsListener);
            }
        }
    }
    
    /**
     * When a file plays to its end, the flag and label are reset, so the next Play tap starts a
     * new player instead of trying to stop a finished one.
     */
    private class RecordingPlaybackEndedListener implements MediaPlayer.OnCompletionListener
    {
        @Override
        public void onCompletion(MediaPlayer player)
        {
            stopPlayback();
        }
    }

    /**
     * Resets the flag and the label first, so the button reads Play again even when no player was
     * created.
     */
    private void stopPlayback()
    {
        playingRecording = false;
        
        playButton.setText("Play");
        
        if(recordingPlayer != null)
        {
            recordingPlayer.stop();
            recordingPlayer.release();
        }
    }
    
    /**
     * Toggles playback. A tap while playing stops it; otherwise a new player is created for the
     * selected file, and the flag and label change only if that player opened.
     */
    private class PlayButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if(currentRecordingPosition < 0)
            {
                String className = getClass().getName();
                Log.d(className, "selected recording button is null");
            }
            else
            {
                if(playingRecording)
                {
                    stopPlayback();
                }
                else if(currentRecordingPosition < recordingsList.size())
                {
                    Recording recording = recordingsList.get(currentRecordingPosition);
                    
                    String name = recording.file.getName();
        
                    File recordingFile = new File(recordingsDirectory, name);
                    Uri uri = Uri.fromFile(recordingFile);
                    
                    // MediaPlayer.create prepares the file and returns null when it cannot; then
                    // nothing starts and the button keeps reading Play.
                    recordingPlayer = MediaPlayer.create(SoundRecorderActivity.this, uri);
                    if(recordingPlayer != null)
                    {
                        recordingPlayer.setOnCompletionListener(new RecordingPlaybackEndedListener());
                        recordingPlayer.start();
                        
                        playingRecording = true;

                        playButton.setText("Stop");
                    }
                }
            }
        }
    }
    
    /**
     * Releases any live recorder, then asks for confirmation; only Yes touches the list and the
     * file.
     */
    private class DeleteButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            String className = getClass().getName();
            Log.d(className, "start of delete button clicked");
            
            // A running recording is released without stop, so mediaRecorder becomes null and a
            // later Stop tap only re-enables Start.
            releaseCurrentMedia();

            AlertDialog.Builder builder = new AlertDialog.Builder(SoundRecorderActivity.this);
            builder.setMessage("Are you sure you want to delete the recording?")
                   .setCancelable(false)
                   .setPositiveButton("Yes", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            Log.d(getClass().getName(), "removing selected recording  button");
                        
                            // The position is read when the user confirms, not when the dialog
                            // opens. An empty list has nothing to delete.
                            if(currentRecordingPosition >= recordingsList.size())
                            {
                                return;
                            }
                            Recording recording = recordingsList.get(currentRecordingPosition);
                            // Removing through the adapter also removes the row from
                            // recordingsList, since both are the same list.
                            recordingsListAdapter.remove(recording);
                            
                            String name = recording.file.getName();
                        
                            File recordingFile = new File(recordingsDirectory, name);
                            // The result of delete is not checked; the reload below shows whatever
                            // is left on disk, so a file that could not be deleted reappears.
                            recordingFile.delete();
                        
                            layoutRecordingsButtons();

                            // After the last row is deleted, the position moves to the new last row.
                            if(currentRecordingPosition >= recordingsList.size())
                            {
                                // For example, with three rows and position 2 deleted, the size is
                                // 2 and the position becomes 1; deleting the only row gives
                                // max(-1, 0) = 0 on an empty list.
                                currentRecordingPosition = Math.max(recordingsList.size() - 1, 0);
                            }
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener()
                     {
                        public void onClick(DialogInterface dialog, int id)
                        {
                             dialog.cancel();
                        }
                     }
                    );

            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Releases the recorder without calling stop and clears the field. A second call only logs,
     * since the field is already null.
     */
    private void releaseCurrentMedia()
    {
        if(mediaRecorder == null)
        {
            String className = getClass().getName();
            Log.d(className, "media player is null in  delete button clicked");
        }
        else
        {
            String className = getClass().getName();
            Log.d(className, "releasing media player");
            
            if(mediaRecorder == null)
            {
                Log.d(className, "releasing NULL media player");
            }
            
            mediaRecorder.release();
            mediaRecorder = null;
            
            Log.d(className, "media player released");
        }
    }
    
    /**
     * Opens a dialog prefilled with the selected file's name. Rename filters the typed name,
     * renames the file on disk unless that would replace another recording, and reloads the list;
     * Cancel changes nothing.
     */
    private class RenameButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Log.d(getClass().getName(), "start of rename button listener");
            
            // Nothing is renamed while the list is empty or the position is past its end.
            if(currentRecordingPosition >= recordingsList.size())
            {
                return;
            }

            releaseCurrentMedia();
            
            String infService = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater inflater = (LayoutInflater) getSystemService(infService);
            
            int renameRecordingDialogDef = R.layout.rename_recording_dialog;
            View textEntryView = inflater.inflate(renameRecordingDialogDef, null);

            // The name is captured when the dialog opens, so the Rename button acts on this file
            // even if another row is tapped meanwhile.
            final String recordingName = recordingsList.get(currentRecordingPosition).file.getName();
            
            int id = R.id.renameRecordingField;
            final EditText renameField = textEntryView.findViewById(id);
            if(renameField != null)
            {
                renameField.setText(recordingName);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(SoundRecorderActivity.this);
            builder.setMessage("What is the new name for the recording?")
                    .setCancelable(false)
                    .setView(textEntryView)
                    .setPositiveButton("Rename", new DialogInterface.OnClickListener()
            {               
                public void onClick(DialogInterface dialog, int id)
                {
                    Log.d(getClass().getName(), "removing selected recording  button");

                    String name = renameField.getText().toString();
                    // Characters outside the allowed set are dropped; for example "my/song?.3gp"
                    // becomes "mysong.3gp".
                    name = removeIllegalFilenameChars(name);
                    
                    File oldRecording = new File(recordingsDirectory, recordingName);
                    File newRecording = new File(recordingsDirectory, name);
                    // renameTo would replace another recording that has the new name, so such a
                    // name is refused; a change of case alone is still allowed.
                    if(!newRecording.exists() || name.equalsIgnoreCase(recordingName))
                    {
                        // The result of renameTo is not checked; the reload below shows the folder
                        // as it is, under the old name if the rename failed.
                        oldRecording.renameTo(newRecording);
                    }
                    
                    // Runs whether or not the rename happened, so the list always matches the
                    // folder after Rename.
                    layoutRecordingsButtons();
                }
                
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
               public void onClick(DialogInterface dialog, int id)
               {
                    dialog.cancel();
               }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Keeps only letters, digits, dots, dashes, underscores and spaces. Character.isLetter also
     * accepts non-Latin letters, so "é" survives. No extension is enforced: "take2" stays "take2"
     * without ".3gp".
     */
    private String removeIllegalFilenameChars(String name)
    {
        // only allow letters, digits, dots, dashes, underscores and spaces
        StringBuffer keptChars = new StringBuffer();
        char[] chars = name.toCharArray();
        for(char c:chars)
        {
            if(Character.isLetter(c) || Character.isDigit(c) || c == '.' || c == '-' || c == '_' || c == ' ')
            {
                keptChars.append(c);
            }
        }

        return keptChars.toString();
    }
    
    /**
     * Shows a three-item chooser for the selected file. The chosen item inserts the file into the
     * MediaStore audio table and makes the new entry the default sound of the chosen type.
     */
    private class SetAsButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if(currentRecordingPosition >= recordingsList.size())
            {
                return;
            }

            // The index of each label is the item number the switch below maps, so the order here
            // must match its cases.
            final CharSequence[] items = {"Ringtone", "Notification", "Alarm"};
            
            // Captured when the chooser opens, so the choice applies to this file even if the
            // selection changes.
            final String recordingName = recordingsList.get(currentRecordingPosition).file.getName();
    
            AlertDialog.Builder builder = new AlertDialog.Builder(SoundRecorderActivity.this);
            builder.setTitle("Set " + recordingName + " as:");
            builder.setItems(items, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int item)
                {
                    // The MediaStore entry marks the file as ringtone, notification and alarm
                    // alike, whichever item is chosen; only the type passed to RingtoneManager
                    // differs.
                    File file = new File(recordingsDirectory, recordingName);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    values.put(MediaStore.MediaColumns.TITLE, file.getName());
                    values.put(MediaStore.MediaColumns.SIZE, file.length());
                    // Matches the THREE_GPP output format that startRecording sets for every new
                    // recording.
                    values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/3gpp");
                    values.put(MediaStore.Audio.Media.ARTIST, file.getName());
                    // Measured again so DURATION reflects the file now; if it cannot be opened and
                    // no entry was cached before, DURATION is stored as null.
                    loadDuration(recordingName);
                    values.put(MediaStore.Audio.Media.DURATION, durations.get(recordingName));
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    values.put(MediaStore.Audio.Media.IS_ALARM, true);
                    values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                    
                    //Insert it into the database
                    String absolutePath = file.getAbsolutePath();
                    Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(absolutePath);
                    Uri newUri = getContentResolver().insert(contentUri, values);
                    
                    int ringtoneType = 0;
                    // For example, tapping "Notification" gives item 1 and so TYPE_NOTIFICATION.
                    switch(item)
                    {
                        case 0://ringtone
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                          break;
                        
                        case 1://notification
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                          break;
                        
                        case 2://alarm
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                          break;
                        
                        default:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                          break;
                    }
                    
                    SoundRecorderActivity activity = SoundRecorderActivity.this;
                    // Sets the inserted entry's URI as the system default for the chosen type.
                    RingtoneManager.setActualDefaultRingtoneUri(activity, ringtoneType, newUri);
                }
            });
            
            AlertDialog alert = builder.create();
            alert.show();

            // Logged when the chooser is shown, before any item is picked.
            Log.i("SoundRButton Listener", "set notification");
        }
    }

    /**
     * Sends the selected file through ACTION_SEND as a file URI, with its name as subject and in
     * the text, and with the 3GP audio type so apps handling audio are offered.
     */
    private class ShareButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if(currentRecordingPosition >= recordingsList.size())
            {
                return;
            }

            String name = recordingsList.get(currentRecordingPosition).file.getName();

            File recordingFile = new File(recordingsDirectory, name);
            Uri attachmentUri = Uri.fromFile(recordingFile); 

            String aSubject = recordingFile.getName();
            
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);  
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, aSubject);
            
            String mimeType = "audio/3gpp";
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, attachmentUri);
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Attached is " + name); 
            shareIntent.setType(mimeType);  
            startActivity(shareIntent);
        }
    }
    
    /**
     * Colors a clicked button green; it is attached to the Button objects built in
     * layoutRecordingsButtons and in Stop.
     */
    private class RecordingButtonsListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            Button button = (Button) view;
            button.setTextColor(Color.GREEN);
        }
    }
    
    /**
     * Starts recording only when Permissions.areMissing reports none of the three permissions
     * missing. Otherwise this tap only requests them, and recording starts on a later tap once
     * they are granted.
     */
    private class StartButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            final String[] PERMISSIONS = new String[]
            {  
                Manifest.permission.WRITE_EXTERNAL_STORAGE, 
                Manifest.permission.RECORD_AUDIO,  
                Manifest.permission.READ_EXTERNAL_STORAGE
            };
    
            boolean missingPermissions = Permissions.areMissing(PERMISSIONS, SoundRecorderActivity.this, getPackageName());
            if(missingPermissions)
            {
                final int PERMISSIONS_REQUEST = 22322;
                ActivityCompat.requestPermissions(SoundRecorderActivity.this, PERMISSIONS, PERMISSIONS_REQUEST);
            }
            else 
            {
                // A recorder is created only when recording starts, so Stop never finds one that
                // was not started.
                mediaRecorder = new MediaRecorder();
                startRecording();
            }
        }
    }

    /**
     * Configures the recorder in the order MediaRecorder requires: source, then output format,
     * then encoder, then output file, and only then prepare and start. On prepare failure the
     * recorder is released and the idle image restored; Start stays enabled because it is disabled
     * only after start.
     */
    private void startRecording()
    {
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        
        Date currentTime = new Date();
        // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1. Day, hour,
        // minute and second are padded to two digits, but the month is not: month 3 stays "3"
        // while day 7 becomes "07".
        int year = currentTime.getYear() + 1900;
        
        String month = "" + (currentTime.getMonth() + 1);
        String day = (currentTime.getDate() < 10) ? "0" + currentTime.getDate() : (currentTime.getDate() + "");
        String hour = (currentTime.getHours() < 10) ? "0" + currentTime.getHours() : (currentTime.getHours() + "");
        String minutes = (currentTime.getMinutes() < 10) ? "0" + currentTime.getMinutes() : (currentTime.getMinutes() + "");
        String seconds = (currentTime.getSeconds() < 10) ? "0" + currentTime.getSeconds() : (currentTime.getSeconds() + "");
        
        String timestamp = year + "." + month + "." + day + "." + hour + "." + minutes + "." + seconds;
        // Gives a name of the form recording.<year>.<month>.<day>.<hour>.<minutes>.<seconds>.3gp
        // inside the recordings folder.
        recordingFilename = recordingsPath + "recording." + timestamp + ".3gp";
        
        recordingsStatusImage.setImageDrawable(recorderActiveImage);
        
        // The constructor may run before storage permission is granted, when no directory can be
        // made, so it is made here if it is still missing.
        recordingsDirectory.mkdirs();
        mediaRecorder.setOutputFile(recordingFilename);

        try
        {
            mediaRecorder.prepare();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
            releaseCurrentMedia();
            recordingsStatusImage.setImageDrawable(recorderIdleImage);
            return;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            releaseCurrentMedia();
            recordingsStatusImage.setImageDrawable(recorderIdleImage);
            return;
        }
        
        mediaRecorder.start();
        
        // While Start is disabled, no second MediaRecorder can overwrite mediaRecorder; Stop
        // re-enables it.
        startButton.setEnabled(false);
        
        
        String dialogMessage = "Recording...";
        int duration = Toast.LENGTH_SHORT;
        Toast recordingToast = Toast.makeText(this, dialogMessage, duration);
        recordingToast.show();
    }
    
    /**
     * Stops and releases the live recorder, resets the status image and reloads the list so the
     * new file appears in the Recordings tab. Start is re-enabled in both branches.
     */
    private class StopButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if(mediaRecorder == null)
            {
                String className = getClass().getName();
                Log.i(className, "meidaRecorder is null");
            }
            else
            {
                mediaRecorder.stop();
                mediaRecorder.release();
                // Clearing the field lets Delete, Rename and onDestroy see that no recorder is
                // held.
                mediaRecorder = null;
                
                TextView newLine = new TextView(SoundRecorderActivity.this);
                
                File recordingFile = new File(recordingFilename);
                String name = recordingFile.getName();
                newLine.setText(" ");
                
                ViewGroup.LayoutParams layout_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                                                                     LinearLayout.LayoutParams.WRAP_CONTENT);
                
                Button newButton = new Button(SoundRecorderActivity.this);
                newButton.setText(name);
                newButton.setOnClickListener(recordingButtonsListener);
                
                recordingsStatusImage.setImageDrawable(recorderIdleImage);
              
                layoutRecordingsButtons();
            }
            
            // Also runs when no recorder is held, such as after Delete released a running
            // recording, so Start is always usable again after a Stop tap.
            startButton.setEnabled(true);
        }
    }
}
