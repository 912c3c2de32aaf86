/*
 * Implements every HLEventHandler callback with an empty body. A listener can extend it and
 * override only the events it needs.
 */
package elvivio.hotline;

/**
 * Unhandled events are simply dropped, since every method here does nothing.
 */
public class HLEventAdapter implements HLEventHandler {

    public void handleChat(String msg) {}

    public void handleMessage(int socket, String nick, String msg) {}

    public void handleFileList(int socket, HLProtocol.hx_filelist_hdr[] fl) {}

    public void handleUserList(int socket, HLProtocol.hx_userlist_hdr[] ul) {}

    public void handleUserChange(int socket, String nick, int icon, int paint) {}

    public void handleUserLeave(int socket) {}

    public void handleUserInfo(int socket, String info) {}

    public void handleNews(int socket, String news) {}

    public void handleNewsPost(String news) {}

    public void handleAgreement(String agreement) {}

    public void handleTaskComplete(int id) {}

    public void handleTaskError(int id, String error) {}

    public void handleDisconnect(String error) {}

}
