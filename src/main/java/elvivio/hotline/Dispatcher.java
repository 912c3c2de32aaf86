/*
 * Handles one received packet as a Runnable. It is built with the connection, the parsed header,
 * the input stream and a CommonDataType status. run checks that status first, then picks a receive
 * method on hlc.hlr from the header type and hands it the header and stream to read the body.
 * Types with no handler are only logged.
 */
package elvivio.hotline;

import java.io.DataInputStream;

import elvivio.utils.CommonDataType;

class Dispatcher implements Runnable {

    HLProtocol.hx_hdr header;
    HLClientConnection hlc;
    DataInputStream din;
    CommonDataType cdt;

    public Dispatcher(HLClientConnection hlc, HLProtocol.hx_hdr header, DataInputStream din, CommonDataType cdt) {
        this.header = header;
        this.hlc = hlc;
        this.din = din;
        this.cdt = cdt;
    }

    public void run() {
        // If the status is anything other than D_READY, run only logs the status and never reads
        // from din.
        if(cdt.getCDTStatus() != CommonDataType.D_READY) {
            HLProtocol.debug("error signaled: " + cdt);
        } else {
            HLProtocol.debug("packet: type: " + Integer.toHexString(header.type) + " len: " + header.len);
            // Chat invite and chat subject packets fall through to the same break, so their bodies
            // are left unread.
            switch(header.type){
                case HLProtocol.HTLS_HDR_CHAT:		hlc.hlr.recvChat(header, din);
                                                break;
                case HLProtocol.HTLS_HDR_MSG:            hlc.hlr.recvMessage(header, din);
                                                break;
                // known packet types that are ignored here
                case HLProtocol.HTLS_HDR_CHAT_INVITE:
                case HLProtocol.HTLS_HDR_CHAT_SUBJECT:		break;
                case HLProtocol.HTLS_HDR_USER_LEAVE:		hlc.hlr.recvUserLeave(header, din);
                                                break;
                case HLProtocol.HTLS_HDR_USER_CHANGE:		hlc.hlr.recvUserChange(header, din);
                                                break;
                case HLProtocol.HTLS_HDR_AGREEMENT:		hlc.hlr.recvAgreement(header, din);
                                                break;
                case HLProtocol.HTLS_HDR_NEWS_POST: 		hlc.hlr.recvNewsPost(header, din);
                                                break;
                case HLProtocol.HTLS_HDR_TASK:		hlc.hlr.recvTask(header, din);
                                                break;
                // Unknown types are logged as hex with their length. Their bodies are not consumed
                // here.
                default:			        HLProtocol.debug("uknown header type: " + Integer.toHexString(header.type) + " (len: " + header.len + ")");
                                                break;
                    }
	}
    }

}
