/*
 * Writes a single entry to a temporary file, checks that the file ends with two spaces, the
 * message and the line separator, and checks that the text before that parses with the default
 * DateFormat. A ParseException on that text fails the test.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogWriterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void logWritesTheDateAndTheMessage() throws Exception {
        File file = folder.newFile("log.txt");
        try (LogWriter writer = new LogWriter(file)) {
            writer.log("server started");
        }
        String text = new String(Files.readAllBytes(file.toPath()));
        String entry = "  server started" + System.lineSeparator();
        assertTrue(text, text.endsWith(entry));
        DateFormat.getInstance().parse(text.substring(0, text.length() - entry.length()));
    }
}
