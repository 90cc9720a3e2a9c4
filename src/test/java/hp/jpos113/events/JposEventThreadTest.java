/*
 * Checks JposEventThread's hold while suspended. Of 32 status events posted while suspended,
 * resume delivers the first 30, numbered 0 to 29, in order, and none of the last two. An event
 * posted after resume reaches the callbacks next.
 */
package hp.jpos113.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hp.jpos113.Drawers;
import jpos.events.StatusUpdateEvent;

import org.junit.Test;

public class JposEventThreadTest {

    @Test
    public void frozenEventsAreHeldAndDeliveredInOrderUpToThirty() throws Exception {
        Drawers drawers = new Drawers();
        JposEventThread thread = new JposEventThread(drawers);
        thread.suspend();
        for (int i = 0; i < 32; i++) {
            thread.postEvent(new StatusUpdateEvent(this, i));
        }
        assertTrue(drawers.events.isEmpty());
        thread.resume();
        // Checked right after resume with no wait, so the held events have all been delivered by
        // the time resume returns.
        assertEquals(30, drawers.events.size());
        for (int i = 0; i < 30; i++) {
            assertEquals(i, drawers.status());
        }
        // Status 40 is the next event read, so the 31st and 32nd events were not kept for later.
        thread.postEvent(new StatusUpdateEvent(this, 40));
        assertEquals(40, drawers.status());
    }
}
