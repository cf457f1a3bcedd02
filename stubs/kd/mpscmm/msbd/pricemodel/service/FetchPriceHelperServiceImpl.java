/*
 * Stand-in for the msbd app's pricing module service (not available here): registered at start;
 * nothing here calls a member of it.
 */
package kd.mpscmm.msbd.pricemodel.service;

public class FetchPriceHelperServiceImpl {
}
