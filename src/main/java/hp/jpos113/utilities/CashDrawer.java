/*
 * Implements a cash drawer device service over the ICom port layer, and keeps a per-port
 * statistics table that it reports as UPOS statistics XML. The expected order is open() and
 * claim() to set the two flags that openDrawer checks, then setDeviceEnabled(true, ...) to open
 * the port and fill devStats. State-changing calls (enable, getDrawerOpened, openDrawer) record
 * their outcome in state, and checkHealth turns that recorded state into checkHealthText without
 * touching the device. retrieveStatistics turns a key string into selection flags and missing-name
 * entries held in instance arrays, then BuildUPOSXMLString reads those arrays and devStats for the
 * same port to produce the reply.
 */
package hp.jpos113.utilities;

import hp.jpos113.comio.DevStats;
import hp.jpos113.comio.ICom;

import java.awt.Toolkit;
import java.text.SimpleDateFormat;
import java.util.Date;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;

class CashDrawer implements HPCashDrawer, JposConst {

	//---------------------------------------------------------------------
	//min/max/size defines
	//---------------------------------------------------------------------
	private static final int MaxDIOData = 500;

	//---------------------------------------------------------------------
	// Accepted unifiedPOS extended categories
	//---------------------------------------------------------------------
	private static final int POS_HoursPoweredCount = 1;
	private static final int POS_CommunicationErrorCount = 2;
	private static final int POS_DrawerGoodOpenCount = 3;
	private static final int POS_DrawerFailedOpenCount = 4;

	// Specific attributes
	protected String checkHealthText = "Cash Drawer CHealth INTERNAL: Successful";
	/**
	 * Last recorded device outcome: JPOS_S_IDLE after a successful enable, status read or drawer
	 * response, and JPOS_S_ERROR after a port or communication failure; checkHealth reads only
	 * this field.
	 */
	protected int state = JPOS_S_IDLE;
	protected String deviceName = "";

	protected String modelName = "";
	protected String modelInterface = "";
	protected String LDN = "";			//Device Logical Name

	// Device statistics, one entry per port, held by each instance
	private DevStats[] devStats = new DevStats[31];

	/**
	 * Selection flags indexed by the POS_ constants (1 to 4); a value of 1 makes
	 * BuildUPOSXMLString emit that statistic. Both retrieveStatistics and setDeviceEnabled clear
	 * every slot first, so a selection never carries over from an earlier request.
	 */
	private int[] UPOSDeviceCategory = new int[16];
	private int[] MFRDeviceCategory = new int[16];
	/**
	 * Unrequested statistic names collected by retrieveStatistics, echoed back with value 0; the
	 * first empty entry marks the end of the list, which is why the reset loops fill every slot
	 * with "".
	 */
	private String[] MissingFieldNameList = new String[16];
	/**
	 * Count of entries placed in MissingFieldNameList by the last retrieveStatistics call; a
	 * non-zero value forces the Event block even when no known statistic was selected.
	 */
	private int missingFieldIndex = 0;

	//----------------------------------------------------------------------------------------
	//  Private class variables
	//----------------------------------------------------------------------------------------
	private int iportCloseType = -1;
	private int drawerOpened = JPOS_SUCCESS;	//SUCCESS
	private String logicalName = "Unknown";
	private boolean bClaimed = false;
	private boolean bOpen = false;

	public CashDrawer(String Lname) {
		logicalName = Lname;
	}

	//--------------------------------------------------------------------------------------
	//Device Methods
	//--------------------------------------------------------------------------------------

