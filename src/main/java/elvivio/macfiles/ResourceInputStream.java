/*
 * Stands for a resource fork that cannot be read: construction always throws IOException, and the
 * read methods report end of stream with -1.
 */
package elvivio.macfiles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ResourceInputStream extends InputStream {

    public ResourceInputStream(File f) throws IOException {
        throw new IOException("resources not supported!");
    }

    public int available() {
        return 0;
    }
    
    public int read() {
        return -1;
    }
    
    public int read(byte[] dst, int dstOffset, int dstLen) {
        return -1;
    }
    
    public void close() {
    }
}
