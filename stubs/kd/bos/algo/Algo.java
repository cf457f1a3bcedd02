/*
 * Stand-in for the host platform's Algo (the platform is not available here).
 */
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