	public int setDeviceEnabled(boolean enable, int Dnumber, int baud, int rangeLow) throws JposException {
		// Set OPOS Logical Device Name
		LDN = logicalName;		//Device Logical Name
		// Returns ICom.openPort's result when it is below 1 (and sets the error state), 1
		// otherwise. Disabling only closes the port and leaves state and devStats as they were.
		int i, j;
		int Result;

		if (enable) {
			Result = ICom.openPort(Dnumber, baud, rangeLow);
			if (Result < 1) {
				state = JPOS_S_ERROR;
				return (Result);
			}

			state = JPOS_S_IDLE;
			checkHealthText = "Cash Drawer CHealth INTERNAL: Successful";
			deviceName = logicalName;
			// devStats belongs to this instance, so enabling resets only its own entries.
			for (i = 0; i < 31; i++) {
				// Fresh DevStats objects are built for all 31 ports on each enable, so statistics
				// from an earlier enable are discarded; Dnumber must lie in 0..30 for the later
				// indexing to work.
				devStats[i] = new DevStats();
				devStats[i].deviceName = "";
			}

			for (j = 0; j < 16; j++) {
				UPOSDeviceCategory[j] = 0;
				MFRDeviceCategory[j] = 0;
				MissingFieldNameList[j] = "";
			}

			/* Initialize devStats */
			for (i = 0; i < 31; i++) {
				devStats[i].deviceName = "";
				devStats[i].unifiedPOSVersion = "0";
				devStats[i].deviceCategory = "0";
				devStats[i].manufacturerName = "0";
				devStats[i].modelName = "0";
				devStats[i].serialNumber = "0";
				devStats[i].manufactureDate = "0";
				devStats[i].mechanicalRevision = "0";
				devStats[i].firmwareRevision = "0";
				devStats[i].interfaceType = "0";
				devStats[i].installationDate = "0";
				devStats[i].hoursPoweredCount = "0";
				devStats[i].communicationErrorCount = "0";
				devStats[i].drawerGoodOpenCount = "0";
				devStats[i].drawerFailedOpenCount = "0";
			}

			// Only the entry for Dnumber receives real values here; every other port keeps the "0"
			// placeholders set above.
			Result = LoadXMLUPOSStatistics(Dnumber);
			if (Result == 0) {
				state = JPOS_S_ERROR;
				return (Result);
			}
			return (1);
		}
		else {
			ICom.closePort(Dnumber);
		}
		return (1);
	}

	public void setFreezeEvents(boolean freezeEvents) throws JposException {

	}

	public int getPowerNotify() throws JposException {
		return JPOS_PN_DISABLED;
	}

	public void setPowerNotify(int powerNotify) throws JposException {
		return;
	}

	public int getPowerState() throws JposException {
		return JPOS_PS_UNKNOWN;
	}

	//--------------------------------------------------------------------------------------
	//Common Properties
	//--------------------------------------------------------------------------------------
	public String getCheckHealthText() throws JposException {
		return checkHealthText;
	}

	public int getDeviceState() throws JposException {
		return state;
	}

	public int getDrawerOpened(int PortNumber) throws JposException {
		int DrawerStatus;
		// Reads the live status from the port; the return value is passed to callers unchanged, so
		// directIO and waitForDrawerClose rely on 1 meaning open.
		DrawerStatus = ICom.cashDrawerStatus(PortNumber);
		// 0 = closed, 1 = open, anything else is a communication error
		if ((DrawerStatus != 0) && (DrawerStatus != 1)) {
			state = JPOS_S_ERROR;
			// Error code 10001 distinguishes a communication failure from the plain open-drawer
			// failure that openDrawer throws.
			throw new JposException(JPOS_E_FAILURE, 10001, "Communication failure ");
		}
		state = JPOS_S_IDLE;
		return DrawerStatus;
	}

	public boolean claim(int timeout) throws JposException {
		// The timeout is ignored; claiming only sets the flag that openDrawer requires.
		bClaimed = true;
		return (true);
	}

	public void close(int portNum) throws JposException {
		// Clears only the claim flag, so openDrawer fails until claim is called again; the open
		// flag is cleared by release instead.
		bClaimed = false;
		return;
	}

	/**
	 * Reports only the last recorded state. The device itself is not queried, and Level and
	 * PortNumber are not used.
	 */
	public void checkHealth(int Level, int PortNumber) throws JposException {
		switch (state) {
			case JPOS_S_IDLE:
				checkHealthText = "Cash Drawer CHealth INTERNAL: Successful";
				break;
			case JPOS_S_ERROR:
				checkHealthText = "Cash Drawer CHealth INTERNAL: Failure - Device Communication";
				break;
			// Any other state leaves the previous text in place.
			default:
				break;
		}
	}

