/*
 * Stand-in for the host platform's SerializationUtils (the platform is not available here): JSON
 * through Gson; a DynamicObject is written as its property values.
 */
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSerializer;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    private static final Gson GSON = new GsonBuilder().registerTypeHierarchyAdapter(DynamicObject.class,
            (JsonSerializer<DynamicObject>) (obj, type, ctx) -> ctx.serialize(obj.getValues())).create();

    public static String toJsonString(Object obj) {
        return GSON.toJson(obj);
    }
}
