/*
 * Stand-in for the msbd app's business module (not available here): the context of a bill
 * entity's receipt plan, which here is just the entity's name.
 */
package kd.mpscmm.msbd.business.helper;

public class AmountPlanContextHelper {

    public static Object getContext(String entityNumber) {
        return entityNumber;
    }
}
