package com.solvevik.KimLoaiza;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.solvevik.KimLoaiza.FileDownloader.broadcast.";
    private static final String EXTRA = "com.solvevik.KimLoaiza.extra.";

    @Test
    public void downloadsToTheFile() throws Exception {
        byte[] body = "some audio bytes".getBytes("UTF-8");
        try (Host.Server server = new Host.Server(body, "audio/mpeg")) {
            List<Intent> received = Host.receive(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR");
            File target = new File(Host.app().getFilesDir(), "song.mp3");
            Host.start(FileDownloader.class, new Intent(Host.app(), FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", server.url("/song.mp3"))
                    .putExtra(EXTRA + "TO_PATH", target.getAbsolutePath()));
            Intent done = Host.awaitAction(received, BROADCAST + "DOWNLOADED");
            assertEquals(target.getAbsolutePath(), done.getStringExtra(EXTRA + "TO_PATH"));
            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
        }
    }
}
