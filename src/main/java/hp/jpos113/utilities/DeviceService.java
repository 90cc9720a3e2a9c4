/*
 * Forms the shared base of a JavaPOS cash drawer service. It holds the common properties that the
 * BaseService getters return, leaves most device operations as empty methods for subclasses to
 * override, and reads its configuration from a JposEntry. HPJposServiceInstanceFactory constructs
 * the instance and then calls setJposEntry, which parses and clamps the vendor properties, picks
 * deviceIdx and starts tracing. open resets the claim, enable and control properties. close
 * disables the device, releases it if it is still claimed, and clears the properties.
 * deleteInstance writes the closing trace record.
 */
package hp.jpos113.utilities;

import hp.jpos113.comio.Trace;

import java.util.Enumeration;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;
import jpos.util.JposEntryUtility;

public abstract class DeviceService implements BaseService, JposServiceInstance {

    protected String checkHealthText = "Cash Drawer CHealth INTERNAL: Successful";
    protected boolean capStatus = false;
    protected boolean capStatusMultiDrawerDetect = false;
    /**
     * Only capStatus and capStatusMultiDrawerDetect are assigned later, in setJposEntry; the other
     * capability flags keep these initial values.
     */
    protected boolean capStatisticsReporting = true;
    protected boolean capUpdateStatistics = false;
    protected boolean capCompareFirmwareVersion = false;
    protected boolean capUpdateFirmware = false;
    protected boolean claimed = false;
    /**
     * close calls release only when claimed is true and this flag is false.
     */
    protected boolean released = false; // 用于 close 时判断是否仍需 release
    protected boolean deviceEnabled = false;
    protected String deviceControlDescription = "";
    protected int deviceControlVersion = 0;
    protected String deviceServiceDescription = "";
    protected int deviceServiceVersion = 0;
    protected boolean freezeEvents = false;
    protected String physicalDeviceDescription = "";
    protected String physicalDeviceName = "";
    /**
     * Starts as JPOS_S_IDLE, the same value open restores; close leaves it as it is.
     */
    protected int state = JposConst.JPOS_S_IDLE;
    protected boolean drawerOpened = false;
    /**
     * Set by setJposEntry to 1 or 2 from physicalDeviceName.
     */
    protected int deviceIdx = 0;
    /**
     * After setJposEntry this is 0, 1 or a value in 300..3000.
     */
    protected int statusPolling = 0;
    /**
     * After setJposEntry this is 0, 1 or 2; any value above 0 turns on the trace writes in
     * setJposEntry and deleteInstance.
     */
    protected int tracingLevel = 0;
    protected String deviceID = "";
    protected String deviceDesc = "";
    protected String deviceName = "";
    protected String port = "";
    protected String drawerNo = "";
    /**
     * The raw strings read from the JposEntry, kept before they are parsed into statusPolling and
     * tracingLevel.
     */
    protected String statusPollingCode = "";
    protected String tracingLevelCode = "";
    protected String traceData = "";
    protected JposEntry jposEntry = null;


    public DeviceService() {
    }

    public String getCheckHealthText() throws JposException {
        return checkHealthText;
    }

    public boolean getClaimed() throws JposException {
        return claimed;
    }

    public String getDeviceControlDescription() throws JposException {
        return deviceControlDescription;
    }

    public int getDeviceControlVersion() throws JposException {
        return deviceControlVersion;
    }

    public boolean getDeviceEnabled() throws JposException {
        return deviceEnabled;
    }

    /**
     * Only stores the flag; close calls it through this, so an override runs when the service is
     * closed.
     */
    public void setDeviceEnabled(boolean deviceEnabled) throws JposException {
        this.deviceEnabled = deviceEnabled;
    }

