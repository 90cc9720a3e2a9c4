package hp.jpos113;

import static java.util.concurrent.TimeUnit.SECONDS;

import hp.jpos113.cd.CashDrawerService;
import hp.jpos113.utilities.HPJposServiceInstanceFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.BaseControl;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.JposEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Test helper: builds the service through the factory from a JposEntry, as the loader does, and
 * records the events the service posts, as a control's callbacks would.
 */
public class Drawers implements EventCallbacks {

    /**
     * Unbounded and thread-safe, because the service may post from another thread while the test
     * thread polls or takes.
     */
    public final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<JposEvent>();

    /** An entry for port 1 with polling and tracing off; props are name, value pairs that override. */
    public static SimpleEntry entry(String... props) {
        // Flat name, value pairs. The defaults are added first, so the props added after them take
        // the same names over.
        String[] all = {"serviceClass", "hp.jpos113.cd.CashDrawerService",
                "PhysicalDevice", "HP_CashDrawerPort-1", "DeviceID", "0", "DrawerNo", "0",
                "StatusPolling", "0", "TracingLevel", "0"};
        SimpleEntry entry = new SimpleEntry();
        for (int i = 0; i < all.length; i += 2) {
            entry.addProperty(all[i], all[i + 1]);
        }
        // props must have an even length. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < props.length; i += 2) {
            entry.addProperty(props[i], props[i + 1]);
        }
        return entry;
    }

    public static CashDrawerService service(String... props) throws JposException {
        return (CashDrawerService) new HPJposServiceInstanceFactory().createInstance("CashDrawer",
                entry(props));
    }

    /** Opens, claims and enables the service with these callbacks. */
    public CashDrawerService enabled(CashDrawerService service) throws JposException {
        service.open("CashDrawer", this);
        service.claim(0);
        service.setDeviceEnabled(true);
        return service;
    }

    /** The status of the next StatusUpdate event, waiting up to 5 s for it. */
    public int status() throws InterruptedException {
        // poll gives null after 5 s, so a missing event shows up as a NullPointerException. A
        // DirectIO event at the head shows up as a ClassCastException.
        return ((StatusUpdateEvent) events.poll(5, SECONDS)).getStatus();
    }

    public void fireDirectIOEvent(DirectIOEvent e) {
        events.add(e);
    }

    public void fireStatusUpdateEvent(StatusUpdateEvent e) {
        events.add(e);
    }

    public void fireDataEvent(DataEvent e) {
    }

    public void fireErrorEvent(ErrorEvent e) {
    }

    public void fireOutputCompleteEvent(OutputCompleteEvent e) {
    }

    public BaseControl getEventSource() {
        return null;
    }
}