	public void compareFirmwareVersion(String FirmwareFileName, int Result) throws JposException {
	}

	public void directIO(int Command, int[] pData, Object pString, int PortNumber) throws JposException {
		// For command 1, pData needs at least one element, since the result is written to
		// pData[0]; other commands leave pData untouched.
		int PDataLth = pData.length;
		byte[] MsgBuf = new byte[PDataLth];
		int DrawerStatus;

		// Command 0 opens the drawer, command 1 reports whether it is open
		if (Command == 0) {
			openDrawer(PortNumber);
		}
		else if (Command == 1) {
			DrawerStatus = getDrawerOpened(PortNumber);
			pData[0] = (DrawerStatus == 1) ? 1 : 0;
		}
		// Insert delay to permit completion of directIO
		try {
			// The 300 ms pause runs for every command, including unrecognized ones, and also after
			// an open or status read that succeeded.
			Thread.sleep(300);
		}
		catch (InterruptedException Exc) {
			throw new JposException(JPOS_E_FAILURE, "Internal delay failure ");
		}
		return;
	}

	//-------------------------------------------------------------------------------------
	//Common methods
	//-------------------------------------------------------------------------------------
	public void open(String DeviceName, EventCallbacks EventCb) throws JposException {
		// Only sets the flag checked by openDrawer; the device name and callbacks are not kept.
		bOpen = true;
		return;
	}

	public void release() throws JposException {
		bOpen = false;
		return;
	}

