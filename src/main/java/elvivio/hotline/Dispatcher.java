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
        if(cdt.getCDTStatus() != 0) {
            HLProtocol.debug("error signaled: " + cdt);
        } else {
            HLProtocol.debug("packet: type: " + Integer.toHexString(header.type) + " len: " + header.len);
            switch(header.type){
                case 106:		hlc.hlr.recvChat(header, din);
                                                break;
                case 104:            hlc.hlr.recvMessage(header, din);
                                                break;
                // known packet types that are ignored here
                case 113:
                case 119:		break;
                case 302:		hlc.hlr.recvUserLeave(header, din);
                                                break;
                case 301:		hlc.hlr.recvUserChange(header, din);
                                                break;
                case 109:		hlc.hlr.recvAgreement(header, din);
                                                break;
                case 102: 		hlc.hlr.recvNewsPost(header, din);
                                                break;
                case 65536:		hlc.hlr.recvTask(header, din);
                                                break;
                default:			        HLProtocol.debug("uknown header type: " + Integer.toHexString(header.type) + " (len: " + header.len + ")");
                                                break;
                    }
	}
    }

}
