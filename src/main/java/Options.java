/*
 * Holds client-wide settings (news loading, paths, tracker, nick, icon) and the set of Machine
 * entries. Each Machine can point back to an Options through setOptions.
 */
import java.util.Enumeration;

public interface Options {

    public boolean isLoadNewsEnabled();
    public void setLoadNewsEnabled(boolean b);

    public String getDownloadPath();
    public String getBookmarkPath();
    public String getTracker();
    public String getNick();
    public int getIcon();
    public Interface getInterface();
    public void setDownloadPath(String s);
    public void setBookmarkPath(String s);
    public void setTracker(String s);
    public void setNick(String s);
    public void setIcon(int i);
    public void setInterface(Interface i);
    public void addMachine(Machine machine);
    public void removeMachine(Machine machine);
    public Enumeration getMachines();

}
