package elvivio.macfiles;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import elvivio.utils.Meterable;

/**
 * Copies forks from a DataInput to a DataOutput while a low-priority thread reports progress to
 * the meter.
 */
public class Transferrer implements Runnable {
    
    /**
    *
    * used to abort a transfer in another thread
    *
    */
    volatile boolean interrupted = false;

    static final int BUF_SIZE = 1024;

    Thread updater;
    /**
     * Running byte count across both forks, never reset; run() reports it to the meter.
     */
    int total;
    int data_len;
    int rsrc_len;
    Meterable meter;

    /**
    *
    * @param meter a Meterable instance that gets updated during this
    * transfer
    *
    */
    public Transferrer(Meterable meter) {
        this.meter = meter;
        // The meter keeps a back reference to this transferrer, so meter must not be null.
        this.meter.setTransferrer(this);
    }

    /**
     * configure the meter we are sending data to
     */
    public void start(String file_name, int size) {
        meter.start(file_name, size);
    }

    /**
    *
    * transfer the data fork
    *
    * @param src source DataInput
    * @param dst destination DataOutput
    *
    */
    public void transferDataFork(DataInput src, DataOutput dst, int size) throws IOException, InterruptedException {
        // Recorded before copying so the header written later gets the full length even if the
        // copy stops early.
        this.data_len = size;
        transfer(src, dst, size);
    }

    public void transferResourceFork(DataInput src, DataOutput dst, int size) throws IOException, InterruptedException {
        this.rsrc_len = size;
        transfer(src, dst, size);
    }

    public void transfer(DataInput src, DataOutput dst, int size) throws IOException, InterruptedException {
        // at least run the update thread in a low priority
        this.updater = new Thread(this);
        updater.setPriority(Thread.MIN_PRIORITY);
        updater.start();

        try {
            byte[] buf = new byte[ BUF_SIZE ];
            // Reads at most BUF_SIZE bytes per pass; readFully throws EOFException if src ends
            // before size bytes arrive.
            while (size > 0 && !interrupted) {
                int ret = (size > buf.length) ? buf.length : size;
                src.readFully(buf, 0, ret);
                dst.write(buf, 0, ret);
                size -= ret;
                total += ret;
            }
            // An interrupted transfer leaves dst partly written.
            if (interrupted) throw new InterruptedException("Transferrer interrupted flagged");    
        } catch (IOException io) {
            meter.error(io);
            throw io;
        } finally {
            updater.interrupt();
        }
    }

    public void setInterrupted(boolean interrupted) {
        this.interrupted = interrupted;
    }

    public void stop() {
        meter.stop();
    }

    /**
     * reports the number of transferred bytes to the meter
     * about once a second until interrupted
     */
    public synchronized void run() {
        // Waits up to one second between reports; nothing here calls notify, so the timeout alone
        // drives updates.
        while (!interrupted) {
            try {
                wait(1000);
            } catch (InterruptedException e) {
                return;
            }
            meter.progress(total);
        }
    }
    
    public void header(DataOutput dst, String name, String type, String creator, String finder_comment, long time, long rsrc_len, int flags) throws IOException {
    }

    /**
    *
    * gets called when transferring has finished
    *
    */
    public void cleanup(DataOutput dst) throws IOException {
    }
}
