/*
 * Loads a pricing process by id, checks that its quote strategy and calculation strategy can still
 * be used, then runs a simple quote calculation over the process's bill and returns the engine's
 * result map. Each failed check returns early with a map from returnFailResult. The process record
 * supplies the quote strategy, calculation strategy, quote entity, org, bill id and entry id.
 * These flow through QuoteCalcColl, QuoteHelper and QuoteParam into QuoteSimpleCalcEngine, which
 * runs in its own new transaction.
 */
package kd.mpscmm.msbd.mservice.price;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.mservice.api.price.PriceProcessService;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteSimpleCalcEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceProcessConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyCalEntryConst;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * 定价过程取价服务实现
 */
public class PriceProcessServiceImpl implements PriceProcessService {
	/**
	 * Logs only a note when the calculation engine throws, before the exception is rethrown.
	 */
	private static final Log log = LogFactory.getLog(PriceProcessServiceImpl.class);

	// 按定价过程取价
	@Override
	public Map<String, ?> queryGroupPriceIgnoreExp(Long priceProcessID, Map<String, Object> otherParam) {
		// A null otherParam becomes an empty map, so the later lookup of
		// "appoint_default_priceposition" and the scheme fetch both receive a map.
		if (otherParam == null) {
			otherParam = new HashMap<>();
		}

		QFilter qFilter = new QFilter("id", "=", priceProcessID);
		List<String> selector = PriceProcessConst.getSubSelectorList();
		String selectors = String.join(",", selector);
		// Reads only the fields named by PriceProcessConst's sub-selector list; a null result
		// means no process has this id.
		DynamicObject priceProcess = BusinessDataServiceHelper.loadSingle("msbd_pricingprocess",
				selectors, new QFilter[] { qFilter });
		if (priceProcess == null) {
			return returnFailResult(ResManager.loadKDString("定价过程已经被删除或不存在。", "PriceProcessServiceImpl_0",
					"mpscmm-msbd-mservice", new Object[0]));
		}

		DynamicObject quoteStrategy = priceProcess.getDynamicObject("quotestrategy");// 取价策略
		DynamicObject calStrategy = priceProcess.getDynamicObject("calstrategy");// 计算策略

		// Together these filters reload the quote strategy only if it is both audited and enabled,
		// so a strategy in any other state is treated as unavailable.
		QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
		QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter idFilter = new QFilter("id", "=", quoteStrategy.getPkValue());

		StringBuilder selecties = new StringBuilder(2000);
		selecties.append("id");
		selecties.append(',').append("createorg");
		selecties.append(',').append(String.join(",", QuoteStrategyCalEntryConst.getSelectorList()));

		// Replaces the strategy reference taken from the process with a record that also carries
		// the calculation entry fields needed below.
		quoteStrategy = BusinessDataServiceHelper.loadSingle("plat_quotestrategy", selecties.toString(),
				new QFilter[] { idFilter, statusFilter, enableFilter });

		if (quoteStrategy == null) {
			String msg = ResManager.loadKDString("定价过程对应的取价策略已经被删除或不可用。", "PriceProcessServiceImpl_3",
					"mpscmm-msbd-mservice", new Object[0]);
			return returnFailResult(msg);
		} else {
			DynamicObjectCollection entrys = quoteStrategy.getDynamicObjectCollection("calentry");
			// An empty calculation entry gives the same failure message as an entry list without a
			// match.
			if (entrys.size() == 0) {
				String msg = ResManager.loadKDString("定价过程对应的取价策略中已经删除对应的计算策略。", "PriceProcessServiceImpl_1",
						"mpscmm-msbd-mservice", new Object[0]);
				return returnFailResult(msg);
			} else {
				// 定价过程的计算策略须仍在取价策略的计算分录中
				for (int i = 0; i < entrys.size(); ++i) {
					DynamicObject entryCalStrategy = entrys.get(i).getDynamicObject("calstrategy");
					if (entryCalStrategy.getPkValue().equals(calStrategy.getPkValue())) {
						break;
					}
					if (i == entrys.size() - 1) {
						String msg = ResManager.loadKDString("定价过程对应的取价策略中已经删除对应的计算策略。",
								"PriceProcessServiceImpl_1", "mpscmm-msbd-mservice", new Object[0]);
						return returnFailResult(msg);
					}
				}

				// Reloads the calculation strategy through QuoteHelper; a null result means it can
				// no longer be used.
				calStrategy = QuoteHelper.getSimpleCalcstrategyInfo(calStrategy.getPkValue());
				if (calStrategy == null) {
					String msg = ResManager.loadKDString("定价过程对应的计算策略已经被删除或不可用。", "PriceProcessServiceImpl_2",
							"mpscmm-msbd-mservice", new Object[0]);
					return returnFailResult(msg);
				} else {
					QuoteCalcColl quoteCalcColl = new QuoteCalcColl(quoteStrategy);
					DynamicObject quoteEntity = priceProcess.getDynamicObject("quoteentity");
					// The check info carries only the quote entity id; a caller can override the
					// price position, and only a String value is applied.
					QuoteStrategySeqInfo calSeqInfoCheck = new QuoteStrategySeqInfo(0, "", null, null,
							null, null, quoteEntity.getString("id"));
					if (otherParam.get("appoint_default_priceposition") instanceof String) {
						calSeqInfoCheck.setPricePosition((String) otherParam.get("appoint_default_priceposition"));
					}

					// The strategy is applied before load, so load works with the applied
					// calculation strategy.
					quoteCalcColl.applyStratege(calStrategy, calSeqInfoCheck);
					quoteCalcColl.load();
					DynamicObject quoteOrg = priceProcess.getDynamicObject("org");
					Long billID = priceProcess.getLong("billid");
					Long[] ids = new Long[] { billID };
					QuoteStrategeColl quoteStrategeColl = QuoteHelper
							.fetchQuoteSchemeFromST(quoteOrg.getLong("id"), quoteEntity.getString("id"), otherParam);
					PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(quoteEntity.getString("id"),
							quoteStrategeColl);
					// Builds the source data from the single bill id stored on the process.
					DataSet quoteOriginDataSet = QuoteHelper.buildQuoteDataSetByIDs(ids, quoteEntity.getString("id"), quoteStrategeColl,
							qccInfo);
					Long billEntryID = priceProcess.getLong("entryid");
					// When the process names a positive entry id and there are at least two left
					// id fields, the data set is cut down to that entry's rows. The filter joins
					// the second left-id field name, the EQUALS operator text and the entry id.
					if (billEntryID != null && billEntryID > 0L && qccInfo.getLEFTIDFIELDS().size() > 1) {
						quoteOriginDataSet = quoteOriginDataSet.filter(
								qccInfo.getLEFTIDFIELDS().get(1) + OperatorEnum.EQUALS.getProptery() + billEntryID);
					}

					QuoteParam quoteParam = new QuoteParam(quoteOriginDataSet, quoteOrg.getLong("id"), qccInfo,
							quoteEntity.getString("id"));
					QuoteLogProxy logProxys = new QuoteLogProxy(false, null, null, null, null, null);
					// 在独立事务中执行取价计算
					Map<String, Object> map;
					// The calculation runs in a new transaction named after this class. On any
					// exception the handle is marked for rollback and the exception is rethrown,
					// and the finally block calls commit on the handle in every case.
					try (TXHandle h = TX.requiresNew(this.getClass().getName())) {
						try {
							QuoteSimpleCalcEngine engine = new QuoteSimpleCalcEngine(logProxys);
							// Only the first calculation info from the collection is quoted.
							map = engine.startQuote(quoteCalcColl.getQuoteCalcInfos().get(0), quoteStrategy, quoteParam);
						} catch (KDBizException x) {
							log.info("QuoteSimpleCalcEngine exception");
							h.markRollback();
							throw x;
						} catch (Exception ex) {
							log.info("QuoteSimpleCalcEngine exception");
							h.markRollback();
							throw ex;
						} finally {
							h.commit();
						}
					}

					return map;
				}
			}
		}
	}

	/**
	 * Failure results hold just "msg" and "success" set to false, while the success path returns
	 * the engine's own map unchanged.
	 */
	private Map<String, Object> returnFailResult(String msg) {
		Map<String, Object> result = new HashMap<>(8);
		result.put("msg", msg);
		result.put("success", Boolean.FALSE);
		return result;
	}
}
