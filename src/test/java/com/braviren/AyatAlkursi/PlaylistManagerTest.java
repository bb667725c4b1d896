/*
 * Drives PlaylistManager as a started service through its save, load, expand and cancel intents.
 * Each test checks the local broadcasts the service sends and the playlist it leaves in
 * getLastPlaylist and AudioService.playlist. Every test starts from a one-track playlist set up
 * before it runs. It then waits through Host.runUntil, which also starts any services the manager
 * launches, until the expected broadcast appears. Results are told apart by action and by the
 * LoadStatus name in EXTRA_STATUS, and the stored status is also read back from shared
 * preferences.
 */
package com.braviren.AyatAlkursi;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.braviren.AyatAlkursi.PlaylistManager.*;
import static com.braviren.AyatAlkursi.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // The reset must come before recording, so the receiver is registered with the broadcast
        // manager of this test's application.
        Host.reset();
        broadcasts = Host.record(PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Ayat");
        expander.author = "Reciter";
        // Each test begins with playlist p1, which has author Reciter and the single track a.mp3;
        // save and expand work on this playlist.
        setLastPlaylist(expander.addTracks(new String[]{"a.mp3"}, new String[]{"A"}, new String[]{"first"}, new String[]{"audio"}).build());
    }

    private PlaylistManager start(Intent intent) {
        // Gives the intent the manager's component, so it carries an explicit target as a start
        // from the app would.
        intent.setClass(app(), PlaylistManager.class);
        return Host.start(PlaylistManager.class, intent);
    }

    private Intent await(String action) throws Exception {
        // Returns the first broadcast with that action once one has arrived, and fails the test if
        // none comes within ten seconds.
        Host.runUntil(() -> Host.find(broadcasts, action) != null);
        return Host.find(broadcasts, action);
    }

    private void await(String action, LoadStatus status) throws Exception {
        // Both the action and the status name must match, since ERROR and PLAYLIST_NOT_LOADED each
        // come with several statuses.
        Host.runUntil(() -> broadcasts.stream().anyMatch(b -> action.equals(b.getAction())
                && status.name().equals(b.getStringExtra(EXTRA_STATUS))));
    }

    private void save(String fileName) throws Exception {
        start(new Intent(ACTION_PLAYLIST_SAVE).putExtra(EXTRA_FILENAME, fileName));
        assertEquals(fileName, await(PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        // Clearing the list means later waits only see broadcasts from the step under test, not
        // the one from the save.
        broadcasts.clear();
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        Playlist saved = getLastPlaylist();
        save("saved.json");
        // With the in-memory playlist cleared, the checks below can only see what was read back
        // from the file.
        setLastPlaylist(null);

        start(createLoadIntent(app(), "saved.json"));
        assertEquals("p1", await(PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getLastPlaylist();
        assertEquals(saved.author, loaded.author);
        assertEquals(saved.tracks.get(0).description, loaded.tracks.get(0).description);
        assertEquals(LoadStatus.FRESH, readStatus(app()));
        // The load hands AudioService the very object it loaded, which assertSame checks by
        // identity.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void expandGivesTheArraysTracksAndSaves() throws Exception {
        // The four resource arrays are read in parallel into tracks, and
        // EXTRA_SAVE_AFTER_EXPANDING also writes the result to EXTRA_FILENAME, so both
        // PLAYLIST_EXPANDED and PLAYLIST_SAVED are awaited.
        start(new Intent(ACTION_PLAYLIST_EXPAND)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILENAME, "expanded.json"));

        assertEquals("p1", await(PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        await(PLAYLIST_SAVED);
        Playlist expanded = getLastPlaylist();
        String[] files = app().getResources().getStringArray(R.array.playlist_files);
        // The track count equals the array length, so the seed track is not kept beside the
        // array's tracks; reading index 1 also relies on the array having at least two entries.
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[1], expanded.tracks.get(1).file);
        // The id and author still come from the seed playlist, so expanding keeps those and
        // replaces only the tracks.
        assertEquals("Reciter", expanded.author);
        assertSame(expanded, AudioService.playlist);
    }

    @Test
    public void expandWithoutPlaylistIsAnError() throws Exception {
        setLastPlaylist(null);
        start(new Intent(ACTION_PLAYLIST_EXPAND));
        await(ERROR, LoadStatus.ERROR_EXPANDING);
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        save("old.json");
        // Sleeping 20 ms makes the file older than the 10 ms maximum age passed next, so the load
        // is refused as STALE.
        Thread.sleep(20);
        start(new Intent(ACTION_PLAYLIST_LOAD).putExtra(EXTRA_FILENAME, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        await(PLAYLIST_NOT_LOADED, LoadStatus.STALE);

        // none.json is never saved in this test, so the load finds no file.
        start(createLoadIntent(app(), "none.json"));
        await(PLAYLIST_NOT_LOADED, LoadStatus.NOT_FOUND);

        // Without a filename the load ends in an error rather than NOT_FOUND.
        start(new Intent(ACTION_PLAYLIST_LOAD));
        await(ERROR, LoadStatus.ERROR_LOADING);
    }

    @Test
    public void cancelStopsTheServiceAndItsWork() throws Exception {
        PlaylistManager manager = start(new Intent(ACTION_PLAYLIST_CANCEL));
        assertTrue(shadowOf(manager).isStoppedBySelf());

        // Work arriving at the same instance after the cancel ends with a CANCELLED status instead
        // of being carried out.
        manager.onStartCommand(new Intent(ACTION_PLAYLIST_EXPAND), 0, 100);
        await(ERROR, LoadStatus.CANCELLED_EXPANDING);
        // saved.json was not written in this test, yet CANCELLED_LOADING is expected rather than
        // NOT_FOUND, so the cancelled state decides the outcome.
        manager.onStartCommand(createLoadIntent(app(), "saved.json"), 0, 101);
        await(ERROR, LoadStatus.CANCELLED_LOADING);
    }

    @Test
    public void statusCallsReadTheStoredStatus() {
        // A fresh application has no stored status, which reads as UNKNOWN.
        assertEquals(LoadStatus.UNKNOWN, readStatus(app()));
        // The preferences file name is getPrefix() without its last character.
        String prefs = getPrefix().substring(0, getPrefix().length() - 1);
        // commit writes synchronously, so the status calls that follow see the new value at once.
        app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as expanding, as loading-or-expanding and as saving-or-expanding.
        assertTrue(isExpanding(app()) && isLoadingOrExpanding(app()) && isSavingOrExpanding(app()));
        app().getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        // SAVING counts only for isSavingOrExpanding.
        assertFalse(isExpanding(app()) || isLoadingOrExpanding(app()));
        assertTrue(isSavingOrExpanding(app()));
    }
}
