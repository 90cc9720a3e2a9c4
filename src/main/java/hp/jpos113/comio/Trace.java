package hp.jpos113.comio;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Trace {
    /**
     * Only read when openTraceFile writes the header of a new or empty file, so initialize must
     * run before the first trace to show the right level.
     */
    static int itracingLevel=0;

    /**
     * openTraceFile()
     *
     * Purpose: Open the tracefile
     *
     * Arguments: None
     *
     * Returns: 1 for Success
     *          0 for Failed
     *
     * Here we check to make sure the directory for the tracefile exists.  If it does not, we create
     * it.  Next, we see if the tracefile exists.  We do not open it, but we check to make sure it
     * exists and that the length is greater than 0.  If it does not exist, we create it by putting the
     * first trace entry into the trace file, which will create if it doesn't exist.  Next, we close the
     * tracefile.
     *
     * Errors while creating the directory are ignored; a failure to write the first entry
     * returns 0.
     */
    public static int openTraceFile()   {
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd @ HH:mm:ss");
        Date now = new Date();
        String strTime = sdfDate.format(now);

        // Set up the filename for the debug log:
        String strFilename = "C:\\hewlett-packard\\HPTrace_JavaPOS.log";

        // Create the directory if it doesn't exist:
        File f = new File("C:\\hewlett-packard");
        // A directory that already exists or cannot be made is not an error here; any later write
        // failure shows up as the return value instead.
        try {
            // Create support files directory:
            f.mkdir();
        } catch(Exception e) {
            // Everything OK even if debug log not available
        }

        // Create the file if it doesn't exist:
        File f1 = new File(strFilename);
        // length() is 0 both for a missing file and for an empty one, so either case gets a fresh
        // header line.
        long nLen = f1.length();

        // Is the debug log valid?
        if (nLen < 1) {

            //----------------------------------------------------------------
            // The file is missing or empty.  Let's make a new one.
            try {
                // Establish and write the first line in the file:
                String strLine = "JavaPOS Tracing Level: " + itracingLevel + " [v1.13.3] Start: " + strTime + "\r\n";
                // Append mode creates the file when it is missing, so no separate create step is
                // needed.
                BufferedWriter out = new BufferedWriter(new FileWriter(strFilename, true));
                out.write(strLine);
                out.close();
            } catch (IOException e) {
                // Only a failed header write reports 0; an existing non-empty file always gives 1.
                return 0;
            }
            //---------------------------------------------------------------

        }
        return 1;
    }

    /**  updateTraceFile()
     *
     * Purpose: Updates the tracefile
     *
     * Arguments:
     * strFirstMsg      As String to be entered
     * iFirstLevel      1 for an entry without date and time
     *                  0 for an entry with date and time
     * Returns:         1 for Success
     *                  0 for Failed
     *
     * Here we ensure that the trace file is ready to take our entry.  We do this by firing the
     * openTraceFile routine.  Once this routine is finished, we check the size of the file for
     * 1meg.  If it is greater than 1meg, we delete the existing file and finish the openTraceFile
     * routine again, returning 0 if that fails.
     *
     * Next, we process the trace message.  If the level is 1, then we don't display the date
     * and time in the trace message.  If the level is 0, then we add the date and time.
     *
     * Finally, we enter the message into the tracefile.
     */

    public static int updateTraceFile(String strFirstMsg, int iFirstLevel) {
        //Here we define our variables and set up our start date and time:
        String strLine = "";
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd @ HH:mm:ss");
        Date now = new Date();
        String strTime = sdfDate.format(now);

        // Here we open the tracefile so we can write to it.
        int b = openTraceFile();

        // Here we look to see if the tracefile is over a meg in length, if it is, then
        // delete the tracefile.
        String strFilename = "C:\\hewlett-packard\\HPTrace_JavaPOS.log";
        File f1 = new File(strFilename);
        long nLen = f1.length();
        // Rotation deletes the whole file once it passes 1000000 bytes, so earlier entries are
        // lost rather than archived.
        if (nLen > 1000000)	{
            f1.delete();
            try {
                // The pause happens before the file is recreated with a new header; an interrupt
                // only ends the wait early.
                Thread.sleep(500);
            }
            catch (InterruptedException e) { }

            // Create the new file:
            b = openTraceFile();

            // This result is checked only after a rotation; the result of the first openTraceFile
            // call is replaced without being read.
            if (b < 1)	{
                return 0;
            }
        }

        //---------------------------------------------------------------
        // This is where we enter the line.
        switch(iFirstLevel) {
            case 0:
                strLine = "JavaPOSCDDS " + strTime + " : " + strFirstMsg + "\r\n";
                break;
            // Any level other than 0 or 1 leaves strLine empty, so nothing visible is appended but
            // 1 is still returned.
            case 1:
                strLine = strFirstMsg + "\r\n";
                break;
        }

        // Write the entry to the file.
        try {
            // Each entry opens, appends and closes the file, so no handle stays open between
            // calls; a write error is ignored and 1 is returned.
            BufferedWriter out = new BufferedWriter(new FileWriter(strFilename, true));
            out.write(strLine);
            out.close();
        } catch (IOException e) {

        }
        return 1;
    }

    /**
     * initialize()
     *
     * Purpose: Initialize tracing level
     *
     * Arguments: int aiTracingLevel: tracing level
     *
     * Returns: n/a
     *
     * Here we store the device tracing level, which is written into the header line of a
     * new trace file.
     */
    public static void initialize(int aiTracingLevel) {
        itracingLevel = aiTracingLevel;

    }
}
