/*
 * Each test gets a fresh server on a free loopback port, with the agreement "Be nice." and the
 * single account admin:secret, and stops it afterwards. Clients log in through Recorder, and the
 * tests wait for the event lines it queues by their prefix. socketOf finds a user's socket number
 * by nick in a client's user list. Events arrive on other threads, so anything another client
 * should receive is checked through await rather than read at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import elvivio.crypto.SimpleCrypto;
import elvivio.hotline.FailedLoginException;
import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLProtocol;

/** Login, chat, the cipher, messages, news, users, kicks and disconnection against the stand-in server. */
public class ClientConnectionTest {

    HotlineServer server;
    /**
     * JUnit 4 builds a new instance of the class for each test, so every test starts with empty
     * recorders.
     */
    Recorder alice = new Recorder(), bob = new Recorder(), carol = new Recorder();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which server.port() then reports.
        server = HotlineServer.start("-p", "0", "-a", "Be nice.", "-u", "admin:secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    HLClientConnection client(String nick, Recorder r) throws Exception {
        // Empty login and password log in as a guest under the given nick.
        return Recorder.client(server.port(), "", "", nick, r);
    }

    static int socketOf(HLClientConnection c, String nick) throws Exception {
        for (HLProtocol.hx_userlist_hdr u : c.getUserList()) {
            if (new String(u.nick).equals(nick)) return u.sock;
        }
        // fail throws, so the return below it is never reached; a nick absent from the list ends
        // the test here.
        fail("no user " + nick);
        return 0;
    }

    @Test
    public void loginShowsTheAgreementAndAWrongPasswordFails() throws Exception {
        // The agreement is only recorded because the recorder is registered before connect and
        // login.
        Recorder.client(server.port(), "admin", "secret", "admin", alice);
        assertEquals("agreement Be nice.", alice.await("agreement"));
        try {
            Recorder.client(server.port(), "admin", "wrong", "admin", bob);
            fail("login with a wrong password");
        } catch (FailedLoginException e) {
            // The exception carries the server's error text unchanged.
            assertEquals("Incorrect login.", e.getMessage());
        }
    }

    @Test
    public void chatAndActionsReachEveryClient() throws Exception {
        HLClientConnection a = client("alice", alice);
        client("bob", bob);
        a.sendChat("hello all");
        a.sendChatAction("waves");
        // a text with more bytes than characters
        a.sendChat("grüße");
        // each packet is dispatched on a thread of its own, so the lines may come in any order
        Set<String> lines = Set.of("chat \r        alice: hello all", "chat \r        alice* waves", "chat \r        alice: grüße");
        for (Recorder r : new Recorder[] {alice, bob}) {
            // Each await takes one chat line, the nick right-aligned in 13 characters after "\r".
            // Set.of throws on duplicate elements, so a line delivered twice fails the test too.
            assertEquals(lines, Set.of(r.await("chat"), r.await("chat"), r.await("chat")));
        }
    }

    @Test
    public void sharedKeyReadsTheCipherAndOthersSeeItEncrypted() throws Exception {
        HLClientConnection a = client("alice", alice);
        HLClientConnection b = client("bob", bob);
        client("carol", carol);
        for (HLClientConnection c : new HLClientConnection[] {a, b}) {
            c.setCryptographer(new SimpleCrypto());
            // Only a and b share the key; carol has no cryptographer and sees the ciphertext
            // placeholder.
            c.setCryptoKey("key");
        }
        a.sendChat("meet at noon");
        assertTrue(bob.await("chat").endsWith("meet at noon"));
        assertTrue(carol.await("chat").endsWith("<encrypted communication>"));
        b.sendMessage(socketOf(b, "alice"), "agreed");
        // A private message names the sender by socket and nick, so alice sees bob's socket.
        assertEquals("message " + socketOf(a, "bob") + " bob agreed", alice.await("message"));
    }

    @Test
    public void messagesReachTheTargetAlone() throws Exception {
        HLClientConnection a = client("alice", alice);
        HLClientConnection b = client("bob", bob);
        HLClientConnection c = client("carol", carol);
        a.sendMessage(socketOf(a, "bob"), "psst");
        assertEquals("message " + socketOf(b, "alice") + " alice psst", bob.await("message"));
        // The user list needs a round trip to the server, which gives a stray message to carol
        // time to arrive before the check below.
        c.getUserList();
        assertFalse(carol.events.stream().anyMatch(e -> e.startsWith("message")));
        // Socket 999 belongs to none of the three logged-in users, so the server answers with an
        // error reply.
        a.sendMessage(999, "nobody");
        assertEquals("error No such user.", alice.await("error"));
    }

    @Test
    public void newsPostsReachTheOthersAndStayInTheNews() throws Exception {
        HLClientConnection a = client("alice", alice);
        HLClientConnection b = client("bob", bob);
        a.sendNewsPost("first post");
        assertEquals("post first post", bob.await("post"));
        assertTrue(b.getNews().contains("first post"));
    }

    @Test
    public void usersAreListedDescribedChangedAndLeave() throws Exception {
        HLClientConnection a = client("alice", alice);
        HLClientConnection b = client("bob", bob);
        HLProtocol.hx_userlist_hdr[] list = a.getUserList();
        assertEquals(2, list.length);
        // alice logged in first, so she heads the list; the icon is the 128 that Recorder.client
        // passes.
        assertEquals("alice", new String(list[0].nick));
        assertEquals(128, list[1].icon);
        int bobSocket = socketOf(a, "bob");
        assertTrue(a.getUserInfo(bobSocket).contains("bob"));
        b.sendUserChange("robert", 200);
        // The prefix includes the new nick, so change events from the earlier logins are skipped.
        assertEquals("change " + bobSocket + " robert 200", alice.await("change " + bobSocket + " robert"));
        b.close();
        // Closing bob's connection makes the server tell the remaining users that he left.
        assertEquals("leave " + bobSocket, alice.await("leave"));
    }

    @Test
    public void kickDisconnectsTheTargetAndABanRefusesItsNextLogin() throws Exception {
        HLClientConnection a = client("alice", alice);
        client("bob", bob);
        int bobSocket = socketOf(a, "bob");
        a.sendKick(bobSocket);
        bob.await("disconnect");
        assertEquals("leave " + bobSocket, alice.await("leave"));

        client("carol", carol);
        a.sendKickBan(socketOf(a, "carol"));
        carol.await("disconnect");
        try {
            client("carol", new Recorder());
            fail("a banned client logged in");
        } catch (FailedLoginException e) {
            assertTrue(e.getMessage().contains("banned"));
        }
    }

    @Test
    public void aStoppedServerDisconnectsTheClient() throws Exception {
        HLClientConnection a = client("alice", alice);
        server.stop();
        alice.await("disconnect");
        // isConnected can still be true just after the disconnect event, so it is polled for up to
        // ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (a.isConnected() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertFalse(a.isConnected());
    }
}
