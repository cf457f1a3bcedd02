/*
 * Stand-in for the host platform's DispatchServiceHelper (the platform is not available here):
 * resolves kd.<cloud>.<app>.servicehelper.ServiceFactory.getService(service) and calls the public
 * method of that name and arity; an exception thrown inside comes out as itself.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        try {
            Class<?> factory = Class.forName("kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory");
            Object service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == args.length) {
                    return m.invoke(service, args);
                }
            }
            throw new IllegalArgumentException("no method " + methodName + " with " + args.length
                    + " arguments in " + serviceName);
        } catch (InvocationTargetException e) {
            throw DispatchServiceHelper.<RuntimeException>unwrapped(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> E unwrapped(Throwable t) throws E {
        throw (E) t;
    }
}
