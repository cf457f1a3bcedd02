/*
 * Stand-in for the host platform's SerializationUtils (the platform is not available here): JSON
 * through Gson.
 */
package kd.bos.dataentity.serialization;

import com.google.gson.Gson;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return new Gson().toJson(obj);
    }
}
