/*
 * Implements ICommonHelperService by passing each call straight to a static helper in the business
 * module, adding no checks or conversion, so arguments, nulls and results are whatever those
 * helpers accept and return. It also exposes two invoice business-type lookups that the interface
 * does not declare, so they are reachable only through this concrete class.
 */
package kd.mpscmm.msbd.mservice.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.business.helper.InvoiceBiztypeHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.mservice.api.common.ICommonHelperService;

public class CommonHelperService implements ICommonHelperService {
    public CommonHelperService() {
    }

    //获取默认业务类型
    @Override
    public DynamicObject getDefaultBizTypeObject(String formId, Long billTypeId, String paramFormId) {
        return BizTypeHelper.getDefaultBizTypeObject(formId, billTypeId, paramFormId);
    }

    //获取业务类型的默认行类型
    @Override
    public DynamicObject getDefaultLineTypeObject(Long bizTypeId) {
        return BizTypeHelper.getDefaultLineTypeObject(bizTypeId);
    }

    // 根据行类型获取物料过滤条件
    @Override
    public QFilter[] getQFilterByLineType(Long org, Long billType, Long lineType, boolean relatedOrgAll) {
        return MaterialHelper.getQFilterByLineType(org, billType, lineType, relatedOrgAll);
    }

    //根据组织信息和法人信息获取公司信息
    @Override
    public Map<Long, Long> getCompanyByOrgAndCorporation(List<Long> orgIds, Map<String, Object> param) {
        return OrgHelper.getCompanyByOrgAndCorporation(orgIds, param);
    }

    /**
     * Takes an appId, where the batch form below takes a baseObjId; both are passed through
     * unchanged.
     */
    public DynamicObject getInvoiceBizType(Long billTypeId, String appId) {
        return InvoiceBiztypeHelper.getInvoiceBizType(billTypeId, appId);
    }

    public Map<Long, DynamicObject> getInvoiceBizTypes(List<Long> billTypeIds, String baseObjId) {
        return InvoiceBiztypeHelper.getInvoiceBizTypes(billTypeIds, baseObjId);
    }
}
