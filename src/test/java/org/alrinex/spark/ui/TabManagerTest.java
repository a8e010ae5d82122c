/*
 * Tests the TabManager transition queue through a subclass that records each state it enters.
 * Queued transitions run one per makeTransition call, in queue order, and a call on an empty queue
 * does nothing. Transitions queued from several threads are all kept, each thread's in its own
 * order. A transition made from inside doState runs at once, nested, before the outer state
 * finishes.
 */
package org.alrinex.spark.ui;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import org.junit.Test;

public class TabManagerTest {

    /** Records each state entered; state 5 makes a transition to 6 from inside itself. */
    @SuppressWarnings("serial")
    static class Recorder extends TabManager {
        /**
         * Synchronized because doState appends while other threads may be queueing.
         */
        final List<String> m_Seen = Collections.synchronizedList(new ArrayList<String>());

        Recorder() {
            // Passes null to the superclass; the recorder needs no plugin for these tests.
            super(null);
        }

        @Override
        public void doState(int state) {
            m_Seen.add("" + state);
            // State 5 queues 6 and runs it at once, then records "end5", so the order of entries
            // shows whether the inner transition was nested.
            if (state == 5) {
                queueTransition(new Integer(6));
                makeTransition();
                m_Seen.add("end5");
                return;
            }
            // State 5 never sets m_State itself, so after the nested run the current state is 6.
            m_State = state;
        }

        @Override
        public void deallocatePanes() {
        }
    }

    @Test
    public void transitionsRunInQueueOrderOnePerMake() {
        Recorder tm = new Recorder();
        tm.queueTransition(new Integer(1));
        tm.queueTransition(new Integer(21));
        // Two transitions are queued, but one call runs only the first.
        tm.makeTransition();
        assertEquals(Arrays.asList("1"), tm.m_Seen);
        tm.makeTransition();
        tm.makeTransition(); // empty queue: nothing happens
        assertEquals(Arrays.asList("1", "21"), tm.m_Seen);
        assertEquals(21, tm.getCurrentState());
    }

    @Test(timeout = 10000)
    public void transitionsQueuedFromOtherThreadsAreAllKept() throws Exception {
        final Recorder tm = new Recorder();
        // The two-party barrier releases both producers together so their queueing overlaps.
        final CyclicBarrier start = new CyclicBarrier(2);
        Thread[] producers = new Thread[2];
        for (int p = 0; p < producers.length; p++) {
            // The first producer queues 10000 to 14999 and the second 20000 to 24999, so a value
            // tells which thread queued it.
            final int base = 10000 * (p + 1);
            producers[p] = new Thread(new Runnable() {
                public void run() {
                    try {
                        start.await();
                    } catch (Exception e) {
                        return;
                    }
                    for (int i = 0; i < 5000; i++) {
                        tm.queueTransition(new Integer(base + i));
                    }
                }
            });
            producers[p].start();
        }
        // Joins both producers before draining, so all 10000 transitions are queued before any is
        // made.
        for (Thread t : producers) {
            t.join();
        }
        for (int i = 0; i < 10000; i++) {
            tm.makeTransition();
        }
        assertEquals(10000, tm.m_Seen.size());
        // Each producer's states come out in the order it queued them
        int last1 = 9999, last2 = 19999;
        for (String s : tm.m_Seen) {
            int n = Integer.parseInt(s);
            // Values below 20000 came from the first producer.
            if (n < 20000) {
                assertEquals(++last1, n);
            } else {
                assertEquals(++last2, n);
            }
        }
    }

    @Test(timeout = 10000)
    public void transitionMadeInsideAnotherRunsNested() {
        Recorder tm = new Recorder();
        tm.queueTransition(new Integer(5));
        tm.makeTransition();
        // The inner state 6 is entered and recorded before state 5 reaches its "end5" entry.
        assertEquals(Arrays.asList("5", "6", "end5"), tm.m_Seen);
        assertEquals(6, tm.getCurrentState());
    }
}
