/*
 * Declares four lookups for plugins in this module: a default business type for a form and bill
 * type, a business type's default line type, material filters by line type, and companies for
 * organisations.
 */
package kd.mpscmm.msbd.mservice.api.common;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * mpscmm-msbd-mservice 中若有其他插件想要使用msbd-business中的helper类，可在此处添加
 */
public interface ICommonHelperService {

    DynamicObject getDefaultBizTypeObject(String formId, Long billTypeId, String paramFormId);

    DynamicObject getDefaultLineTypeObject(Long bizTypeId);

    QFilter[] getQFilterByLineType(Long org, Long billType, Long lineType, boolean relatedOrgAll);

    Map<Long, Long> getCompanyByOrgAndCorporation(List<Long> orgIds, Map<String, Object> params);
}
