/*
 * Opens a TCP session with a Hotline server and lets callers send requests and wait for their
 * replies. connect exchanges magic strings, then starts two threads: run (this Runnable) reads
 * incoming packets, and a WriterThread sends the queued bytes. Each request method does the same
 * steps. It builds a packet from an hx_hdr and data headers, takes the next id from hx_trans and
 * queues the bytes on the writer. It then registers a Task under that id, plus a Transfer for file
 * gets and puts, and returns the id. waitFor and login block on the task's CommonDataType until a
 * Dispatcher started by run fills it, or until run aborts every pending task after a read failure.
 * connect must come before login or any request, because hlp and writer are created there.
 */
package elvivio.hotline;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import elvivio.crypto.Cryptographer;
import elvivio.macfiles.ResourceInputStream;
import elvivio.utils.CommonDataType;
import elvivio.utils.Meterable;

/** HLClientConnection. This class represents a client connection to a
 *Hotline server. CommonDataType objects are used to pass files, lists, 
 *etc.
 */
public class HLClientConnection  implements Runnable{
  
  /**
   * Remote address and port, fixed by the constructor and used by connect to open the socket.
   */
  InetAddress host;
  int port;
  Socket socket;
  DataOutputStream output;
  DataInputStream input;
  private static String default_nick = "HLC default";
  private static String default_login = "";
  private static String default_password = "";
  private static short default_icon = 2015;
  
  /**
   * Login values used by the no-argument login; the constructor replaces the static defaults.
   */
  String nick = default_nick;
  String login = default_login;
  String password = default_password;
  short icon = default_icon;
  /**
   * Cleared by close; run keeps looping only while it is true, and waitFor refuses to block when
   * it is false.
   */
  boolean connected = false;
  /**
   * Next transaction id: each request takes the current value and then increments it. It starts at
   * 1 and close resets it to 1, so ids repeat across reconnections.
   */
  int hx_trans = 1;
  
  /**
   * Registered HLEventHandler objects; run calls handleDisconnect on each of them when reading
   * fails.
   */
  Vector	hle;
  
  Thread event_getter;
  WriterThread writer;
  public String	dir_seperator = ":";
  HLProtocol	hlp;
  HLEventReceiver hlr;
  /**
   * Pending requests, keyed by Integer transaction id to Task. createTask fills it, waitFor and
   * the dispatchers read it, and disposeTask removes entries.
   */
  Hashtable	tasks;
  /**
   * Transfer records for file get and put requests, keyed by the same ids as tasks and removed
   * together with their task in disposeTask.
   */
  Hashtable	transfers;
	
  /* variables needed to calculate transfer times */
  public long	previous_time_millis;
  /**
   * Running and previous totals of body bytes received by run; the constructor and close set them
   * back to zero.
   */
  int	previous_bytes_read;
  int	bytes_read;
  /**
   * Reset to zero by the constructor and by close; nothing in this class assigns it another value.
   */
  public int	bytes_sec;
  public final static int ONE_SECOND = 1000;
  /**
   * Milliseconds without a received packet before run drops the server; 300000 divided by
   * ONE_SECOND is 300 seconds.
   */
  private int TIMEOUT = 300000;
  private int RETRIES = 4;
  
  /**
   * Optional cipher and key used by encrypt and decrypt; with no cryptographer set, text passes
   * through unchanged.
   */
  Cryptographer cryptographer;
  String cryptoKey;
  
  /** Uses default port (5500)*/
  public HLClientConnection(String server) throws IOException {
    // InetAddress.getByName resolves the name here, so an unknown host fails in the constructor
    // rather than in connect.
    this(InetAddress.getByName(server), HLProtocol.HTLS_TCPPORT);		
  }
  
  /** Uses default port (5500)*/
  public HLClientConnection(InetAddress host) throws IOException {
    this(host, HLProtocol.HTLS_TCPPORT);
  }
  
  /** Uses default login and password*/
  public HLClientConnection(String server, int port) throws IOException {
    this(InetAddress.getByName(server), port, default_login, 
      default_password, default_nick, default_icon);
  }
  
  /** Uses default login and password*/
  public HLClientConnection(InetAddress host, int port) throws IOException {
    this(host, port, default_login, 
      default_password, default_nick, default_icon);
  }
  
  /** Uses provided login parameters */
  public HLClientConnection(String server, int port, 
    String login, String password, 
    String nick, short icon) throws UnknownHostException, IOException {
    this(InetAddress.getByName(server), port, login, 
      password, nick, icon);
  }
  
  /** Uses provided login parameters */
  public HLClientConnection(InetAddress h, int pr, 
    String l, String ps, 
    String n, short i) throws UnknownHostException, IOException {		
    
    // Only stores the parameters and creates empty collections; no socket is opened until connect.
    host = h; port = pr; 
    login = l; password = ps; nick =n; icon = i;
    
    bytes_read  = 0; bytes_sec = 0; 
    previous_bytes_read = 0;
    previous_time_millis = 0;
    hle = new Vector();
    tasks = new Hashtable();
    transfers = new Hashtable();
    
    
  }
  
