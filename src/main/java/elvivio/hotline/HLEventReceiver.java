package elvivio.hotline;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

import elvivio.macfiles.MacBinaryTransferrer;
import elvivio.macfiles.MacFileUtils;
import elvivio.macfiles.ResourceInputStream;
import elvivio.macfiles.Transferrer;
import elvivio.utils.CommonDataType;

/**
 * Handles network received events and report them to the registered HLEventHandlers
 */
public class HLEventReceiver {
	
	/**
	 * hlc supplies the handler list (hle), the task table, decrypt() and the host; every handler
	 * below reports through it.
	 */
	HLProtocol hlp;
	HLClientConnection hlc;
	
	/**
	 * Constructs a HLEventReceiver.
	 * Possible IO problems are reported as stderror output and the HLEvent is ignored.
	 * @param h HLClientConnection to which events are registered
	 */
	public HLEventReceiver(HLClientConnection h) {
		hlc = h;
		// hlp is used only as the outer instance for creating HLProtocol's inner header classes.
		hlp = new HLProtocol();
	}

	/**
	 * Reports chat messages to all registered HLEventHandlers.
	 * @param h hx_hdr of protocol transaction
	 * @param in DataInputStream to read from	
	 */
	public void recvChat(HLProtocol.hx_hdr h, DataInputStream in) {
		byte[] msg = null;
		
		try {
			// Each pass counts h.hc down, so the caller's header is left consumed; parsing also
			// stops once fewer than 4 bytes can be read without blocking. Unlike the other
			// handlers, in is not closed here.
			while (h.hc-- != 0 && in.available() >= 4) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				
				switch (dh.type) {
				case HLProtocol.HTLS_DATA_CHAT:
					msg = dh.data;
					break;
				}
			}
			
			// A chat longer than 15 bytes keeps its first 16 characters as they are, drops the
			// 17th, and has the rest decrypted; a shorter one is passed on unchanged.
			if (msg != null) {
				// decrypt chat text
				if (msg.length > 15)
					msg = (new StringBuffer(new String(msg).substring(0, 16)).append(hlc.decrypt(new String(msg).substring(17)))).toString().getBytes();
				
				HLProtocol.debug(new StringBuffer("task[").append(h.trans).append("] chat recv:\n").append(new String(msg)).toString());
				for (int ev = 0; ev < hlc.hle.size(); ev++)
					((HLEventHandler)hlc.hle.elementAt(ev)).handleChat(new String(msg));		
			}
		} catch (java.io.IOException e) {
			HLProtocol.debug("IO exception reading msg");
		}
	}
	
	/**
	 * Reports message to all registered HLEventHandlers
	 * @param h hx_hdr of protocol transaction
	 * @param in DataInputStream to read from
	 */
	public void recvMessage(HLProtocol.hx_hdr h, DataInputStream in) {
		byte[] msg = null;
		byte[] nick = null;
		int sock = 0;
		
		try {
			// Fields may arrive in any order; a missing socket field leaves sock at 0.
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				
				switch (dh.type) {
				case HLProtocol.HTLS_DATA_MSG:
					msg = dh.data;
					break;
					
				case HLProtocol.HTLS_DATA_NICK:
					nick = dh.data;
					break;
					
				case HLProtocol.HTLS_DATA_SOCKET:
					sock = HLProtocol.byte_array_to_int(dh.data);
				}
			}
			
			// Handlers hear of a private message only when both a nick and a message field were
			// present.
			if (nick != null) {
				if (msg != null) {
					msg = hlc.decrypt(new String(msg)).getBytes();
					HLProtocol.debug("msg recv from "+new String(nick)+":\n"+new String(msg));
					for (int ev = 0; ev < hlc.hle.size(); ev++)
						((HLEventHandler)hlc.hle.elementAt(ev)).handleMessage(sock, new String(nick), new String(msg));
				}
			}
		} catch (java.io.IOException e) {
			HLProtocol.debug("IO exception reading msg");
		} finally {
			try {
				// in is closed even on success, so the caller must not read from it afterwards.
				in.close();
			} catch (java.io.IOException e) {}
		}
	}
	
	/**
	 * Performs file download
	 * @param h hx_hdr of protocol transaction
	 * @param dh hx_hdr_data of filehdr information (passed when fuctions wants to do something)
	 * @param in DataInputStream (optional, always maybe same _as_ the one in Task)
	 */
	public void recvFileGet(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		HLProtocol.debug("recvFileGet.");
		int ref = 0;
		int size = 0;
		
		// The dh passed in is handled first and each pass then reads the next header; a read
		// failure is swallowed, leaving ref and size at their last values (0 if never set).
		while (h.hc-- > 0) {
			try {
				switch (dh.type) {
				case HLProtocol.HTLS_DATA_HTXF_REF:
					ref = HLProtocol.byte_array_to_int(dh.data);
					break;

				case HLProtocol.HTLS_DATA_HTXF_SIZE:
					size = HLProtocol.byte_array_to_int(dh.data);
					break;
				}
				dh = hlp.new hx_data_hdr(in);
			} catch (java.io.IOException e) {}
		}
		
		HLProtocol.debug("size = "+size);
		
		// file transfer
		HLProtocol.hx_xf_hdr xfh = hlp.new hx_xf_hdr();
		Socket xfsocket = null;
		java.io.DataOutputStream xfoutput;
		java.io.DataInputStream xfinput;

		// macbinarytransferrer
		MacBinaryTransferrer transferrer = null;
		RandomAccessFile raf = null;
		
		try {
			// Transfers use a separate connection to the same host on the transfer port; ref ties
			// it to this transaction.
			xfsocket = new Socket(hlc.getHost(), HLProtocol.HTXF_TCPPORT);
			HLProtocol.debug("socket created");
			xfoutput = new java.io.DataOutputStream(new java.io.BufferedOutputStream(xfsocket.getOutputStream()));
			xfinput = new java.io.DataInputStream(new java.io.BufferedInputStream(xfsocket.getInputStream()));
			
			// say who we are
			// header size (xfh) = 16 bytes, data called after this
			xfh.magic = HLProtocol.HTXF_MAGIC_INT;
			xfh.ref = ref;
			// A type of 0 marks this connection as a download, while recvFilePut puts its byte
			// count here.
			xfh.type = 0;
			xfh.len = 0;
			
			xfh.write(xfoutput);
			HLProtocol.debug("wrote xfh");
			
			byte[] l;
			String filename;
			int len;
			
			byte[] remote_filetype = new byte[4];
			byte[] remote_filecreator = new byte[4];
			
            // The 44 bytes before the file type are skipped in three steps (16 + 20 + 8).
            xfinput.skipBytes(16);
			xfinput.skipBytes(20);
			xfinput.skipBytes(8);

			// Type and creator sit at offsets 44 and 48, the same places recvFilePut fills in its
			// own header.
			xfinput.readFully(remote_filetype, 0, 4);
			xfinput.readFully(remote_filecreator, 0, 4);
			
			// read file name
			xfinput.skipBytes(56);
		    l = new byte[4];
			xfinput.readFully(l, 0, 4);
			// The 4-byte name length comes 56 bytes after the creator, at offset 108; l is reused
			// below for both fork sizes.
			len = HLProtocol.byte_array_to_int(l);
			HLProtocol.debug("file name length = "+len);
			byte[] filenamebuf = new byte[len];
			xfinput.readFully(filenamebuf, 0, len);
			filename = new String(filenamebuf);
			HLProtocol.debug("filename read: "+filename);

			
			// comment
			byte[] two = new byte[2];
			xfinput.readFully(two, 0, 2);
			int comment_length = HLProtocol.byte_array_to_int(two);
			HLProtocol.debug("comment length: "+comment_length);
			byte[] comment = new byte[comment_length];
			xfinput.readFully(comment, 0, comment_length);
			HLProtocol.debug("comment: "+new String(comment));
			
			// start MacBinaryTransferrer
			Transfer xf = hlc.getTransfer(h.trans);
			// The download is written as MacBinary to the local path plus ".bin", not to xf.local
			// itself.
			raf = new RandomAccessFile(xf.local+".bin", "rw");
			HLProtocol.debug("created file for download");
			
			transferrer = new MacBinaryTransferrer(xf.meter);
			HLProtocol.debug("Transferrer created");
			
			transferrer.header(raf, filename, new String(remote_filetype), new String(remote_filecreator), new String(comment), 0L, 0L, 0);
			HLProtocol.debug("MacBinaryTransferrer written header");
			
			// The meter is started with the transaction's total size before size is overwritten by
			// the fork sizes.
			transferrer.start(filename, size);
			
			// pad
			xfinput.skipBytes(12);
			
			// size of data fork
			xfinput.readFully(l, 0, 4);
			// Each fork is preceded by a 16-byte header whose last 4 bytes hold its size, matching
			// buf2 in recvFilePut.
			size = HLProtocol.byte_array_to_int(l);
			HLProtocol.debug("MacBinaryTransferrer: transferring data fork (size = "+size+")");
			
			try {
				transferrer.transferDataFork(xfinput, raf, size);
			} catch (java.io.IOException e) {
				HLProtocol.debug("Exception downloading data fork:");
				throw e;
			}
			
			// The resource fork header follows directly after the data fork bytes.
			xfinput.skipBytes(12);
			
			// size of resource fork
			xfinput.readFully(l, 0, 4);
			size = HLProtocol.byte_array_to_int(l);
			
			try {
				HLProtocol.debug("MacBinaryTransferrer: transferring resource fork (size = "+size+")");
				transferrer.transferResourceFork(xfinput, raf, size);
			} catch (java.io.IOException e) {
				HLProtocol.debug("Exception downloading resource fork:");
				throw e;
			}
			
			HLProtocol.debug("MacBinaryTransferrer: cleaning up..");
			// cleanup must run while raf is still open; finally closes it afterwards.
			transferrer.cleanup(raf);
			transferrer.stop();
		} catch (java.lang.InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The task is disposed of on every path, including failures and interruption.
			hlc.disposeTask(h.trans);
			HLProtocol.debug("closing xf socket");
			try {
				if (raf != null)
					raf.close();
				if (xfsocket != null)
					xfsocket.close();
			} catch (java.io.IOException e) {}
		}
	}
	
	/**
	 * Performs file upload
	 * @param h hx_hdr of protocol transaction
	 * @param dh hx_hdr_data of filehdr information
	 * @param in DataInputStream to read from
	 */
	public void recvFilePut(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		HLProtocol.debug("recvFilePut.");
		int ref = 0;
		int size = 0;
		
		while (h.hc-- > 0) {
			try {
				switch (dh.type) {
				case HLProtocol.HTLS_DATA_HTXF_REF:
					ref = HLProtocol.byte_array_to_int(dh.data);
					break;

				case HLProtocol.HTLS_DATA_HTXF_SIZE:
					size = HLProtocol.byte_array_to_int(dh.data);
					break;
				}
				dh = hlp.new hx_data_hdr(in);
			} catch (java.io.IOException e) {}
		}
		
		HLProtocol.debug("size = "+size);
		
		// file transfer
		HLProtocol.hx_xf_hdr xfh = hlp.new hx_xf_hdr();
		Socket xfsocket = null;
		Transfer xf = null;
		java.io.DataOutputStream xfoutput;
		java.io.DataInputStream xfinput;
		FileInputStream fis = null;

		try {
			xfsocket = new Socket(hlc.getHost(), HLProtocol.HTXF_TCPPORT);
			HLProtocol.debug("socket created");
			xfoutput = new java.io.DataOutputStream(new java.io.BufferedOutputStream(xfsocket.getOutputStream()));
			xfinput = new java.io.DataInputStream(new java.io.BufferedInputStream(xfsocket.getInputStream()));
			xf = hlc.getTransfer(h.trans);
			
			// say who we are
			// header size (xfh) = 16 bytes, data called after this
			xfh.magic = HLProtocol.HTXF_MAGIC_INT;
			xfh.ref = ref;
			// Total bytes announced: 133 is the length of buf below, plus both forks; buf2's 16
			// bytes are not counted. A 1000-byte data fork and 200-byte resource fork give 1333.
			xfh.type = 133 + xf.local_data_size + xf.local_rsrc_size;
			xfh.len = 0;
			
			xfh.write(xfoutput);
			HLProtocol.debug("wrote xfh");

			// buffer (FILP)
			byte[] buf = new byte[] {
				70,73,76,80, 0,1, 0,0, 0,0,0,0, 0,0,0,0,
				0,0,0,0,     0,0,0,3, 73,78,70,79, 0,0,0,0,
				0,0,0,0,     0,0,0,77, 65,77,65,67,
				// 44-47 file type, 48-51 file creator
				66,73,78,65, 104,68,109,112, 0,0,0,0,
				0,0,1,0,     0,0,0,0,     0,0,0,0,     0,0,0,0,
				0,0,0,0,     0,0,0,0,     0,0,0,0,     0,0,0,0,
				0,0,0,0,     0,7,0,0,     0,0,0,0,     0,7,0,0,
				0,0,0,0,     0,0,0,3, 104,120,100, 0,0,
				// 129-132 data fork size
				68,65,84,65, 0,0,0,0, 0,0,0,0, 0,0,0,0
			};
			
			byte[] creator_bytes = MacFileUtils.getFileCreator(new File(xf.local));
			byte[] type_bytes = MacFileUtils.getFileType(new File(xf.local));
			
			System.arraycopy(type_bytes, 0, buf, 44, 4);
			System.arraycopy(creator_bytes, 0, buf, 48, 4);
			
			byte[] ds = HLProtocol.int_to_byte_array(xf.local_data_size);
			System.arraycopy(ds, 0, buf, 129, 4);
			
			HLProtocol.debug("writing buf ("+buf.length+")");
			// The header must be flushed before any fork bytes so the server sees it first.
			xfoutput.write(buf);
			xfoutput.flush();
			
			Transferrer transferrer = new Transferrer(xf.meter);
			
			// begin data fork transfer
			try {
				fis = new FileInputStream(xf.local);
				java.io.DataInputStream dis = new java.io.DataInputStream(fis);
				HLProtocol.debug("opened file for upload");
				
				// The meter total is the same count sent in xfh.type.
				transferrer.start(xf.local, xfh.type);
				transferrer.transferDataFork(dis, xfoutput, xf.local_data_size);
				
				HLProtocol.debug("data fork transferred");
			} finally {
				if (fis != null)
					fis.close();
			}
			
			// body of forkheader
			byte[] buf2 = new byte[] {
				77,65,67,82, 0,0,0,0, 0,0,0,0, 0,0,0,0 // size of rsrc fork
			};
			
			byte[] rs = HLProtocol.int_to_byte_array(xf.local_rsrc_size);
			System.arraycopy(rs, 0, buf2, 12, 4);
			
			HLProtocol.debug("writing buf2 ("+buf2.length+")");
			xfoutput.write(buf2);
			xfoutput.flush();
			
			// begin resource fork
			ResourceInputStream ris = null;
			try {
				ris = new ResourceInputStream(new File(xf.local));
				java.io.DataInputStream dis = new java.io.DataInputStream(ris);
				transferrer.transferResourceFork(dis, xfoutput, xf.local_rsrc_size);
				
				HLProtocol.debug("resource fork transferred");
				
			} catch (java.io.IOException e) {
				// a file without a resource fork has none to send; a failed one ends the upload
				if (ris != null)
					throw e;
			} finally {
				if (ris != null)
					ris.close();
			}
			
			transferrer.stop();
			// Closing the buffered stream flushes the last resource fork bytes before the socket
			// is closed in finally.
			xfoutput.close();
		} catch (java.lang.InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			hlc.disposeTask(h.trans);
			HLProtocol.debug("closing xf socket");
			try {
				if (xfsocket != null)
					xfsocket.close();
				if (fis != null)
					fis.close();
			} catch (java.io.IOException e) {}
		}
	}
	
	/**
	 * Handles received filelist data
	 * @param h hx_hdr of protocol transaction
	 * @param dh hx_hdr_data of filelist information (passed when functions wants to do something)
	 * @param in DataInputStream (optional, always maybe same _as_ the one in Task) 
	 */
	public void recvFileList(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		// read in file list
		HLProtocol.hx_filelist_hdr[] files = new HLProtocol.hx_filelist_hdr[h.hc];
		// files was sized from h.hc before the loop counts it down; fields of other types leave
		// null slots at the end, so files.length is that size, not the number filled.
		int i = 0;
		while (h.hc-- > 0) {
			try {
				switch (dh.type) {
				case HLProtocol.HTLS_DATA_FILE_LIST:
					files[i++] = hlp.new hx_filelist_hdr(dh);
					break;
				}
				dh = hlp.new hx_data_hdr(in);
			} catch (java.io.IOException e) {}
		}
		HLProtocol.debug("received file list (# = "+files.length+").");
		
		// Handlers are told before the task's data is marked finished and stored.
		for (int ev = 0; ev < hlc.hle.size(); ev++)
			((HLEventHandler)hlc.hle.elementAt(ev)).handleFileList(h.trans, files);
		HLProtocol.debug("finished task["+h.trans+"]");
		
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();
		cdt.setCDTStatus(CommonDataType.D_FINISHED);
		cdt.put(files);
	}
	
	/**
	 * Call HLEventHandler.handleUserList() with data from transaction
	 */
	public void recvUserList(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		// read in user list
		HLProtocol.debug("userlist recv");
		// Sized like files in recvFileList, with the same trailing null slots for other field
		// types.
		HLProtocol.hx_userlist_hdr[] users = new HLProtocol.hx_userlist_hdr[h.hc];
		int i = 0;
		while (h.hc-- > 0) {
			try {
				switch (dh.type) {
				case HLProtocol.HTLS_DATA_USER_LIST:
					users[i++] = hlp.new hx_userlist_hdr(dh);
					break;
				}
				dh = hlp.new hx_data_hdr(in);
			} catch (java.io.IOException e) {}
		}
		HLProtocol.debug("received user list (# = "+users.length+").");
		
		for (int ev = 0; ev < hlc.hle.size(); ev++)
			((HLEventHandler)hlc.hle.elementAt(ev)).handleUserList(h.trans, users);
		HLProtocol.debug("finished task["+h.trans+"]");
		
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();
		cdt.setCDTStatus(CommonDataType.D_FINISHED);
		cdt.put(users);
	}
	
	/**
	 * Report news to all registered HLEventHandlers.
	 * @param h hx_hdr of protocol transaction
	 * @param dh hx_hdr_data of news information (passed when functions wants to do something)
	 * @param in DataInputStream (optional, always maybe same _as_ the one in Task)
	 */
	public void recvNews(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		// read in news
		HLProtocol.debug("news recv");
		// Only the field already read is used; in is not read further.
		String news = new String(dh.data);
		HLProtocol.debug("received news.");
		
		for (int ev = 0; ev < hlc.hle.size(); ev++)
			((HLEventHandler)hlc.hle.elementAt(ev)).handleNews(h.trans, news);
		HLProtocol.debug("finished task["+h.trans+"]");
		
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();
		cdt.setCDTStatus(CommonDataType.D_FINISHED);
		cdt.put(news);
	}
	
	/**
	 * Process transactions
	 * @param h hx_hdr of protocol transaction
	 * @param in DataInputStream to read from
	 */
	public void recvTask(HLProtocol.hx_hdr h, DataInputStream in) {
		HLProtocol.debug("recvTask:");
		
		Task t = hlc.getTask(h.trans);
		// A reply for an unknown transaction is dropped without reading its fields.
		if (t == null) {
			HLProtocol.debug("recvTask: cannot find Task ("+h.trans+")");
			return;
		}
		CommonDataType cdt = t.getCDT();
		
		try {
			// if the task is empty, it means it is complete
			if (h.len == 0) {
				HLProtocol.debug("task complete received");
				HLProtocol.debug("task["+h.trans+"]: complete");
				cdt.setCDTStatus(CommonDataType.D_FINISHED);
				cdt.put(null);
				
				for (int ev = 0; ev < hlc.hle.size(); ev++)
					((HLEventHandler)hlc.hle.elementAt(ev)).handleTaskComplete(h.trans);
				return;
			}
			
			HLProtocol.debug("recvTask: getting dh");
			HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
			
			HLProtocol.debug("tasklist: hx_data_hdr.type = "+Integer.toHexString(dh.type));
			
			switch (dh.type) {
			// An error reply aborts the task, stores its text as the error, notifies handlers and
			// disposes of the task.
			case HLProtocol.HTLS_DATA_TASKERROR:
				HLProtocol.debug("task error["+h.trans+"]: "+new String(dh.data));
				cdt.setCDTStatus(CommonDataType.D_ABORTED);
				cdt.setCDTError(new String(dh.data));
				cdt.put(null);
				
				for (int ev = 0; ev < hlc.hle.size(); ev++)
					((HLEventHandler)hlc.hle.elementAt(ev)).handleTaskError(h.trans, new String(dh.data));
				hlc.disposeTask(h.trans);
				break;
				
			default:
				// do something w/ dh
				if (hlc.tasks.isEmpty() || h.len == 0)
					return;
				
				HLProtocol.debug(hlc.tasks.toString());
					
				// identify the task
				int task_type = t.getType();
				HLProtocol.debug("task type: "+task_type);
				
				switch (task_type) {
				case HLProtocol.HTLC_HDR_FILE_GET:
					// get file
					recvFileGet(h, dh, in);
					break;

				case HLProtocol.HTLC_HDR_FILE_PUT:
					// put file
					recvFilePut(h, dh, in);
					break;
				case HLProtocol.HTLC_HDR_FILE_LIST:
					// get file list
					recvFileList(h, dh, in);
					break;
				case HLProtocol.HTLC_HDR_USER_LIST:
					recvUserList(h, dh, in);
					break;
				case HLProtocol.HTLC_HDR_NEWS_GET:
					// get news
					recvNews(h, dh, in);
					break;
				case HLProtocol.HTLC_HDR_USER_GETINFO:
					recvUserInfo(h, dh, in);
					break;
				}
			}
		} catch (java.io.IOException e) {}
	}
	
	/**
	 * Handles/reports received user information
	 * @param h hx_hdr of protocol transaction
	 * @param dh hx_hdr_data of user information contents (passed when functions wants to do something)
	 * @param in DataInputStream (optional, always maybe same _as_ the one in Task)
	 */
	public void recvUserInfo(HLProtocol.hx_hdr h, HLProtocol.hx_data_hdr dh, DataInputStream in) {
		HLProtocol.debug("user info recv");
		String userinfo = new String(dh.data);
		HLProtocol.debug("received user info.");
		
		for (int ev = 0; ev < hlc.hle.size(); ev++)
			((HLEventHandler)hlc.hle.elementAt(ev)).handleUserInfo(h.trans, userinfo);
		HLProtocol.debug("finished task["+h.trans+"]");
		
		Task t = hlc.getTask(h.trans);
		CommonDataType cdt = t.getCDT();
		cdt.setCDTStatus(CommonDataType.D_FINISHED);
		cdt.put(userinfo);
	}
	
	/**
	 * Handles user change HLEvent
	 * @param h hx_hdr of protocol transaction
	 * @param in DataInputStream to read from
	 */
	public void recvUserChange(HLProtocol.hx_hdr h, DataInputStream in) {
		// read in user changes
		HLProtocol.debug("user change");
		int sock = 0;
		int icon = 0, color = 0;
		byte[] nick = null;
		
		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				
				switch (dh.type) {
				case HLProtocol.HTLS_DATA_COLOUR:
					color = HLProtocol.byte_array_to_int(dh.data);
					break;
					
				case HLProtocol.HTLS_DATA_ICON:
					icon = HLProtocol.byte_array_to_int(dh.data);
					break;
				
				case HLProtocol.HTLS_DATA_SOCKET:
					sock = HLProtocol.byte_array_to_int(dh.data);
					break;
					
				case HLProtocol.HTLS_DATA_NICK:
					nick = dh.data;
					break;
				}
			}
			
			// Handlers are notified only when a nick field was present; missing icon, colour or
			// socket fields stay 0. The list's lock is held so size() and elementAt() agree
			// through the loop for writers that lock the same object.
			if (nick != null) {
				HLProtocol.debug("user change: "+new String(nick)+" ["+sock+"], (icon: "+icon+")");
				
				// report to the application as a table element
				synchronized (hlc.hle) {
					for (int ev = 0; ev < hlc.hle.size(); ev++)
						((HLEventHandler)hlc.hle.elementAt(ev)).handleUserChange(sock, new String(nick), icon, color);
				}
			}
		} catch (java.io.IOException e) {
			HLProtocol.debug("recvUserChange: IO exception reading user change");
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {}
		}
	}
	
	/**
	 * Handles user leave event
	 * @param h hx_hdr of protocol transaction
	 * @param in DataInputStream to read from
	 */
	public void recvUserLeave(HLProtocol.hx_hdr h, DataInputStream in) {
		// read in user leave
		int sock = 0;
		
		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				
				switch (dh.type) {
				case HLProtocol.HTLS_DATA_SOCKET:
					sock = HLProtocol.byte_array_to_int(dh.data);
					break;
				}
			}
			
			// A leave is always reported, with sock 0 if no socket field came.
			HLProtocol.debug("user leave: "+sock);
			
			// report to the application as a table element
			for (int ev = 0; ev < hlc.hle.size(); ev++)
				((HLEventHandler)hlc.hle.elementAt(ev)).handleUserLeave(sock);
		} catch (java.io.IOException e) {
			HLProtocol.debug("recvUserLeave: IO exception reading");
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {}
		}
	}
	
	/**
	 * Handles news post events
	 * @param h hx_hdr of protocol transactions
	 * @param in Datainputstream to read from
	 */
	public void recvNewsPost(HLProtocol.hx_hdr h, DataInputStream in) {
		// read and report news transactions
		HLProtocol.debug("news post recv");
		
		// One field is expected, but every field is still read and reported.
		if (h.hc != 1)
			HLProtocol.debug("unexpected h.hc in news post recv: h.hc = "+h.hc);
		
		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				// Every field is treated as a post whatever its type, and each is decrypted.
				String post = new String(dh.data);
				post = hlc.decrypt(post);
				HLProtocol.debug("post: "+post);
				
				for (int ev = 0; ev < hlc.hle.size(); ev++)
					((HLEventHandler)hlc.hle.elementAt(ev)).handleNewsPost(post);
			}
		} catch (java.io.IOException e) {
			HLProtocol.debug("recvNewsPost: IO exception reading");
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {}
		}
	}
	
	/**
	 * Handles agreement events
	 * @param h hx_hdr of protocol transactions
	 * @param in Datainputstream to read from
	 */
	public void recvAgreement(HLProtocol.hx_hdr h, DataInputStream in) {
		// read and report agreement transactions
		HLProtocol.debug("agreement recv");
		
		if (h.hc != 1)
			HLProtocol.debug("unexpected h.hc in agreement recv: h.hc = "+h.hc);
		
		try {
			while (h.hc-- != 0) {
				HLProtocol.hx_data_hdr dh = hlp.new hx_data_hdr(in);
				// Unlike news posts, agreement text is passed on without decrypting.
				String agreement = new String(dh.data);
				HLProtocol.debug("agreement: "+agreement);
				
				for (int ev = 0; ev < hlc.hle.size(); ev++)
					((HLEventHandler)hlc.hle.elementAt(ev)).handleAgreement(agreement);
			}
		} catch (java.io.IOException e) {
			HLProtocol.debug("recvAgreement: IO exception reading");
		} finally {
			try {
				in.close();
			} catch (java.io.IOException e) {}
		}
	}
}
