/*
 * Checks how service properties are set up. The configuration loader's CashDrawer entry supplies
 * descriptions, version, physical name, port index and poll interval. Values passed through the
 * factory in Drawers.entry are clamped to their ranges. The factory refuses entries that give no
 * usable DeviceService, always with JPOS_E_NOSERVICE.
 */
package hp.jpos113.utilities;

import static hp.jpos113.Drawers.entry;
import static hp.jpos113.Drawers.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import hp.jpos113.cd.CashDrawerService;
import jpos.JposConst;
import jpos.JposException;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;

import org.junit.Test;

public class DeviceServiceTest {

    /** A service class that is a JposServiceInstance but not a DeviceService. */
    public static class NotADeviceService implements JposServiceInstance {
        public void deleteInstance() {
        }
    }

    @Test
    public void loaderFindsTheServiceByLogicalName() throws Exception {
        JposServiceConnection connection = JposServiceLoader.findService("CashDrawer");
        connection.connect();
        CashDrawerService service = (CashDrawerService) connection.getService();
        assertEquals("Acme Integrated JavaPOS Cash Drawer Device Service, Copyright(C), Acme Corp.",
                service.getDeviceServiceDescription());
        // Encoded in the JavaPOS form of major times a million, plus minor times a thousand, plus
        // build: 1.13.3.
        assertEquals(1013003, service.getDeviceServiceVersion());
        assertEquals("Acme Integrated Cash Drawer", service.getPhysicalDeviceDescription());
        assertEquals("HP_CashDrawerPort-1", service.getPhysicalDeviceName());
        // The index is taken from the PhysicalDevice suffix, and 1013003's 500 ms poll interval is
        // within the allowed range, so it is kept.
        assertEquals(1, service.deviceIdx);
        assertEquals(500, service.statusPolling);
        // Open accepts null callbacks, and the control description is checked only after open.
        service.open("CashDrawer", null);
        assertEquals("Acme CashDrawer JavaPOS Control, Copyright(C), Acme Corp.",
                service.getDeviceControlDescription());
        service.close();
        connection.disconnect();
    }

    @Test
    public void vendorPropertiesAreClamped() throws Exception {
        // DeviceID 5 and DrawerNo -1 both fall back to "0", and a negative TracingLevel becomes 0
        // while 7 is cut to 2.
        CashDrawerService service = service("DeviceID", "5", "DrawerNo", "-1", "TracingLevel", "-3");
        assertEquals("0", service.deviceID);
        assertEquals("0", service.drawerNo);
        assertEquals(0, service.tracingLevel);
        assertEquals(2, service("TracingLevel", "7").tracingLevel);
        // Pairs of configured and resulting interval: below 0 becomes 0, 1 stays 1, 2 is raised to
        // 300, 5000 is cut to 3000 and 1000 is kept. The configured value labels any failure.
        String[][] polling = {{"-5", "0"}, {"1", "1"}, {"2", "300"}, {"5000", "3000"}, {"1000", "1000"}};
        for (String[] p : polling) {
            assertEquals(p[0], Integer.parseInt(p[1]), service("StatusPolling", p[0]).statusPolling);
        }
        assertEquals(2, service("PhysicalDevice", "HP_CashDrawerPort-2").deviceIdx);
        // A name without the port suffix form falls back to index 1.
        assertEquals(1, service("PhysicalDevice", "COM7").deviceIdx);
    }

    @Test
    public void factoryRefusesEntriesWithoutADeviceService() {
        SimpleEntry noClass = entry();
        noClass.removeProperty("serviceClass");
        // A missing serviceClass, a class that is not a DeviceService, and an empty DeviceID are
        // each refused with JPOS_E_NOSERVICE.
        SimpleEntry[] entries = {noClass, entry("serviceClass", NotADeviceService.class.getName()),
                entry("DeviceID", "")};
        for (SimpleEntry e : entries) {
            JposException ex = assertThrows(JposException.class,
                    () -> new HPJposServiceInstanceFactory().createInstance("CashDrawer", e));
            assertEquals(JposConst.JPOS_E_NOSERVICE, ex.getErrorCode());
        }
    }
}