  /**
   * Does nothing when already connected, so a second call cannot open a second socket or start
   * extra threads.
   */
  public void connect() throws IOException {
    if (connected == false) {
      HLProtocol.debug("creating socket");
      // The char cast keeps the low 16 bits of the port, for example 5500 stays 5500.
      socket = new Socket(host, (char)port);
      output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
      HLProtocol.debug("sending magic");
      // The client magic is flushed before the server's reply is read, so the server receives it
      // while this side blocks.
      output.writeBytes(HLProtocol.HTLC_MAGIC);
      output.flush();
      
      
      input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      byte[] buf = new byte[8];
      
      HLProtocol.debug("reading magic (avail = "+input.available()+")");
      // Blocks until exactly 8 bytes arrive; if the stream ends first, readFully throws
      // EOFException.
      input.readFully(buf, 0, 8);
      
      // A mismatched server magic is only logged, and the connection goes ahead.
      if (!HLProtocol.HTLS_MAGIC.equals(new String(buf))) {
        HLProtocol.debug("warning: bad server magic");
      }
      
      HLProtocol.debug("connected to "+host.toString());
      
      // Every request method builds its headers through hlp.new, so it needs hlp to exist before
      // the first request.
      hlp = new HLProtocol();
      hlr = new HLEventReceiver(this);
      
      // connected must be true before the reader thread starts, because run exits its loop as soon
      // as it sees false.
      connected = true;
      HLProtocol.debug("starting event getter; writer");
      event_getter = new Thread(this);
      event_getter.start();
      
      writer = new WriterThread(output);
      writer.start();
    }
  }	
  
  /**
   * Logs in with the values given to the constructor.
   */
  public void login() throws IOException, HLException {
    login(login, password, nick, icon);
  }
  
  /** Login to server.
   *@exception IOException if peer closes connection
   *@exception FailedLoginException misc. HLException containing
   *a string explaining the cause of failure */
  public void login(String login, String password, String nick, int icon)
    throws IOException, HLException {		
    
    // Builds one login packet that holds the optional login, password and nick fields plus an icon
    // field that is always sent. It then blocks on the reply. Any of the three strings may be
    // empty, and an empty string adds no field.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_hdr hdr = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr login_hdr = hlp.new hx_data_hdr(); 
    HLProtocol.hx_data_hdr pass_hdr = hlp.new hx_data_hdr(); 
    HLProtocol.hx_data_hdr nick_hdr = hlp.new hx_data_hdr(); 
    HLProtocol.hx_short_hdr icon_hdr = hlp.new hx_short_hdr(); 
    int i;
    int tot_len = 8; // icon header (6) + hx_hdr (2)
    short hc = 1; // hc is 1 by default: icon
    
    // encode login/password
    byte[] encoded_login = login.getBytes();
    // Each byte becomes 0xff minus itself, which is its bitwise complement; for example 'a' (0x61)
    // becomes 0x9e. The password gets the same treatment.
    for (i=0; i<encoded_login.length; i++) {
      encoded_login[i]=(byte)(0xff - encoded_login[i]);
    }
    
    byte[] encoded_password = password.getBytes();
    for (i=0; i<encoded_password.length; i++) {
      encoded_password[i]=(byte)(0xff - encoded_password[i]);
    }
    
    hdr.type = HLProtocol.HTLC_HDR_LOGIN;
    int trans = hx_trans++;
    hdr.trans = trans; 
    hdr.flag = 0;	
    
    // Each field that is present adds 4 header bytes plus its data to tot_len and raises the field
    // count hc. A login "bob" with nothing else gives tot_len 8 + 4 + 3 = 15 and hc 2.
    if (login.length() != 0) {
      login_hdr.type = HLProtocol.HTLC_DATA_LOGIN;
      login_hdr.data = encoded_login;
      tot_len += 4 + encoded_login.length;
      hc++;
    }
    if (password.length() != 0) {
      pass_hdr.type = HLProtocol.HTLC_DATA_PASSWORD;
      pass_hdr.data = encoded_password;
      tot_len+= 4 + encoded_password.length;
      hc++;
    }
    if (nick.length() != 0) {
      nick_hdr.type = HLProtocol.HTLC_DATA_NICK;
      nick_hdr.data = nick.getBytes();
      tot_len+= 4 + nick_hdr.data.length;
      hc++;
    }
    icon_hdr.type = HLProtocol.HTLC_DATA_ICON;
    icon_hdr.len = 2;
    icon_hdr.num = (char)icon;
    
    // len and len2 get the same total and are written before the fields, so every field must
    // already be counted at this point.
    hdr.len2 = tot_len; hdr.len = tot_len; hdr.hc = hc;
    hdr.write(dos);
    
    // Fields are written in the same order, and under the same emptiness tests, as they were
    // counted above.
    if (login.length() != 0) {
      HLProtocol.debug("sending login");
      login_hdr.write(dos);
    }
    if (password.length() != 0) {
      HLProtocol.debug("sending password");
      pass_hdr.write(dos);
    }
    if (nick.length() != 0) {
      HLProtocol.debug("sending nick");
      nick_hdr.write(dos);
    }
    icon_hdr.write(dos);
    
    // The task is registered before the bytes are queued, so the reply's dispatcher can find it.
    createTask(trans, hdr.type);
    
    writer.write(bos.toByteArray());
    
    // now wait for reply:
    Task t = getTask(trans);
    CommonDataType cdt = t.getCDT();
    HLProtocol.debug("cdt.get for login...");
    // Blocks until a dispatcher answers, or until run aborts the task after a read failure or
    // timeout.
    Object o = cdt.get();
    HLProtocol.debug("cdt.get for login returned.");
    // The task is removed before the result is checked, so a failed login leaves no pending entry.
    disposeTask(trans);
    // status 1: error
    if (cdt.getCDTStatus() == CommonDataType.D_ABORTED) {
      throw new FailedLoginException(cdt.getCDTError());
    }
    
    // Any other exception object stored as the result is rethrown with its own type.
    if (o != null) {
      if (o instanceof HLException) {
        throw (HLException)o;
      }
      if (o instanceof IOException) {
        throw (IOException)o;
      }
    }
  }
  
  /** Close connection and shutdown event_getter and writer threads*/
  public void close() throws IOException {
    // Does nothing once socket is null, so repeated calls and the call from finalize are harmless.
    if (socket != null) {
      socket.close();
      if (event_getter != null) {
        // after a read failure the event getter closes the connection itself: its loop ends
        // once connected is false
        if (event_getter != Thread.currentThread()) event_getter.stop();
        event_getter = null;
      }
      // The writer is stopped after the socket is closed.
      if (writer != null) {
        writer.stop();
        writer = null;
      }
      socket = null;
      connected = false;
      // Resetting the counters lets a later connect start again from transaction 1 with zeroed
      // transfer statistics.
      hx_trans  = 1;
      bytes_read  = 0;
      previous_bytes_read = 0; 
      bytes_sec  = 0;
      previous_time_millis = 0;	
    }
  }
  
