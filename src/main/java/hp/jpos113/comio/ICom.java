package hp.jpos113.comio;

import jpos.JposException;

/**
 * Class comprising JNI definitions to COM port DLL
 */
public class ICom {

    /**
     * Load Com Port Library
     */
    static {
        // Runs once when the class is first used; if the native library cannot be found, that
        // first use fails and no port call can be made.
        System.loadLibrary("CIComJNI");
    }

    /**
     * Shared instance used for the native calls
     */
    static ICom iCom = new ICom();

    /**
     * JNI Definition of openPort
     *
     * @param dPort     Port to Open
     * @param dBaudRate Baud Rate
     * @param dRangeLow Port Range Low
     * @return Successful Open or not
     */
    public native int OpenPort(int dPort, int dBaudRate, int dRangeLow);

    /**
     * JNI Definition to Open Cash Drawer
     *
     * @param drawer Drawer Number
     * @return Successful Open or not
     */
    public native int OpenCashDrawer(int drawer);

    /**
     * JNI Definition to poll Cash Drawer
     *
     * @param drawer Drawer Number
     * @return Signal of drawer
     */
    public native int CashDrawerStatus(int drawer);

    /**
     * JNI Definition to close comm port
     *
     * @param closeID Port to Close
     * @return Successful close or not
     */
    public native int ClosePort(int closeID);

    /**
     * Method to construct call for openPort
     *
     * @param dPort     Port to Open
     * @param dBaudRate Baud Rate
     * @param dRangeLow Port Range Low
     * @return Successful Open or not
     * @throws JposException can throw an Exception
     */
    public static int openPort(int dPort, int dBaudRate, int dRangeLow) throws JposException {
        // The native result is returned unchanged; no wrapper here throws JposException itself, so
        // callers must read the return code.
        return iCom.OpenPort(dPort, dBaudRate, dRangeLow);
    }

    /**
     * Method to construct call for openCashDrawer
     *
     * @param drawer Drawer Number
     * @return Successful Open or not
     * @throws JposException can throw an Exception
     */
    public static int openCashDrawer(int drawer) throws JposException {
        return iCom.OpenCashDrawer(drawer);
    }

    /**
     * Method to construct call for CashDrawerStatus
     *
     * @param drawer Drawer Number
     * @return Status
     * @throws JposException can throw an Exception
     */
    public static int cashDrawerStatus(int drawer) throws JposException {
        return iCom.CashDrawerStatus(drawer);
    }

    /**
     * Method to construct call to closePort
     *
     * @param closeID Port to Close
     * @return Close Successful or not
     * @throws JposException can throw an Exception
     */
    public static int closePort(int closeID) throws JposException {
        return iCom.ClosePort(closeID);
    }

} // End ICom