	public void resetStatistics(String Statistics) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "Not supported ");
	}

	//  --------------------------------------------------------------------------------------

	public void retrieveStatistics(String[] pStatistics, int PortNumber) throws JposException {
		// pStatistics[0] is both the request key and the reply slot: the key is read first and is
		// then replaced by the XML document. The two 512-char buffers start zero-filled, so the
		// copied key is NUL-terminated for delCount and subString.
		char[] HPStatCaseConst = new char[512];
		char[] NewHpStatString = new char[512];

		// -------------------------------------------------------------------------------------------
		//  The following conditions exist for retrieveStatistics invocation:
		//
		//   1) If key is an EMPTY string or starts with "U_", all the UPOS statistics are retrieved.
		//
		//   2) If key starts with "M_", no statistics are selected.
		//
		//   3) Otherwise key is a comma delimited list of statistic names. Known UPOS names are
		//      retrieved; unknown names are reported with a value of 0.
		//
		//  The selected counters are returned in an Event block of the UPOS XML string.
		// -------------------------------------------------------------------------------------------
		for (int i = 0; i < 16; i++) {
			UPOSDeviceCategory[i] = 0;
			MFRDeviceCategory[i] = 0;
			MissingFieldNameList[i] = "";
		}
		missingFieldIndex = 0;

		String LoopKey;

		String StatValue;
		int DeviceCategory = -1;  // just for comparison of UPOS vs MFR
		int FldCount;
		int i, j;
		int len;

		// The key is classified once by its first characters; a key such as "U_anything" selects
		// everything regardless of what follows the prefix.
		StatValue = pStatistics[0];
		if (StatValue.equals(""))
			DeviceCategory = 0;
		else if (StatValue.startsWith("U_"))
			DeviceCategory = 1;
		else if (StatValue.startsWith("M_"))
			DeviceCategory = 2;
		else
			DeviceCategory = 3;

		if ((DeviceCategory == 0) || (DeviceCategory == 1)) {
			// Ask for all UPOS fields
			UPOSDeviceCategory[POS_HoursPoweredCount] = 1;
			UPOSDeviceCategory[POS_CommunicationErrorCount] = 1;
			UPOSDeviceCategory[POS_DrawerGoodOpenCount] = 1;
			UPOSDeviceCategory[POS_DrawerFailedOpenCount] = 1;
		}
		else if (DeviceCategory != 2) {  // Comma delimited list of statistic names
			j = 0;				// MissingFieldCount
			len = StatValue.length();
			StatValue.getChars(0, len, HPStatCaseConst, 0);
			// The number of fields is one more than the number of commas, which is why the loop
			// runs to FldCount + 1.
			FldCount = delCount(',', HPStatCaseConst);
			LoopKey = "";
			// Example: key "HoursPoweredCount,Foo" has one comma, so fields 1 and 2 are read;
			// field 1 sets the HoursPoweredCount flag and field 2 stores "Foo" as missing entry 0,
			// giving missingFieldIndex 1 and a reply with both parameters, Foo valued 0.
			for (i = 1; i <= (FldCount + 1); i++) {
				LoopKey = "";
				len = subString(i, ',', HPStatCaseConst, NewHpStatString);
				// Only fields of two or more characters are examined; empty fields from ",," or a
				// trailing comma, and one-character names, are passed over.
				if (len > 1) {
					LoopKey = String.copyValueOf(NewHpStatString, 0, len);

					if (LoopKey.compareTo("HoursPoweredCount") == 0) {
						UPOSDeviceCategory[POS_HoursPoweredCount] = 1;
					}
					else if (LoopKey.compareTo("CommunicationErrorCount") == 0) {
						UPOSDeviceCategory[POS_CommunicationErrorCount] = 1;
					}
					else if (LoopKey.compareTo("DrawerGoodOpenCount") == 0) {
						UPOSDeviceCategory[POS_DrawerGoodOpenCount] = 1;
					}
					else if (LoopKey.compareTo("DrawerFailedOpenCount") == 0) {
						UPOSDeviceCategory[POS_DrawerFailedOpenCount] = 1;
					}
					else { // Add to list of missing fields
						// Long names are cut to their first 49 characters before being stored.
						if (LoopKey.length() > 50) LoopKey = LoopKey.substring(0, 49);
						MissingFieldNameList[j] = LoopKey;
						j++;
						// The index stops at 15, so once the list is full each further unknown
						// name replaces the last entry.
						if (j > 15) j = 15;
					}
				}
			}
			missingFieldIndex = j;
		}

		// Reads devStats[PortNumber], which is filled only by setDeviceEnabled(true, ...); before
		// that the entry is null.
		pStatistics[0] = BuildUPOSXMLString(PortNumber);  // return to requestor
		return;
	}

	public void updateStatistics(String Statistics) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "Not supported ");
	}

	//Uses for firware download
	public void updateFirmware(String FirmwareFileName) throws JposException {
	}

	// Specific Methods

	public void openDrawer(int PortNumber) throws JposException {
		int Result;
		// Both open() and claim() must have been called; otherwise the failure below is thrown and
		// ICom is not called.
		if (bOpen && bClaimed) {
			Result = ICom.openCashDrawer(PortNumber);
			// 1 = opened, 0 = drawer failed to open, anything else is a communication error
			if (Result == 1) {
				state = JPOS_S_IDLE;
				return;
			}
			if (Result == 0) {
				// A drawer that simply did not open is not a communication fault, so state stays
				// idle and the exception has no extended code.
				state = JPOS_S_IDLE;
				throw new JposException(JPOS_E_FAILURE, "Open Drawer failure ");
			}
			state = JPOS_S_ERROR;
			throw new JposException(JPOS_E_FAILURE, 10001, "Communication failure ");
		}
		//  Handle a Fatal Error Situation that comes from using an invalid port number
		throw new JposException(JPOS_E_FAILURE, "Open Drawer failure: either not opened, not claimed or invalid port number ( " + PortNumber + ")");
	}

	public void waitForDrawerClose(int BeepTimeout, int BeepFrequency, int BeepDuration, int BeepDelay, int PortNumber) throws JposException {
		// Milliseconds spent in the quiet polling phase; it grows only in that phase, so the loop
		// leaves it once BeepTimeout is reached and never returns to it.
		int waitTime = 0;
		//  ---------------------- Check args line up - then do it ----------------------
		if ((BeepTimeout < 1) || (BeepTimeout > 30000)) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid beepTimeout argument ");
		}
		if ((BeepFrequency < 1) || (BeepFrequency > 30000)) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid beepFrequency argument ");
		}
		if ((BeepDuration < 1) || (BeepDuration > 30000)) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid beepDuration argument ");
		}
		if ((BeepDelay < 1) || (BeepDelay > 30000)) {
			throw new JposException(JPOS_E_ILLEGAL, "Invalid beepDelay argument ");
		}
		// Do sequence
		while (getDrawerOpened(PortNumber) == 1) {
			if (waitTime < BeepTimeout) {
				try {
					Thread.sleep(10);
					waitTime = waitTime + 10;
				}
				catch (InterruptedException Exc) {
					throw new JposException(JPOS_E_FAILURE, "Internal delay failure ");
				}
			}
			else {
				Toolkit.getDefaultToolkit().beep();
				try {
					Thread.sleep(BeepDelay);
				}
				catch (InterruptedException Exc) {
					throw new JposException(JPOS_E_FAILURE, "Internal delay failure ");
				}
			}
		}
		return;
	}

	//  -----------------------------------------------------------------------------------------------------------
	//  Retrieve Statistics: private functions.
	//  -----------------------------------------------------------------------------------------------------------

	//  Fill in the default statistics values for the port at Device Enable time. These
	//  values are returned by retrieveStatistics.

	int LoadXMLUPOSStatistics(int portNumber) {
		//	create to hold default values
		SimpleDateFormat dtf = new SimpleDateFormat("yyyy/MM/dd");
		// The installation date is the current date at enable time in yyyy/MM/dd form, so it
		// changes on each enable rather than being stored.
		Date dt = new Date();

		// deviceName was set to the logical name by setDeviceEnabled just before this call.
		devStats[portNumber].deviceName = deviceName;
		devStats[portNumber].unifiedPOSVersion = "1.13";
		devStats[portNumber].deviceCategory = "CashDrawer";
		devStats[portNumber].manufacturerName = "Hewlett-Packard";
		devStats[portNumber].serialNumber = "12345";
		devStats[portNumber].manufactureDate = "11/20/2010";
		devStats[portNumber].mechanicalRevision = "1.0";
		devStats[portNumber].firmwareRevision = "1.0";
		devStats[portNumber].hoursPoweredCount = "0";
		devStats[portNumber].communicationErrorCount = "0";
		devStats[portNumber].drawerGoodOpenCount = "0";
		devStats[portNumber].drawerFailedOpenCount = "0";
		devStats[portNumber].installationDate = dtf.format(dt);
		devStats[portNumber].modelName = "HP Integrated Cash Drawer Device";
		devStats[portNumber].interfaceType = "Integrated";
		return (1);
	}


	/**
	 * Builds the statistics reply by string concatenation: a fixed header, an Equipment block
	 * whose version, category and manufacturer are literals while the other fields come from
	 * devStats[PortNumber], then an optional Event block. The Event block appears only when some
	 * flag in UPOSDeviceCategory is 1 or missingFieldIndex is above 0, so an "M_" key yields
	 * Equipment only. Known statistics are emitted in fixed order, then missing names each with
	 * value 0; values are inserted without XML escaping.
	 */
	String BuildUPOSXMLString(int PortNumber)

	{
		String XMLstring = "";
		//  ----------------------------------------------------------------------------
		//  ---------------- Put out UPOS XML-Schema header info ----------------------
		//  ----------------------------------------------------------------------------
		XMLstring = XMLstring + "<?xml version=\"1.0\" ?>\n";
		XMLstring = XMLstring + "<UPOSStat version=";
		XMLstring = XMLstring + "\"1.13.0\"";
		XMLstring = XMLstring + " xmlns:xsi=";
		XMLstring = XMLstring + "\"http://www.w3.org/2001/XMLSchema-instance\"";
		XMLstring = XMLstring + " xmlns=";
		XMLstring = XMLstring + "\"http://www.nrf-arts.org/IXRetail/namespace/\"";
		XMLstring = XMLstring + " xsi:schemaLocation=";
		XMLstring = XMLstring + "\"http://www.nrf-arts.org/IXRetail/namespace/ UPOSStat.xsd\"";
		XMLstring = XMLstring + ">\n";

		//  -------------------------------------------------------------------------------------
		//  ------------------- Equipment segment -----------------------------------------------
		//  -------------------------------------------------------------------------------------
		XMLstring = XMLstring + "<Equipment>\n";
		XMLstring = XMLstring + "<UnifiedPOSVersion>";
		XMLstring = XMLstring + "1.13";
		XMLstring = XMLstring + "</UnifiedPOSVersion>\n";
		XMLstring = XMLstring + "<DeviceCategory UPOS=";
		XMLstring = XMLstring + "\"CashDrawer\"";
		XMLstring = XMLstring + "/>\n";
		XMLstring = XMLstring + "<ManufacturerName>";
		XMLstring = XMLstring + "HP";
		XMLstring = XMLstring + "</ManufacturerName>\n";
		XMLstring = XMLstring + "<ModelName>";
		XMLstring = XMLstring + devStats[PortNumber].modelName;
		XMLstring = XMLstring + "</ModelName>\n";
		XMLstring = XMLstring + "<SerialNumber>";
		XMLstring = XMLstring + devStats[PortNumber].serialNumber;
		XMLstring = XMLstring + "</SerialNumber>\n";
		XMLstring = XMLstring + "<ManufactureDate>";
		XMLstring = XMLstring + devStats[PortNumber].manufactureDate;
		XMLstring = XMLstring + "</ManufactureDate>\n";
		XMLstring = XMLstring + "<MechanicalRevision>";
		XMLstring = XMLstring + devStats[PortNumber].mechanicalRevision;
		XMLstring = XMLstring + "</MechanicalRevision>\n";
		XMLstring = XMLstring + "<FirmwareRevision>";
		XMLstring = XMLstring + devStats[PortNumber].firmwareRevision;
		XMLstring = XMLstring + "</FirmwareRevision>\n";
		XMLstring = XMLstring + "<Interface>";
		XMLstring = XMLstring + devStats[PortNumber].interfaceType;
		XMLstring = XMLstring + "</Interface>\n";
		XMLstring = XMLstring + "<InstallationDate>";
		XMLstring = XMLstring + devStats[PortNumber].installationDate;
		XMLstring = XMLstring + "</InstallationDate>\n";
		XMLstring = XMLstring + "</Equipment>\n";

		//  ---------------------------------------------------------------
		//  ----------------- Other UPOS Cat-Code SEGMENT ---------------
		//  ---------------------------------------------------------------

		if ((UPOSDeviceCategory[POS_HoursPoweredCount] == 1)
				|| (UPOSDeviceCategory[POS_CommunicationErrorCount] == 1)
				|| (UPOSDeviceCategory[POS_DrawerGoodOpenCount] == 1)
				|| (UPOSDeviceCategory[POS_DrawerFailedOpenCount] == 1)
				|| (missingFieldIndex > 0)) {
			XMLstring = XMLstring + "<Event>\n";
			if (UPOSDeviceCategory[POS_HoursPoweredCount] == 1) {
				XMLstring = XMLstring + "<Parameter>\n";
				XMLstring = XMLstring + "<Name>HoursPoweredCount</Name>\n";
				XMLstring = XMLstring + "<Value>";
				XMLstring = XMLstring + devStats[PortNumber].hoursPoweredCount;
				XMLstring = XMLstring + "</Value>\n";
				XMLstring = XMLstring + "</Parameter>\n";
			}
			if (UPOSDeviceCategory[POS_CommunicationErrorCount] == 1) {
				XMLstring = XMLstring + "<Parameter>\n";
				XMLstring = XMLstring + "<Name>CommunicationErrorCount</Name>\n";
				XMLstring = XMLstring + "<Value>";
				XMLstring = XMLstring + devStats[PortNumber].communicationErrorCount;
				XMLstring = XMLstring + "</Value>\n";
				XMLstring = XMLstring + "</Parameter>\n";
			}
			if (UPOSDeviceCategory[POS_DrawerGoodOpenCount] == 1) {
				XMLstring = XMLstring + "<Parameter>\n";
				XMLstring = XMLstring + "<Name>DrawerGoodOpenCount</Name>\n";
				XMLstring = XMLstring + "<Value>";
				XMLstring = XMLstring + devStats[PortNumber].drawerGoodOpenCount;
				XMLstring = XMLstring + "</Value>\n";
				XMLstring = XMLstring + "</Parameter>\n";
			}
			if (UPOSDeviceCategory[POS_DrawerFailedOpenCount] == 1) {
				XMLstring = XMLstring + "<Parameter>\n";
				XMLstring = XMLstring + "<Name>DrawerFailedOpenCount</Name>\n";
				XMLstring = XMLstring + "<Value>";
				XMLstring = XMLstring + devStats[PortNumber].drawerFailedOpenCount;
				XMLstring = XMLstring + "</Value>\n";
				XMLstring = XMLstring + "</Parameter>\n";
			}
			int MIx = 0;
			// Stops at the first entry left empty by the reset loops.
			while ((MIx < 16) && !MissingFieldNameList[MIx].isEmpty()) {
				XMLstring = XMLstring + "<Parameter>\n";
				XMLstring = XMLstring + "<Name>";
				XMLstring = XMLstring + MissingFieldNameList[MIx];
				XMLstring = XMLstring + "</Name>\n";
				XMLstring = XMLstring + "<Value>";
				XMLstring = XMLstring + "0";
				XMLstring = XMLstring + "</Value>\n";
				XMLstring = XMLstring + "</Parameter>\n";
				MIx++;
			}
			XMLstring = XMLstring + "</Event>\n";
		}
		XMLstring = XMLstring + "</UPOSStat>\n";
		return (XMLstring);
	}

	//  -----------------------------------------------------------------------------------
	//  Get a count of field delimiter occurrences in the NUL-terminated statistics buffer.
	//  This is the count of the "," field separators.
	//  -----------------------------------------------------------------------------------
	int delCount(char Delimiter, char[] Statistics) {
		int ICount;
		int Len;

		Len = 0;
		ICount = 0;
		while (Statistics[Len] != 0) {
			if (Statistics[Len] == Delimiter) ICount++;
			Len++;
		}
		return (ICount);
	}

	//  -----------------------------------------------------------------------------------
	//  Field-Delimited parsing occurs here... get next Field value into a local array.
	//  -----------------------------------------------------------------------------------
	int subString(int FieldNumber, char Delimiter, char[] PStatString, char[] rsbuffer) {
		// Copies field FieldNumber (counted from 1) of the NUL-terminated PStatString into
		// rsbuffer, NUL-terminates it and returns its length. It returns 0 for an empty input,
		// field 0, or a field beyond the last. rsbuffer must hold at least 512 chars because it is
		// cleared that far.
		int Index;
		int CTr;  // index in sbuffer
		int FldCount;

		Index = 0;
		if (PStatString[Index] == 0) return (0);    // an empty input string
		FldCount = delCount(Delimiter, PStatString) + 1;
		if ((FieldNumber != 0) && (FldCount >= 1) && (FieldNumber <= FldCount)) {
			int i;
			for (i = 0; i < 512; i++) {
				rsbuffer[i] = 0;
			}
			CTr = 0;
			FldCount = 0;
			// Example: "A,BC" with FieldNumber 2: 'A' is copied (CTr 1), the comma makes FldCount
			// 1 and resets CTr, then "BC" overwrites the buffer start; the string ends with
			// FldCount 1 = 2 - 1, so 2 is returned. With FieldNumber 1, the comma itself returns
			// 1.
			while (PStatString[Index] != 0) {
				if (PStatString[Index] == Delimiter) {
					FldCount++;
					if (FldCount == FieldNumber) {
						rsbuffer[CTr] = 0;
						return (CTr);
					}
					Index++;
					// Restarting CTr at 0 makes each later field overwrite the earlier one from
					// the buffer start, so only the wanted field is left when the method returns.
					CTr = 0;
				}
				else {
					rsbuffer[CTr] = PStatString[Index];
					CTr++;
					Index++;
				}
			}
			// The last field has no comma after it, so it is recognised only when the string ends
			// after exactly FieldNumber - 1 delimiters.
			if (FldCount == FieldNumber - 1) {
				rsbuffer[CTr] = 0;
				return (CTr);
			}
			rsbuffer[CTr] = 0;
			return (0);
		}
		return (0);    // No more fields to get
	}
}
