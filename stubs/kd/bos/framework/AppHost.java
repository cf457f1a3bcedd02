/*
 * Example host, standing in for the business platform that loads this module (not available here).
 * AppHost <request.json> saves the request's data, starts the app through MsbdAppStarter, then runs
 * each call and prints its result as JSON. A request:
 * {"data": {entity: [objects]},
 *  "calls": [{"service": name, "method": m, "args": [...]} | {"api": className, "method": m, "args": [...]}]}
 */
package kd.bos.framework;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.ToNumberStrategy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.mservice.appstart.MsbdAppStarter;
import kd.mpscmm.msbd.servicehelper.ServiceFactory;

public class AppHost {

    /** A JSON number in an untyped place: a Long when whole, else a BigDecimal. */
    private static final ToNumberStrategy NUMBERS = in -> toNumber(in.nextString());

    private static final Gson GSON = new GsonBuilder()
            .setObjectToNumberStrategy(NUMBERS)
            .setDateFormat("yyyy-MM-dd HH:mm:ss")
            .serializeNulls()
            .setPrettyPrinting()
            .registerTypeHierarchyAdapter(DynamicObject.class,
                    (JsonSerializer<DynamicObject>) (obj, type, ctx) -> ctx.serialize(obj.getValues()))
            .create();

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: AppHost <request.json>");
            System.exit(2);
        }
        JsonObject request;
        try (Reader reader = new InputStreamReader(new FileInputStream(args[0]), StandardCharsets.UTF_8)) {
            request = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (request.has("data")) {
            for (Map.Entry<String, JsonElement> entity : request.getAsJsonObject("data").entrySet()) {
                for (JsonElement obj : entity.getValue().getAsJsonArray()) {
                    SaveServiceHelper.save(new DynamicObject[] {toObject(entity.getKey(), obj.getAsJsonObject())});
                }
            }
        }
        new MsbdAppStarter().start();
        boolean failed = false;
        for (JsonElement element : request.getAsJsonArray("calls")) {
            JsonObject call = element.getAsJsonObject();
            String methodName = call.get("method").getAsString();
            Object target = call.has("service") ? ServiceFactory.getService(call.get("service").getAsString())
                    : Class.forName(call.get("api").getAsString()).getDeclaredConstructor().newInstance();
            String name = (call.has("service") ? call.get("service") : call.get("api")).getAsString() + "."
                    + methodName;
            try {
                Object result = invoke(target, methodName, call.has("args") ? call.getAsJsonArray("args")
                        : new JsonArray());
                System.out.println("== " + name + " ==");
                System.out.println(GSON.toJson(result));
            } catch (InvocationTargetException e) {
                failed = true;
                System.out.println("== " + name + " failed: " + e.getCause());
            }
        }
        System.exit(failed ? 1 : 0);
    }

    private static Object invoke(Object target, String methodName, JsonArray args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == args.size()) {
                Type[] types = m.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = GSON.fromJson(args.get(i), types[i]);
                }
                return m.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + methodName + " with " + args.size()
                + " arguments");
    }

    private static DynamicObject toObject(String entityName, JsonObject json) {
        DynamicObject obj = new DynamicObject(entityName);
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(e.getKey(), e.getValue()));
        }
        return obj;
    }

    private static Object toValue(String name, JsonElement value) {
        if (value.isJsonObject()) {
            return toObject(name, value.getAsJsonObject());
        }
        if (value.isJsonArray()) {
            JsonArray array = value.getAsJsonArray();
            if (array.size() == 0 || array.get(0).isJsonObject()) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                for (JsonElement entry : array) {
                    entries.add(toObject(name, entry.getAsJsonObject()));
                }
                return entries;
            }
            List<Object> list = new ArrayList<>();
            for (JsonElement item : array) {
                list.add(toValue(name, item));
            }
            return list;
        }
        if (value.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = value.getAsJsonPrimitive();
        return p.isNumber() ? toNumber(p.getAsString()) : p.isBoolean() ? (Object) p.getAsBoolean() : p.getAsString();
    }

    private static Number toNumber(String text) {
        return text.contains(".") || text.contains("e") || text.contains("E") ? new BigDecimal(text)
                : (Number) Long.valueOf(text);
    }
}
