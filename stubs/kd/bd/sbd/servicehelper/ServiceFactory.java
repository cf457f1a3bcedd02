/*
 * Stand-in for the sbd app's service factory (another app, not available here): the sbd services
 * that this module reaches through DispatchServiceHelper.
 */
package kd.bd.sbd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {

    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("RecPayDimensionService", "kd.bd.sbd.mservice.RecPayDimensionService");
        SERVICES.put("VectorInitService", "kd.bd.sbd.mservice.VectorInitService");
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new RuntimeException("sbd service " + serviceName + " is not found");
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