    public String getDeviceServiceDescription() throws JposException {
        return deviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException {
        return deviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException {
        return freezeEvents;
    }

    /**
     * 冻结事件标记
     * @param freezeEvents
     * @throws JposException
     */
    public void setFreezeEvents(boolean freezeEvents) throws JposException {
        this.freezeEvents = freezeEvents;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        return physicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {
        return physicalDeviceName;
    }

    public int getState() throws JposException {
        return state;
    }

    /**
     * Every operation from here through waitForDrawerClose has an empty body, so a subclass that
     * does not override one accepts the call and does nothing.
     */
    public void claim(int timeout) throws JposException {
    }

    /**
     * Disabling, then releasing, then clearing runs the overridable setDeviceEnabled and release
     * while claimed and deviceEnabled still hold their old values.
     */
    public void close() throws JposException {
        if (deviceEnabled == true) {
            this.setDeviceEnabled(false);
        }
        if ((claimed == true) && (released == false)) {
            this.release();
        }
        // checkHealthText stays empty until open sets it again; the service description, service
        // version and physical description are restored only by setJposEntry.
        checkHealthText = "";
        claimed = false;
        // Forces the flag to false even if an overriding setDeviceEnabled left it set.
        deviceEnabled = false;
        deviceControlDescription = "";
        deviceControlVersion = 0;
        deviceServiceDescription = "";
        deviceServiceVersion = 0;
        freezeEvents = false;
        physicalDeviceDescription = "";
        physicalDeviceName = "";
    }

    public void checkHealth(int level) throws JposException {
    }

    public void compareFirmwareVersion(String firmwareFileName, int[] result) throws JposException {
    }

    public void directIO(int command, int[] data, Object object) throws JposException {
    }

    /**
     * deviceName and eventCallbacks are not used here; only the claim, enable, freeze, health
     * text, control description and version, and state are reset.
     */
    public void open(String deviceName, EventCallbacks eventCallbacks) throws JposException {
        claimed = false;
        deviceEnabled = false;
        deviceControlDescription = "Acme CashDrawer JavaPOS Control, Copyright(C), Acme Corp.";
        deviceControlVersion = 1013003;
        freezeEvents = false;
        checkHealthText = "Cash Drawer CHealth INTERNAL: Successful";
        state = JposConst.JPOS_S_IDLE;
    }

    public void resetStatistics(String statisticsBuffer) throws JposException {
    }

    public void retrieveStatistics(String[] statisticsBuffer) throws JposException {
    }

    public void updateStatistics(String statisticsBuffer) throws JposException {
    }

    public void updateFirmware(String firmwareFileName) throws JposException {
    }

    public void release() throws JposException {
    }

    public void openDrawer() throws JposException {
    }

    public void waitForDrawerClose() throws JposException {
    }

    /**
     * Writes the termination record only when tracing was turned on in setJposEntry, so it pairs
     * with the initialization record.
     */
    public void deleteInstance() throws JposException {	
    	if (tracingLevel > 0) {
    	traceData="Termination:JavaPOS---";
    	Trace.updateTraceFile(traceData,0);
    	}
    }

    /**
     * Called by HPJposServiceInstanceFactory right after construction. Each value is cast to
     * String, so a matched vendor property that is not a String throws ClassCastException.
     */
    void setJposEntry(JposEntry jposEntry) {

        this.jposEntry = jposEntry;

        // populate the device control properties using the JposEntry
        Enumeration entries = JposEntryUtility.getVendorPropNames(this.jposEntry);
        // Only vendor property names are walked. A key that appears again overwrites the field,
        // and unknown keys are ignored.
        while (entries.hasMoreElements()) {
            String key = (String) entries.nextElement();
            Object value = this.jposEntry.getPropertyValue(key);
            if (key.equals("PhysicalDevice")) {
                physicalDeviceName = (String) value;
            }
            if (key.equals("DeviceID")) {
                deviceID = (String) value;
            }
            if (key.equals("DeviceDesc")) {
                deviceDesc = (String) value;
            }
            if (key.equals("DeviceName")) {
                deviceName = (String) value;
            }
            if (key.equals("DrawerNo")) {
                drawerNo = (String) value;
            }

            if (key.equals("StatusPolling")) {
                statusPollingCode = (String) value;
            }

            if (key.equals("TracingLevel")) {
                tracingLevelCode = (String) value;
            }

        }
        
        // DeviceID, DrawerNo, StatusPolling and TracingLevel must hold decimal integers, otherwise
        // Integer.valueOf throws NumberFormatException. For example, DeviceID "3" is out of range,
        // so deviceID becomes "0".
        int instanceID = Integer.valueOf(deviceID).intValue();
        if ((instanceID < 0) || (instanceID > 1)) {
            instanceID = 0;
            deviceID = "0";
        }
        
        // DrawerNo follows the same rule: "5" or "-1" is stored back as "0".
        int drawerno = Integer.valueOf(drawerNo).intValue();
        if ((drawerno < 0) || (drawerno > 1)) {
            drawerno = 0;
            drawerNo = "0";
        }
        
        // 0 和 1 原样保留，其余值限制在 300..3000 之间
        statusPolling = Integer.valueOf(statusPollingCode).intValue();
        // For example, 150 becomes 300, 5000 becomes 3000, -4 becomes 0, and 1 stays 1.
        if (statusPolling <= 0) {
            statusPolling = 0;
        } else {
            if (statusPolling == 1) {
                statusPolling = 1;
            } else {
                if (statusPolling < 300) {
                    statusPolling = 300;
                } else {
                    if (statusPolling > 3000) {
                        statusPolling = 3000;
                    }
                }
            }
        }
        
        tracingLevel = Integer.valueOf(tracingLevelCode).intValue();
        // For example, -3 or 0 gives 0, 1 and 2 stay as they are, and 7 is capped to 2.
        if (tracingLevel < 1) {
            tracingLevel = 0;  //no trace info
        } else {
            if (tracingLevel == 1) {
                tracingLevel = 1;
            } else {
                if (tracingLevel > 2) {
                    tracingLevel = 2;
                }
            }
        }
        
        // Only an exact match with the second port name selects 2; the first port name, any other
        // name or an empty name leaves 1.
        deviceIdx = 1; //默认设备
        if (physicalDeviceName.compareTo("HP_CashDrawerPort-1") == 0) {
            deviceIdx = 1;
        }
        if (physicalDeviceName.compareTo("HP_CashDrawerPort-2") == 0) {
            deviceIdx = 2;
        }
        
        // These are set here and not in open, so they survive open but are cleared by close.
        deviceServiceDescription = "Acme Integrated JavaPOS Cash Drawer Device Service, Copyright(C), Acme Corp.";
        deviceServiceVersion = 1013003;
        physicalDeviceDescription = "Acme Integrated Cash Drawer";
        capStatus = true;
        capStatusMultiDrawerDetect = false;
        if (tracingLevel > 0) {
            // Trace is initialized with the level before the two startup records are written.
            Trace.initialize(tracingLevel);
            traceData=" ";
        	Trace.updateTraceFile(traceData,1);
        	traceData="Initialization:JavaPOS---";
        	Trace.updateTraceFile(traceData,0);
        }
    }

     JposEntry getJposEntry() {
        return jposEntry;
    }
}
