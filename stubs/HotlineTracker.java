/*
 * Stand-in Hotline tracker: a small working tracker for trying and testing the client library on
 * loopback, not a real one. Servers register with UDP datagrams on PORT + 1; it keeps one entry
 * per address and port, the latest datagram winning, and answers each TCP client on PORT with
 * the list.
 *
 *   java stubs/HotlineTracker.java [-p PORT]
 *
 * Tests start it in-process with HotlineTracker.start(port, registrationPort) (0 picks a free
 * port) and end it with stop().
 */
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

public class HotlineTracker {

    final Map<String, byte[]> servers = new LinkedHashMap<>();
    ServerSocket listener;
    DatagramSocket registrations;

    public static void main(String[] args) throws Exception {
        int port = 5498;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-p")) port = Integer.parseInt(args[++i]);
            else throw new IllegalArgumentException("unknown option " + args[i]);
        }
        HotlineTracker tracker = start(port, port + 1);
        System.out.println("Hotline stand-in tracker on port " + tracker.port() + ", registrations on " + tracker.registrationPort());
        Thread.currentThread().join();
    }

    public static HotlineTracker start(int port, int registrationPort) throws IOException {
        HotlineTracker tracker = new HotlineTracker();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tracker.listener = new ServerSocket(port, 50, loopback);
        try {
            tracker.registrations = new DatagramSocket(new InetSocketAddress(loopback, registrationPort));
        } catch (IOException e) {
            tracker.listener.close();
            throw e;
        }
        daemon(tracker::accept);
        daemon(tracker::receive);
        return tracker;
    }

    public int port() {
        return listener.getLocalPort();
    }

    public int registrationPort() {
        return registrations.getLocalPort();
    }

    public void stop() {
        registrations.close();
        try {
            listener.close();
        } catch (IOException e) {
        }
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /** a registration: short 1, short port, short users, short 0, int id, name and description,
     *  each after a length byte */
    void receive() {
        byte[] buf = new byte[1024];
        while (!registrations.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                registrations.receive(p);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(p.getData(), 0, p.getLength()));
                in.skipNBytes(2);
                int port = in.readUnsignedShort();
                int users = in.readUnsignedShort();
                in.skipNBytes(6);
                byte[] name = in.readNBytes(in.readUnsignedByte());
                byte[] description = in.readNBytes(in.readUnsignedByte());
                byte[] address = p.getAddress().getAddress();
                if (address.length != 4) continue;
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                d.write(address);
                d.writeShort(port);
                d.writeShort(users);
                d.writeShort(0);
                d.writeByte(name.length);
                d.write(name);
                d.writeByte(description.length);
                d.write(description);
                synchronized (servers) {
                    // Entries here never expire, so a server stays listed until the tracker stops,
                    // unlike a real Hotline tracker, which drops servers that stop re-registering.
                    servers.put(p.getAddress().getHostAddress() + ":" + port, b.toByteArray());
                }
            } catch (IOException e) {
                // a short datagram is dropped; a closed socket ends the loop
            }
        }
    }

    void accept() {
        try {
            while (true) {
                Socket s = listener.accept();
                daemon(() -> answer(s));
            }
        } catch (IOException e) {
        }
    }

    /** after the client's HTRK 0 1: the same 6 bytes, then short 1, the length of what follows,
     *  the server count twice (one batch) and the servers */
    void answer(Socket s) {
        try (s) {
            byte[] magic = new DataInputStream(s.getInputStream()).readNBytes(6);
            if (!new String(magic, 0, 4).equals("HTRK")) return;
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            int count;
            synchronized (servers) {
                count = servers.size();
                for (byte[] entry : servers.values()) list.write(entry);
            }
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            out.writeBytes("HTRK\0\1");
            out.writeShort(1);
            out.writeShort(4 + list.size());
            out.writeShort(count);
            out.writeShort(count);
            list.writeTo(out);
            out.flush();
        } catch (IOException e) {
        }
    }
}
