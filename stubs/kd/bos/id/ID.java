/*
 * Stand-in for the host platform's id generator (the platform is not available here): rising longs
 * far above the ids users write by hand.
 */
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {

    private static final AtomicLong NEXT = new AtomicLong(4_000_000_000_000_000_000L);

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }
}