  /** Add an event handler to the receiver. Every event handler added 
   *will be notified about events/exceptions, e.g. disconnection.
   *@see HLEventReceiver */
  public synchronized void addHLEventHandler(HLEventHandler h) {
    hle.addElement(h);
  }
  
  /** Remove an event handler.
   *@see HLEventReceiver
   *@see addHLEventHandler */
  public synchronized void removeHLEventHandler(HLEventHandler h) {
    hle.removeElement(h);
  }
  
  /** sets a cryptographer to en/decrypt plaintext. 
   *@see encrypt
   *@see decrypt
   */
  public synchronized void setCryptographer(Cryptographer c) {
    // Takes effect on the next encrypt or decrypt call; setting null turns the wrapping off.
    cryptographer = c;
  }
  
  /** sets key to en/decrypt plaintext with.
   *@see encrypt
   *@see decrypt
   */
  public void setCryptoKey(String key) {
    cryptoKey = key;
  }
  
  /** encrypts plaintext.
   *@see setCryptographer 
   *@see setCryptoKey
   */
  String encrypt(String t) {
    // With a cryptographer set, the ciphertext is wrapped as CRYPTO:[...] so that decrypt on the
    // other side can recognise it.
    if (cryptographer != null) {
      return "CRYPTO:["+cryptographer.encrypt(cryptoKey, t)+"]";
    } else {
      return t;
    }
  }
  
  /** decrypts plaintext.
   *@see setCryptographer 
   *@see setCryptoKey
   */
  String decrypt(String t) {
    // Only text with the CRYPTO:[ prefix is treated as encrypted. The 8 prefix characters and the
    // last character are stripped, so "CRYPTO:[xyz]" passes "xyz" to the cryptographer. Without a
    // cryptographer, a fixed placeholder replaces the text.
    if (t.startsWith("CRYPTO:[")) {
      if (cryptographer != null) {
        return cryptographer.decrypt(cryptoKey,
	  t.substring(8, t.length()-1));
      } else {
        return "<encrypted communication>";
      }
    } else {
      return t;
    }
  }
  
  /** return connection status */
  public synchronized boolean isConnected() {
    return connected;
  }
  
  /** request download from server */
  public synchronized int requestFile(String path, File local, Meterable meter) 
    throws IOException {
		
      
    // Builds a file-get request from the remote path and the sizes of any existing local file,
    // queues it, and registers a task and a Transfer. It returns the id without waiting.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_data_hdr dh, dh3;
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    dh = hlp.new hx_data_hdr(); dh3 = hlp.new hx_data_hdr();
    
    h.type = HLProtocol.HTLC_HDR_FILE_GET;
    h.trans = hx_trans++; 
    h.flag = 0;	
    
    dh.type = HLProtocol.HTLC_DATA_FILE;
    // The name is the text after the last separator; with no separator, lastIndexOf gives -1 and
    // the whole path is used. For example "a:b:c.txt" gives "c.txt" with directory "a:b:".
    String file = path.substring(path.lastIndexOf(dir_seperator)+1);
    dh.data = file.getBytes();
    
    HLProtocol.debug("file: "+file);
    HLProtocol.debug("path: "+path);
    
    // Only a path with a directory part adds the directory field, giving three fields instead of
    // two.
    if (!file.equals(path)) {
      HLProtocol.hx_data_hdr dh2 = path_to_hldir(path.substring(0, path.lastIndexOf(dir_seperator)+1), true);
      // 88 is 2 header bytes plus three 4-byte field headers plus the 74-byte RFLT block; the
      // two-field branch drops one field header and the directory, giving 84.
      h.len = h.len2 = 88 + dh2.data.length + dh.data.length;
      h.hc = 3;
      h.write(dos);
      dh.write(dos);
      dh2.write(dos);
    } else {
      h.len = h.len2 = 84 + dh.data.length;
      h.hc = 2;
      h.write(dos);
      dh.write(dos);
    }
    
    dh3.type = HLProtocol.HTLC_DATA_RFLT;
    // 74 data bytes, as counted in h.len; fork sizes go at 50 and 66
    byte [] b = new byte[74];
    dh3.data = b;
    
    byte ds[], rs[];
    // When the local file exists, its data length and resource size go into the RFLT block;
    // otherwise both are 0.
    if (local.exists()) {
      ds = HLProtocol.int_to_byte_array((int)local.length());
      try {
        // If the resource size cannot be read, it is sent as 0 instead of failing the request.
        ResourceInputStream ris = new ResourceInputStream(local);
        rs = HLProtocol.int_to_byte_array(ris.available());
        ris.close();
      } catch (IOException e) {
        rs = HLProtocol.int_to_byte_array(0);
      }
    } else {
      ds = HLProtocol.int_to_byte_array(0);
      rs = HLProtocol.int_to_byte_array(0);
    }
    
    HLProtocol.debug(""+HLProtocol.byte_array_to_int(ds));
    HLProtocol.debug(""+HLProtocol.byte_array_to_int(rs));
    // The data size is copied to offset 50 and the resource size to offset 66, 4 bytes each,
    // inside the zero-filled block.
    System.arraycopy(ds, 0, dh3.data, 50, 4);
    System.arraycopy(rs, 0, dh3.data, 66, 4);	
    
    dh3.write(dos);
    
    writer.write(bos.toByteArray());
    
    createTask(h.trans, h.type);
    
    // The record keeps the paths, the local data length and the caller's meter. disposeTask calls
    // stop on that meter, so it must not be null.
    Transfer tx = new Transfer();
    tx.local = local.getPath();
    tx.remote = path;
    tx.local_data_size  	= (int)local.length();
    tx.local_rsrc_size 	= 0;	
    tx.remote_data_size = 0;
    tx.remote_rsrc_size = 0;
    tx.meter = meter;
    
    createTransfer(h.trans, tx);
    
    HLProtocol.debug("sent HDR_FILE_GET");
    // The caller passes this id to waitFor to get the reply.
    return h.trans;
  }
  
