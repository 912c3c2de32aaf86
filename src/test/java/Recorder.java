import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLEventAdapter;

/** Records a client's events as lines of text, and connects and logs in clients for the tests. */
class Recorder extends HLEventAdapter {

    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    static HLClientConnection client(int port, String login, String password, String nick, Recorder r) throws Exception {
        HLClientConnection c = new HLClientConnection("127.0.0.1", port, login, password, nick, (short) 128);
        c.addHLEventHandler(r);
        c.connect();
        c.login();
        return c;
    }

    /** waits for the first event that starts with the prefix, skipping the others */
    String await(String prefix) throws InterruptedException {
        // One ten-second deadline covers all polls; once it has passed, poll gets zero or less and
        // returns null at once.
        long end = System.currentTimeMillis() + 10000;
        for (String e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (e.startsWith(prefix)) return e;
        }
        fail("no event " + prefix);
        return null;
    }

    public void handleChat(String msg) { events.add("chat " + msg); }
    public void handleMessage(int socket, String nick, String msg) { events.add("message " + socket + " " + nick + " " + msg); }
    public void handleUserChange(int socket, String nick, int icon, int paint) { events.add("change " + socket + " " + nick + " " + icon); }
    public void handleUserLeave(int socket) { events.add("leave " + socket); }
    public void handleNewsPost(String news) { events.add("post " + news); }
    public void handleAgreement(String agreement) { events.add("agreement " + agreement); }
    /**
     * Only the error text is kept; the task id is dropped.
     */
    public void handleTaskError(int id, String error) { events.add("error " + error); }
    public void handleDisconnect(String cause) { events.add("disconnect " + cause); }
}
