/*
 * Writes a MacBinary header for a 4-character name with type TEXT and creator ttxt, then a
 * 300-byte data fork, and checks the header fields at their offsets. Also checks that the data is
 * padded to whole 128-byte blocks.
 */
package elvivio.macfiles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import elvivio.utils.Meterable;

public class MacBinaryTransferrerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A meter that ignores every call, since the test looks only at the written bytes.
     */
    static class Meter implements Meterable {
        public void start(String file_name, int size) {}
        public void progress(int size_done) {}
        public void stop() {}
        public void error(Throwable t) {}
        public void setTransferrer(Transferrer t) {}
    }

    @Test
    public void writesHeaderPaddedDataAndForkLengths() throws Exception {
        byte[] data = new byte[300];
        Arrays.fill(data, (byte) 7);
        File file = folder.newFile("out.bin");
        MacBinaryTransferrer transferrer = new MacBinaryTransferrer(new Meter());
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            transferrer.header(raf, "name", "TEXT", "ttxt", "", 0L, 0L, 0);
            transferrer.transferDataFork(new DataInputStream(new ByteArrayInputStream(data)), raf, data.length);
            transferrer.cleanup(raf);
        }
        byte[] out = Files.readAllBytes(file.toPath());
        // 128 header bytes plus 300 data bytes rounded up to three 128-byte blocks, 384.
        assertEquals(128 + 384, out.length);
        assertEquals(4, out[1]);
        assertEquals("name", new String(out, 2, 4));
        assertEquals("TEXT", new String(out, 65, 4));
        assertEquals("ttxt", new String(out, 69, 4));
        // Offset 83 holds the data fork length 0x0000012C, that is 1 * 256 + 44 = 300, followed by
        // a resource fork length of 0.
        assertArrayEquals(new byte[] {0, 0, 1, 44, 0, 0, 0, 0}, Arrays.copyOfRange(out, 83, 91));
        assertArrayEquals(data, Arrays.copyOfRange(out, 128, 428));
        // The 84 zero bytes from 428 to 512 fill the last block.
        assertArrayEquals(new byte[84], Arrays.copyOfRange(out, 428, 512));
    }
}
