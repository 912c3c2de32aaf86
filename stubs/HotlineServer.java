/*
 * Stand-in Hotline server: a small working server for trying and testing the client library on
 * loopback. It is not a real Hotline server; it speaks only what the client sends and reads:
 * login with accounts and bans, chat, private messages, news, the user list and user info, user
 * changes, kicks, a served folder (file list, download, upload, delete, new folder) over the
 * transfer port 5501, and registration with a tracker.
 *
 *   java stubs/HotlineServer.java [-p PORT] [-a AGREEMENT] [-u LOGIN:PASSWORD]... [-f FOLDER]
 *                                 [-t HOST[:PORT]] [-n NAME]
 *
 * Tests start it in-process with HotlineServer.start(options) and end it with stop().
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Accepts clients on a loopback listener, runs each one on a daemon thread and handles every
 * decoded transaction while holding the server's lock.
 */
public class HotlineServer {

    static final int REPLY = 0x10000;
    /**
     * A real Hotline server takes file transfers on its main port plus one; this stub always uses
     * 5501, whatever port -p gives.
     */
    static final int TRANSFER_PORT = 5501;
    static final int HTXF = 0x48545846;

    final Map<String, String> accounts = new HashMap<>();
    final Set<String> banned = new HashSet<>();
    final Map<Integer, Client> users = new LinkedHashMap<>();
    final Set<Client> connections = new HashSet<>();
    final Map<Integer, Pending> pending = new HashMap<>();
    final int trackerId = (int) System.nanoTime();
    String agreement;
    String news = "";
    String name = "Hotline stand-in";
    Path root = Paths.get("");
    InetSocketAddress tracker;
    ServerSocket listener;
    ServerSocket transfers;
    int nextSocket = 1;
    int nextReference = 1;

    record Pending(Path file, boolean upload) {}

    public static void main(String[] args) throws Exception {
        HotlineServer server = start(args);
        System.out.println("Hotline stand-in server on port " + server.port() + ", serving " + server.root);
        Thread.currentThread().join();
    }

    public static HotlineServer start(String... args) throws IOException {
        HotlineServer server = new HotlineServer();
        int port = 5500;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "-p" -> port = Integer.parseInt(args[++i]);
                case "-a" -> server.agreement = args[++i];
                case "-u" -> {
                    String[] account = args[++i].split(":", 2);
                    server.accounts.put(account[0], account.length > 1 ? account[1] : "");
                }
                case "-f" -> server.root = Paths.get(args[++i]);
                case "-t" -> {
                    String[] host = args[++i].split(":", 2);
                    server.tracker = new InetSocketAddress(host[0], host.length > 1 ? Integer.parseInt(host[1]) : 5499);
                }
                case "-n" -> server.name = args[++i];
                default -> throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        server.root = server.root.toAbsolutePath().normalize();
        server.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(server::accept);
        server.register();
        return server;
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** Closes the listeners and every connection. */
    public synchronized void stop() {
        close(listener);
        close(transfers);
        for (Client c : new ArrayList<>(connections)) close(c.socket);
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException e) {
        }
    }

    void accept() {
        try {
            while (true) {
                Client c = new Client(listener.accept());
                synchronized (this) {
                    connections.add(c);
                }
                daemon(c);
            }
        } catch (IOException e) {
        }
    }

    /* encoding of the transactions */

