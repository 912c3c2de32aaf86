/*
 * Opens a TCP socket to a tracker, by default on HTRK_TCPPORT, and downloads the server records it
 * lists. The constructors only resolve the host and open the socket. getServerList sends the
 * handshake and parses the reply, and close drops the socket and streams.
 */
package elvivio.hotline;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class HLTrackerConnection {
	
	Socket socket;
	DataOutputStream output;
	DataInputStream input;
	
	
	public HLTrackerConnection(String server)
		throws IOException
	{
		this(InetAddress.getByName(server), HLProtocol.HTRK_TCPPORT);
		
	}

	public HLTrackerConnection(InetAddress host)
		throws IOException
	{
		this(host, HLProtocol.HTRK_TCPPORT);
		
	}
	
	public HLTrackerConnection(String server, short port)
		throws IOException
	{
		this(InetAddress.getByName(server), port);
	}
	
	public HLTrackerConnection(InetAddress host, short port)
		throws IOException
	{
		socket = new Socket(host, port);
		output = new DataOutputStream(socket.getOutputStream());
		input = new DataInputStream(socket.getInputStream());
	}
	
	/*
	 * 	getServerList
	 *	
	 */
	public HLProtocol.hx_trkr_data[] getServerList()
		throws IOException
	{
		HLProtocol.hx_trkr_data[] servers = new HLProtocol.hx_trkr_data[0];
		
		HLProtocol hlp = new HLProtocol();
		int nservers;
		int total = 0;
		int i=0;
		
		// Both stream locks are held so a request and its whole reply are not interleaved with
		// another call on this connection.
		synchronized(output) {
		synchronized(input) {
			output.writeBytes(HLProtocol.HTRK_MAGIC);
			
			/* magic
			 */
			byte[] magic = new byte[HLProtocol.HTRK_MAGIC_LEN];
			// The reply's magic is consumed only to reach the header; its bytes are not compared.
			input.readFully(magic, 0, HLProtocol.HTRK_MAGIC_LEN);
			
			/* hdr
			 */
			HLProtocol.hx_trkr_hdr th = hlp.new hx_trkr_hdr(input);
			
			nservers = th.nservers & 0xFFFF; 
			servers = new HLProtocol.hx_trkr_data[nservers];
			total = th.pack & 0xFFFF;
			int pack = th.pack & 0xFFFF;
			
			// Records come in batches, each after a header, and total is the running index limit.
			// With nservers 5 and a first pack of 3, three records are read, a second header with
			// pack 2 raises total to 5, and the last two follow. A count of 0 returns an empty
			// array.
			while (nservers > 0) {
				while (i < total && i < servers.length) {
					servers[i++] = hlp.new hx_trkr_data(input);
					nservers--;
				}				
				
				if (nservers == 0) break;
				else {
					th = hlp.new hx_trkr_hdr(input);
					pack = th.pack & 0xFFFF;
				}

				total += pack;			
			}
		}} 
		
		
		
		return servers;
	}

	public void close()
	{
		try {
			socket.close();
		}
		catch (IOException e) {
			
		}
		socket = null;
		output = null;
		input = null;
	}
}
