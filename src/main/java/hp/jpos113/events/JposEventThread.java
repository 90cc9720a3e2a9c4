package hp.jpos113.events;

import jpos.events.DirectIOEvent;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;

/**
 * Despite Runnable, run and terminate do nothing, so events go out on the thread that calls
 * postEvent or resume.
 */
public class JposEventThread implements Runnable {

    // Class references:
    private EventCallbacks cb = null;		// Callback object reference

    // Class type attributes:
    private boolean freezeEvents = false;				// T-holding, F-delivering
    /**
     * Fixed capacity of 30 held events; postEvent and resume both rely on this bound.
     */
    private JposEvent [] eventStack = new JposEvent [30];
    private int evLevel = 0;

    // ----------- public methods ----------

    public JposEventThread(EventCallbacks par) {

        this.cb = par;
        this.initialize();
    }

    // Utility routine:
    // ======================================
    // Just a single location when members are set to default values:
    private void initialize() {
        this.evLevel = 0;
        for (int i = 0; i<30; i++)this.eventStack[i] = null;
    }

    public void suspend() {
        // Holds posted events until resume() is called.
        this.freezeEvents = true;
    }
    public void resume() {

        // Deliver the held events:
        this.freezeEvents = false;
        // A clamp to the array size, so the replay loop cannot index past the stack.
        if(this.evLevel>30)this.evLevel = 30;
        for(int i = 0; i<this.evLevel; i++) {
            // Held events are delivered in the order they were posted, and only after freezeEvents
            // is cleared.
            fireEvent(this.eventStack[i]);
        }
        // Clear the local stack:
        this.initialize();
    }

    public void terminate() {
    }

    public void postEvent(JposEvent aje) {

        // What are we holding and what are we delivering?
        if(this.freezeEvents) {
            // At most 30 events are held; further ones are dropped.
            if(this.evLevel<30) {
                // While frozen, events past the thirtieth are dropped with no notice to the
                // caller.
                this.eventStack[this.evLevel] = aje;
                this.evLevel++;
            }
        } else {
            // Actually deliver the event now:
            fireEvent(aje);
        }
    }

    public void run() {
    }

    // ============== private methods =======================

    private void fireEvent(JposEvent aj) {

        // Here we dispatch events to the two supported callbacks:

        if(aj instanceof DirectIOEvent) {
            // Only DirectIOEvent and StatusUpdateEvent reach the callbacks; any other event type
            // is silently discarded.
            fireDirectIOEvent((DirectIOEvent)aj);
        }

        if(aj instanceof StatusUpdateEvent)
            fireStatusUpdateEvent((StatusUpdateEvent)aj);

    }

    private void fireDirectIOEvent(DirectIOEvent aj) {
        // cb comes straight from the constructor and is never checked, so a null callback object
        // fails on the first delivery.
        this.cb.fireDirectIOEvent(aj);
    }
    private void fireStatusUpdateEvent(StatusUpdateEvent aj1) {
        this.cb.fireStatusUpdateEvent(aj1);
    }


}
