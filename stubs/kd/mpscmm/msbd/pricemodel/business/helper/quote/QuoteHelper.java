/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here). Strategies are
 * plat_quotestrategy objects, calc strategies plat_calstrategy, an entity's default price position
 * msbd_quoteentity; quote rows carry the bill's id and entryid.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

public class QuoteHelper {

    /**
     * The audited, enabled strategies of the org and entity, grouped by price position (blank = the
     * default one): the default position's group, the other positions chained after it.
     */
    public static QuoteStrategeColl fetchQuoteSchemeFromST(Long orgId, String entityType, Map<String, Object> param) {
        QFilter filter = new QFilter("status", "=", StatusEnum.AUDIT.getValue())
                .and("enable", "=", EnableStatusEnum.ENABLE.getValue())
                .and("createorg", "=", orgId)
                .and("quoteentity", "=", entityType);
        DynamicObject[] strategies = BusinessDataServiceHelper.load("plat_quotestrategy", "id", filter.toArray());
        if (strategies.length == 0) {
            throw new KDBizException(ResManager.loadKDString("取价失败：取价组织未维护取价策略。", "QuoteHelper_3",
                    "scmc-plat-business", new Object[0]));
        }
        Object appointed = param == null ? null : param.get("appoint_default_priceposition");
        String defaultPosition = appointed instanceof String && !((String) appointed).isEmpty() ? (String) appointed
                : getDefaultPricePosition(entityType, true);
        Map<String, List<DynamicObject>> byPosition = new LinkedHashMap<>();
        byPosition.put(defaultPosition, new ArrayList<>());
        for (DynamicObject strategy : strategies) {
            String position = strategy.getString("priceposition");
            position = position == null || position.trim().isEmpty() ? defaultPosition : position;
            byPosition.computeIfAbsent(position, k -> new ArrayList<>()).add(strategy);
        }
        QuoteStrategeColl first = null;
        QuoteStrategeColl last = null;
        for (Map.Entry<String, List<DynamicObject>> e : byPosition.entrySet()) {
            QuoteStrategeColl coll = new QuoteStrategeColl(e.getKey(), e.getValue());
            if (first == null) {
                first = coll;
            } else {
                last.setAfterStrategeColl(coll);
            }
            last = coll;
        }
        return first;
    }

    /** Quote rows are keyed by the bill's id and the entry's id. */
    public static PriceEntityKeyInfo getQuoteCommonConst(String entityType, QuoteStrategeColl coll) {
        return new PriceEntityKeyInfo(Arrays.asList("id", "entryid"));
    }

    /** The key fields of a row, and the fields the strategies' conditions and price lookup read. */
    public static Map<String, Object> getHeaderAndEntryKeysWithFlag(QuoteStrategeColl coll,
            PriceEntityKeyInfo keyInfo) {
        Set<String> fields = new LinkedHashSet<>();
        for (List<QuoteConditonInfo> conditions : coll.getMapping().values()) {
            for (QuoteConditonInfo condition : conditions) {
                for (String term : condition.getQs_preFilter().split("(?i)\\s+and\\s+")) {
                    if (term.contains("=")) {
                        fields.add(term.substring(0, term.indexOf('=')).trim());
                    }
                }
            }
        }
        fields.add("material");
        Map<String, Object> keys = new LinkedHashMap<>();
        keys.put("keyfields", new ArrayList<>(keyInfo.getLEFTIDFIELDS()));
        keys.put("fields", new ArrayList<>(fields));
        return keys;
    }

    public static String confirmPricePosition(String pricePosition) {
        return pricePosition;
    }

    /** The caller's rows as a data set, with every field any row names. */
    public static DataSet buildQuoteDataSetByMap(List<Map<String, Object>> rows, String entityType,
            QuoteStrategeColl coll, PriceEntityKeyInfo keyInfo) {
        return toDataSet(rows, keyInfo);
    }

    /** The stored bills' entries of the collection's price position, each with its bill's header values. */
    public static DataSet buildQuoteDataSetByIDs(Long[] ids, String entityType, QuoteStrategeColl coll,
            PriceEntityKeyInfo keyInfo) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ids, new MainEntityType(entityType))) {
            for (DynamicObject entry : bill.getDynamicObjectCollection(coll.getPricePosition())) {
                Map<String, Object> row = new LinkedHashMap<>();
                putScalars(row, bill);
                putScalars(row, entry);
                row.put("id", bill.getPkValue());
                row.put("entryid", entry.getPkValue());
                rows.add(row);
            }
        }
        return toDataSet(rows, keyInfo);
    }

    public static DynamicObject getSimpleCalcstrategyInfo(Object pk) {
        QFilter filter = new QFilter("id", "=", pk).and("status", "=", StatusEnum.AUDIT.getValue())
                .and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        return BusinessDataServiceHelper.loadSingle("plat_calstrategy", "id,rate", filter.toArray());
    }

    /** The default price position configured for the entity (only an enabled configuration when asked). */
    public static String getDefaultPricePosition(String entityType, boolean enabledOnly) {
        QFilter filter = new QFilter("number", "=", entityType);
        if (enabledOnly) {
            filter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        }
        DynamicObject quoteEntity = BusinessDataServiceHelper.loadSingle("msbd_quoteentity", "defaultposition",
                filter.toArray());
        return quoteEntity == null ? null : quoteEntity.getString("defaultposition");
    }

    private static void putScalars(Map<String, Object> row, DynamicObject obj) {
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            Object v = e.getValue();
            if (!(v instanceof DynamicObjectCollection)) {
                row.put(e.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
        }
    }

    private static DataSet toDataSet(List<Map<String, Object>> rows, PriceEntityKeyInfo keyInfo) {
        Set<String> names = new LinkedHashSet<>(keyInfo.getLEFTIDFIELDS());
        for (Map<String, Object> row : rows) {
            names.addAll(row.keySet());
        }
        List<Object[]> values = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Object[] v = new Object[names.size()];
            int i = 0;
            for (String name : names) {
                v[i++] = row.get(name);
            }
            values.add(v);
        }
        return new DataSet(names.toArray(new String[0]), values);
    }
}
