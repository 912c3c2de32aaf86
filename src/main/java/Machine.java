/*
 * Describes one server connection setup: address, port, credentials, display color, the linked
 * Interface and Options, and the HLClientConnection, which connect and disconnect control.
 */
import java.awt.Color;

import elvivio.hotline.HLClientConnection;

public interface Machine {

    public String getServer();
    public int getPort();
    public String getLogin();
    public String getPassword();
    public HLClientConnection getHLC();
    public Interface getInterface();
    public Options getOptions();
    public Color getColor();

    public void setServer(String server);
    public void setPort(int port);
    public void setLogin(String login);
    public void setPassword(String password);
    public void setInterface(Interface i);
    public void setOptions(Options o);
    public void setColor(Color c);

    public void connect();
    public void disconnect();

}
