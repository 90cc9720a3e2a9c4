/*
 * Tests CashDrawerService through whole sessions: each service comes from Drawers.service with the
 * default entry for port 1, and each test's calls check state, the drawer, status and DirectIO
 * events, statistics XML, health text and the error codes of refused calls. Events go to the
 * Drawers callbacks and are read from its queue, with status waiting up to 5 s for the next
 * StatusUpdate. Two or more services may share port 1 within one test, and ICom.cashDrawerStatus
 * reads that port directly. A test that opens the drawer waits for it to shut before closing,
 * because each test expects to find it closed.
 */
package hp.jpos113.cd;

import static hp.jpos113.Drawers.service;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import hp.jpos113.Drawers;
import hp.jpos113.comio.ICom;

import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.events.DirectIOEvent;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class CashDrawerServiceTest {

    /**
     * JUnit builds a new test object for each test method, so this queue starts empty in every
     * test.
     */
    private final Drawers drawers = new Drawers();

    /**
     * Fails the test if the call returns normally; otherwise gives the JposException error code,
     * so callers compare it with a JposConst value.
     */
    private static int errorCode(ThrowingRunnable call) {
        return assertThrows(JposException.class, call).getErrorCode();
    }

    /** Waits for the stand-in drawer to shut, so the next test finds it closed. */
    private static void shut(CashDrawerService service) throws JposException {
        // The arguments are beepTimeout, beepFrequency, beepDuration and beepDelay, in JavaPOS
        // order; 30000 is the largest timeout any test here passes.
        service.waitForDrawerClose(30000, 1, 1, 1);
        service.close();
    }

    @Test
    public void sessionOpensAndClosesThePort() throws Exception {
        CashDrawerService service = service();
        service.open("CashDrawer", drawers);
        assertEquals(JposConst.JPOS_S_IDLE, service.getState());
        service.claim(1000);
        assertTrue(service.getClaimed());
        service.setDeviceEnabled(true);
        assertTrue(service.getDeviceEnabled());
        // The port reads 0 once the service is enabled, so enabling is what opens it; claiming
        // alone is not enough.
        assertEquals(0, ICom.cashDrawerStatus(1));
        service.setDeviceEnabled(false);
        assertFalse(service.getDeviceEnabled());
        // Disabling closes the port again while the claim is kept; a negative status means the
        // port is shut.
        assertTrue(ICom.cashDrawerStatus(1) < 0);
        service.release();
        assertFalse(service.getClaimed());
        service.close();
        assertEquals("", service.getDeviceServiceDescription());
    }

    @Test
    public void closeServiceStopsPollingAndClosesTheController() throws Exception {
        // With a 300 ms poll, the first status, 0 for a closed drawer, arrives soon after
        // enabling; close(1) must then stop that poller.
        CashDrawerService service = drawers.enabled(service("StatusPolling", "300"));
        assertEquals(0, drawers.status());
        service.close(1);
        // 400 ms is longer than one 300 ms poll, so a poller that was still running would already
        // have run again.
        Thread.sleep(400);
        CashDrawerService other = new Drawers().enabled(service());
        other.openDrawer();
        // The other service opens the drawer on the same port, and 700 ms covers two polls, so a
        // live poller would have posted the change from 0 to 1 to this queue.
        assertNull(drawers.events.poll(700, TimeUnit.MILLISECONDS));
        shut(other);
        CashDrawerService disabled = drawers.enabled(service());
        disabled.setDeviceEnabled(false);
        // close(1) on a disabled service leaves it open and claimed, since it can be enabled
        // again, but openDrawer then fails, so the controller stays closed even after that enable.
        disabled.close(1);
        disabled.setDeviceEnabled(true);
        assertEquals(JposConst.JPOS_E_FAILURE, errorCode(disabled::openDrawer));
        disabled.close();
    }

    @Test
    public void openDrawerOpensTheDrawer() throws Exception {
        CashDrawerService service = drawers.enabled(service());
        // Closed at the start only because every earlier test that opened the drawer waited for it
        // to shut.
        assertFalse(service.getDrawerOpened());
        service.openDrawer();
        assertTrue(service.getDrawerOpened());
        shut(service);
    }

    @Test
    public void communicationErrorSetsStateError() throws Exception {
        CashDrawerService service = drawers.enabled(service());
        // A second service on the same port claims and enables without error; disabling it closes
        // the port that the first service also uses.
        CashDrawerService second = new Drawers().enabled(service());
        second.setDeviceEnabled(false);
        JposException ex = assertThrows(JposException.class, service::getDrawerOpened);
        // Reading the drawer over the closed port fails with extended code 10001 and moves the
        // first service into JPOS_S_ERROR.
        assertEquals(10001, ex.getErrorCodeExtended());
        assertEquals(JposConst.JPOS_S_ERROR, service.getState());
        // In the error state the internal check still runs and reports a communication failure,
        // while openDrawer is refused with JPOS_E_FAILURE.
        service.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Cash Drawer CHealth INTERNAL: Failure - Device Communication",
                service.getCheckHealthText());
        assertEquals(JposConst.JPOS_E_FAILURE, errorCode(service::openDrawer));
        second.close();
        service.close();
    }

    @Test
    public void waitForDrawerCloseWaitsWhileTheDrawerIsOpen() throws Exception {
        CashDrawerService service = drawers.enabled(service());
        service.openDrawer();
        long start = System.nanoTime();
        // The call blocks until the drawer reads closed; here that takes at least 500 ms after
        // openDrawer, even though the timeout is only 10 ms.
        service.waitForDrawerClose(10, 1000, 100, 50);
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= 500);
        assertFalse(service.getDrawerOpened());
        // Each row puts one argument out of range: timeout 0, frequency 30001, duration 0, delay
        // 30001. The call rejects each row with JPOS_E_ILLEGAL, while 1 passes in every position.
        int[][] wrong = {{0, 1, 1, 1}, {1, 30001, 1, 1}, {1, 1, 0, 1}, {1, 1, 1, 30001}};
        for (int[] w : wrong) {
            assertEquals(JposConst.JPOS_E_ILLEGAL,
                    errorCode(() -> service.waitForDrawerClose(w[0], w[1], w[2], w[3])));
        }
        service.close();
    }

    @Test
    public void directIOOpensAndReadsTheDrawer() throws Exception {
        CashDrawerService service = drawers.enabled(service());
        // Enabling posts one StatusUpdate with the current drawer state, 0 here, even with polling
        // off.
        assertEquals(0, drawers.status());
        int[] data = {7};
        // Command 0 opens the drawer and posts DirectIO event 1 carrying the object. Command 1
        // writes the drawer state into data[0], 1 for open, and posts event 2 with that value;
        // data starts at 7, so a value left unwritten would show.
        service.directIO(0, data, "open");
        service.directIO(1, data, null);
        assertEquals(1, data[0]);
        // take waits with no timeout, and the two events come off the queue in the order they were
        // posted.
        DirectIOEvent first = (DirectIOEvent) drawers.events.take();
        DirectIOEvent second = (DirectIOEvent) drawers.events.take();
        assertEquals(1, first.getEventNumber());
        assertEquals("open", first.getObject());
        assertEquals(2, second.getEventNumber());
        assertEquals(1, second.getData());
        shut(service);
    }

    @Test
    public void statusEventsFollowTheDrawerAndFreezeHoldsThem() throws Exception {
        CashDrawerService service = drawers.enabled(service("StatusPolling", "300"));
        assertEquals(0, drawers.status());
        // Freezing events needs an enabled device; see callsNeedAnEnabledAndClaimedDevice.
        service.setFreezeEvents(true);
        service.openDrawer();
        service.waitForDrawerClose(30000, 1, 1, 1);
        // After the drawer shuts, 700 ms gives the 300 ms poller at least two runs, so an event
        // that was not held would be in the queue by now.
        Thread.sleep(700);
        assertTrue(drawers.events.isEmpty());
        service.setFreezeEvents(false);
        // Unfreezing delivers the held changes in order: 1 when the drawer opened, then 0 when it
        // shut.
        assertEquals(1, drawers.status());
        assertEquals(0, drawers.status());
        service.close();
    }

    @Test
    public void pollingModeZeroNeverPollsAndModeOnePollsAfterOpenDrawer() throws Exception {
        CashDrawerService never = service();
        never.open("CashDrawer", drawers);
        // a disable before the first enable, and a second enable, leave one poller running
        never.setDeviceEnabled(false);
        drawers.enabled(never);
        // The one status comes from the enable, not from polling.
        assertEquals(0, drawers.status());
        never.setDeviceEnabled(true);
        never.openDrawer();
        // With StatusPolling 0 no status follows the drawer opening within 600 ms.
        assertNull(drawers.events.poll(600, TimeUnit.MILLISECONDS));
        shut(never);
        Drawers afterOpen = new Drawers();
        // Mode 1 posts nothing more until openDrawer, then tracks the drawer: 1 while it is open,
        // 0 once it shuts, each within status's 5 s wait.
        CashDrawerService service = afterOpen.enabled(service("StatusPolling", "1"));
        assertEquals(0, afterOpen.status());
        service.openDrawer();
        assertEquals(1, afterOpen.status());
        assertEquals(0, afterOpen.status());
        service.close();
    }

    @Test
    public void retrieveStatisticsReportsAllCountersForAnEmptyKey() throws Exception {
        CashDrawerService service = drawers.enabled(service());
        // A second service, enabled on port 2 while the port 1 report is read and closed just
        // after, leaves every port 1 counter at 0.
        CashDrawerService port2 = new Drawers().enabled(service("PhysicalDevice", "HP_CashDrawerPort-2"));
        String[] statistics = {""};
        service.retrieveStatistics(statistics);
        port2.close();
        assertTrue(statistics[0].contains("<DeviceCategory UPOS=\"CashDrawer\"/>"));
        assertTrue(statistics[0].contains("<ModelName>HP Integrated Cash Drawer Device</ModelName>"));
        for (String name : new String[] {"HoursPoweredCount", "CommunicationErrorCount",
                "DrawerGoodOpenCount", "DrawerFailedOpenCount"}) {
            // Each counter comes out as a Name element, a newline, then a Value element; the
            // assertion message names the counter that is missing.
            assertTrue(name, statistics[0].contains("<Name>" + name + "</Name>\n<Value>0</Value>"));
        }
        service.close();
    }

    @Test
    public void retrieveStatisticsKeys() throws Exception {
        CashDrawerService service = drawers.enabled(service());
        String[] statistics = {"U_All"};
        service.retrieveStatistics(statistics);
        // Splitting on the opening tag gives one more piece than there are parameters: five pieces
        // here, so four parameters.
        assertEquals(4, statistics[0].split("<Parameter>").length - 1);
        statistics[0] = "M_Vendor";
        service.retrieveStatistics(statistics);
        // A manufacturer key still yields a complete document with closing Equipment and UPOSStat
        // tags.
        assertTrue(statistics[0].endsWith("</Equipment>\n</UPOSStat>\n"));
        // Five comma entries give three parameters. HoursPoweredCount comes first even though it
        // is listed last, an unknown name is reported with value 0, and X and the empty entry
        // yield none.
        statistics[0] = "DrawerGoodOpenCount,X,,Unknown,HoursPoweredCount";
        service.retrieveStatistics(statistics);
        assertTrue(statistics[0].contains("<Event>\n<Parameter>\n<Name>HoursPoweredCount</Name>"));
        assertTrue(statistics[0].contains("<Name>DrawerGoodOpenCount</Name>"));
        assertTrue(statistics[0].contains("<Name>Unknown</Name>\n<Value>0</Value>"));
        assertFalse(statistics[0].contains("<Name>X</Name>"));
        assertEquals(3, statistics[0].split("<Parameter>").length - 1);
        // Builds N01,N02 and so on up to N18, which is eighteen names.
        StringBuilder names = new StringBuilder("N01");
        for (int i = 2; i <= 18; i++) {
            names.append(String.format(",N%02d", i));
        }
        statistics[0] = names.toString();
        service.retrieveStatistics(statistics);
        // Only 16 of the 18 names come back, and N18 follows N15 directly, so N16 and N17 are the
        // two dropped.
        assertEquals(16, statistics[0].split("<Parameter>").length - 1);
        assertTrue(statistics[0].contains("<Name>N15</Name>\n<Value>0</Value>\n</Parameter>\n"
                + "<Parameter>\n<Name>N18</Name>"));
        service.close();
    }

    @Test
    public void checkHealthInternalOnly() throws Exception {
        CashDrawerService service = drawers.enabled(service());
        // Only the internal check is accepted; the external and interactive levels give
        // JPOS_E_ILLEGAL.
        service.checkHealth(JposConst.JPOS_CH_INTERNAL);
        assertEquals("Cash Drawer CHealth INTERNAL: Successful", service.getCheckHealthText());
        assertEquals(JposConst.JPOS_E_ILLEGAL,
                errorCode(() -> service.checkHealth(JposConst.JPOS_CH_EXTERNAL)));
        assertEquals(JposConst.JPOS_E_ILLEGAL,
                errorCode(() -> service.checkHealth(JposConst.JPOS_CH_INTERACTIVE)));
        service.close();
    }

    @Test
    public void capabilitiesPowerAndRefusedOperations() throws Exception {
        // These properties are read on a service that has not been opened.
        CashDrawerService service = service();
        assertEquals(JposConst.JPOS_PR_NONE, service.getCapPowerReporting());
        // Power notify can be set without error but still reads disabled, matching the
        // JPOS_PR_NONE capability above.
        service.setPowerNotify(JposConst.JPOS_PN_ENABLED);
        assertEquals(JposConst.JPOS_PN_DISABLED, service.getPowerNotify());
        assertEquals(JposConst.JPOS_PS_ONLINE, service.getPowerState());
        assertTrue(service.getCapStatus() && service.getCapStatisticsReporting());
        assertFalse(service.getCapStatusMultiDrawerDetect() || service.getCapUpdateStatistics()
                || service.getCapCompareFirmwareVersion() || service.getCapUpdateFirmware());
        // Statistics reset and update and both firmware calls are refused with JPOS_E_ILLEGAL,
        // even though statistics reporting is supported.
        ThrowingRunnable[] refused = {() -> service.resetStatistics(""),
                () -> service.updateStatistics(""), () -> service.updateFirmware("f"),
                () -> service.compareFirmwareVersion("f", new int[1])};
        for (ThrowingRunnable call : refused) {
            assertEquals(JposConst.JPOS_E_ILLEGAL, errorCode(call));
        }
    }

    @Test
    public void callsNeedAnEnabledAndClaimedDevice() throws Exception {
        CashDrawerService service = service();
        service.open("CashDrawer", drawers);
        // Freezing events while disabled gives JPOS_E_DISABLED, and releasing without a claim
        // gives JPOS_E_NOTCLAIMED.
        assertEquals(JposConst.JPOS_E_DISABLED, errorCode(() -> service.setFreezeEvents(true)));
        assertEquals(JposConst.JPOS_E_NOTCLAIMED, errorCode(service::release));
        // Enabling succeeds without a claim, but openDrawer then fails with JPOS_E_FAILURE rather
        // than a claim error.
        service.setDeviceEnabled(true);
        assertEquals(JposConst.JPOS_E_FAILURE, errorCode(service::openDrawer));
        service.setDeviceEnabled(false);
        // Once disabled again, every drawer, directIO, statistics and health call gives
        // JPOS_E_DISABLED.
        ThrowingRunnable[] disabled = {service::openDrawer, service::getDrawerOpened,
                () -> service.waitForDrawerClose(1, 1, 1, 1), () -> service.directIO(1, new int[1], null),
                () -> service.retrieveStatistics(new String[] {""}),
                () -> service.checkHealth(JposConst.JPOS_CH_INTERNAL)};
        for (ThrowingRunnable call : disabled) {
            assertEquals(JposConst.JPOS_E_DISABLED, errorCode(call));
        }
        service.close();
    }
}
