/*
 * Accepts resource fork data and discards it: every write, seek and close does nothing, and
 * available always reports zero.
 */
package elvivio.macfiles;

import java.io.File;
import java.io.OutputStream;

public class ResourceOutputStream extends OutputStream {

    public ResourceOutputStream(File f) {
    }

    public int available() {
        return 0;
    }
    
    public void write(int v) {
    }
    
    public void write(byte[] src, int srcOffset, int srcLen) {
    }
    
    public void seek(int where) {
    }
    
    public void close() {
    }
}
