package elvivio.utils;

import elvivio.macfiles.Transferrer;

/**
 * Progress sink that a Transferrer drives; progress is called from the transferrer's own updater
 * thread.
 */
public interface Meterable {
    /**
    *
    * this method is called by a transferrer to reset the meter
    * @param file_name name of the transferred file
    * @param size max amount of bytes that will be transferred
    *
    */
    public void start(String file_name, int size);

    /**
    *
    * this method is called by a transferrer with the number
    * of bytes transferred so far
    *
    */
    public void progress(int size_done);

    /**
    *
    * this method is called by a transferrer after the transfer
    * has finished
    *
    */
    public void stop();

    /**
     * Called with an IOException just before the transferrer throws it again.
     */
    public void error(Throwable t);

    public void setTransferrer(Transferrer t);
}
