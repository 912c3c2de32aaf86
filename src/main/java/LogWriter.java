/*
 * Extends FileWriter so each log call writes one timestamped line; constructors only forward to
 * FileWriter, so a file name alone truncates the file unless the append flag is true.
 */
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class LogWriter extends FileWriter {

    public LogWriter(String fileName) throws IOException {
        super(fileName);
    }

    public LogWriter(String fileName, boolean append) throws IOException {
        super(fileName, append);
    }

    public LogWriter(File file) throws IOException {
        super(file);
    }

    public LogWriter(FileDescriptor fd) throws IOException {
        super(fd);
    }

    public void log(String message) throws IOException {
        // The prefix is DateFormat's default short date and time for the default locale, followed
        // by two spaces. Nothing is flushed here, so callers must flush or close to see the text.
        write(DateFormat.getInstance().format(new Date(System.currentTimeMillis())) + "  " + message + System.lineSeparator());
    }

}
