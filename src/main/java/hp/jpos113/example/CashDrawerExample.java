package hp.jpos113.example;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

/**
 * The start: does the part of a JavaPOS application and of its jpos.CashDrawer control. It finds
 * the service through the JavaPOS Configuration Loader by the logical name given as the first
 * argument, hands it these callbacks and runs one drawer session; the second argument, empty by
 * default, is the retrieveStatistics key.
 */
public class CashDrawerExample implements EventCallbacks {

    /**
     * With no arguments, args[0] throws ArrayIndexOutOfBoundsException before any connection is
     * made. The logical name is required.
     */
    public static void main(String[] args) throws Exception {
        String key = (args.length > 1) ? args[1] : "";
        JposServiceConnection connection = JposServiceLoader.findService(args[0]);
        connection.connect();
        CashDrawerService113 service = (CashDrawerService113) connection.getService();

        // The same logical name is passed to open. This object becomes the service's event
        // callbacks.
        service.open(args[0], new CashDrawerExample());
        service.claim(1000);
        service.setDeviceEnabled(true);
        service.openDrawer();
        System.out.println("DrawerOpened: " + service.getDrawerOpened());
        // The arguments follow the UnifiedPOS order: beep timeout, frequency, duration and delay.
        // The call blocks until the drawer reads closed.
        service.waitForDrawerClose(5000, 1000, 100, 500);
        System.out.println("DrawerOpened: " + service.getDrawerOpened());
        // directIO returns its result in data[0], so the array needs at least one element.
        int[] data = new int[1];
        service.directIO(1, data, null);
        System.out.println("directIO(1) data: " + data[0]);
        // retrieveStatistics reads the key from element 0 and replaces it with the XML result.
        String[] statistics = {key};
        service.retrieveStatistics(statistics);
        System.out.println(statistics[0]);
        service.checkHealth(JposConst.JPOS_CH_INTERNAL);
        System.out.println("CheckHealthText: " + service.getCheckHealthText());
        // Teardown runs in the reverse order of setup: release, close, then disconnect.
        service.release();
        service.close();
        connection.disconnect();
    }

    public void fireDirectIOEvent(DirectIOEvent e) {
        System.out.println("DirectIO event " + e.getEventNumber() + ", data " + e.getData());
    }

    public void fireStatusUpdateEvent(StatusUpdateEvent e) {
        System.out.println("StatusUpdate event " + e.getStatus());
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