    static byte[] field(int type, byte[] data) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try {
            d.writeShort(type);
            d.writeShort(data.length);
            d.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    static byte[] field(int type, String text) {
        return field(type, text.getBytes());
    }

    static byte[] short2(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    static byte[] int4(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static int number(byte[] d) {
        int v = 0;
        for (byte b : d) v = (v << 8) | (b & 0xFF);
        return v;
    }

    static String text(byte[] d) {
        return d == null ? "" : new String(d);
    }

    /** login and password bytes are sent as 0xFF - b */
    static String decode(byte[] d) {
        if (d == null) return "";
        byte[] plain = new byte[d.length];
        for (int i = 0; i < d.length; i++) plain[i] = (byte) (0xFF - (d[i] & 0xFF));
        return new String(plain);
    }

    void broadcast(Client except, int type, byte[]... fields) {
        for (Client c : users.values()) {
            if (c != except) c.send(type, 0, 0, fields);
        }
    }

    /** the fields of a user change (301) */
    byte[][] change(Client c) {
        return new byte[][] {field(103, short2(c.id)), field(104, short2(c.icon)), field(112, short2(0)), field(102, c.nick)};
    }

    synchronized void leave(Client c) {
        connections.remove(c);
        close(c.socket);
        if (users.remove(c.id) != null) {
            broadcast(null, 302, field(103, short2(c.id)));
            register();
        }
    }

    /** tells the tracker, if one is set, of this server and its user count */
    void register() {
        if (tracker == null) return;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        try (DatagramSocket udp = new DatagramSocket()) {
            byte[] n = name.getBytes();
            d.writeShort(1);
            d.writeShort(port());
            d.writeShort(users.size());
            d.writeShort(0);
            d.writeInt(trackerId);
            d.writeByte(n.length);
            d.write(n);
            d.writeByte(0);
            udp.send(new DatagramPacket(b.toByteArray(), b.size(), tracker));
        } catch (IOException e) {
        }
    }

    /* the served folder */

    /** a folder (field 202: part count, then per part short 0, byte length, name; empty parts are
     *  skipped) and a name in it; null when the path leaves the served folder */
    Path resolve(byte[] folder, byte[] name) {
        Path p = root;
        try {
            if (folder != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(folder));
                for (int parts = in.readUnsignedShort(); parts > 0; parts--) {
                    in.skipNBytes(2);
                    byte[] part = new byte[in.readUnsignedByte()];
                    in.readFully(part);
                    if (part.length > 0) p = p.resolve(new String(part));
                }
            }
            if (name != null) p = p.resolve(new String(name));
        } catch (IOException | java.nio.file.InvalidPathException e) {
            return null;
        }
        p = p.normalize();
        return p.startsWith(root) ? p : null;
    }

    static List<Path> entries(Path folder) {
        try (Stream<Path> s = Files.list(folder)) {
            return s.sorted().toList();
        } catch (IOException e) {
            return List.of();
        }
    }

    /** a file list entry: type, creator, size (a folder's item count), 0, 0, name length, name */
    static byte[] entry(Path p) throws IOException {
        boolean folder = Files.isDirectory(p);
        byte[] name = p.getFileName().toString().getBytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes(folder ? "fldr\0\0\0\0" : "BINA????");
        d.writeInt(folder ? entries(p).size() : (int) p.toFile().length());
        d.writeInt(0);
        d.writeShort(0);
        d.writeShort(name.length);
        d.write(name);
        return b.toByteArray();
    }

    /** a fork header: name, 0, 0, size */
    static void fork(DataOutputStream d, String name, long size) throws IOException {
        d.writeBytes(name);
        d.writeInt(0);
        d.writeInt(0);
        d.writeInt((int) size);
    }

    /** the flattened file up to its data: FILP header, INFO fork and DATA fork header */
    static byte[] flattenedHead(Path file) throws IOException {
        byte[] name = file.getFileName().toString().getBytes();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBytes("FILP");
        d.writeShort(1);
        d.write(new byte[16]);
        d.writeShort(3);
        fork(d, "INFO", 74 + name.length);
        d.writeBytes("AMACBINA????");
        d.write(new byte[8 + 32 + 16 + 2]);
        d.writeShort(name.length);
        d.write(name);
        d.writeShort(0);
        fork(d, "DATA", file.toFile().length());
        return b.toByteArray();
    }

    void acceptTransfers() {
        try {
            while (true) {
                Socket s = transfers.accept();
                daemon(() -> transfer(s));
            }
        } catch (IOException e) {
        }
    }

    /** one connection to the transfer port: HTXF, reference, size, 0, then the flattened file */
    void transfer(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            if (in.readInt() != HTXF) return;
            Pending p;
            synchronized (this) {
                p = pending.remove(in.readInt());
            }
            in.skipNBytes(8);
            if (p == null) return;
            if (!p.upload()) {
                out.write(flattenedHead(p.file()));
                Files.copy(p.file(), out);
                fork(out, "MACR", 0);
                out.flush();
                return;
            }
            in.skipNBytes(22);
            for (int forks = in.readUnsignedShort(); forks > 0; forks--) {
                String kind = new String(in.readNBytes(4));
                in.skipNBytes(8);
                int size = in.readInt();
                if (!kind.equals("DATA")) {
                    in.skipNBytes(size);
                    continue;
                }
                try (OutputStream file = Files.newOutputStream(p.file())) {
                    byte[] buf = new byte[8192];
                    for (int n; size > 0; size -= n) {
                        n = in.read(buf, 0, Math.min(buf.length, size));
                        if (n < 0) throw new java.io.EOFException();
                        file.write(buf, 0, n);
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    class Client implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final String address;
        int id;
        String nick = "guest";
        int icon;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            address = socket.getInetAddress().getHostAddress();
        }

        public void run() {
            try {
                byte[] magic = new byte[12];
                in.readFully(magic);
                if (!new String(magic, 0, 8).equals("TRTPHOTL")) return;
                out.writeBytes("TRTP\0\0\0\0");
                out.flush();
                while (true) {
                    int type = in.readInt();
                    int trans = in.readInt();
                    in.skipNBytes(8);
                    // the fields are framed by the header's length, as a server reads them
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    DataInputStream fieldsIn = new DataInputStream(new ByteArrayInputStream(body));
                    int count = fieldsIn.readUnsignedShort();
                    Map<Integer, byte[]> fields = new HashMap<>();
                    for (int i = 0; i < count; i++) {
                        int t = fieldsIn.readUnsignedShort();
                        byte[] data = new byte[fieldsIn.readUnsignedShort()];
                        fieldsIn.readFully(data);
                        fields.put(t, data);
                    }
                    synchronized (HotlineServer.this) {
                        handle(type, trans, fields);
                    }
                }
            } catch (IOException e) {
            } finally {
                leave(this);
            }
        }

        synchronized void send(int type, int trans, int flag, byte[]... fields) {
            try {
                int len = 2;
                for (byte[] f : fields) len += f.length;
                out.writeInt(type);
                out.writeInt(trans);
                out.writeInt(flag);
                out.writeInt(len);
                out.writeInt(len);
                out.writeShort(fields.length);
                for (byte[] f : fields) out.write(f);
                out.flush();
            } catch (IOException e) {
                close(socket);
            }
        }

        void reply(int trans, byte[]... fields) {
            send(REPLY, trans, 0, fields);
        }

        void error(int trans, String message) {
            send(REPLY, trans, 1, field(100, message));
        }

        Client user(Map<Integer, byte[]> f) {
            byte[] socket = f.get(103);
            return socket == null ? null : users.get(number(socket));
        }

        void handle(int type, int trans, Map<Integer, byte[]> f) throws IOException {
            switch (type) {
                case 107 -> login(trans, f);
                case 105 -> {
                    String line = String.format("\r%13.13s%s%s", nick,
                            f.containsKey(109) && number(f.get(109)) == 1 ? "*  " : ":  ", text(f.get(101)));
                    broadcast(null, 106, field(101, line));
                    reply(trans);
                }
                case 108 -> {
                    Client target = user(f);
                    if (target == null) {
                        error(trans, "No such user.");
                        return;
                    }
                    target.send(104, 0, 0, field(101, text(f.get(101))), field(102, nick), field(103, short2(id)));
                    reply(trans);
                }
                case 101 -> reply(trans, field(101, news));
                case 103 -> {
                    String post = text(f.get(101));
                    news = news.isEmpty() ? post : post + "\r" + news;
                    reply(trans);
                    broadcast(null, 102, field(101, post));
                }
                case 300 -> {
                    List<byte[]> list = new ArrayList<>();
                    for (Client c : users.values()) {
                        byte[] n = c.nick.getBytes();
                        byte[] entry = new byte[8 + n.length];
                        System.arraycopy(short2(c.id), 0, entry, 0, 2);
                        System.arraycopy(short2(c.icon), 0, entry, 2, 2);
                        System.arraycopy(short2(n.length), 0, entry, 6, 2);
                        System.arraycopy(n, 0, entry, 8, n.length);
                        list.add(field(300, entry));
                    }
                    reply(trans, list.toArray(new byte[0][]));
                }
                case 303 -> {
                    Client target = user(f);
                    if (target == null) error(trans, "No such user.");
                    else reply(trans, field(101, "nick: " + target.nick + "\ricon: " + target.icon + "\raddress: " + target.address));
                }
                case 304 -> {
                    if (f.containsKey(102)) nick = text(f.get(102));
                    if (f.containsKey(104)) icon = number(f.get(104));
                    reply(trans);
                    broadcast(null, 301, change(this));
                }
                case 110 -> {
                    Client target = user(f);
                    if (target == null) {
                        error(trans, "No such user.");
                        return;
                    }
                    if (f.containsKey(113) && number(f.get(113)) == 1) banned.add(target.address);
                    reply(trans);
                    close(target.socket);
                }
                case 200 -> {
                    Path folder = resolve(f.get(202), null);
                    if (folder == null || !Files.isDirectory(folder)) {
                        error(trans, "Folder not found.");
                        return;
                    }
                    List<byte[]> list = new ArrayList<>();
                    for (Path p : entries(folder)) list.add(field(200, entry(p)));
                    reply(trans, list.toArray(new byte[0][]));
                }
                case 202 -> {
                    Path file = resolve(f.get(202), f.get(201));
                    if (file == null || !Files.isRegularFile(file)) {
                        error(trans, "File not found.");
                        return;
                    }
                    int ref = openTransfer(trans, new Pending(file, false));
                    if (ref != 0) reply(trans, field(107, int4(ref)), field(108, int4((int) (flattenedHead(file).length + file.toFile().length() + 16))));
                }
                case 203 -> {
                    Path file = resolve(f.get(202), f.get(201));
                    if (file == null || file.equals(root) || !Files.isDirectory(file.getParent())) {
                        error(trans, "Folder not found.");
                        return;
                    }
                    int ref = openTransfer(trans, new Pending(file, true));
                    if (ref != 0) reply(trans, field(107, int4(ref)));
                }
                case 204, 205 -> {
                    Path file = resolve(f.get(202), f.get(201));
                    try {
                        if (file == null || file.equals(root)) throw new IOException();
                        if (type == 204) Files.delete(file);
                        else Files.createDirectory(file);
                        reply(trans);
                    } catch (IOException e) {
                        error(trans, type == 204 ? "Cannot delete " + text(f.get(201)) + "." : "Cannot create " + text(f.get(201)) + ".");
                    }
                }
                default -> reply(trans);
            }
        }

        /** opens the transfer port if needed and records the transfer; 0 after an error reply */
        int openTransfer(int trans, Pending p) {
            try {
                if (transfers == null) {
                    transfers = new ServerSocket();
                    transfers.setReuseAddress(true);
                    transfers.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TRANSFER_PORT));
                    daemon(HotlineServer.this::acceptTransfers);
                }
            } catch (IOException e) {
                transfers = null;
                error(trans, "Transfers are not available.");
                return 0;
            }
            pending.put(nextReference, p);
            return nextReference++;
        }

        void login(int trans, Map<Integer, byte[]> f) {
            String login = decode(f.get(105));
            if (banned.contains(address)) {
                error(trans, "You are banned from this server.");
                return;
            }
            if (!login.isEmpty() && !decode(f.get(106)).equals(accounts.get(login))) {
                error(trans, "Incorrect login.");
                return;
            }
            if (f.containsKey(102)) nick = text(f.get(102));
            if (f.containsKey(104)) icon = number(f.get(104));
            reply(trans);
            if (agreement != null) send(109, 0, 0, field(101, agreement));
            if (id == 0) {
                id = nextSocket++;
                users.put(id, this);
                register();
            }
            broadcast(this, 301, change(this));
        }
    }
}
