/*
 * Tests drive the playlist manager service by starting it with action intents and waiting for the
 * local broadcast each job ends with, then check the broadcast extras, the current playlist and
 * the status read back through another context. The playlist that save and expand act on is set
 * and read through the static current-playlist accessors, so each test sets it before starting a
 * job.
 */
package com.solvevik.KimLoaiza;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.solvevik.KimLoaiza.Audio550235_PlaylistManager.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final Class<Audio550235_PlaylistManager> M = Audio550235_PlaylistManager.class;
    /**
     * A separate context wrapper is used for status reads, so a passing read shows the status
     * comes from shared storage and not from the service instance that wrote it.
     */
    private final ContextWrapper other = new ContextWrapper(Host.app());

    private static Playlist playlist() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("p1", "Mix");
        b.author = "Kim";
        b.version = 3;
        b.language = "en";
        return b.addTracks(new String[]{"a.mp3", "b.mp3"}, new String[]{"A"}, null, new String[]{"audio"}).build();
    }

    private static Intent job(String action, String name) {
        return new Intent(action, null, Host.app(), M).putExtra(EXTRA_FILENAME, name);
    }

    /**
     * The receiver is registered before the service starts, so a broadcast sent while the job runs
     * is still collected.
     */
    private static Intent run(Intent job, String broadcast) throws Exception {
        List<Intent> received = Host.receive(broadcast);
        Host.start(M, job);
        return Host.awaitAction(received, broadcast);
    }

    private static String dump(Playlist p) {
        // Fields are joined by commas and tracks by '|', with nulls printed as "null", so one
        // string comparison covers every listed field of the playlist and its tracks.
        StringBuilder s = new StringBuilder(p.id + "," + p.name + "," + p.author + "," + p.version + "," + p.language + "," + p.coverImage);
        for (Playlist.Track t : p.tracks) s.append("|").append(t.file + "," + t.title + "," + t.description + "," + t.type);
        return s.toString();
    }

    @Test
    public void savesTheCurrentPlaylist() throws Exception {
        setCurrentPlaylist(playlist());
        assertEquals("mix", run(job(ACTION_SAVE, "mix"), BROADCAST_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(LoadStatus.SAVED, readStatus(other));
        // A missing file name fails the save just as a missing current playlist does at the next
        // step, both with the ERROR_SAVING status.
        assertEquals("ERROR_SAVING", run(job(ACTION_SAVE, null), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
        setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", run(job(ACTION_SAVE, "mix"), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void loadsWhatWasSavedOrTellsWhyNot() throws Exception {
        Playlist saved = playlist();
        setCurrentPlaylist(saved);
        run(job(ACTION_SAVE, "mix"), BROADCAST_PLAYLIST_SAVED);
        setCurrentPlaylist(null);
        assertEquals("p1", run(createLoadIntent(Host.app(), "mix"), BROADCAST_PLAYLIST_LOADED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.FRESH, readStatus(other));
        assertEquals(dump(saved), dump(getCurrentPlaylist()));
        assertEquals("NOT_FOUND", run(createLoadIntent(Host.app(), "none"), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // The 5 ms pause makes the saved file older than the 1 ms maximum age given below, so the
        // load ends with STALE rather than loading.
        Thread.sleep(5);
        assertEquals("STALE", run(job(ACTION_LOAD, "mix").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // These bytes are not a playlist saved by the manager, so loading the file named "bad" is
        // expected to end with ERROR_LOADING.
        try (OutputStream out = Host.app().openFileOutput("bad", 0)) {
            out.write(new byte[]{0, 0, 0, 9});
        }
        assertEquals("ERROR_LOADING", run(createLoadIntent(Host.app(), "bad"), BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // An empty file name gets the general error broadcast, not the not-loaded one that the
        // other failed loads send.
        assertEquals("ERROR_LOADING", run(createLoadIntent(Host.app(), ""), BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandsWithTheArraysAndSaves() throws Exception {
        setCurrentPlaylist(playlist());
        Intent expand = job(ACTION_EXPAND, null).putExtra(EXTRA_FILES_RES_ID, R.array.Audio550235_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio550235_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio550235_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio550235_track_types);
        assertEquals("p1", run(expand, BROADCAST_PLAYLIST_EXPANDED).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(LoadStatus.EXPANDED, readStatus(other));
        Playlist expanded = getCurrentPlaylist();
        // The greedy pattern removes everything from the first '|' to the last one, so for three
        // tracks "head|t1|t2|t3" becomes "head|t3" and only the header and the appended track are
        // compared.
        assertEquals("p1,Mix,Kim,3,en,null|https://example.com/audio/track3.mp3,Track 3,Third track,audio",
                dump(expanded).replaceAll("\\|.*\\|", "|"));
        assertEquals(3, expanded.tracks.size());
        // Expansion also hands the same playlist object to the audio service's static field.
        assertSame(expanded, AudioService.playlist);
        // The extras are added to the same intent object, so the failing expand at the end still
        // carries the file name and save flag.
        run(expand.putExtra(EXTRA_FILENAME, "big").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true), BROADCAST_PLAYLIST_SAVED);
        // Reading the saved file directly and rebuilding a playlist from it shows that the saved
        // data round-trips to an equal dump.
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(Host.app(), "big");
        assertEquals(dump(expanded), dump(new Playlist(file, Host.app())));
        setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", run(expand, BROADCAST_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void cancelEndsTheJobsWithTheCancelledStatus() throws Exception {
        setCurrentPlaylist(playlist());
        List<Intent> errors = Host.receive(BROADCAST_ERROR);
        // The service is first started with the cancel action, and the two jobs then arrive with
        // start ids 2 and 3; the test expects both to end cancelled, the expand before the load.
        Audio550235_PlaylistManager service = Host.start(M, new Intent(ACTION_PREFIX + "CANCEL", null, Host.app(), M));
        service.onStartCommand(job(ACTION_EXPAND, null), 0, 2);
        service.onStartCommand(createLoadIntent(Host.app(), "mix"), 0, 3);
        List<String> statuses = new ArrayList<>();
        // The status list is rebuilt from scratch on each poll because broadcasts keep arriving
        // between polls.
        Host.await(() -> {
            statuses.clear();
            for (Intent i : errors) statuses.add(i.getStringExtra(EXTRA_STATUS));
            return statuses.contains("CANCELLED_LOADING");
        });
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), statuses);
        assertEquals(LoadStatus.CANCELLED_LOADING, readStatus(other));
    }

    @Test
    public void statusIsReadInAnotherContext() throws Exception {
        assertEquals(LoadStatus.UNKNOWN, readStatus(other));
        setCurrentPlaylist(null);
        run(job(ACTION_SAVE, "mix"), BROADCAST_ERROR);
        assertEquals(LoadStatus.ERROR_SAVING, readStatus(other));
        SharedPreferences prefs = Host.app().getSharedPreferences("com.solvevik.KimLoaiza.Audio550235.PlaylistManager", 0);
        // Each status name is written straight into the preferences, so the flags are checked for
        // every value: loading is true for LOADING and EXPANDING, saving for SAVING and EXPANDING,
        // and expanding for EXPANDING alone.
        for (LoadStatus s : LoadStatus.values()) {
            prefs.edit().putString("STATUS", s.name()).commit();
            boolean expanding = s == LoadStatus.EXPANDING;
            assertEquals(s.name(), s == LoadStatus.LOADING || expanding, isLoading(other));
            assertEquals(s.name(), s == LoadStatus.SAVING || expanding, isSaving(other));
            assertEquals(s.name(), expanding, isExpanding(other));
        }
    }
}
