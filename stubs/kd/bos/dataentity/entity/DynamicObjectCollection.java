/*
 * Stand-in for the host platform's DynamicObjectCollection (the platform is not available here):
 * an entry collection of a DynamicObject.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
