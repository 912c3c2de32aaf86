import static org.junit.Assert.assertEquals;

import java.net.BindException;
import java.util.Random;

import org.junit.Test;

import elvivio.hotline.HLProtocol;
import elvivio.hotline.HLTrackerConnection;

/** A server registered with the stand-in tracker comes back in its list. */
public class TrackerTest {

    @Test
    public void aRegisteredServerIsListedWithItsAddressPortUsersAndName() throws Exception {
        // the client takes the tracker's port as a short, so it must stay under 32768
        HotlineTracker tracker = null;
        for (int port = 20000 + new Random().nextInt(10000); tracker == null; port++) {
            try {
                tracker = HotlineTracker.start(port, 0);
            } catch (BindException e) {
            }
        }
        // The server registers with the tracker's registration port.
        HotlineServer server = HotlineServer.start("-p", "0", "-t", "127.0.0.1:" + tracker.registrationPort(), "-n", "Test server");
        try {
            Recorder.client(server.port(), "", "", "alice", new Recorder());
            HLProtocol.hx_trkr_data[] list;
            long end = System.currentTimeMillis() + 10000;
            do {
                // registrations are datagrams: ask again until the login has arrived
                HLTrackerConnection trk = new HLTrackerConnection("127.0.0.1", (short) tracker.port());
                list = trk.getServerList();
                trk.close();
            } while ((list.length == 0 || list[0].nusers != 1) && System.currentTimeMillis() < end);
            assertEquals(1, list.length);
            assertEquals("127.0.0.1", list[0].getAddress());
            // The port comes back as a signed short; masking with 0xFFFF gives it unsigned.
            assertEquals(server.port(), list[0].port & 0xFFFF);
            assertEquals(1, list[0].nusers);
            assertEquals("Test server", new String(list[0].name));
        } finally {
            server.stop();
            tracker.stop();
        }
    }
}
