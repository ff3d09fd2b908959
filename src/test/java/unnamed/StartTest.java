/*
 * Checks start and exit. A new user sees the info screen, then the registration form. Exit drops
 * the session, closes its connection and ends the HTTP transport worker thread. An encoding list
 * with plain jpeg beside a sized entry still starts and keeps both entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import javax.microedition.lcdui.Phone;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsInfoThenRegistrationAndExitClosesTheSession() throws Exception {
        Phone p = new Phone("newcomer");
        assertTrue(p.until("Welcome").contains(Strings.lookup("view.info.txt")));
        p.press("OK");
        p.until("RegistrationForm");
        ClientConnection session = p.session();
        p.press("Exit");
        assertNull(p.session());
        try {
            // Connecting the kept session must fail with Connection closed, which shows that Exit
            // closed the connection and did not merely drop the reference.
            session.connect(true);
            fail("session still open");
        } catch (IOException e) {
            assertEquals("Connection closed", e.getMessage());
        }
    }

    @Test
    public void aPlainJpegEncodingBesideSizedOnesStillStarts() throws Exception {
        Phone.useRms("plain-jpeg");
        String encodings = System.getProperty("video.snapshot.encodings");
        // The property is a space-separated list of encodings; the previous value is put back in
        // finally.
        System.setProperty("video.snapshot.encodings", "encoding=jpeg encoding=jpeg&width=320&height=240");
        try {
            Phone p = new Phone("plain-jpeg");
            p.until("Welcome");
            assertEquals(2, p.midlet.controller.getImageEncodings().size());
            p.exit();
        } finally {
            System.setProperty("video.snapshot.encodings", encodings);
        }
    }

    @Test
    public void exitStopsTheTransportWorker() throws Exception {
        // Threads that existed before registering are noted, so only new threads whose stack shows
        // AbstractHttpTransport.run count as workers.
        java.util.Set<Thread> others = Thread.getAllStackTraces().keySet();
        Phone p = Phone.registered("leaver", "pw");
        java.util.List<Thread> workers = new java.util.ArrayList<Thread>();
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            if (!others.contains(t.getKey()) && java.util.Arrays.toString(t.getValue()).contains("AbstractHttpTransport.run")) {
                workers.add(t.getKey());
            }
        }
        assertFalse(workers.isEmpty());
        p.press("Exit");
        for (Thread t : workers) {
            // Each worker gets up to one second to finish after Exit.
            t.join(1000);
            assertFalse(t.isAlive());
        }
    }
}
