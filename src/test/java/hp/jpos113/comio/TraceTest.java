/*
 * Checks the trace written by Trace. The first test traces a service session at level 1, which
 * gives a header line, a blank line, then one timestamped line per call in call order. The second
 * test checks that a file grown past a million bytes is started over with a new header. The file
 * is deleted before each test, so each test reads only its own output.
 */
package hp.jpos113.comio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import hp.jpos113.Drawers;
import hp.jpos113.cd.CashDrawerService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The trace file lands in the working folder, which the build sets to target/. */
public class TraceTest {

    private final File file = new File("C:\\hewlett-packard\\HPTrace_JavaPOS.log");

    private List<String> lines() throws Exception {
        return Files.readAllLines(file.toPath());
    }

    @Before
    public void startAnew() {
        file.delete();
    }

    @Test
    public void eachCallIsTracedAfterTheHeader() throws Exception {
        CashDrawerService service = Drawers.service("TracingLevel", "1");
        new Drawers().enabled(service);
        service.getDrawerOpened();
        service.close();
        List<String> lines = lines();
        assertTrue(lines.get(0).startsWith("JavaPOS Tracing Level: 1 [v1.13.3] Start: "));
        assertEquals(" ", lines.get(1));
        String[] calls = {"Initialization:JavaPOS---", "->Method:openService(CashDrawer)",
                "->Method:claim(0)", "->Property:DeviceEnabled(true)", "<-Property:DrawerOpened(false)",
                "->Property:DeviceEnabled(false)", "->Method:release"};
        // The first entry is JavaPOSCDDS, a date as four-two-two digits, @, a time as two-two-two
        // digits, then " : ".
        assertTrue(lines.get(2).matches("JavaPOSCDDS \\d{4}/\\d\\d/\\d\\d @ \\d\\d:\\d\\d:\\d\\d : .*"));
        String trace = String.join("\n", lines);
        int at = 0;
        for (String call : calls) {
            // Each search starts where the last call was found, so the calls must appear in this
            // order and not merely all appear; the failure message prints the whole trace.
            at = trace.indexOf(" : " + call, at);
            assertTrue(trace, at > 0);
        }
    }

    @Test
    public void fileStartsAnewPastAMillionBytes() throws Exception {
        // Sets level 2 directly, with no service involved.
        Trace.initialize(2);
        Trace.updateTraceFile("first", 1);
        // Pads the file to one byte past a million.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(1000001);
        }
        // The write that finds the file that large starts it over: a level 2 header, then "after",
        // so "first" and the padding are gone.
        assertEquals(1, Trace.updateTraceFile("after", 1));
        List<String> lines = lines();
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).startsWith("JavaPOS Tracing Level: 2 "));
        assertEquals("after", lines.get(1));
    }
}
