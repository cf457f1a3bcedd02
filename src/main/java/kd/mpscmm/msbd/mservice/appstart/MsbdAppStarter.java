/*
 * Wires this package's implementations into the static entry points of MsbdInitializer when the
 * application starts. start() installs an algorithm service and a price-fetch service as objects,
 * and twelve data-control entry points as method references to private routes in this class. Each
 * route receives its arguments as one positional List<Object> and casts each element to the type
 * that the matching DataCtrlServiceHelper overload expects. It then returns that helper's result
 * unchanged, so callers must build the list in the exact order and with the types the route reads.
 */
package kd.mpscmm.msbd.mservice.appstart;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.algorithm.service.AlgorithmServiceImpl;
import kd.mpscmm.msbd.datacontrol.business.helper.DataCtrlServiceHelper;
import kd.mpscmm.msbd.pricemodel.service.FetchPriceHelperServiceImpl;
import kd.sdk.mpscmm.msbd.MsbdInitializer;

/**
 * 程序包加载过程
 * 1、通过 MsbdInitializer 进行实现类和方法的注册，对外提供的能力通过注册的方法转发调用
 * 2、注册的方法负责将参数列表拆分后转调对应的 helper
 */
public class MsbdAppStarter implements AppStarter {

    /**
     * Public static logger that marks the start and the end of registration.
     */
    public static final Log log = LogFactory.getLog(MsbdAppStarter.class);

    @Override
    public void start() {
        log.info("MSBDAppstarter...开始加载");
        //算法接口实现
        MsbdInitializer.algorithmService = new AlgorithmServiceImpl();
        //数据控制接口实现
        MsbdInitializer.getDataCtrlQfilter = this::getDataCtrlQfilter;
        // The plain, FormId and Scheme variants of each operation are registered separately; each
        // FormId route reads one extra String from position 2 that its plain counterpart does not.
        MsbdInitializer.getDataCtrlQfilterByFormId = this::getDataCtrlQfilterByFormId;
        MsbdInitializer.getDataCtrlQfilterByScheme = this::getDataCtrlQfilterByScheme;
        MsbdInitializer.checkCtrlData = this::checkCtrlData;
        MsbdInitializer.checkCtrlDataByFormId = this::checkDataByFormId;
        MsbdInitializer.checkCtrlDataByScheme = this::checkCtrlDataByScheme;
        MsbdInitializer.checkBatchCtrlData = this::checkBatchCtrlData;
        MsbdInitializer.checkBatchCtrlDataByFormId = this::checkBatchCtrlDataByFormId;
        MsbdInitializer.checkBatchCtrlDataByScheme = this::checkBatchCtrlDataByScheme;
        MsbdInitializer.getCtrlData = this::getCtrlData;
        MsbdInitializer.getCtrlDataByFormId = this::getCtrlDataByFormId;
        MsbdInitializer.getCtrlDataByScheme = this::getCtrlDataByScheme;
        MsbdInitializer.fetchPriceHelperService = new FetchPriceHelperServiceImpl();
        log.info("MSBDAppstarter...加载完成");
    }


    //region  数据控制接口路由

    /**
     * 获取数据控制的过滤条件，由 MsbdInitializer 的 getDataCtrlQfilter 路由到此处
     * MsbdInitializer.getDataCtrlQfilter = this::getDataCtrlQfilter;
     */
    private QFilter getDataCtrlQfilter(List<Object> params) {
        // A list shorter than the indices read throws IndexOutOfBoundsException, and an element of
        // the wrong type throws ClassCastException before the helper is reached.
        return DataCtrlServiceHelper.getQfilter((DynamicObject) params.get(0), (String) params.get(1));
    }

    private QFilter getDataCtrlQfilterByFormId(List<Object> params) {
        return DataCtrlServiceHelper.getQfilter((DynamicObject) params.get(0), (String) params.get(1), (String) params.get(2));
    }

    private QFilter getDataCtrlQfilterByScheme(List<Object> params) {
        // The cast to Map<String, String> checks only that element 0 is a Map; because of erasure,
        // wrong key or value types surface later, when the helper reads them.
        return DataCtrlServiceHelper.getQfilterByScheme((Map<String, String>) params.get(0), (String) params.get(1), (String) params.get(2));
    }

    private Map<Long, Boolean> checkCtrlData(List<Object> params) {
        return DataCtrlServiceHelper.checkData((DynamicObject) params.get(0), (String) params.get(1));
    }

    private Map<Long, Boolean> checkDataByFormId(List<Object> params) {
        return DataCtrlServiceHelper.checkData((DynamicObject) params.get(0), (String) params.get(1), (String) params.get(2));
    }

    private Map<Long, Boolean> checkCtrlDataByScheme(List<Object> params) {
        // Unlike the other scheme routes, element 1 here is the Set<Long> of ids to check, not a
        // String.
        return DataCtrlServiceHelper.checkDataByScheme((Map<String, String>) params.get(0), (Set<Long>) params.get(1), (String) params.get(2));
    }

    private Map<Long, Map<Long, Boolean>> checkBatchCtrlData(List<Object> params) {
        // Batch routes expect element 0 to be a DynamicObject array, not a List; passing a
        // collection fails the cast.
        return DataCtrlServiceHelper.checkBatchData((DynamicObject[]) params.get(0), (String) params.get(1));
    }

    private Map<Long, Map<Long, Boolean>> checkBatchCtrlDataByFormId(List<Object> params) {
        return DataCtrlServiceHelper.checkBatchData((DynamicObject[]) params.get(0), (String) params.get(1), (String) params.get(2));
    }

    private Map<Object, Map<Long, Boolean>> checkBatchCtrlDataByScheme(List<Object> params) {
        // All three elements must be Maps keyed by Object; the casts check only the outer Map
        // type, not the entry types.
        return DataCtrlServiceHelper.checkBatchDataByScheme((Map<Object, Map<String, String>>) params.get(0), (Map<Object, Object>) params.get(1), (Map<Object, String>) params.get(2));
    }

    private Map<String, Set<Long>> getCtrlData(List<Object> params) {
        return DataCtrlServiceHelper.getCtrlData((DynamicObject) params.get(0), (String) params.get(1));
    }

    private Map<String, Set<Long>> getCtrlDataByFormId(List<Object> params) {
        return DataCtrlServiceHelper.getCtrlData((DynamicObject) params.get(0), (String) params.get(1), (String) params.get(2));
    }

    private Map<String, Set<Long>> getCtrlDataByScheme(List<Object> params) {
        return DataCtrlServiceHelper.getCtrlDataByScheme((Map<String, String>) params.get(0), (String) params.get(1));
    }
    //endregion
}
