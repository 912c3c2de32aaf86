/*
 * Holds the constants and record classes for a binary network protocol: ports, handshake strings,
 * transaction codes and field codes, plus classes that read and write fixed-layout big-endian
 * records through DataInputStream and DataOutputStream. The record classes are inner and
 * non-static, so callers create them through an HLProtocol instance, as in hlp.new
 * hx_trkr_hdr(input). hx_data_hdr reads one typed field from a stream, and hx_userlist_hdr and
 * hx_filelist_hdr re-parse the bytes of such a field. Static helpers split ints and shorts into
 * big-endian arrays, join them back and swap byte order.
 */
package elvivio.hotline;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HLProtocol {

	/**
	 * Ports are shorts, so they are passed straight to the short port parameters of
	 * HLTrackerConnection.
	 */
	static final short HTRK_TCPPORT		= 5498;
	static final short HTRK_UDPPORT		= 5499;
	static final short HTLS_TCPPORT		= 5500;
	static final short HTXF_TCPPORT		= 5501;
	/**
	 * Each _LEN is the char count of its string, and DataOutputStream.writeBytes sends one byte
	 * per char, so HTLC_MAGIC's 12 chars go out as 12 bytes.
	 */
	static final String HTLC_MAGIC		= "TRTPHOTL\0\1\0\2";
	static final short HTLC_MAGIC_LEN	= 12;
	static final String HTLS_MAGIC		= "TRTP\0\0\0\0";
	static final short HTLS_MAGIC_LEN	= 8;
	static final String HTRK_MAGIC		= "HTRK\0\1";
	static final short HTRK_MAGIC_LEN	= 6;
	static final String HTXF_MAGIC	= "HTXF";
	static final short HTXF_MAGIC_LEN = 4;
	static final int HTXF_MAGIC_INT = 1213487174;
	
	/*
	 *	Sizeof of protocol header types
	 */
	static final short SIZEOF_HX_HDR = 22;
	/**
	 * SIZEOF_HX_HDR, 22, matches hx_hdr: five 4-byte ints plus one 2-byte short.
	 */
	static final short SIZEOF_HX_PROTO_HDR = 20;
	/**
	 * 4 matches the 2-byte type and 2-byte length hx_data_hdr.write puts before its bytes, and 6
	 * matches the three 2-byte values of hx_short_hdr.write.
	 */
	static final short SIZEOF_HX_DATA_HDR = 4;
	static final short SIZEOF_HX_SHORT_HDR = 6;
	static final short SIZEOF_HX_LONG_HDR = 8;
	/**
	 * 24 equals that 4-byte data header plus the 20 fixed bytes hx_filelist_hdr.read_hx reads
	 * before the name; 12 equals it plus hx_userlist_hdr's four shorts.
	 */
	static final short SIZEOF_HX_FILELIST_HDR = 24;
	static final short SIZEOF_HX_USERLIST_HDR = 12;
	
	
	/*
	 *	Transaction types sent from client to server.
	 *
	 *	Tasks
	 *	-----
	 *
	 *	The grouped transactions are in a common dialog.
	 *	The numbers represent the C-O steps
	 *
	 *	Chat:
	 *		C-1) Send chat: HTLC_HDR_CHAT; data = HTLC_DATA_MSG
	 *		C-2) Chat options: HTLC_DATA_CHAT_OPT (opt does what?)
	 *	Msg
	 *		C-1) Send message: HTLC_HDR_MSG; data = HTLC_DATA_MSG
	 *	News
	 *		C-1) Get news: HTLC_HDR_NEWS_GET; params = void
	 *		C-2) Makes news post: HTLC_HDR_NEWS_POST; data = HTLC_DATA_NEWS_POST
	 *	Users
	 *		C-1) Get list: HTLC_HDR_USER_LIST; params = void
	 *		C-2/1/2) Set user info: HTLC_HDR_USER_CHANGE; data = HTLC_DATA_{NICK|ICON}
	 *		(O-1) Kick user: HTLC_HDR_USER_KICK; HTLC_DATA_BAN {t|nil}; data = HTLC_DATA_MSG
	 *	File
	 *		C-1) Get file list: HTLC_HDR_FILE_LIST; data = HTLC_DATA_NICK 
	 *		C-2) Get file: HTLC_HDR_FILE_GET; data = HTLC_DATA_FILE
	 *		C-3) Upload file: HTLC_HDR_FILE_PUT; data = HTLC_DATA_FILE
	 *		C-4) Make dir: HTLC_HDR_DIR_CREATE; data = HTLC_DATA_FILE, HTLC_DATA_DIR
	 *		C-5) Get file info : HTLC_HDR_FILE_GETINFO
	 *		(C-6) Delete file: HTLC_HDR_FILE_DELETE
	 *	Account
	 *		C-1) Modify account: HTLC_HDR_USER_CREATE
	 *		C-2) Get account: HTLC_HDR_USER_OPEN
	 */

	static final int HTLC_HDR_USER_CHANGE			= 304;				
	static final int HTLC_HDR_CHAT					= 105;
	static final int HTLC_HDR_LOGIN					= 107;
	static final int HTLC_HDR_MSG					= 108;
	static final int HTLC_HDR_NEWS_POST				= 103;
	static final int HTLC_HDR_USER_GETINFO			= 303;
	static final int HTLC_HDR_USER_KICK				= 110;
	static final int HTLC_HDR_FILE_LIST				= 200;
	static final int HTLC_HDR_USER_OPEN				= 352;
	static final int HTLC_HDR_USER_CREATE			= 350;
	static final int HTLC_HDR_FILE_GET				= 202;
	static final int HTLC_HDR_FILE_PUT				= 203;
	static final int HTLC_HDR_DIR_CREATE			= 205;
	static final int HTLC_HDR_FILE_GETINFO			= 206;
	static final int HTLC_HDR_USER_LIST				= 300;
	static final int HTLC_HDR_NEWS_GET				= 101;
	static final int HTLC_HDR_CHANGEFILEINFO		= 207;
	static final int HTLC_HDR_FILE_DELETE			= 204;
	static final int HTLC_HDR_MOVEFILE				= 208;
	static final int HTLC_HDR_PRIVCHAT_CREATE		= 112;
	static final int HTLC_HDR_PRIVCHAT_INVITE		= 113;
	static final int HTLC_HDR_PRIVCHAT_DECLINE		= 114;
	static final int HTLC_HDR_PRIVCHAT_ACCEPT		= 115;
	static final int HTLC_HDR_PRIVCHAT_CLOSE		= 116;
	static final int HTLC_HDR_PRIVCHAT_SUBJECT		= 120;


	/**
	 * Same value, 302, as HTLS_HDR_USER_LEAVE below, so both names match one code.
	 */
	static final int HTLS_HDR_USERDISCONNECT		= 302;

	
	
	/* HTLC data types
	 */
	static final short HTLC_DATA_ICON		= 104;
	/**
	 * CHAT, MSG and NEWS_POST share 101, and LISTDIR and DIR share 202, so a field code alone does
	 * not tell them apart; the transaction it travels in does.
	 */
	static final short HTLC_DATA_NICK		= 102;
	static final short HTLC_DATA_OPTION		= 109;
	static final short HTLC_DATA_LOGIN		= 105;
	static final short HTLC_DATA_PASSWORD	= 106;
	static final short HTLC_DATA_SOCKET		= 103;
	static final short HTLC_DATA_CHAT		= 101;
	static final short HTLC_DATA_MSG		= 101;
	static final short HTLC_DATA_NEWS_POST  = 101;
	static final short HTLC_DATA_LISTDIR	= 202;
	static final short HTLC_DATA_FILE		= 201;
	static final short HTLC_DATA_DIR		= 202;
	static final short HTLC_DATA_RFLT		= 203;
	static final short HTLC_DATA_XFERSIZE	= 108;
	static final short HTLC_DATA_BAN		= 113;
	static final short HTLC_DATA_CHAT_REF   = 114;
	static final short HTLC_DATA_CHAT_SUBJECT = 115;

	static final short HTLC_DATA_FILE_RENAME = 211;
	static final short HTLC_DATA_DIR_RENAME = 212;
	

	/**
	 * One typed field: a 2-byte type, a 2-byte unsigned length and that many bytes.
	 */
	public class hx_data_hdr {
		public short type;
		public byte[] data;
		
		public hx_data_hdr()
		{
		}

		public hx_data_hdr(DataInputStream din)
			throws IOException
		{
			read_hx(din);
		}
			
		void read_hx(DataInputStream din)
			throws IOException
		{
			type = din.readShort();
			// readChar gives an unsigned length from 0 to 65535, so a length with the top bit set
			// is not read as negative; readFully throws EOFException if the stream ends early.
			data = new byte[din.readChar()];
			din.readFully(data, 0, data.length);
		}
		
		public void write(DataOutputStream dos)
			throws IOException
		{
			// writeChar sends the low 16 bits, the two bytes readShort reads back; data must be
			// non-null, and a length over 65535 would keep only its low 16 bits.
			dos.writeChar(type);
			dos.writeChar(data.length);
			dos.write(data, 0, data.length);
			dos.flush();
		}
		
		/**
		 * The width comes from this field's data length: 2 reads a sign-extended short, 4 an int,
		 * both from the given stream; any other length returns 0 and reads nothing.
		 */
		int getint(DataInputStream input)
			throws IOException
		{
			if (data.length == 2) return input.readShort();
			else if (data.length == 4) return input.readInt();
			return 0;
		}
	}

	/**
	 * Re-parses an already read field's bytes as four shorts and then nlen nick bytes; its read_hx
	 * takes a hx_data_hdr, so it overloads the stream reader instead of replacing it, and data
	 * stays unset.
	 */
	public class hx_userlist_hdr extends hx_data_hdr {	
		
		public short sock; /* user ID */
		public short icon;
		public short clr;
		public short nlen;
		public byte[] nick;
		
		public hx_userlist_hdr()
		{
		}
		
		public hx_userlist_hdr(hx_data_hdr dh)
			throws IOException
		{
			read_hx(dh);
		}
		
		void read_hx(hx_data_hdr dh)
			throws IOException
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(dh.data);
			DataInputStream din = new DataInputStream(bin);
			
			sock = din.readShort();
			icon = din.readShort();
			clr = din.readShort();
			nlen = din.readShort();
			// Masking makes nlen unsigned, so 0xFFFF means 65535 bytes; a nick longer than the
			// bytes left throws EOFException.
			nick = new byte[nlen & 0xFFFF];
			din.readFully(nick, 0, nick.length);
			
			// The record keeps the field code of the field it was parsed from.
			type = dh.type;
		}	

		
	}
	
	public class hx_filelist_hdr extends hx_data_hdr {	
		
		public byte[] ftype = new byte[4];
		public byte[] fcreator = new byte[4];
		
		public int fsize;
		public int unknown;
		public int fnamelen;
		public byte[] fname;
		
		public hx_filelist_hdr(hx_data_hdr dh)
			throws IOException
		{
			read_hx(dh);
		}
		
		void read_hx(hx_data_hdr dh)
			throws IOException
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(dh.data);
			DataInputStream din = new DataInputStream(bin);
			
			din.read(ftype, 0, 4);
			din.read(fcreator, 0, 4);
			fsize = din.readInt();
			unknown = din.readInt();
			fnamelen = din.readInt();
			// available() on a ByteArrayInputStream is the exact count left, so a negative or
			// overlong name is rejected before allocation; with 30 bytes of data, 20 are read
			// above, leaving 10, so fnamelen 10 passes and 11 throws.
			if (fnamelen < 0 || fnamelen > din.available())
				throw new IOException("invalid file name length: " + fnamelen);
			fname = new byte[fnamelen];
			din.readFully(fname, 0, fnamelen);
			
			type = dh.type;
		}	

		
	}
	
	/**
	 * Fixed 22-byte transaction header; write emits fields in read_hx's order, len2 before len, so
	 * a header read and re-sent unchanged gives the same bytes.
	 */
	public class hx_hdr {
		public int type;
		public int trans;
		public int flag;
		public int len;
		public int len2;
		public short hc; // must be 1?
		
		public hx_hdr() { }
		
		public hx_hdr(DataInputStream din)
			throws IOException
		{
			read_hx(din);
		}
		
		public void read_hx(DataInputStream din)
			throws IOException
		{
			type = din.readInt();
			trans = din.readInt();
			flag = din.readInt();
			len2 = din.readInt();		// redundant?
			len = din.readInt();		// total size
			hc = din.readShort();
		}
		
		public void write(DataOutputStream dos)
			throws IOException
		{
			dos.writeInt(type);
			dos.writeInt(trans);
			dos.writeInt(flag);
			dos.writeInt(len2);
			dos.writeInt(len);
			dos.writeShort(hc);
			dos.flush();
		}
	}
	
	/**
	 * Written as four big-endian ints in field order, 16 bytes in all.
	 */
	public class hx_xf_hdr {
		public int magic;	// HTXF_MAGIC
		public int ref;
		public int type; 	// 0L
		public int len;
		
		public void write(DataOutputStream dos)
			throws IOException
		{
			dos.writeInt(magic);
			dos.writeInt(ref);
			dos.writeInt(type);
			dos.writeInt(len);
			dos.flush();
		}
	}
	
	/**
	 * len is written as set, not taken from name.length, so the caller keeps it equal to the
	 * name's length and within one byte.
	 */
	public class hx_file_hdr {
		public short enc;
		public byte len;
		public byte[] name;
		
		public void write(DataOutputStream dos)
			throws IOException
		{
			dos.writeShort(enc);
			dos.writeByte(len);
			dos.write(name, 0, name.length);
			dos.flush();
		}

	}
	
	/*	Structures used to communicate
	 * 	with the Server
	 */
	public class hx_short_hdr {
		/**
		 * Each int goes out through writeChar, which keeps its low 16 bits, so the record is 6
		 * bytes and values above 65535 wrap.
		 */
		public int type;
		public int len;
		public int num; // number of files???	(why?)
		
		public void write(DataOutputStream dos)
			throws IOException
		{
			dos.writeChar(type);
			dos.writeChar(len);
			dos.writeChar(num);
			dos.flush();
		}		
	}
	
	/*
	 *	Tracker streams to the client
	 */
	public class hx_trkr_hdr {
		/**
		 * Reads 8 bytes: 4 kept unparsed, the server count, and the count of records in the batch
		 * that follows; HLTrackerConnection reads one before each batch.
		 */
		public byte[] unknown;
		public short nservers;
		public short pack;
		
		public hx_trkr_hdr(DataInputStream din)
			throws IOException
		{
			read_hx(din);
		}
		
		void read_hx(DataInputStream din)
			throws IOException
		{
			unknown = new byte[4];
			din.readFully(unknown, 0, 4);
			nservers = din.readShort();
			pack = din.readShort();
		}
		
	}

	public class hx_trkr_data {
		
		public int address;
		public short port;
		public short nusers;
		public short unknown;
		public byte[] name;
		public byte[] desc;
		
		public hx_trkr_data() { }
		
		public hx_trkr_data(DataInputStream din)
			throws IOException
		{
			read_hx(din);
		}
		
		synchronized void read_hx(DataInputStream din)
			throws IOException
		{
			address = din.readInt();
			port = din.readShort();
			nusers = din.readShort();
			unknown = din.readShort();
			// Name and desc each have a one-byte unsigned length prefix, so each holds 0 to 255
			// bytes.
			name = new byte[din.readUnsignedByte()];
			din.readFully(name, 0, name.length);
			desc = new byte[din.readUnsignedByte()];
			din.readFully(desc, 0, desc.length);
		}
		
		public String getAddress()
		{
			// The int is split high byte first, and each char is 0 to 255, so casting to int
			// prints the number: 0x7F000001 becomes 127.0.0.1.
			char[] b = HLProtocol.int_to_char_array(address);
			
			return (int)b[0]+"."+(int)b[1]+"."+(int)b[2]+"."+(int)b[3];	
		}

	}
	
	
	/*
	 *	Transaction types sent from server to client
	 */
	
	static final int HTLS_HDR_USER_LEAVE			= 302;				
	static final int HTLS_HDR_USER_CHANGE			= 301;				
	static final int HTLS_HDR_TASK					= 0x00010000; /* 65536 */	
	static final int HTLS_HDR_NEWS_POST				= 102;
	static final int HTLS_HDR_MSG					= 104;
	static final int HTLS_HDR_CHAT					= 106;
	static final int HTLS_HDR_AGREEMENT				= 0x6D;	/* 109 */
	static final int HTLS_HDR_POLITEQUIT			= 0x6F;	/* 111 */
	static final int HTLS_HDR_CHAT_INVITE			= 113;
	static final int HTLS_HDR_CHAT_USER_CHANGE		= 117;
	static final int HTLS_HDR_CHAT_USER_LEAVE		= 118;
	static final int HTLS_HDR_CHAT_SUBJECT			= 119;

		
	/*
	 *	Data types sent with the HTLS_HDRs
	 */
	static final short HTLS_DATA_SOCKET		= 0x67;	/* 103 */
	static final short HTLS_DATA_TASKERROR	= 0x64; /* 100 */
	static final short HTLS_DATA_OPTION		= 0x6D; /* 109 */
	static final short HTLS_DATA_ICON		= 0x68; /* 104 */
	static final short HTLS_DATA_COLOUR		= 0x70; /* 112 */
	static final short HTLS_DATA_NICK		= 0x66; /* 102 */
	static final short HTLS_DATA_USER_LIST	= 0x012C;	/* 300 */
	static final short HTLS_DATA_NEWS		= 0x65; /* 101 */
	static final short HTLS_DATA_AGREEMENT	= 0x65;	/* 101 */
	static final short HTLS_DATA_USER_INFO	= 0x65; /* 101 */
	static final short HTLS_DATA_CHAT		= 0x65;
	static final short HTLS_DATA_MSG		= 0x65;
	static final short HTLS_DATA_FILE_LIST	= 0xC8;
	static final short HTLS_DATA_FILE_ICON	= 0xD5;
	static final short HTLS_DATA_FILE_TYPE	= 0xCD;
	static final short HTLS_DATA_FILE_CREATOR	= 0xCE;
	static final short HTLS_DATA_FILE_SIZE	= 0xCF;
	static final short HTLS_DATA_FILE_NAME	= 0xC9;
	static final short HTLS_DATA_FILE_COMMENT	= 0xD2;
	static final short HTLS_DATA_HTXF_REF	= 0x6B;	/* 107 */
	static final short HTLS_DATA_HTXF_SIZE	= 0x6C; /* 108 */
	static final short HTLS_DATA_CHAT_REF   = 114;
	static final short HTLS_DATA_CHAT_SUBJECT = 115;
	


	/*	
	 * 	Debug output hook; currently discards its input
	 */
	public static void debug(String s)
	{
	}
	
	/*	
	 * 	Convert an integer to a char[4] array of its bytes
	 */
	public static char[] int_to_char_array(int l)
	{
        // Big-endian, b[0] the top byte; the mask keeps each char within 0 to 255 even when l is
        // negative.
        char[] b = new char[4];
        b[0] = (char)((l >> 24) & 0xFF);
        b[1] = (char)((l >> 16) & 0xFF);
        b[2] = (char)((l >> 8) & 0xFF);
        b[3] = (char)(l & 0xFF);
        return b;
	}
	
	/*	
	 * 	Convert an integer to a byte[4] array
	 */
	public static byte[] int_to_byte_array(int l)
	{
        // Big-endian; bytes above 127 come out negative in Java's signed byte, so 0xFF is stored
        // as -1.
        byte[] b = new byte[4];
        b[0] = (byte)((l >> 24) & 0xFF);
        b[1] = (byte)((l >> 16) & 0xFF);
        b[2] = (byte)((l >> 8) & 0xFF);
        b[3] = (byte)(l & 0xFF);
        return b;
	}

	/*	
	 * 	Convert a short to a byte[2] array
	 */
	public static byte[] short_to_byte_array(short l)
	{
        byte[] b = new byte[2];
        // High byte first: 0x1234 gives {0x12, 0x34}.
        b[0] = (byte)((l >> 8) & 0xFF);
        b[1] = (byte)(l & 0xFF);
        return b;
	}
	
	public static byte[] char_to_byte_array(char l)
	{
        byte[] b = new byte[2];
        b[0] = (byte)((l >> 8) & 0xFF);
        b[1] = (byte)(l & 0xFF);
        return b;
	}

	
	/*	
	 * 	Convert a byte[4] or byte[2] array to an integer
	 */
	public static int byte_array_to_int(byte[] b)
	{
		// Bytes join high byte first; the char cast turns a negative byte into 0xFFxx, and each
		// mask keeps only its own 8 bits, so {0x01,0x02,0x03,0x04} gives 0x01020304. Lengths other
		// than 4 or 2 return 0.
		if(b.length == 4) {
			int i=0;
			i |= (char)b[3] & 0xFF;
			i |= ((char)b[2] << 8) & 0xFF00;
			i |= ((char)b[1] << 16) & 0xFF0000;
			i |= ((char)b[0] << 24) & 0xFF000000;
			return i;
		}
		else if(b.length == 2) {
			// Two bytes form a signed short, so {0xFF,0xFE} returns -2, not 65534.
			short s = (short)(((short)b[1]& 0xff) | (((short)b[0]<<8)& 0xff00));
			return s;
		}
		else return 0;
	}

	/*
	 *	Byte order swapping helpers
	 */
	public static class byteSwapper
	{
		/**
		 * Swaps both halves and exchanges them: 0x11223344 becomes 0x44332211. fir is masked
		 * because htons returns a sign-extended short; sec's extension bits are shifted out.
		 */
		public static int htonl(int l)
		{
			int fir = htons((short)((l >> 16)&0xFFFF)) & 0xFFFF;
			int sec = htons((short)(l&0xFFFF));
			return fir | (sec << 16);
		}
			
		/**
		 * Exchanges the two bytes: 0x1234 becomes 0x3412.
		 */
		public static short htons(short s)
		{
			int fir = (s >> 8) & 0xFF;
			int sec = s & 0xFF;
			return (short)((fir | (sec << 8))&0xFFFF);
		}
	}
}