  public synchronized int requestFileList(String path) 
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.debug("getFileList:"); 
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh;
    
    HLProtocol.debug("task["+hx_trans+"]: get file list: "+path);
    
    h.type = HLProtocol.HTLC_HDR_FILE_LIST;
    h.trans = hx_trans++; 
    h.flag = 0;	
    
    // Passing false adds a trailing empty component to the directory field.
    dh = path_to_hldir(path, false);				
    
    // 4 + 2 counts the 2 header bytes and the one field header. For example, "Uploads" makes
    // path_to_hldir count 2 + 10 + 3 = 15.
    h.len = h.len2 = 4 + 2 + dh.data.length;
    h.hc = 1;
    h.write(dos);
    dh.write(dos);
    
    writer.write(bos.toByteArray());
    HLProtocol.debug("getFileList.");
    
    createTask(h.trans, h.type);
    
    return h.trans;
  }
  
  public synchronized int requestUserList() 
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);		
    HLProtocol.hx_hdr h = hlp.new hx_hdr();				
    h.type = HLProtocol.HTLC_HDR_USER_LIST;
    h.trans = hx_trans++; 
    h.flag = 0;	
    // A length of 2 with hc 0 means a bare header with no fields; requestNews sends the same
    // shape.
    h.len2 = 2;
    h.len = h.len2;
    h.hc = 0;
    h.write(dos);
    writer.write(bos.toByteArray());				
    
    createTask(h.trans, h.type);
    
    return h.trans;
  }
  
  
  public synchronized int requestNews()
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);		
    HLProtocol.hx_hdr h = hlp.new hx_hdr();				
    h.type = HLProtocol.HTLC_HDR_NEWS_GET;
    h.trans = hx_trans++; 
    h.flag = 0;	
    h.len2 = 2;
    h.len = h.len2;
    h.hc = 0;
    h.write(dos);
    writer.write(bos.toByteArray());				
    
    createTask(h.trans, h.type);
    
    return h.trans;		
  }
  
  public synchronized int requestUserInfo(int sock)
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);		
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
    h.type = HLProtocol.HTLC_HDR_USER_GETINFO;
    h.trans = hx_trans++; 
    h.flag = 0;	
    // 10 is 2 header bytes plus a 4-byte field header plus the 4-byte socket number.
    h.len2 = 10;
    h.len = h.len2;
    h.hc = 1;
    dh.type = HLProtocol.HTLC_DATA_SOCKET;
    dh.data = HLProtocol.int_to_byte_array(sock);
    h.write(dos);
    dh.write(dos);
    writer.write(bos.toByteArray());				
    
    createTask(h.trans, h.type);
    
    return h.trans;		
  }
  
  /** returns a filelist for the given path. */
  public HLProtocol.hx_filelist_hdr[] getFileList(String path)
    throws IOException, HLException {
      
    // Blocking form of requestFileList. A null result becomes an empty array, and a result of any
    // other type fails the cast.
    int trans = requestFileList(path);
    Object o = waitFor(trans);
    if (o != null) return (HLProtocol.hx_filelist_hdr[])o;
    else return new HLProtocol.hx_filelist_hdr[0];
  }
  
  /** returns all users in server. */
  public HLProtocol.hx_userlist_hdr[] getUserList() 
    throws IOException, HLException {
      
    // Blocking form of requestUserList; a null result becomes an empty array rather than null.
    int trans = requestUserList();
    Object o = waitFor(trans);
    if (o != null) return (HLProtocol.hx_userlist_hdr[])o;
    else return new HLProtocol.hx_userlist_hdr[0];
  }
  
  
  public String getNews()
    throws IOException, HLException {
    // Blocking form of requestNews; a null result becomes an empty string.
    int trans = requestNews();
    Object o = waitFor(trans);
    if (o != null) return (String)o;
    else return "";
  }
  
  public String getUserInfo(int sock)
    throws IOException, HLException {
    // Blocking form of requestUserInfo for the user with the given socket number; a null result
    // becomes an empty string.
    int trans = requestUserInfo(sock);
    Object o = waitFor(trans);
    if (o != null) return (String)o;
    else return "";
  }
  
  
  /** send a file to the server */
  public synchronized int sendFile(File local, String remotePath, 
    Meterable meter) throws IOException {
    // Builds a file-put request with the local file's data and resource sizes, registers the task
    // and Transfer, and only then queues the bytes. It returns the id without waiting.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_data_hdr dh, dh3;
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    dh = hlp.new hx_data_hdr(); dh3 = hlp.new hx_data_hdr();
    
    HLProtocol.debug("HLClientConnection.sendFile: local file = "+local.toString()+", remote path = "+remotePath);
    
    h.type = HLProtocol.HTLC_HDR_FILE_PUT;
    h.trans = hx_trans++; 
    h.flag = 0;	
    
    dh.type = HLProtocol.HTLC_DATA_FILE;
    // The name is the local path after its last "/", independent of dir_seperator.
    String file = local.toString().substring(local.toString().lastIndexOf("/")+1);
    dh.data = file.getBytes();
    
    HLProtocol.debug("file: "+file);
    HLProtocol.debug("remotePath: "+remotePath);
    
    // When remotePath differs from the file name, a directory field is added. It is built from the
    // whole remotePath with a trailing empty component, and tmp only feeds the debug line.
    if (!file.equals(remotePath)) {
      String tmp = (remotePath+dir_seperator+local.getName()).substring(0, remotePath.lastIndexOf(dir_seperator)+1);
      HLProtocol.debug("doing path_to_hldir on "+tmp);
      HLProtocol.hx_data_hdr dh2 = path_to_hldir(remotePath, false);
      // 88 and 84 count the same header, field headers and 74-byte RFLT block as in requestFile.
      h.len = h.len2 = 88 + dh2.data.length + dh.data.length; 
      h.hc = 3;
      h.write(dos);
      dh.write(dos);
      dh2.write(dos);
    } else {
      h.len = h.len2 = 84 + dh.data.length;
      h.hc = 2;
      h.write(dos);
      dh.write(dos);
    }
    
    
    dh3.type = HLProtocol.HTLC_DATA_RFLT;
    // 74 data bytes, as counted in h.len; fork sizes go at 50 and 66
    byte [] b = new byte[74];
    
    // A missing or unreadable resource part counts as size 0.
    int rsrc_size;
    try {
      ResourceInputStream ris = new ResourceInputStream(local);
      rsrc_size = ris.available();
      ris.close();
    } catch (IOException e) {
      rsrc_size = 0;
    }
    
    
    HLProtocol.debug("resource size = "+rsrc_size);
    
    int data_size; 
    // A local file that does not exist reports a data size of 0.
    if (local.exists()) {
      data_size = (int) local.length();
    } else {
      data_size = 0;
    }
    
    dh3.data = b;
    
    byte ds[] = HLProtocol.int_to_byte_array(data_size);
    byte rs[] = HLProtocol.int_to_byte_array(rsrc_size);
    
    HLProtocol.debug(""+ds);
    HLProtocol.debug(""+rs);
    // Same layout as in requestFile: the data size at offset 50 and the resource size at offset
    // 66.
    System.arraycopy(ds, 0, dh3.data, 50, 4);
    System.arraycopy(rs, 0, dh3.data, 66, 4);
    
    dh3.write(dos);
    
    dos.flush();
    
    // The task and Transfer exist before the request is queued, so the reply handling finds both.
    // Unlike requestFile, the local resource size is recorded here.
    createTask(h.trans, h.type);
    
    Transfer tx = new Transfer();
    tx.local 				= local.getPath();
    tx.remote 				= remotePath;
    tx.local_data_size 		= (int)local.length();
    tx.local_rsrc_size 		= rsrc_size;	
    tx.remote_rsrc_size 	= 0;
    tx.remote_data_size 	= 0;
    tx.meter 				= meter;
    
    createTransfer(h.trans, tx);
    
    writer.write(bos.toByteArray());
    HLProtocol.debug("sent HDR_FILE_PUT");
    
    return h.trans;		
  }
  
  
  /** send a file delete notice to the server */
  public synchronized int sendFileDelete(String path) 
    throws IOException {
    // Sends a file-delete request built from the name after the last ":" and the directory before
    // it, and returns the id without waiting.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_data_hdr dh;
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    dh = hlp.new hx_data_hdr(); 
    
    HLProtocol.debug("HLClientConnection.sendFileDelete: file = "+path);
    
    h.type = HLProtocol.HTLC_HDR_FILE_DELETE;
    h.trans = hx_trans++; 
    h.flag = 0;	
    
    dh.type = HLProtocol.HTLC_DATA_FILE;
    // Splits on a literal ":" rather than dir_seperator. For example, "a:b:c" gives file "c" and
    // path "a:b:".
    String file = path.substring(path.lastIndexOf(":")+1);	
    path = path.substring(0,path.length()-file.length());
    dh.data = file.getBytes();
    
    HLProtocol.debug("file: "+file);
    HLProtocol.debug("path: "+path);	
    
    // The name has already been removed from path, so the two are equal only when both are empty.
    // Input "c" gives path "" and still takes the two-field branch.
    if (!file.equals(path)) {
      HLProtocol.hx_data_hdr dh2 = path_to_hldir(path, true);
      // 4 + 6 counts the 2 header bytes and two 4-byte field headers; the single-field branch
      // counts 4 + 2.
      h.len = h.len2 = 4 + 6 + dh2.data.length + dh.data.length; 
      h.hc = 2;
      h.write(dos);
      dh.write(dos);
      dh2.write(dos);	
    } else {
      h.len = h.len2 = 4 + 2 + dh.data.length;
      h.hc = 1;
      h.write(dos);
      dh.write(dos);
    }
    
    createTask(h.trans, h.type);
    
    writer.write(bos.toByteArray());
    HLProtocol.debug("sent HDR_FILE_DELETE");
    
    return h.trans;		
  }
  
  /** make a directory on the server */
  public synchronized int sendDirectoryCreate(String path) 
    throws IOException {
    // Same packet layout as sendFileDelete, but with the directory-create header type; the last
    // component names the new directory.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_data_hdr dh;
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    dh = hlp.new hx_data_hdr(); 
    
    HLProtocol.debug("HLClientConnection.sendDirectoryCreate: dir = "+path);
    
    h.type = HLProtocol.HTLC_HDR_DIR_CREATE;
    h.trans = hx_trans++; 
    h.flag = 0;	
    
    dh.type = HLProtocol.HTLC_DATA_FILE;
    String file = path.substring(path.lastIndexOf(":")+1);	
    path = path.substring(0,path.length()-file.length());
    dh.data = file.getBytes();
    
    HLProtocol.debug("file: "+file);
    HLProtocol.debug("path: "+path);	
    
    if (!file.equals(path)) {
      HLProtocol.hx_data_hdr dh2 = path_to_hldir(path, true);
      h.len = h.len2 = 4 + 6 + dh2.data.length + dh.data.length; 
      h.hc = 2;
      h.write(dos);
      dh.write(dos);
      dh2.write(dos);	
    } else {
      h.len = h.len2 = 4 + 2 + dh.data.length;
      h.hc = 1;
      h.write(dos);
      dh.write(dos);
    }
    
    createTask(h.trans, h.type);
    
    writer.write(bos.toByteArray());
    HLProtocol.debug("sent HDR_DIR_CREATE");
    
    return h.trans;		
  }
  
  /** send user change to server */
  public synchronized int sendUserChange(String nick, int icon)
    throws IOException {
    // Changes the nick and icon on the server by sending an icon field followed by a nick field.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
    HLProtocol.hx_data_hdr dh2 = hlp.new hx_data_hdr();
    
    HLProtocol.debug("task["+hx_trans+"]: send user change");
    
    h.type = HLProtocol.HTLC_HDR_USER_CHANGE;
    h.trans = hx_trans++; 
    h.flag = 0;	
    h.hc = 2;
    dh.type = HLProtocol.HTLC_DATA_ICON;
    dh.data = HLProtocol.char_to_byte_array((char)icon);
    dh2.type = HLProtocol.HTLC_DATA_NICK;
    dh2.data = nick.getBytes();
    // 12 counts the 2 header bytes, two 4-byte field headers and the 2 icon bytes; the nick bytes
    // are added on top.
    h.len = h.len2 = 12 + dh2.data.length;
    h.write(dos);
    dh.write(dos);
    dh2.write(dos);		
    writer.write(bos.toByteArray());
    
    createTask(h.trans, h.type);
    return h.trans;
  }
  
  
  /** send chat text to default Hotline channel */
  public synchronized int sendChat(String s) throws IOException {
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
    
    HLProtocol.debug("task["+hx_trans+"]: send chat");
    
    // Encryption happens before the byte length is taken, so len covers the wrapped CRYPTO:[...]
    // text.
    s = encrypt(s);
    
    h.type = HLProtocol.HTLC_HDR_CHAT;
    h.trans = hx_trans++; 
    h.flag = 0;
    h.hc = 1;
    dh.type = HLProtocol.HTLC_DATA_CHAT;
    dh.data = s.getBytes();
    h.len = h.len2 = 4 + 2 + dh.data.length;
    h.write(dos);
    dh.write(dos);
    writer.write(bos.toByteArray());
    
    createTask(h.trans, h.type);
    return h.trans;
  }
  
  
  /** send chat action to default Hotline channel */
  public synchronized int sendChatAction(String s) 
    throws IOException {
    // Uses the same header type as sendChat, adding an option field with value 1 before the chat
    // text.
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);		
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
    HLProtocol.hx_data_hdr dh2 = hlp.new hx_data_hdr();
    
    HLProtocol.debug("task["+hx_trans+"]: send chat action");
    
    s = encrypt(s);
    
    h.type = HLProtocol.HTLC_HDR_CHAT;
    h.trans = hx_trans++; 
    h.flag = 0;
    h.hc = 2;
    dh.type = HLProtocol.HTLC_DATA_OPTION;
    dh.data = HLProtocol.short_to_byte_array((short)1);
    dh2.type = HLProtocol.HTLC_DATA_CHAT;
    dh2.data = s.getBytes();
    // 12 counts the 2 header bytes, two field headers and the 2-byte option value.
    h.len = h.len2 = 12 + dh2.data.length;
    h.write(dos);
    dh.write(dos);
    dh2.write(dos);			
    writer.write(bos.toByteArray());
    
    createTask(h.trans, h.type);
    return h.trans;
  }
  
  
  
  /** post something to the server news */
  public synchronized int sendNewsPost(String s) 
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
    
    // News text goes through encrypt just like chat and private messages.
    s = encrypt(s);
    
    h.type = HLProtocol.HTLC_HDR_NEWS_POST;
    h.trans = hx_trans++; 
    h.flag = 0;
    h.hc = 1;
    dh.type = HLProtocol.HTLC_DATA_NEWS_POST;
    dh.data = s.getBytes();
    h.len = h.len2 = 4 + 2 + dh.data.length;
    h.write(dos);
    dh.write(dos);
    writer.write(bos.toByteArray());
    
    createTask(h.trans, h.type);
    return h.trans;
  }
  
  
  
  /** message user
   @param sock	user id.
   @param s		text to send.	*/
  public synchronized int sendMessage(int sock, String s) 
    throws IOException {
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
    HLProtocol.hx_data_hdr dh2 = hlp.new hx_data_hdr();
    
    s = encrypt(s);
    
    h.type = HLProtocol.HTLC_HDR_MSG;
    h.trans = hx_trans++; 
    h.flag = 0;
    h.hc = 2;
    dh.type = HLProtocol.HTLC_DATA_SOCKET;
    dh.data = HLProtocol.int_to_byte_array(sock);
    dh2.type = HLProtocol.HTLC_DATA_MSG;
    dh2.data = s.getBytes();
    // 4 + 10 counts two field headers, the 2 header bytes and the 4-byte socket number.
    h.len = h.len2 = 4 + 10 + dh2.data.length;
    h.write(dos);
    dh.write(dos);
    dh2.write(dos);			
    writer.write(bos.toByteArray());
    
    createTask(h.trans, h.type);
    return h.trans;
  }
  
  
  public synchronized int sendKick(int sock) 
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);						
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
    
    HLProtocol.debug("task["+hx_trans+"]: kick");
    
    h.type = HLProtocol.HTLC_HDR_USER_KICK;
    h.trans = hx_trans++; 
    h.flag = 0;
    // 4 + 6 is 2 header bytes, one field header and the 4-byte socket number.
    h.len2 = 4 + 6;
    h.len = h.len2;
    h.hc = 1;
    dh.type = HLProtocol.HTLC_DATA_SOCKET;
    dh.data = HLProtocol.int_to_byte_array(sock);
    h.write(dos);
    dh.write(dos);
    writer.write(bos.toByteArray());
    
    createTask(h.trans, h.type);
    return h.trans;
  }
  
  
  
  
  public synchronized int sendKickBan(int sock) 
    throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream(22);
    DataOutputStream dos = new DataOutputStream(bos);						
    HLProtocol.hx_hdr h = hlp.new hx_hdr();
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr();
    HLProtocol.hx_data_hdr dh2 = hlp.new hx_data_hdr();
    
    h.type = HLProtocol.HTLC_HDR_USER_KICK;
    h.trans = hx_trans++; 
    h.flag = 0;
    // 16 counts 2 header bytes, the ban field (4 + 2) and the socket field (4 + 4).
    h.len2 = 16;
    h.len = h.len2;
    h.hc = 2;
    // ban option
    dh.type = HLProtocol.HTLC_DATA_BAN;
    dh.data = HLProtocol.short_to_byte_array((short)1);
    dh2.type = HLProtocol.HTLC_DATA_SOCKET;
    dh2.data = HLProtocol.int_to_byte_array(sock);
    h.write(dos);
    dh.write(dos);
    dh2.write(dos);	
    writer.write(bos.toByteArray());
    
    createTask(h.trans, h.type);
    return h.trans;
  } 
  
  
  /** wait for a task to complete.
   *@exception IOException thrown on read data failure
   *@exception HLException misc exception
   */
  public Object waitFor(int id) throws HLException, IOException {
    // Fails at once when not connected. Otherwise the id must be one a request method returned and
    // not yet waited on, since disposeTask removes it.
    if (connected == true) {	
      Task t = getTask(id);
      CommonDataType cdt = t.getCDT();
      // Blocks until a dispatcher or run's failure handling puts a value into this task's
      // container.
      cdt.get(); // blocking
      // Disposal also stops and drops any Transfer with this id, so each id can be waited on only
      // once.
      disposeTask(id);
      // Exceptions stored as the result are rethrown with their own type. Unlike login, an aborted
      // status is not checked separately here.
      Object o2 = cdt.retrieve();
      if (o2 != null) {
        if (o2 instanceof HLException) {
          throw (HLException)o2;
        }
        if (o2 instanceof IOException) {
          throw (IOException)o2;
        }
      }
      return o2;
    } else {
      throw new IOException("not connected.");
    }
  }
  
  
  public InetAddress getHost() { return host; }
  public int getPort() { return port; }
  
  public void run() {
    // Reader loop. It reads one header and its body, then hands them to a new Dispatcher thread.
    // On timeout or read failure it aborts every pending task and closes the connection.
    boolean disconnect = false;
    long difference = 0;
    
    // shared by the dispatchers of received messages (status 0: wait):
    CommonDataType cdt = new CommonDataType();
    cdt.setCDTStatus(CommonDataType.D_READY);
    // close sets connected to false, which ends this loop.
    while (connected == true) {
      try {				
        if (input != null) {
          HLProtocol.debug("event_getter: reading hx_hdr");
          /* len contains total data
           size of hx_hdr - wasted header */
          HLProtocol.hx_hdr h = hlp.new hx_hdr(input);       
          
          // Removes the 2 bytes that len counts but that do not belong to the body; for example,
          // len 12 leaves 10 body bytes.
          if (h.len >= 2)
            h.len = h.len-2;
          // A negative length is treated as a read failure, so it goes through the IOException
          // handling below.
          if (h.len < 0)
            throw new IOException("invalid header length: "+h.len);
          previous_bytes_read = bytes_read;
          bytes_read += h.len;
          byte [] buf = readBody(input, h.len);
          DataInputStream din = new DataInputStream(new ByteArrayInputStream(buf));
          
          // The receive time is recorded only after a whole packet has been read.
          previous_time_millis = System.currentTimeMillis();
          HLProtocol.debug("event_getter: received hx_hdr; tasks: "+tasks.toString());
          
          // Each packet gets its own Dispatcher thread, and all of them share cdt, so handlers may
          // run at the same time.
          Thread dispatcher = new Thread(new Dispatcher(this, h, din, cdt));
          dispatcher.start();
          
        }
        long now = System.currentTimeMillis();
        difference = now - previous_time_millis;
        // A previous_time_millis of 0 means nothing has been received yet, so no timeout is
        // checked.
        if ((previous_time_millis != 0) && difference > TIMEOUT) {
          HLProtocol.debug("dropping slow server "+host.toString()+"! timeout: "+(difference/ONE_SECOND)+")");	
          throw new HostTimedOutException("dropped slow server; timeout: "+(difference/ONE_SECOND)+"");
        }
        HLProtocol.debug("event_getter: yielding");					
        Thread.yield();
        
      } catch (HostTimedOutException e) {
        HLProtocol.debug("event_getter.run: HostTimedOutException: "+e);
        // Marks the shared container as aborted and starts a Dispatcher with no header to report
        // it.
        cdt.setCDTStatus(CommonDataType.D_ABORTED);
        Thread dispatcher = new Thread(new Dispatcher(this, null, null, cdt));						
        dispatcher.start();
        
        // let all blocked calls throw a HLException:
        Enumeration k = tasks.keys();
        
        Task t;
        // Every pending task gets the aborted status, the message and the exception, so that
        // blocked login and waitFor calls return.
        while (k.hasMoreElements()) {
          t = getTask(((Integer)k.nextElement()).intValue());
          cdt = t.getCDT();
          synchronized (cdt) {
            cdt.setCDTStatus(CommonDataType.D_ABORTED);
            cdt.setCDTError(e.getMessage());
            // this will notify above:
            cdt.putFinal(e);
          }
        }
        disconnect = true;
        
      } catch(IOException e) {
        // Handlers hear about the disconnect before the pending tasks are aborted.
        for (int ev = 0; ev < hle.size(); ev++) {
          ((HLEventHandler)hle.elementAt(ev))
            .handleDisconnect(e.toString());
        }
        
        HLProtocol.debug("IO exception in event getter:"+e);
        cdt.setCDTStatus(CommonDataType.D_ABORTED);
        Thread dispatcher = new Thread(new Dispatcher(this, null, null, cdt));						
        dispatcher.start();
        
        // let all blocked calls throw an IOException:
        Enumeration k = tasks.keys();
        
        // Same abort path as on timeout, except that the error text is prefixed with "read
        // failure: ".
        Task t;
        while (k.hasMoreElements()) {
          t = getTask(((Integer)k.nextElement()).intValue());
          cdt = t.getCDT();
          synchronized (cdt) {
            cdt.setCDTStatus(CommonDataType.D_ABORTED);
            cdt.setCDTError("read failure: "+e.getMessage());
            // this will notify above:
            cdt.putFinal(e);
          }
        }
        disconnect = true;
      } finally {
        try {
          // Closes only after a failure while still connected. close sets connected to false,
          // which ends the loop, and it skips stopping this thread because it is the caller.
          if ((connected == true) && (disconnect == true)) close();
        } catch (IOException e2) {}
      }
    }
  }
  
  protected void finalize() {
    try {
      // Closes the socket and stops the threads if the object is garbage collected while still
      // open.
      close();
    } catch (IOException e) {
    }
  }
  
  /**
   * Reports the host and state; while connected it adds the seconds since the last received packet
   * and the pending tasks.
   */
  public synchronized String toString() {
    long now = System.currentTimeMillis();
    long difference = now - previous_time_millis;
    String s = "";
    if (host != null) {
      s+=host.toString();
      s+=connected ? " [connected]":" [disconnected]";
      if (connected) {
        s+=" last transmission: "+(difference/ONE_SECOND)+"";
        s+=" tasks: "+tasks;
      }
    } else {	
      s+=" no host";
    }
    return s;
  }
  
  synchronized void createTask(int trans, int type) {
    HLProtocol.debug("created task ["+trans+"] (type "+type+")");
    // Each task gets a fresh container; an existing task with the same id is replaced.
    CommonDataType cdt = new CommonDataType();
    Task tsk = new Task(type, cdt);
    tasks.put(new Integer(trans), tsk);
  }
  
  synchronized void disposeTask(int trans) {
    HLProtocol.debug("disposed task ["+trans+"]");
    // A Transfer with the same id has its meter stopped and is removed together with the task.
    Transfer xf = getTransfer(trans);
    if (xf != null) {
      xf.meter.stop();
      disposeTransfer(trans);
    }
    tasks.remove(new Integer(trans));
  }
  
  synchronized Task getTask(int trans) {
    return (Task)tasks.get(new Integer(trans));
  }
  
  synchronized void createTransfer(int trans, Transfer tx) {
    transfers.put(new Integer(trans), tx);
  }
  
  synchronized void disposeTransfer(int trans) {
    transfers.remove(new Integer(trans));
  }
  
  synchronized Transfer getTransfer(int trans) {
    return (Transfer)transfers.get(new Integer(trans));
  }
  
  /* reads len bytes, growing the buffer only as data actually arrives */
  private static byte[] readBody(DataInputStream in, int len) throws IOException {
    // Reads in chunks of at most 8192 bytes, so 20000 bytes arrive as 8192, 8192 and 3616.
    // Starting with a capacity of at most 8192 keeps a large announced length from being allocated
    // before the data arrives. A length of 0 returns an empty array, and an early end of stream
    // throws EOFException.
    byte[] chunk = new byte[8192];
    ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(len, chunk.length));
    int remaining = len;
    while (remaining > 0) {
      int n = Math.min(chunk.length, remaining);
      in.readFully(chunk, 0, n);
      body.write(chunk, 0, n);
      remaining -= n;
    }
    return body.toByteArray();
  }
  
  /**
   * Encodes a separator path as a directory field: a 2-byte count followed by one entry per
   * component, with a trailing empty entry when is_file is false.
   */
  private HLProtocol.hx_data_hdr path_to_hldir(String path, boolean is_file) throws IOException {
    HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(); 
    
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    String f;
    StringBuffer hl_path = new StringBuffer(path); 
    
    // StringTokenizer treats every character of dir_seperator as a delimiter and skips empty
    // tokens, so "a::b:" yields "a" and "b".
    StringTokenizer st = new StringTokenizer(path, dir_seperator);
    HLProtocol.hx_file_hdr fh;
    int tot_len = 2;
    short dc = 0;
    // Writes a placeholder for the component count, which is patched after the loop.
    dos.writeShort(dc);
    
    while (st.hasMoreTokens()) {
      f = st.nextToken();
      fh = hlp.new hx_file_hdr();
      fh.enc = 0;
      fh.name = f.getBytes();
      // The length is cast to a byte, keeping only the low 8 bits; a 300-byte name records 44.
      fh.len = (byte)fh.name.length;
      tot_len += 3+fh.len;
      fh.write(dos);
      dc++;
    }
    
    // For listings, an empty trailing component is added and counted.
    if (!is_file) {
      fh = hlp.new hx_file_hdr();
      fh.enc = 0;
      fh.len = 0;
      fh.name = new byte[0];
      tot_len += 3+fh.len;
      fh.write(dos);
      dc++;
    }
    
    dos.flush();
    dh.type = HLProtocol.HTLC_DATA_DIR;
    // directory count goes into the leading short
    byte[] dh_buf = bos.toByteArray();
    // Only the low byte of the count goes into the second byte, and the first byte stays 0. For
    // example, "a:b" with is_file false gives a count of 3, stored as bytes 0 and 3.
    dh_buf[1] = (byte)dc;			
    dh.data	= dh_buf.clone();
    
    return dh;
  }
}
