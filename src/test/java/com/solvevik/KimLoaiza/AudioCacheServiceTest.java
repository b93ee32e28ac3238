/*
 * Robolectric tests that drive AudioCacheService with command intents sent to onStartCommand, then
 * check the local broadcasts it sends, the files it writes and what its binder answers. Services
 * the app asks to start are run one at a time through Host.startNext, so each test decides when
 * the loader, downloader, saver or updater runs. Downloads come from a local Host.Server that
 * serves BODY. The received list gathers the service's broadcasts for the whole test, and begin
 * clears it, so assertions see only what came after the cache was opened.
 */
package com.solvevik.KimLoaiza;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.solvevik.KimLoaiza.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's broadcast actions; X is the prefix of the extras it reads and sends.
     */
    private static final String B = "com.solvevik.KimLoaiza.AudioCache.broadcast.";
    private static final String X = "com.solvevik.KimLoaiza.extra.";
    private static final byte[] BODY = "some audio bytes".getBytes();
    /**
     * Every service a test starts, so stop can destroy each one afterwards.
     */
    private final List<AudioCacheService> services = new ArrayList<>();
    private List<Intent> received;
    /**
     * The download notification as it stood at the latest progress broadcast.
     */
    private Notification shown;

    @Before
    public void listen() {
        // Collects every listed broadcast into one list, in arrival order.
        received = Host.receive(B + "STATUS_CHANGE", B + "DOWNLOADED", B + "ALREADY_IN_CACHE", B + "DELETED", B + "SAVED", B + "LOADED", B + "ERROR");
    }

    @After
    public void stop() {
        for (AudioCacheService s : services) s.onDestroy();
    }

    /**
     * The action name is appended to the service's action prefix, and the single value goes into
     * the extra named by X plus extra.
     */
    private static Intent cmd(String action, String extra, String value) {
        return new Intent(Host.app(), AudioCacheService.class).setAction("com.solvevik.KimLoaiza.AudioCache.action." + action).putExtra(X + extra, value);
    }

    /** Starts the service on the cache file and runs its loader, which finds no saved cache. */
    private AudioCacheService begin(String cache) throws Exception {
        // This START command uses startId 1; later commands use 2, 3 and onward.
        AudioCacheService s = Host.start(AudioCacheService.class, cmd("START", "FILENAME", cache));
        services.add(s);
        Host.startNext();
        // Waiting for the loader's ERROR makes sure the load has finished before the test sends
        // more commands.
        Host.awaitAction(received, B + "ERROR");
        received.clear();
        return s;
    }

    /** Asks for the download, keeping the notification shown at each progress step; runs the downloader unless another cache is selected first. */
    private AudioCacheService download(String cache, String url, String next) throws Exception {
        AudioCacheService s = begin(cache);
        // A filter must list every category an intent carries, so adding the default category lets
        // progress intents that carry it still match.
        IntentFilter filter = new IntentFilter("com.solvevik.KimLoaiza.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reading the notification at each progress step leaves the one from the last step
                // in shown.
                shown = shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
            }
        }, filter);
        s.onStartCommand(cmd("DOWNLOAD", "FROM_URI", url), 0, 2);
        // Switches to another cache before the downloader runs, the case
        // recordsADownloadInItsOwnCache checks.
        if (next != null) s.onStartCommand(cmd("START", "FILENAME", next), 0, 3);
        Host.startNext();
        return s;
    }

    private String downloaded() throws InterruptedException {
        // Waits for the DOWNLOADED broadcast and returns the file path it names.
        return Host.awaitAction(received, B + "DOWNLOADED").getStringExtra(X + "TO_PATH");
    }

    @Test
    public void downloadsIntoTheCache() throws Exception {
        try (Host.Server server = new Host.Server(BODY, "audio/mpeg")) {
            String url = server.url("/job1.mp3");
            AudioCacheService s = download("job1", url, null);
            String path = downloaded();
            List<String> states = new ArrayList<>();
            // Keeps only the status changes, in broadcast order.
            for (Intent i : received) if (i.getAction().equals(B + "STATUS_CHANGE")) states.add(i.getStringExtra(X + "STATUS"));
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), states);
            assertEquals(s.getPath(url), path);
            assertArrayEquals(BODY, Files.readAllBytes(Paths.get(path)));
            // At the last progress step both the maximum and the progress equal the body's length.
            assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            assertEquals(BODY.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
            // Asking again for a downloaded URL answers ALREADY_IN_CACHE with the same path, and
            // the service is left out of the foreground.
            s.onStartCommand(cmd("DOWNLOAD", "FROM_URI", url), 0, 4);
            assertEquals(path, Host.awaitAction(received, B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
            assertTrue(shadowOf(s).isForegroundStopped());
        }
    }

    @Test
    public void bindingAnswers() throws Exception {
        try (Host.Server server = new Host.Server(BODY, "audio/mpeg")) {
            String url = server.url("/job2.mp3");
            AudioCacheService s = download("job2", url, null);
            String path = downloaded();
            @SuppressWarnings("unchecked")
            CacheBinding b = ((ServiceBinder<CacheBinding>) s.onBind(new Intent(Host.app(), AudioCacheService.class))).getService();
            assertTrue(b.isCached(url) && b.isDownloaded(url));
            assertEquals(path, b.getPath(url));
            CacheItem item = b.getItem(url);
            assertEquals(CacheState.DOWNLOADED, item.state);
            assertEquals(path, item.path);
            // Adding a query makes a key the cache has never seen.
            String unknown = url + "?x";
            assertFalse(b.isCached(unknown) || b.isDownloaded(unknown));
            assertEquals("", b.getPath(unknown));
            // An unknown key yields a READY item and an empty path, and the check below shows that
            // getItem did not add it to the cache.
            assertEquals(CacheState.READY, b.getItem(unknown).state);
            assertFalse(b.isCached(unknown));
        }
    }

    @Test
    public void deletesTheFile() throws Exception {
        try (Host.Server server = new Host.Server(BODY, "audio/mpeg")) {
            String url = server.url("/job3.mp3");
            AudioCacheService s = download("job3", url, null);
            String path = downloaded();
            // The delete of a URL that is not in the cache comes first and must send no DELETED
            // broadcast; the last assertion checks this after removing the real one.
            s.onStartCommand(cmd("DELETE", "FROM_URI", url + "?x"), 0, 4);
            s.onStartCommand(cmd("DELETE", "FROM_URI", url), 0, 5);
            Intent deleted = Host.awaitAction(received, B + "DELETED");
            assertEquals(url, deleted.getStringExtra(X + "FROM_URI"));
            assertEquals(path, deleted.getStringExtra(X + "TO_PATH"));
            assertFalse(new File(path).exists());
            assertFalse(s.isDownloaded(url) || s.isCached(url + "?x"));
            received.remove(deleted);
            assertNull(Host.find(received, B + "DELETED"));
        }
    }

    @Test
    public void savesAndLoadsBack() throws Exception {
        String key = "http://127.0.0.1/job4.mp3";
        AudioCacheService s = begin("job4");
        // Sets the item's fields directly without downloading, so only saving and loading are
        // exercised.
        s.setPersistent(key, true);
        s.setProgress(key, 7);
        s.setStatus(key, CacheState.DOWNLOADED);
        s.onStartCommand(cmd("SAVE_CACHE", "FILENAME", "job4"), 0, 2);
        // Runs the saver queued by SAVE_CACHE.
        Host.startNext();
        assertEquals("job4", Host.awaitAction(received, B + "SAVED").getStringExtra(X + "FILENAME"));
        s.onDestroy();
        // Clearing the registered map makes the next start read the saved file instead of reusing
        // the map in memory.
        AudioCacheService.registerMap("job4", null); // as in a new process
        services.add(s = Host.start(AudioCacheService.class, cmd("START", "FILENAME", "job4")));
        // Until the loader runs, the new service doesn't know the item as downloaded.
        assertNotEquals(CacheState.DOWNLOADED, s.getItem(key).state);
        Host.startNext();
        Host.awaitAction(received, B + "LOADED");
        CacheItem item = s.getItem(key);
        assertEquals(CacheState.DOWNLOADED, item.state);
        assertEquals(7, item.progress);
        assertTrue(item.persistent);
    }

    @Test
    public void recordsADownloadInItsOwnCache() throws Exception {
        try (Host.Server server = new Host.Server(BODY, "audio/mpeg")) {
            String url = server.url("/job5.mp3");
            AudioCacheService s = download("job5a", url, "job5b");
            // After the extra startNext, the test waits until the service asks for another
            // service, which must be AudioCacheUpdater; running it records the download.
            Host.startNext();
            Host.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
            assertEquals(AudioCacheUpdater.class.getName(), Host.startNext().getClass().getName());
            String path = downloaded();
            assertArrayEquals(BODY, Files.readAllBytes(Paths.get(path)));
            // The download is recorded in job5a, the cache it was started under, while the
            // service, now on job5b, doesn't hold it.
            AudioCacheMap a = AudioCacheMap.load(Host.app(), "job5a");
            assertTrue(a.isDownloaded(url));
            assertEquals(path, a.getPath(url));
            assertEquals(CacheState.DOWNLOADED, a.getItem(url).state);
            assertFalse(s.isCached(url));
        }
    }

    @Test
    public void htmlErrorsOfflineAndNotFoundFlags() throws Exception {
        try (Host.Server server = new Host.Server(BODY, "text/html")) {
            String url = server.url("/page.mp3");
            AudioCacheService s = download("rules", url, null);
            // An HTML body ends the download in ERROR, and no file is kept.
            Host.await(() -> s.getItem(url).state == CacheState.ERROR);
            assertFalse(new File(s.getPath(url)).exists());
            // Removing the active network makes the device look offline.
            shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            // With no network, deleting a URL that has no file and queueing a new download both
            // return false, and the service is out of the foreground.
            assertFalse(s.deleteFile(url));
            assertFalse(s.queueDownload(url + "?offline"));
            assertTrue(shadowOf(s).isForegroundStopped());
            // The not-found flag for "gone" is unset until a loader is asked to merge and delete
            // that never-saved cache; once the loader runs, the flag is set.
            assertFalse(AudioCacheService.isNotFound(Host.app(), "gone"));
            Host.start(AudioCacheLoader.class, new Intent(Host.app(), AudioCacheLoader.class)
                    .putExtra(X + "FILENAME", "gone").putExtra(X + "MERGE_AND_DELETE", true));
            Host.await(() -> AudioCacheService.isNotFound(Host.app(), "gone"));
        }
    }
}
