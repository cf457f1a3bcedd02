/*
 * Assigns a control organization to four preset quote strategy records after the upgrade SQL has
 * run. The preset ID to organization map and the entity and table names go to
 * BaseDataServiceHelper, and its result is returned as the upgrade result.
 */
package kd.mpscmm.msbd.mservice.price.update;

import java.util.HashMap;
import java.util.Map;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class PmpdQuoteStrategyPreInsUpgradeServiceImpl implements IUpgradeService {
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		String entityName = "pmpd_quotestrategy";
		String tableName = "t_plat_quotestrategy";
		// 预置数据ID -> 控制组织ID
		Map<Long, Long> dataOrgMap = new HashMap<>(4);
		
		dataOrgMap.put(2475603442366791680L, 100000L);
		
		dataOrgMap.put(2477786626504272896L, 100000L);
		
		dataOrgMap.put(2479196267352283136L, 100000L);
		
		dataOrgMap.put(2480636560903623680L, 100000L);
		
		// Passed as false, so the records are handled as flat base data and not as a tree.
		boolean isTreeType = false;
		
		return BaseDataServiceHelper.presetCtrlOrgUseRangData(dbKey, entityName, tableName, dataOrgMap, isTreeType);
	}
}
