/*
 * Gives fixed Mac metadata for any file: type BINA, creator ????, and setting type and creator
 * does nothing.
 */
package elvivio.macfiles;

import java.io.File;

public class MacFileUtils {

    public static byte[] getFileType(File f) {
        return "BINA".getBytes();
    }

    public static byte[] getFileCreator(File f) {
        return "????".getBytes();
    }

    public static void setFileTypeAndCreator(File f, byte[] type, byte[] creator) {
    }
}
