/*
 * Queues byte arrays and writes them, in order, to one DataOutputStream on this thread. run and
 * write both lock the thread object, so write can add only while run waits, and its notify wakes
 * run to drain the queue.
 */
package elvivio.hotline;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

class WriterThread
	extends Thread
{
	Vector data;
	DataOutputStream dos;
	boolean running = false;

	public WriterThread(DataOutputStream os)
	{
		dos = os;
		data = new Vector();
	}

	public synchronized void run()
	{
		running = true;
		notify();

		while(true) {
			try {
				HLProtocol.debug("writerthread waiting...");

				wait();

				HLProtocol.debug("writerthread waking up from wait()");
				
				synchronized(data) {
					while(!data.isEmpty()) {
						HLProtocol.debug("writer thread writing data ("+((byte[])data.elementAt(0)).length+")...");
						dos.write((byte[])data.elementAt(0));
						dos.flush();
						data.removeElementAt(0);
					}
				}
			}
			catch (InterruptedException e) {
				// An interrupt ends the thread, and queued arrays stay unwritten.
				return;
			}
			catch (IOException e) {
				// The failed array stays at the head and is written again on the next wakeup.
				e.printStackTrace();
			}			
		}		
	}

	public synchronized void write(byte[] d)
	{
	    try {
		    // Before run starts, waits for its first notify, so the notify below reaches a run
		    // already in wait.
		    if(!running) wait();
	    }
	    catch (InterruptedException e) { }

		synchronized(data) { data.addElement(d); }
		
		HLProtocol.debug("writerthread notifying");
	    notify();
	}
}
