/*
 * Declares the operations a cash drawer implementation offers to a service. Most device calls take
 * an explicit deviceIdx, matching the 1 or 2 that DeviceService derives from the physical device
 * name, so a single implementation can address either drawer. setDeviceEnabled and getDrawerOpened
 * return int results, and claim returns a boolean.
 */
package hp.jpos113.utilities;

import jpos.JposException;
import jpos.services.EventCallbacks;

public interface HPCashDrawer {

    /**
     * Besides the enable flag and drawer index, the caller passes a baud rate and a low range
     * value for the enable step.
     */
    int setDeviceEnabled(boolean enabled,int deviceIdx, int baudRate, int rangeLow) throws JposException;

    void setFreezeEvents(boolean freezeEvents) throws JposException;

    int getPowerNotify() throws JposException;

    void setPowerNotify(int powerNotify) throws JposException;

    int getPowerState() throws JposException;

    String getCheckHealthText() throws JposException;

    int getDeviceState() throws JposException;

    int getDrawerOpened(int deviceIdx) throws JposException;

    /**
     * Unlike DeviceService.claim, this reports its outcome as a boolean.
     */
    boolean claim(int timeout) throws JposException;

    void close(int deviceIdx) throws JposException;

    void checkHealth(int level, int deviceIdx) throws JposException;

    void compareFirmwareVersion(String firmwareFileName, int result) throws JposException;

    void directIO(int command, int[] data, Object object, int deviceIdx) throws JposException;

    void open(String deviceName, EventCallbacks eventCallbacks) throws JposException;

    void release() throws JposException;

    void resetStatistics(String statisticsBuffer) throws JposException;

    void retrieveStatistics(String[] statisticsBuffer, int deviceIdx) throws JposException;

    void updateStatistics(String statisticsBuffer) throws JposException;

    void updateFirmware(String firmwareFileName) throws JposException;

    void openDrawer(int deviceIdx) throws JposException;

    /**
     * Beep timeout, frequency, duration and delay are passed through while waiting for the drawer
     * to close.
     */
    void waitForDrawerClose(int beepTimeout,int beepFrequency,int beepDuration,int beepDelay,int deviceIdx) throws JposException;

}
