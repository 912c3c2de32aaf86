/*
 * The tests check three things. A put object comes back from get. putFinal releases a get that is
 * already blocked and answers every later get with the same object. An element put earlier is
 * handed over before the final object.
 */
package elvivio.utils;

import static org.junit.Assert.assertSame;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CommonDataTypeTest {

    @Test
    public void putThenGetHandsTheObjectOver() {
        CommonDataType cdt = new CommonDataType();
        Object o = new Object();
        cdt.put(o);
        assertSame(o, cdt.get());
    }

    @Test
    public void putFinalReleasesAWaitingGetAndEveryLaterGet() throws InterruptedException {
        CommonDataType cdt = new CommonDataType();
        BlockingQueue<Object> got = new ArrayBlockingQueue<>(1);
        // The waiter blocks in get until putFinal below gives it an object.
        Thread waiter = new Thread(() -> got.add(cdt.get()));
        waiter.start();
        Object last = new Object();
        cdt.putFinal(last);
        assertSame(last, got.poll(5, TimeUnit.SECONDS));
        // After putFinal, get keeps returning the final object rather than blocking.
        assertSame(last, cdt.get());
        assertSame(last, cdt.get());
    }

    @Test
    public void anElementPutBeforeTheFinalObjectIsHandedOverFirst() {
        CommonDataType cdt = new CommonDataType();
        Object element = new Object(), last = new Object();
        cdt.put(element);
        cdt.putFinal(last);
        assertSame(element, cdt.get());
        assertSame(last, cdt.get());
    }
}
