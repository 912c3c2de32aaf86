/*
 * Example: chat on a Hotline server from a terminal.
 *
 *   java -cp target/classes examples/Chat.java HOST PORT NICK
 *
 * Logs in as a guest, prints the agreement, the user list, the news and what arrives, and sends
 * each line typed on standard input as chat until the input ends.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;

import elvivio.hotline.HLClientConnection;
import elvivio.hotline.HLEventAdapter;
import elvivio.hotline.HLProtocol;

public class Chat {

    public static void main(String[] args) throws Exception {
        // Empty login and password log in as a guest, so no account is needed; the last argument
        // is the icon.
        HLClientConnection hlc = new HLClientConnection(args[0], Integer.parseInt(args[1]), "", "", args[2], (short) 128);
        // The handler is added before login because the server sends the agreement and user
        // changes as soon as the login is accepted.
        hlc.addHLEventHandler(new HLEventAdapter() {
            public void handleAgreement(String agreement) { System.out.println("agreement: " + agreement); }
            // Chat lines start with a carriage return and a nick padded to 13 characters, which
            // trim removes.
            public void handleChat(String msg) { System.out.println(msg.trim()); }
            public void handleMessage(int socket, String nick, String msg) { System.out.println("message from " + nick + " [" + socket + "]: " + msg); }
            public void handleUserChange(int socket, String nick, int icon, int paint) { System.out.println("user [" + socket + "]: " + nick); }
            public void handleUserLeave(int socket) { System.out.println("user [" + socket + "] left"); }
            public void handleNewsPost(String news) { System.out.println("news post: " + news); }
            public void handleDisconnect(String cause) { System.out.println("disconnected: " + cause); }
        });
        hlc.connect();
        hlc.login();
        for (HLProtocol.hx_userlist_hdr user : hlc.getUserList()) {
            System.out.println("user [" + user.sock + "]: " + new String(user.nick));
        }
        System.out.println("news: " + hlc.getNews());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The loop ends when standard input ends (readLine gives null), and then the connection is
        // closed.
        for (String line; (line = in.readLine()) != null; ) {
            // Each line waits for the reply to its chat before the next line is read.
            hlc.waitFor(hlc.sendChat(line));
        }
        hlc.close();
    }
}
