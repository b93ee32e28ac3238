/*
 * Robolectric tests of FileDownloader, a service started with an intent that names a source URI
 * and a target path. Each test starts it through Host, collects its broadcasts in got and waits
 * for the final one. It then checks the order of the broadcast actions, their extras and the file
 * left on disk. Downloads come from a local server: Host.Server serving BODY, or in the cancel
 * test a JDK HttpServer that pauses mid-body so cancels arrive while bytes are still coming.
 */
package com.solvevik.KimLoaiza;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String B = "com.solvevik.KimLoaiza.FileDownloader.broadcast.";
    private static final String X = "com.solvevik.KimLoaiza.extra.";
    /**
     * Five million bytes from a fixed seed, so every run sends the same body and files can be
     * compared byte for byte; the tests expect three progress broadcasts for this size.
     */
    private static final byte[] BODY = new byte[5000000];
    static {
        new Random(1).nextBytes(BODY);
    }
    private List<Intent> got;
    private File dir;

    @Before
    public void setUp() {
        got = Host.receive(B + "DOWNLOADING", B + "PROGRESS", B + "DOWNLOADED", B + "ERROR", B + "CANCELLED");
        // The app's private files directory is the target for every job.
        dir = Host.app().getFilesDir();
    }

    /**
     * Leaves out any extra whose value is null, which is how a job lacks a source or a target.
     */
    private static Intent job(String from, File to) {
        Intent i = new Intent(Host.app(), FileDownloader.class);
        if (from != null) i.putExtra(X + "FROM_URI", from);
        return to == null ? i : i.putExtra(X + "TO_PATH", to.getAbsolutePath());
    }

    /**
     * Clears got first, so actions(got) shows only this job's broadcasts.
     */
    private Intent run(Intent job, String end) throws Exception {
        got.clear();
        Host.start(FileDownloader.class, job);
        return Host.awaitAction(got, B + end);
    }

    private String error(Intent job) throws Exception {
        return run(job, "ERROR").getStringExtra(X + "ERROR_MESSAGE");
    }

    private static String actions(List<Intent> l) {
        // Strips the shared prefix, giving text such as "[DOWNLOADING, ERROR]".
        return l.stream().map(i -> i.getAction().substring(B.length())).collect(Collectors.toList()).toString();
    }

    @Test
    public void downloadsToAFileOrADirectory() throws Exception {
        try (Host.Server server = new Host.Server(BODY, "audio/mpeg")) {
            File target = new File(dir, "song.mp3");
            Intent done = run(job(server.url("/song.mp3"), target).putExtra(X + "ACCEPT_HEADER", "audio/*"), "DOWNLOADED");
            assertEquals("[DOWNLOADING, PROGRESS, PROGRESS, PROGRESS, DOWNLOADED]", actions(got));
            // The ACCEPT_HEADER extra is sent as the request's Accept header.
            assertEquals("audio/*", server.lastAccept);
            assertEquals(target.getAbsolutePath(), got.get(0).getStringExtra(X + "TO_PATH"));
            // The fourth broadcast, the last PROGRESS, reports 5000000 bytes done of 5000000.
            assertEquals(BODY.length, got.get(3).getLongExtra(X + "PROGRESS_BYTES", 0));
            assertEquals(BODY.length, got.get(3).getLongExtra(X + "TOTAL_BYTES", 0));
            assertEquals(server.url("/song.mp3"), done.getStringExtra(X + "FROM_URI"));
            assertEquals(target.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
            assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));

            File named = new File(dir, "track.mp3");
            // When the target is a directory, the file takes the last segment of the URL path,
            // here track.mp3 from /d/track.mp3.
            done = run(job(server.url("/d/track.mp3"), dir), "DOWNLOADED");
            assertEquals(named.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
            assertArrayEquals(BODY, Files.readAllBytes(named.toPath()));
        }
    }

    @Test
    public void errorsLeaveNoFile() throws Exception {
        // The content type has mixed case and a charset parameter.
        try (Host.Server server = new Host.Server(BODY, "Text/HTML; charset=utf-8")) {
            File target = new File(dir, "a.mp3");
            String invalid = Host.app().getString(R.string.error_invalid_parameters);
            // A job without a source or without a target fails before any request: there is no
            // DOWNLOADING broadcast and the server gets no hit.
            assertEquals(invalid, error(job(null, target)));
            assertEquals(invalid, error(job(server.url("/a.mp3"), null)));
            assertEquals("[ERROR]", actions(got));
            assertEquals(0, server.requests.get());

            // A 404 answer puts the code in the error message, after DOWNLOADING has been sent.
            assertTrue(error(job(server.url("/missing/a.mp3"), target)).contains("404"));
            assertEquals("[DOWNLOADING, ERROR]", actions(got));
            ArrayList<String> types = new ArrayList<>(Arrays.asList("text/html"));
            // The Text/HTML; charset=utf-8 response must be rejected by the plain text/html entry.
            assertTrue(error(job(server.url("/a.mp3"), target).putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", types)).contains("text/html"));
            assertEquals("[DOWNLOADING, ERROR]", actions(got));
            // Neither failure leaves a file at the target.
            assertFalse(target.exists());
        }
    }

    @Test
    public void keepsAnExistingFileWhenOverwriteIsOff() throws Exception {
        try (Host.Server server = new Host.Server(BODY, "audio/mpeg")) {
            File target = new File(dir, "a.mp3");
            Files.write(target.toPath(), new byte[] {1});
            // With OVERWRITE false and a file already present, the job reports DOWNLOADED at once,
            // makes no request and keeps the one-byte file.
            Intent done = run(job(server.url("/a.mp3"), target).putExtra(X + "OVERWRITE", false), "DOWNLOADED");
            assertEquals("[DOWNLOADED]", actions(got));
            assertEquals(target.getAbsolutePath(), done.getStringExtra(X + "TO_PATH"));
            assertEquals(0, server.requests.get());
            assertArrayEquals(new byte[] {1}, Files.readAllBytes(target.toPath()));

            // Without the extra, the existing file is replaced.
            run(job(server.url("/a.mp3"), target), "DOWNLOADED");
            assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
        }
    }

    @Test
    public void cancelStopsOnlyItsUriAndNoOlderTimestamp() throws Exception {
        CountDownLatch sent = new CountDownLatch(1), go = new CountDownLatch(1);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Sends the first 1000000 bytes, signals sent, then blocks until go before sending the
        // rest, so the download is still running when the cancels arrive.
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, BODY.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(BODY, 0, 1000000);
                out.flush();
                sent.countDown();
                go.await();
                out.write(BODY, 1000000, BODY.length - 1000000);
            } catch (InterruptedException ignored) {}
        });
        http.start();
        String uri = "http://127.0.0.1:" + http.getAddress().getPort() + "/a.mp3";
        File target = new File(dir, "a.mp3");
        try {
            // The download carries timestamp 100, which each cancel's timestamp is compared
            // against.
            FileDownloader service = Host.start(FileDownloader.class, job(uri, target).putExtra(X + "TIMESTAMP", 100L));
            Host.await(() -> sent.getCount() == 0);
            // A cancel for another URI, here the same one with a query added, leaves this download
            // alone even with a newer timestamp.
            service.onStartCommand(cancel(uri + "?b", 200), 0, 2);
            // A cancel older than the download's timestamp is also ignored, so only DOWNLOADING
            // has been broadcast.
            service.onStartCommand(cancel(uri, 99), 0, 3);
            Host.await(() -> true);
            assertEquals("[DOWNLOADING]", actions(got));

            // A cancel with an equal timestamp stops the download; go then lets the server finish
            // sending.
            service.onStartCommand(cancel(uri, 100), 0, 4);
            go.countDown();
            Host.await(() -> got.size() >= 3);
            // Two CANCELLED broadcasts follow, the first naming the cancelled URI, and no partial
            // file is left.
            assertEquals("[DOWNLOADING, CANCELLED, CANCELLED]", actions(got.subList(0, 3)));
            assertEquals(uri, got.get(1).getStringExtra(X + "FROM_URI"));
            assertFalse(target.exists());
        } finally {
            // Releases the handler even when an assertion fails, so the server can stop without a
            // blocked exchange.
            go.countDown();
            http.stop(0);
        }
    }

    private static Intent cancel(String uri, long ts) {
        // A cancel carries only the URI and a timestamp; job leaves out TO_PATH because the target
        // is null.
        return job(uri, null).setAction("com.solvevik.KimLoaiza.FileDownloader.action.CANCEL").putExtra(X + "TIMESTAMP", ts);
    }
}
