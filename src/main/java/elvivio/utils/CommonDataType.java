package elvivio.utils;

/**
 * One-slot handoff between a producer and a consumer; a final object ends the exchange for both
 * sides.
 */
public class CommonDataType {

    private Object o, final_o;
    private boolean available = false;
    private boolean final_available = false;
    private String datatype = "ObjectCDT";
    private int status = D_READY;
    private String error = "";

    public static final int D_READY = 0;
    public static final int D_ABORTED = 1;
    public static final int D_FINISHED = 2;

    public CommonDataType() {
    }

    /**
    *
    * a final object can be set with this method
    * a final object signals the end of the communication
    * both sides should stop now
    *
    */
    public final synchronized void putFinal(Object final_o) {
        // Stores the final object as a normal element only when the slot is empty, so no element
        // that was put is overwritten.
        if (!available) {
            this.put(final_o);
        }
        this.final_o = final_o;
        final_available = true;
    }

    /**
    *
    * get the current element, blocks until an
    * element is available
    *
    * returns the final object once it has been set
    *
    */
    public final synchronized Object get() {
        // Once a final object is set and no element is left, every get returns it at once and no
        // longer blocks.
        if (final_available && !available) {
            return final_o;
        }
        while (!available && !final_available) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        // An element put before the final object is handed over first.
        Object got = available ? o : final_o;
        available = false;
        // Wakes a put blocked on the full slot.
        notify();
        return got;
    }

    /**
    *
    * retrieve the current element, doesn't reset the
    * available flag and doesn't extract the element like
    * get() does
    *
    * does NOT wait if there's no object available, returns
    * null when there is no object available !!
    *
    */
    public final Object retrieve() {
        // Not synchronized, so another thread may see an older value; returns null before the
        // first put.
        return o;
    }

    /**
    *
    * waits until the previous element has been taken,
    * then stores the new one and wakes a waiting get
    *
    */
    public final synchronized void put(Object o) {
        // Blocks while the slot is full, which needs a get to drain it; a later putFinal does not
        // release this wait.
        while (available) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        this.o = o;
        available = true;
        notify();
    }

    /**
    *
    * CDT = Common Data Type, returns the type name
    * of this data
    *
    */
    public String getCDTName() {
        return this.datatype;
    }

    /**
    *
    * set the type of this data
    *
    */
    public void setCDTName(String s) {
        this.datatype = s;
    }

    public void CDTFinished() {
        this.status = CommonDataType.D_FINISHED;
    }

    public void CDTAbort() {
        this.status = CommonDataType.D_ABORTED;
    }

    public int getCDTStatus() {
        return this.status;
    }

    public void setCDTStatus(int status) {
        this.status = status;
    }

    public String getCDTError() {
        return this.error;
    }

    public void setCDTError(String s) {
        this.error = s;
    }
    
    public String toString() {
        return new StringBuffer("(").append(datatype).append(", status: ").append(status).append(")").toString();
    }
}
