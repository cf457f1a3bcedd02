/*
 * Builds entity objects in memory from alternating property/value pairs, saves them and reads them
 * back through the platform's service helpers, and calls msbd services by name through the
 * dispatch helper, the way another app would. Tests build data with obj, ref and rows and persist
 * it with save. They then call a service with rpc and check the stored result with load or entry.
 */
package kd.mpscmm.msbd;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds and reads test data in the store, and calls the module as other apps do. */
public final class TestData {

    private TestData() {
    }

    /** An object of the entity with the given property/value pairs. */
    public static DynamicObject obj(String entity, Object... pairs) {
        DynamicObject o = new DynamicObject(entity);
        // Pairs must alternate name then value: obj("x", "id", 1L) sets id to 1, while an odd
        // count makes pairs[i + 1] throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2) {
            o.set((String) pairs[i], pairs[i + 1]);
        }
        return o;
    }

    /** A reference to another object by its id. */
    public static DynamicObject ref(Object id) {
        // Reference fields in the seeded data hold one of these "ref" objects, which carries only
        // the id.
        return obj("ref", "id", id);
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection c = new DynamicObjectCollection();
        c.addAll(Arrays.asList(rows));
        return c;
    }

    public static BigDecimal dec(String value) {
        return new BigDecimal(value);
    }

    public static void save(DynamicObject... objs) {
        SaveServiceHelper.save(objs);
    }

    public static DynamicObject load(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The entry of the stored object's collection with the given id. */
    public static DynamicObject entry(String entity, Object id, String collection, long entryId) {
        // Reloads the whole object on every call and scans the collection in order, so a changed
        // entry is always read from the store; no entry with that id gives null.
        for (DynamicObject e : load(entity, id).getDynamicObjectCollection(collection)) {
            if (e.getLong("id") == entryId) {
                return e;
            }
        }
        return null;
    }

    /** An RPC call of an msbd service, as another app makes it. */
    @SuppressWarnings("unchecked")
    public static <T> T rpc(String service, String method, Object... args) {
        // The cast is unchecked, so the caller's assignment picks the result type, and a wrong
        // type fails there with ClassCastException; the service is looked up under app "mpscmm"
        // and "msbd".
        return (T) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", service, method, args);
    }
}
