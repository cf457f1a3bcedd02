/*
 * Stand-in for the msbd app's SDK module (not available here): the static hooks through which
 * other apps reach what MsbdAppStarter registers.
 */
package kd.sdk.mpscmm.msbd;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.orm.query.QFilter;

/**
 * Holds only public static fields, each null until assigned elsewhere; whatever assigns them
 * decides which services and data-control filter and check functions callers reach.
 */
public class MsbdInitializer {

    public static Object algorithmService;
    public static Object fetchPriceHelperService;

    public static Function<List<Object>, QFilter> getDataCtrlQfilter;
    public static Function<List<Object>, QFilter> getDataCtrlQfilterByFormId;
    public static Function<List<Object>, QFilter> getDataCtrlQfilterByScheme;
    public static Function<List<Object>, Map<Long, Boolean>> checkCtrlData;
    public static Function<List<Object>, Map<Long, Boolean>> checkCtrlDataByFormId;
    public static Function<List<Object>, Map<Long, Boolean>> checkCtrlDataByScheme;
    public static Function<List<Object>, Map<Long, Map<Long, Boolean>>> checkBatchCtrlData;
    public static Function<List<Object>, Map<Long, Map<Long, Boolean>>> checkBatchCtrlDataByFormId;
    public static Function<List<Object>, Map<Object, Map<Long, Boolean>>> checkBatchCtrlDataByScheme;
    public static Function<List<Object>, Map<String, Set<Long>>> getCtrlData;
    public static Function<List<Object>, Map<String, Set<Long>>> getCtrlDataByFormId;
    public static Function<List<Object>, Map<String, Set<Long>>> getCtrlDataByScheme;
}
