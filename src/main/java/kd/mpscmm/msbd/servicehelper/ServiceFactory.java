/*
 * Resolves service implementations by name. A static table maps service names to implementation
 * class names, and getService looks up a name and asks TypesContainer for the singleton instance
 * of that class. The typed overload takes the name from the requested type's simple name, so it
 * works only where that name matches a key. Unknown names raise a RuntimeException with a
 * localized message.
 */
package kd.mpscmm.msbd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂
 *
 */
public class ServiceFactory {

    /**
     * Filled once in the static block and only read afterwards; values are fully qualified class
     * names held as strings, so no implementation class is referenced directly here.
     */
    private static Map<String, String> serviceMap = new HashMap<>();
    static {
    	serviceMap.put("DmfValidSchemeService", "kd.mpscmm.msbd.mservice.opvalidate.DmfVSchemeServiceImpl");
        serviceMap.put("CommonHelperService", "kd.mpscmm.msbd.mservice.common.CommonHelperService");
        serviceMap.put("DataUpgradeService", "kd.mpscmm.msbd.business.upgrade.DataUpgradeServiceImpl");
        serviceMap.put("ChangeModelMultiUpgradeService", "kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelMultiUpgradeServiceImpl");
        serviceMap.put("DataCtrlService", "kd.mpscmm.msbd.mservice.datacontrol.DataCtrlServiceImpl");
        serviceMap.put("AssignCfgService", "kd.mpscmm.msbd.mservice.common.AssignCfgService");
        serviceMap.put("PriceModelUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PriceModelUpgradeServiceImpl");
        serviceMap.put("QuoteService", "kd.mpscmm.msbd.mservice.price.QuoteServiceImpl");
        serviceMap.put("PriceProcessService", "kd.mpscmm.msbd.mservice.price.PriceProcessServiceImpl");
        serviceMap.put("PricePermUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PricePermUpgradeServiceImpl");
        serviceMap.put("PriceCtlStrategyUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PriceCtlStrategyUpgradeServiceImpl");
        // This key starts with msbd, so the string lookup finds it, but the typed overload finds
        // it only for a type whose simple name is exactly msbdQuotaService.
        serviceMap.put("msbdQuotaService", "kd.mpscmm.msbd.mservice.quotamodel.QuotaServiceImpl");
        serviceMap.put("BillChangeService", "kd.mpscmm.msbd.mservice.changemodel.BillChangeServiceImpl");
        serviceMap.put("SCMCBOMService", "kd.mpscmm.msbd.mservice.scmcbom.SCMCBomServiceImpl");
        serviceMap.put("SalcTrlMaterialMasteridUpgradeService", "kd.mpscmm.msbd.basedata.mservice.upgrade.SalcTrlMaterialMasteridUpgradeServiceImpl");
        serviceMap.put("PurcTrlMaterialMasteridUpgradeService", "kd.mpscmm.msbd.basedata.mservice.upgrade.PurcTrlMaterialMasteridUpgradeServiceImpl");
        serviceMap.put("ChangeModelRowcancelUpgradeService", "kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelRowcancelUpgradeServiceImpl");
        serviceMap.put("WorkBenchTaskCreateService", "kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskCreateServiceImpl");
        serviceMap.put("WorkBenchTaskUnCreateService", "kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskUnCreateServiceImpl");
        serviceMap.put("WorkBenchTaskCompleteService", "kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskCompleteServiceImpl");
        serviceMap.put("UnifyLogService", "kd.mpscmm.msbd.mservice.unifylog.UnifyLogServiceImpl");
        serviceMap.put("ChangeModelPermissionUpgradeService", "kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelPermissionUpgradeServiceImpl");
        serviceMap.put("CurrencyExchangeRateUpgradeService", "kd.mpscmm.msbd.business.upgrade.CurrencyExchangeRateUpgradeServiceImpl");
        serviceMap.put("InvoicePlanProjectWriteBackService",
                "kd.mpscmm.msbd.mservice.expense.InvoicePlanProjectWriteBackServiceImpl");
        serviceMap.put("InvoicePlanAmountWriteBackService",
                "kd.mpscmm.msbd.mservice.expense.InvoicePlanAmountWriteBackServiceImpl");
        serviceMap.put("InvoicePlanQueryService",
                "kd.mpscmm.msbd.mservice.expense.InvoicePlanQueryServiceImpl");
        // Maps to VectorInitServiceImpl, whose startInit validates and submits the vector
        // initialization partition task.
        serviceMap.put("VectorInitService",
                "kd.mpscmm.msbd.mservice.vector.VectorInitServiceImpl");
        // Maps to the upgrade service that presets the use-range data for quote strategies.
        serviceMap.put("PmpdQuoteStrategyPreInsUpgradeService",
        		"kd.mpscmm.msbd.mservice.price.update.PmpdQuoteStrategyPreInsUpgradeServiceImpl");
        
        
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceType) {
        // For example, a type whose simple name is QuoteService resolves to QuoteServiceImpl; the
        // cast is unchecked, so a mismatched instance surfaces as a ClassCastException at the
        // caller and not here.
        return (T) getService(serviceType.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // Keys must match exactly, case included; a miss throws and does not return null, and the
        // requested name is filled into the message.
        if (className == null) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("“%s”对应的服务实现未找到。", "ServiceFactory_0", "mpscmm-msbd-mservice", new Object[0]), serviceName));
        }
        // The lookup goes through the container by class name, so repeated calls with the same
        // name are served from the singleton registered for that class.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
