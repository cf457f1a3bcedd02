/*
 * Stand-in for the msbd app's algorithm module (not available here): registered at start; nothing
 * here calls a member of it.
 */
package kd.mpscmm.msbd.algorithm.service;

public class AlgorithmServiceImpl {
}
