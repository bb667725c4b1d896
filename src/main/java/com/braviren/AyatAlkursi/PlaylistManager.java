/*
 * Runs playlist file work in one IntentService. LOAD reads a saved playlist and checks its age,
 * EXPAND rebuilds the last playlist with tracks from resource arrays and can save it, and SAVE
 * writes the last playlist to a file. Intents run one at a time on the worker thread, while a
 * CANCEL takes effect as soon as it arrives by marking the current loader or expander. Every step
 * records a LoadStatus in a field and in shared preferences, and each result goes out as a local
 * broadcast. The current playlist lives in a process-wide static field and is also passed to
 * AudioService.
 */
package com.braviren.AyatAlkursi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.braviren.AyatAlkursi.Playlist.PlaylistExpander;
import com.braviren.AyatAlkursi.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {

    /**
     * Actions accepted by this service; CANCEL is acted on in onStartCommand, not in
     * onHandleIntent.
     */
    public static final String ACTION_PLAYLIST_LOAD = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.action.LOAD";
    public static final String ACTION_PLAYLIST_EXPAND = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.action.EXPAND";
    public static final String ACTION_PLAYLIST_SAVE = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.action.SAVE";
    public static final String ACTION_PLAYLIST_CANCEL = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts: LOADED carries FILENAME and PLAYLIST_ID, NOT_LOADED carries STATUS and
     * FILENAME, EXPANDED carries PLAYLIST_ID, and SAVED carries FILENAME. ERROR carries STATUS
     * plus FILENAME or PLAYLIST_ID when one is known.
     */
    public static final String PLAYLIST_LOADED = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.broadcast.ERROR";

    /**
     * The extras use a shorter prefix than the actions and broadcasts, so getPrefix does not build
     * extra names.
     */
    public static final String EXTRA_STATUS = "com.braviren.AyatAlkursi.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.braviren.AyatAlkursi.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.braviren.AyatAlkursi.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.braviren.AyatAlkursi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = "com.braviren.AyatAlkursi.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.braviren.AyatAlkursi.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.braviren.AyatAlkursi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.braviren.AyatAlkursi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.braviren.AyatAlkursi.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding the last status, so other components can read it through the static
     * helpers even when the service is not running.
     */
    private static final String PREFS_MANAGER = "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager";
    /**
     * The only key written to the preferences file; its value is a LoadStatus name.
     */
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread, and both sides read and write these fields.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * Holds the loader of the current or last load, or the wrapper of the current or last save.
     * onStartCommand and onDestroy mark it cancelled.
     */
    private volatile PlaylistLoader loader;
    /**
     * Set only while expanding and kept afterwards, so a cancelled expander from an earlier EXPAND
     * is still seen by later checks.
     */
    private volatile PlaylistExpander expander;
    /**
     * Set only by CANCEL and never cleared, so every later intent that this instance handles sees
     * it.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance and is shared with callers of getLastPlaylist
     * and setLastPlaylist within the process.
     */
    private static Playlist lastPlaylist;

    /**
     * Creates an {@link Intent} that can be used to start a service in order to load a playlist.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Setup intent to load a playlist.
        Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of zero turns off the staleness check in loadPlaylist, so a file of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the status of the last file load, expand or save operation.
     * @return status, or {@link LoadStatus#UNKNOWN} if no file operation has been performed.
     */
    static LoadStatus readStatus(ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        // Reads the stored value, so the result survives the service being stopped and restarted.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            // valueOf throws if the stored name matches no LoadStatus constant, so renaming a
            // constant breaks reading a status saved earlier.
            status = LoadStatus.valueOf(prefs.getString(PREFS_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of the action and broadcast names, for callers that build or match them.
     */
    public static String getPrefix() {
        return "com.braviren.AyatAlkursi.Audioplayer_1615238866_d19169ee16.PlaylistManager.";
    }

    /**
     * Sets the current play list held by this service.
     */
    static void setLastPlaylist(Playlist playlist) {
        // The next EXPAND or SAVE works on this playlist; a later successful LOAD or EXPAND
        // replaces it.
        lastPlaylist = playlist;
    }

    /**
     * Loads a playlist from the given file.
     *
     * @return Loaded playlist, or null if it could not be loaded, was cancelled or is too old.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
        Playlist playlist = null;
        // A new loader each time, stored in the field first so that a CANCEL arriving during the
        // read marks this one. A CANCEL that came earlier shows only through the cancelled flag.
        loader = new PlaylistLoader();
        try {
            // Age is measured from this moment, before reading. Example: a max age of
            // 86,400,000 ms (one day) and a file stamped 90,000,000 ms earlier gives STALE. A
            // timestamp in the future gives a negative age, which also counts as STALE.
            long now = System.currentTimeMillis();
            loader.load(this, fileName);
            // No status is set on this path, so a cancelled or failed load leaves LOADING in
            // place.
            if (loader.isCancelled() || loader.state == PlaylistLoader.LoaderState.FAILED) {
                // Load was cancelled or failed.
            } else {
                long age = now - loader.timestamp;
                // A negative max age skips the check just as zero does.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    // File is too old.
                    setStatus(LoadStatus.STALE);
                } else {
                    // The playlist takes the loader's fields and a copy of its tracks.
                    playlist = new Playlist(loader, this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService gets the playlist here, before onHandleIntent checks for a
                    // cancel and before lastPlaylist changes. It can therefore hold a playlist
                    // that is then reported as cancelled.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its handler must come
            // first to report NOT_FOUND separately.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(LoadStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // No playlist, or a null or empty file name, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // SAVING is set before writing so that isSavingOrExpanding reports it and onDestroy
            // leaves the loader alone.
            setStatus(LoadStatus.SAVING);
            // The field now refers to the save wrapper, so a cancel from onStartCommand marks this
            // one.
            loader = new PlaylistLoader(playlist); //wraps playlist as a loader (for file operations)
            try {
                // A CANCEL during the save sets the wrapper's state, which save never checks, so
                // the file is still written.
                loader.save(this, fileName);
                setStatus(LoadStatus.SAVED);
                // Sent after SAVED is stored, so a receiver calling readStatus sees SAVED.
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Save was not possible.
        setStatus(LoadStatus.ERROR_SAVING);
        // fileName may be null here, and the error broadcast then carries no FILENAME.
        broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the stored preference in step. The field feeds broadcasts and onDestroy;
     * the preference feeds readStatus.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, LoadStatus status) {
        // Every caller passes PREFS_STATUS.
        SharedPreferences prefs = getSharedPreferences(PREFS_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns. This runs on the worker thread, not the main thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers set the error status before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The last loaded, expanded or set playlist, or null before any.
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    /**
     * These helpers read the stored status, so each stays true until a later operation records
     * another status, even after the service stops.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadStatus status = readStatus(context);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    public PlaylistManager() {
        // Name of the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished loading (unless saving) and expanding.
        if (status != LoadStatus.SAVING && loader != null
                && (loader.state == PlaylistLoader.LoaderState.PENDING || loader.state == PlaylistLoader.LoaderState.RUNNING)) {
            // PlaylistLoader has no cancel method, so the state is set directly; load checks it
            // between reads and between tracks.
            loader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.state == PlaylistExpander.ExpanderState.PENDING || expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            // Makes addTracks stop and build return null.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time in arrival order, so LOAD, EXPAND
        // and SAVE never overlap.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_PLAYLIST_LOAD.equals(action)) {
                // LOADING is recorded before the file name is checked, so an empty name still
                // passes through LOADING on its way to ERROR_LOADING.
                setStatus(LoadStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, files older than one day are rejected; createLoadIntent
                // passes zero to accept any age.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // rather than PLAYLIST_NOT_LOADED.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Any of the three marks counts, including a cancelled expander left from
                        // an earlier EXPAND. This status replaces the FRESH or STALE that
                        // loadPlaylist set.
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                        // the loader failed without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Update the available playlist.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before broadcasting so receivers calling getLastPlaylist get this
                        // playlist.
                        lastPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached with a null or empty file name; the error broadcast carries FILENAME
                    // only when the name was empty.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                // Expanding works on the playlist from the last load or from setLastPlaylist; with
                // none, the result is ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                // The static field is read once into a local, so a setLastPlaylist call during the
                // expand does not change which playlist is used.
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // Zero when the extra is absent. Zero is never a valid resource ID, so
                    // getStringArray then throws Resources.NotFoundException; all four IDs must be
                    // supplied.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name turns saving off. A null name still passes here and ends in
                    // ERROR_SAVING from savePlaylist.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expanded = null;
                    // The flag from an earlier CANCEL stops the expand before the arrays are read.
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The new expander replaces the field before the arrays are read, so a
                            // CANCEL from now on marks it. It takes its id and title from the last
                            // playlist.
                            expander = new PlaylistExpander(playlist.id, playlist.title);
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Only the attributes are carried over. The last playlist's tracks are
                            // not copied, so the result holds just the tracks from the four
                            // arrays.
                            expander.description = playlist.description;  //Load playlist attributes into expander.
                            expander.artwork = playlist.artwork;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            // build gives null when a cancel landed first.
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked after building, since onStartCommand can cancel the expander while
                    // addTracks runs.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService gets the expanded list before lastPlaylist changes and
                        // before the broadcast goes out.
                        AudioService.onPlaylistExpanded(expanded);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers calling getLastPlaylist see the
                        // expanded list.
                        lastPlaylist = expanded;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving changes the stored status again, to SAVING and then SAVED or
                        // ERROR_SAVING, after EXPANDED was broadcast.
                        if (saveAfterExpanding) savePlaylist(expanded, fileName);
                    } else { //expanded == null
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else { //lastPlaylist == null
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_PLAYLIST_SAVE.equals(action)) {
                // Recorded here and again inside savePlaylist, so the stored status reads SAVING
                // from the moment this intent starts.
                setStatus(LoadStatus.SAVING);
                // Saves the most recent playlist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = lastPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sends PLAYLIST_SAVED or ERROR; SAVE gets no other reply.
                savePlaylist(playlist, fileName);
            } else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because this runs on the main thread right away, while
            // onHandleIntent would only reach it after the current task finishes.
            if (ACTION_PLAYLIST_CANCEL.equals(action)) {
                // Set first so that the worker sees the cancel even when no loader or expander
                // exists yet.
                cancelled = true;
                if (loader != null) {
                    // A loader that has already finished is replaced by the next load, so marking
                    // it has no lasting effect.
                    loader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // The superclass still queues the cancel intent, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
