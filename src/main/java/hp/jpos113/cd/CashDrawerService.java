/*
 * Implements a JavaPOS cash drawer service by forwarding each property and method to the
 * controller object mCD, and traces each call through Trace when tracingLevel is above zero. open
 * must run first, since it creates mCD and every forwarding call uses it. Enabling the device
 * creates an event thread from the callbacks saved in open and starts this object as a background
 * polling thread. That thread reads the drawer state and posts a StatusUpdateEvent whenever the
 * state changes. The volatile flags stopThread and runningThread are shared between the caller's
 * thread and the polling thread; disabling, release and close set stopThread so the loop leaves at
 * its next check. openDrawer arms the on-demand polling mode, and directIO posts one DirectIOEvent
 * per call.
 */
package hp.jpos113.cd;

import hp.jpos113.comio.DevStats;
import hp.jpos113.comio.Trace;
import hp.jpos113.events.JposEventThread;
import hp.jpos113.utilities.DeviceService;
import hp.jpos113.utilities.HPCashDrawer;
import hp.jpos113.utilities.HPCashDrawerFactory;

import java.util.Vector;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.CashDrawerService113;
import jpos.services.EventCallbacks;

public class CashDrawerService extends DeviceService implements
		CashDrawerService113, Runnable {

	/**
	 * Controller that does the device work; it stays null until open succeeds, so any forwarding
	 * call made earlier throws a NullPointerException.
	 */
	private HPCashDrawer mCD = null;
	/**
	 * Holds the last result read by getDrawerOpened; the polling thread keeps its own status and
	 * never writes this field.
	 */
	private boolean drawerOpened = false;
	/**
	 * Rebuilt on each enable from ecb; setFreezeEvents treats null as never enabled, and both
	 * directIO and the polling loop post their events through it.
	 */
	private JposEventThread eventHelper = null;
	private EventCallbacks ecb;
	private DirectIOEvent dio = null;
	private StatusUpdateEvent sue = null;

	/**
	 * Sequence number for DirectIOEvent, starting at 1 and advanced after each post.
	 */
	private int syncCounter = 1;

	private int gcdstat = 0;

	/**
	 * Written by the calling thread and read by the polling loop, so it is volatile; the loop
	 * clears it again when it exits.
	 */
	private volatile boolean stopThread = false;
	/**
	 * True from just before the polling thread starts until its loop ends; setDeviceEnabled checks
	 * it so that it does not start a second thread.
	 */
	private volatile boolean runningThread = false;
	private boolean freezeEvents = false;
	/**
	 * Set by openDrawer and cleared by the polling loop once it reads a closed drawer; it gates
	 * reads when statusPolling is 1.
	 */
	private boolean openDrawerActive = false;

	/**
	 * Copy of deviceIdx taken at enable; the polling thread reads the drawer at this index.
	 */
	private int rdeviceIdx = 0;
	protected String checkHealthText = "Cash Drawer CHealth INTERNAL: Successful";

	/* GENERAL PROPERTIES */
	protected int state = JposConst.JPOS_S_IDLE;

	// Trace + DevStats
	private static int[] deviceIdxActive = new int[2];
	protected String deviceName = "";
	protected String traceData = "";
	/**
	 * Static, so all instances share it; each enable fills slots 0 to 29, and slot 30 stays null.
	 */
	private static DevStats[] devStats = new DevStats[31];

	protected Vector statusUpdateListeners;

	// ********************************************************************************//
	// CapPowerReporting
	public int getCapPowerReporting() throws JposException {
		// Each getter traces only when tracingLevel is above zero, overwriting traceData; power
		// reporting is fixed at 0 and never asks the controller.
		if (tracingLevel > 0) {
			traceData = "<-Property:CapPowerReporting(" + 0 + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return 0;
	}

	public boolean getCapStatus() throws JposException {
		if (tracingLevel > 0) {
			traceData = "<-Property:CapStatus(" + capStatus + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return capStatus;
	}

	// ********************************************************************************//
	// CapStatusMultiDrawerDetect
	public boolean getCapStatusMultiDrawerDetect() throws JposException {
		if (tracingLevel > 0) {
			traceData = "<-Property:CapStatusMultiDrawerDetect("
					+ capStatusMultiDrawerDetect + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return capStatusMultiDrawerDetect;
	}

	public boolean getCapStatisticsReporting() throws JposException {
		if (tracingLevel > 0) {
			traceData = "<-Property:CapStatusMultiDrawerDetect("
					+ capStatisticsReporting + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return capStatisticsReporting;
	}

	public boolean getCapUpdateStatistics() throws JposException {
		if (tracingLevel > 0) {
			traceData = "<-Property:CapUpdateStatistics("
					+ capUpdateStatistics + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return capUpdateStatistics;
	}

	public boolean getCapCompareFirmwareVersion() throws JposException {
		if (tracingLevel > 0) {
			traceData = "<-Property:CapCompareFirmwareVersion("
					+ capCompareFirmwareVersion + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return capCompareFirmwareVersion;
	}

	public boolean getCapUpdateFirmware() throws JposException {
		if (tracingLevel > 0) {
			traceData = "<-Property:CapUpdateFirmware(" + capUpdateFirmware
					+ ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return capUpdateFirmware;
	}

	// ************************************************************************************
	// ************************************************************************************//
	// ********************************************************************************//
	/* General Properties */
	// ********************************************************************************//
	// DeviceEnabled
	public void setDeviceEnabled(boolean enab) throws JposException {
		// The superclass setter runs first; on the enable path, deviceEnabled is then set again
		// from the controller's result.
		super.setDeviceEnabled(enab);
		if (tracingLevel > 0) {
			traceData = "->Property:DeviceEnabled(" + enab + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		if (enab) {
			// The controller's result decides the outcome: below 0 is a communication failure,
			// exactly 0 an XML initialization error, and above 0 success. Both failures clear
			// deviceEnabled and throw extended code 10001.
			int result = mCD.setDeviceEnabled(enab, deviceIdx, statusPolling, tracingLevel);

			if (result < 0) {
				if (tracingLevel > 0) {
					traceData = "<-Property:DeviceEnabled("
							+ JposConst.JPOS_E_FAILURE + "," + 10001
							+ ")";
					Trace.updateTraceFile(traceData, 0);
				}
				deviceEnabled = false;
				throw new JposException(JposConst.JPOS_E_FAILURE, 10001,
						"Communication failure ");
			} else if (result == 0) {
				if (tracingLevel > 0) {
					traceData = "<-Property:DeviceEnabled("
							+ JposConst.JPOS_E_FAILURE + "," + 10001
							+ ")";
					Trace.updateTraceFile(traceData, 0);
				}
				deviceEnabled = false;
				throw new JposException(JposConst.JPOS_E_FAILURE, 10001,
						"XML Initialization error ");
			} else {
				deviceEnabled = true;
			}
			// If this is a clean enable then clear the buffered device capable
			// info
			released = false;
			rdeviceIdx = deviceIdx;
			// Each enable replaces the first 30 statistics entries with new objects; the second
			// loop sets every text field to "0" and the name back to empty.
			for (int i = 0; i < 30; i++) {
				devStats[i] = new DevStats();
				devStats[i].deviceName = "";
			}
			for (int i = 0; i < 30; i++) {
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
			try {
				// Pauses 250 ms before the event thread and the poller are set up; an interrupt
				// here throws JPOS_E_FAILURE before either one is created.
				Thread.sleep(250);
			} catch (InterruptedException ie) {
				enab = false;
				throw new JposException(
						jpos.JposConst.JPOS_E_FAILURE,
						"Internal delay failure ");
			}
			// A new event thread is built on every enable, and it replaces the reference to any
			// earlier one.
			eventHelper = new JposEventThread(ecb);

			// Make sure Status Polling thread is started, or that one still running goes on
			stopThread = false;
			// stopThread is cleared before this check, so a thread that was asked to stop but has
			// not yet left its loop keeps running. runningThread is set before start, so a quick
			// second enable does not launch another thread.
			if (!runningThread) {
				runningThread = true;
				new Thread(this).start();
			}
		} else {
			// Stop the polling thread
			stopThread = true;
			try {
				// After signalling the poller, waits 1000 ms before telling the controller to
				// disable.
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				enab = false;
				throw new JposException(
						jpos.JposConst.JPOS_E_FAILURE,
						"Internal delay failure ");
			}

			mCD.setDeviceEnabled(enab, deviceIdx, statusPolling, tracingLevel);
			enab = false;
		}

		// On the disable path enab has been forced to false, so this trace shows false; on a
		// successful enable it shows true.
		if (tracingLevel > 0) {
			traceData = "<-Property:DeviceEnabled(" + enab + ")";
			Trace.updateTraceFile(traceData, 0);
		}
	}

	// ********************************************************************************//
	// FreezeEvents
	public void setFreezeEvents(boolean freeze) throws JposException {
		// A null event thread means this instance has never been enabled, so the call is refused.
		// After a disable, eventHelper keeps its old value and this check passes.
		if (eventHelper == null) {
			if (tracingLevel > 0) {
				traceData = "<-Property:FreezeEvents(" + JposConst.JPOS_E_DISABLED + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device not enabled ");
		}
		super.setFreezeEvents(freeze);
		if (tracingLevel > 0) {
			traceData = "->Property:FreezeEvents(" + freeze + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		// Freezing calls suspend on the event thread and unfreezing calls resume; the superclass
		// records the flag first.
		if (freeze == true)
			eventHelper.suspend();
		else
			eventHelper.resume();
		if (tracingLevel > 0) {
			traceData = "<-Property:FreezeEvents(" + 1 + ")";
			Trace.updateTraceFile(traceData, 0);
		}
	}

	// ********************************************************************************//
	// PowerNotify
	public int getPowerNotify() throws JposException {
		if (tracingLevel > 0) {
			traceData = "<-Property:PowerNotify("
					+ jpos.JposConst.JPOS_PN_DISABLED + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return jpos.JposConst.JPOS_PN_DISABLED;
	}

	/**
	 * The requested value is traced but not stored; getPowerNotify always returns disabled.
	 */
	public void setPowerNotify(int state) throws JposException {
		if (tracingLevel > 0) {
			traceData = "->Property:PowerNotify(" + state + ")";
			Trace.updateTraceFile(traceData, 0);
		}
	}

	// ********************************************************************************//
	// PowerState
	public int getPowerState() throws JposException {
		if (tracingLevel > 0) {
			traceData = "<-Property:PowerState("
					+ jpos.JposConst.JPOS_PS_ONLINE + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		return jpos.JposConst.JPOS_PS_ONLINE;
	}

	// ********************************************************************************//
	// CheckHealthText
	public String getCheckHealthText() throws JposException {
		// The text comes from the controller, not from the checkHealthText field.
		String healthText = mCD.getCheckHealthText();

		if (tracingLevel > 0) {
			traceData = "<-Property:CheckHealthText(" + healthText + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		return healthText;
	}

	// ********************************************************************************//
	// State
	public int getState() throws JposException {
		// The state comes from the controller rather than from the state field.
		int deviceState = mCD.getDeviceState();

		if (tracingLevel > 0) {
			traceData = "<-Property:State(" + deviceState + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		return deviceState;
	}

	// ********************************************************************************//
	/* Common Properties */
	// ********************************************************************************//
	// DrawerOpened
	public boolean getDrawerOpened() throws JposException {

		// Check if device is enabled or not
		if (deviceEnabled == false) {
			if (tracingLevel > 0) {
				traceData = "<-Property:DrawerOpened(" + JposConst.JPOS_E_DISABLED + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device not enabled ");
		}

		// Short delay before querying the drawer state
		try {
			// Waits 200 ms before each read, so every call takes at least that long.
			Thread.sleep(200);
		} catch (InterruptedException ie) {
			throw new JposException(jpos.JposConst.JPOS_E_FAILURE,
					"Internal delay failure ");
		}

		// Tell device controller to get drawer state
		int result = mCD.getDrawerOpened(deviceIdx);
		// Only a result of exactly 1 counts as open; 0, negative and any other values all read as
		// closed.
		if (result == 1) {
			drawerOpened = true;
		} else {
			drawerOpened = false;
		}

		if (tracingLevel > 0) {
			traceData = "<-Property:DrawerOpened(" + drawerOpened + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		return drawerOpened;

	}

	// ********************************************************************************//
	// Open
	public void open(String deviceName, EventCallbacks cb) throws JposException {
		super.open(deviceName, cb);
		// Kept so that each later enable can build its event thread from these callbacks.
		ecb = cb;

		if (tracingLevel > 0) {
			traceData = "->Method:openService(" + deviceName + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		// Remember the device name
		this.deviceName = deviceName;

		// Create the cash drawer controller for this device
		mCD = new HPCashDrawerFactory().createCashDrawer(deviceName);
		// A null from the factory fails the open with JPOS_E_FAILURE and leaves mCD null.
		if (mCD == null) {
			if (tracingLevel > 0) {
				traceData = "<-Method:openService(" + JposConst.JPOS_E_FAILURE + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(jpos.JposConst.JPOS_E_FAILURE,
					"Failed to create HP CashDrawer object ");
		} else {
			if (tracingLevel > 0) {
				traceData = "<-Method:openService(" + 1 + ")";
				Trace.updateTraceFile(traceData, 0);
			}
		}

		// Pass the open up to the controller.
		mCD.open(deviceName, cb);

	}

	// ********************************************************************************//
	// Claim
	public void claim(int timeout) throws JposException {
		if (tracingLevel > 0) {
			traceData = "->Method:claim(" + timeout + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		// claimed is set straight from the controller's result; release later refuses to run
		// unless this flag is true.
		claimed = mCD.claim(timeout);

	}

	// ********************************************************************************//
	// DirectIO
	public void directIO(int command, int[] data, Object object)
			throws JposException {

		if (tracingLevel > 0) {
			traceData = "->Method:directIO(" + command + ")";
			Trace.updateTraceFile(traceData, 0);
		}
		// Check if device is enabled or not
		if (deviceEnabled == false) {
			if (tracingLevel > 0) {
				traceData = "<-Method:directIO(" + JposConst.JPOS_E_DISABLED + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device not enabled ");
		}

		// The controller runs the command first. The event then carries data[0], so data must hold
		// at least one element, or this step throws before anything is posted.
		mCD.directIO(command, data, object, deviceIdx);

		// Create dio/event pair
		dio = new DirectIOEvent(this, syncCounter, data[0], object);
		// Post event
		eventHelper.postEvent(dio);
		// The counter advances after posting, so the event trace shows the number just used and
		// the closing trace shows the next one. For example, the first call posts 1, traces event
		// 1 and returns with 2.
		++syncCounter;
		if (tracingLevel > 0) {
			traceData = "EVENT SODirectIO:(" + (syncCounter - 1) + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		if (tracingLevel > 0) {
			traceData = "<-Method:directIO(" + syncCounter + ")";
			Trace.updateTraceFile(traceData, 0);
		}

	}

	// ********************************************************************************//
	// OpenDrawer
	public void openDrawer() throws JposException {
		if (tracingLevel > 0) {
			traceData = "->Method:openDrawer";
			Trace.updateTraceFile(traceData, 0);
		}
		// Check if device is enabled or not
		if (deviceEnabled == false) {
			if (tracingLevel > 0) {
				traceData = "<-Method:openDrawer(" + JposConst.JPOS_E_DISABLED + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device not enabled ");
		}

		mCD.openDrawer(deviceIdx);
		// Arms the statusPolling 1 mode of the polling loop, which then reads the drawer on each
		// pass until it sees the drawer closed.
		openDrawerActive = true;

		if (tracingLevel > 0) {
			traceData = "<-Method:openDrawer(" + 1 + ")";
			Trace.updateTraceFile(traceData, 0);
		}

	}

	// ********************************************************************************//
	// WaitForDrawerClose
	public void waitForDrawerClose(int beepTimeout, int beepFrequency,
			int beepDuration, int beepDelay) throws JposException {
		if (tracingLevel > 0) {
			traceData = "->Method:waitForDrawerClose(" + beepTimeout + ","
					+ beepFrequency + "," + beepDuration + "," + beepDelay + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		// Check if device is enabled or not
		if (deviceEnabled == false) {
			if (tracingLevel > 0) {
				traceData = "<-Method:waitForDrawerClose(" + JposConst.JPOS_E_DISABLED + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device not enabled ");
		}

		// The beep parameters go to the controller unchanged, with deviceIdx; this method checks
		// no ranges.
		mCD.waitForDrawerClose(beepTimeout, beepFrequency, beepDuration, beepDelay, deviceIdx);

		if (tracingLevel > 0) {
			traceData = "<-Method:waitForDrawerClose(" + 1 + ")";
			Trace.updateTraceFile(traceData, 0);
		}

	}

	// ********************************************************************************//
	/* Common Methods */
	// ********************************************************************************//
	// RetrieveStatistics
	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException {

		if (tracingLevel > 0) {
			traceData = "->Method:retrieveStatistics";
			Trace.updateTraceFile(traceData, 0);
		}

		// Check if device is enabled or not
		if (deviceEnabled == false) {
			if (tracingLevel > 0) {
				traceData = "<-Method:retrieveStatistics(" + JposConst.JPOS_E_DISABLED + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device not enabled ");
		}

		// The controller fills the caller's buffer; the devStats entries reset at enable are not
		// consulted here.
		mCD.retrieveStatistics(statisticsBuffer, deviceIdx);

		if (tracingLevel > 0) {
			traceData = "<-Method:retrieveStatistics(" + 1 + ")";
			Trace.updateTraceFile(traceData, 0);
		}

	}

	// ********************************************************************************//
	// ResetStatistics
	public void resetStatistics(String statisticsBuffer) throws JposException {

		if (tracingLevel > 0) {
			traceData = "->Method:resetStatistics";
			Trace.updateTraceFile(traceData, 0);
		}

		// Always refused with JPOS_E_ILLEGAL, whether or not the device is enabled; the buffer is
		// ignored.
		if (tracingLevel > 0) {
			traceData = "<-Method:resetStatistics("
					+ jpos.JposConst.JPOS_E_ILLEGAL + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
				"CapUpdateStatistics = FALSE ");

	}

	// ********************************************************************************//
	// UpdateStatistics
	public void updateStatistics(String statisticsBuffer) throws JposException {

		if (tracingLevel > 0) {
			traceData = "->Method:updateStatistics";
			Trace.updateTraceFile(traceData, 0);
		}

		if (tracingLevel > 0) {
			traceData = "<-Method:updateStatistics("
					+ jpos.JposConst.JPOS_E_ILLEGAL + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
				"CapUpdateStatistics = FALSE ");

	}

	// ********************************************************************************//
	// CompareFirmwareVersion
	public void compareFirmwareVersion(String firmwareFileName,
			int[] result) throws JposException {

		if (tracingLevel > 0) {
			traceData = "->Method:compareFirmwareVersion";
			Trace.updateTraceFile(traceData, 0);
		}

		if (tracingLevel > 0) {
			traceData = "<-Method:compareFirmwareVersion("
					+ jpos.JposConst.JPOS_E_ILLEGAL + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		// Always refused; the caller's result array is left untouched.
		throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
				"CapCompareFirmwareVersion = FALSE ");

	}

	// ********************************************************************************//
	// UpdateFirmware
	public void updateFirmware(String firmwareFileName) throws JposException {

		if (tracingLevel > 0) {
			traceData = "->Method:updateFirmware";
			Trace.updateTraceFile(traceData, 0);
		}

		if (tracingLevel > 0) {
			traceData = "<-Method:updateFirmware("
					+ jpos.JposConst.JPOS_E_ILLEGAL + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		throw new JposException(jpos.JposConst.JPOS_E_ILLEGAL,
				"CapUpdateFirmware = FALSE ");

	}

	// ********************************************************************************//
	// Release
	public void release() throws JposException {
		if (tracingLevel > 0) {
			traceData = "->Method:release";
			Trace.updateTraceFile(traceData, 0);
		}

		// Verify previous claim
		if (claimed == false) {
			if (tracingLevel > 0) {
				traceData = "<-Method:release(" + JposConst.JPOS_E_NOTCLAIMED + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED,
					"Device not claimed ");
		}

		// An enabled device is shut down in the same order as setDeviceEnabled(false): stop the
		// poller, wait 1000 ms, then disable the controller.
		if (deviceEnabled == true) {
			stopThread = true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {
				throw new JposException(
						jpos.JposConst.JPOS_E_FAILURE,
						"Internal delay failure ");
			}
			deviceEnabled = false;
			mCD.setDeviceEnabled(deviceEnabled, deviceIdx, statusPolling, tracingLevel);
		}
		// Both flags change before the controller's release, so if mCD.release throws, the service
		// already counts as released.
		claimed = false;
		released = true;

		mCD.release();
		if (tracingLevel > 0) {
			traceData = "<-Method:release(" + 1 + ")";
			Trace.updateTraceFile(traceData, 0);
		}

	}

	// ********************************************************************************//
	// Close
	public void close(int idx) throws JposException {

		if (tracingLevel > 0) {
			traceData = "->Method:closeService";
			Trace.updateTraceFile(traceData, 0);
		}

		// An enabled device is disabled and its polling thread stopped; the controller is closed
		// either way. Note that the caller supplies idx here, not deviceIdx.
		if (deviceEnabled) {
			// Unlike release and disable, no wait follows the stop request here, so the polling
			// thread can still be sleeping or mid-read when the controller is disabled and closed.
			stopThread = true;
			deviceEnabled = false;
			mCD.setDeviceEnabled(deviceEnabled, idx, statusPolling, tracingLevel);
		}
		mCD.close(idx);

		if (tracingLevel > 0) {
			traceData = "<-Method:closeService(" + 1 + ")";
			Trace.updateTraceFile(traceData, 0);
		}

	}

	// ********************************************************************************//
	// CheckHealth
	public void checkHealth(int level) throws JposException {

		if (tracingLevel > 0) {
			traceData = "->Method:checkHealth(" + level + ")";
			Trace.updateTraceFile(traceData, 0);
		}

		// Check if device is enabled or not
		if (deviceEnabled == false) {
			if (tracingLevel > 0) {
				traceData = "<-Method:checkHealth(" + JposConst.JPOS_E_DISABLED + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_DISABLED,
					"Device not enabled ");
		}

		// Only the internal level reaches the controller. External and interactive levels throw
		// JPOS_E_ILLEGAL. Any other level returns without doing anything and traces success.
		switch (level) {
		case JposConst.JPOS_CH_INTERNAL:
			mCD.checkHealth(level, deviceIdx);
			break;
		case JposConst.JPOS_CH_EXTERNAL:
			if (tracingLevel > 0) {
				traceData = "<-Method:checkHealth(" + level + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		case JposConst.JPOS_CH_INTERACTIVE:
			if (tracingLevel > 0) {
				traceData = "<-Method:checkHealth(" + level + ")";
				Trace.updateTraceFile(traceData, 0);
			}
			throw new JposException(JposConst.JPOS_E_ILLEGAL);
		}

		if (tracingLevel > 0) {
			traceData = "<-Method:checkHealth(" + 1 + ")";
			Trace.updateTraceFile(traceData, 0);
		}

	}

	// ********************************************************************************//
	/* Private Methods */
	// ********************************************************************************//
	// Run
	public void run() {
		// The last reported state starts at -1, so the first pass always posts one event. With
		// statusPolling 0 nothing is polled, drawerStatus stays 0, and exactly one status 0 event is
		// posted.
		int lastStatus = -1;
		int drawerStatus = 0;

		while (!stopThread) {
			// Have the status polling thread sleep.
			try {
				// The sleep period is statusPolling in milliseconds only within 300 to 3000. Any
				// other value, including the 0 and 1 modes, sleeps 250 ms. For example, 300 sleeps
				// 300, while 5000 sleeps 250.
				if ((statusPolling >= 300) && (statusPolling <= 3000)) {
					Thread.sleep(statusPolling);
				} else {
					Thread.sleep(250);
				}
			} catch (InterruptedException ex) {
			}

			try {
				// Mode 0 reads nothing, mode 1 reads only after openDrawer, and any other value
				// reads on every pass.
				if (statusPolling == 0) {
				} else if (statusPolling == 1) {
					// Only poll while an opened drawer has not yet been seen closed
					if (openDrawerActive) {
						drawerStatus = mCD.getDrawerOpened(rdeviceIdx);
					}
					// When not polling, drawerStatus keeps its last value. Once a 0 (closed) is seen,
					// polling stops until the next openDrawer.
					if (drawerStatus == 0) {
						openDrawerActive = false;
					}
				} else {
					drawerStatus = mCD.getDrawerOpened(rdeviceIdx);
				}
			} catch (JposException e) {
				// Device must be disconnected
			}
			// Any change posts exactly one event: a status of 1 posts 1, and every other value,
			// including negative results, posts 0. For example, reads of 0, 1, 1, 0 post 0, 1, 0,
			// because lastStatus starts at -1.
			if (drawerStatus != lastStatus) {
				// if not equal, fire status change event
				if (tracingLevel > 0) {
					traceData = "Polling Received:(" + drawerStatus + ")";
					Trace.updateTraceFile(traceData, 0);
				}
				if (drawerStatus == 1) {
					sue = new StatusUpdateEvent(this, 1);
					eventHelper.postEvent(sue);
					if (tracingLevel > 0) {
						traceData = "EVENT SOStatusUpdate:(1)";
						Trace.updateTraceFile(traceData, 0);
					}
				} else {
					sue = new StatusUpdateEvent(this, 0);
					eventHelper.postEvent(sue);
					if (tracingLevel > 0) {
						traceData = "EVENT SOStatusUpdate:(0)";
						Trace.updateTraceFile(traceData, 0);
					}
				}
				lastStatus = drawerStatus;
			}
		}
		// Clearing runningThread lets the next enable start a fresh thread; stopThread is cleared
		// too, so that thread starts in its running state.
		runningThread = false;
		stopThread = false;
	}

}
