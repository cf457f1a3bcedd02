/*
 * Stand-in for the host platform's AlgoContext (the platform is not available here): data sets
 * here hold no outside resources, so closing it has nothing to free.
 */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
