/*
 * Each test serves a temporary folder holding a file top.txt with "top" and a folder Sub with
 * data.bin, whose 3000 bytes come from Random seeded with 7, so they are the same on every run. A
 * tester client logs in before each test. Transfers report to a Meter that queues its start and
 * stop calls, and awaitStop lets a test block until a transfer ends. describe flattens a file list
 * into "name size type" triples for one-line comparisons. The upload tests then poll the served
 * folder, since the client's stop can come before the server has written the file.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLProtocol;
import elvivio.macfiles.Transferrer;
import elvivio.utils.Meterable;

/** File list, download, upload, delete and new folder against the stand-in server serving a temporary folder. */
public class FileTransferTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    final byte[] data = new byte[3000];
    final Recorder events = new Recorder();
    final Meter meter = new Meter();
    Path served;
    HotlineServer server;
    HLClientConnection hlc;

    /** records start and stop, so a test can wait for the end of a transfer */
    static class Meter implements Meterable {
        /**
         * Only start and stop are queued; progress, error and the transferrer are ignored.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();
        public void start(String file_name, int size) { calls.add("start " + file_name); }
        public void progress(int size_done) {}
        public void stop() { calls.add("stop"); }
        public void error(Throwable t) {}
        public void setTransferrer(Transferrer t) {}

        void awaitStop() throws InterruptedException {
            // Each poll waits up to ten seconds for the next call, and any start calls before the
            // stop are skipped.
            for (String call; (call = calls.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (call.equals("stop")) return;
            }
            fail("the transfer did not stop");
        }
    }

    @Before
    public void serveAFolder() throws Exception {
        new Random(7).nextBytes(data);
        served = temp.newFolder("served").toPath();
        Files.createDirectory(served.resolve("Sub"));
        Files.write(served.resolve("Sub").resolve("data.bin"), data);
        Files.write(served.resolve("top.txt"), "top".getBytes());
        server = HotlineServer.start("-p", "0", "-f", served.toString());
        hlc = Recorder.client(server.port(), "", "", "tester", events);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static String describe(HLProtocol.hx_filelist_hdr[] list) {
        StringBuilder s = new StringBuilder();
        for (HLProtocol.hx_filelist_hdr f : list) {
            s.append(new String(f.fname)).append(' ').append(f.fsize).append(' ').append(new String(f.ftype)).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void fileListShowsNamesSizesAndFolders() throws Exception {
        // Entries are sorted by name, and a folder's size is its item count, so Sub shows 1 for
        // data.bin.
        assertEquals("Sub 1 fldr top.txt 3 BINA", describe(hlc.getFileList("")));
        HLProtocol.hx_filelist_hdr[] sub = hlc.getFileList("Sub");
        assertEquals("data.bin 3000 BINA", describe(sub));
        // Served files report the creator "????" and the type BINA.
        assertEquals("????", new String(sub[0].fcreator));
    }

    @Test
    public void downloadLeavesAMacBinaryFileWithTheServedBytes() throws Exception {
        File local = new File(temp.getRoot(), "copy");
        hlc.requestFile("Sub:data.bin", local, meter);
        // The meter gets the bare file name, without its folder path "Sub:".
        assertEquals("start data.bin", meter.calls.poll(10, TimeUnit.SECONDS));
        meter.awaitStop();
        // The download is stored as a MacBinary file with ".bin" appended. The data fork length is
        // the big-endian int at offset 83, and the data begins after the 128-byte header.
        byte[] bin = Files.readAllBytes(new File(local.getPath() + ".bin").toPath());
        assertEquals(data.length, ByteBuffer.wrap(bin, 83, 4).getInt());
        assertArrayEquals(data, Arrays.copyOfRange(bin, 128, 128 + data.length));
    }

    @Test
    public void uploadLeavesTheSameBytesInTheServedFolder() throws Exception {
        File local = temp.newFile("up.bin");
        Files.write(local.toPath(), data);
        hlc.sendFile(local, "Sub", meter);
        meter.awaitStop();
        Path stored = served.resolve("Sub").resolve("up.bin");
        long end = System.currentTimeMillis() + 10000;
        // Waits up to ten seconds for the stored file to hold exactly the uploaded bytes.
        while (!(Files.exists(stored) && Arrays.equals(data, Files.readAllBytes(stored))) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertArrayEquals(data, Files.readAllBytes(stored));
    }

    @Test
    public void anUploadWhoseFileFailsToReadSendsNothingMore() throws Exception {
        File local = temp.newFile("up.bin");
        Files.write(local.toPath(), data);
        // the file shrinks once the upload has opened it, so reading its data fork fails
        Meter shrinking = new Meter() {
            public void start(String file_name, int size) {
                try (RandomAccessFile f = new RandomAccessFile(local, "rw")) {
                    // Cuts the 3000-byte file to 2500 bytes, after the upload took its size but
                    // before the data is read.
                    f.setLength(2500);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                super.start(file_name, size);
            }
        };
        hlc.sendFile(local, "Sub", shrinking);
        shrinking.awaitStop();
        Path stored = served.resolve("Sub").resolve("up.bin");
        // For one second, whatever the server has stored must be a prefix of the original data. A
        // longer file would be padded with zeros by copyOf and fail the comparison.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            byte[] got = Files.exists(stored) ? Files.readAllBytes(stored) : new byte[0];
            assertArrayEquals("the server got bytes that are not the file's", Arrays.copyOf(data, got.length), got);
        }
    }

    @Test
    public void deleteRemovesAFileAndAMissingOneIsAnError() throws Exception {
        // waitFor returns only after the server's reply, so the file is already gone when it is
        // checked.
        hlc.waitFor(hlc.sendFileDelete("Sub:data.bin"));
        assertFalse(Files.exists(served.resolve("Sub").resolve("data.bin")));
        hlc.sendFileDelete("missing.txt");
        // The error arrives as a task error event and names the file as it was sent.
        assertEquals("error Cannot delete missing.txt.", events.await("error"));
    }

    @Test
    public void newFolderExistsAndLists() throws Exception {
        hlc.waitFor(hlc.sendDirectoryCreate("Sub:New"));
        assertTrue(Files.isDirectory(served.resolve("Sub").resolve("New")));
        // The new folder is empty, so its size is 0, and it sorts before data.bin.
        assertEquals("New 0 fldr data.bin 3000 BINA", describe(hlc.getFileList("Sub")));
    }
}
