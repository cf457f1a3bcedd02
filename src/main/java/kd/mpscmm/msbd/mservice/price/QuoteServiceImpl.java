/*
 * Runs automatic pricing per organization and returns one result map per organization ID, built on
 * a main pricing scheme plus any chained follow-up schemes. For each scheme, prepareQuoteRows
 * turns the input rows into one data set in which each row is tagged with the single strategy it
 * matched. Each strategy's slice then goes to a QuoteAdvanceEngine inside its own new transaction.
 * Failures never escape per organization: genExceptionResult turns them into a map with msg,
 * success=false and sometimes stacktrace, and that map is stored as the organization's result and
 * written to the exception log. queryMapKeyIgnoreExp walks the same scheme chain to report which
 * header and entry keys callers must supply.
 */
package kd.mpscmm.msbd.mservice.price;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.mservice.api.price.QuoteService;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteConditonInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteAdvanceEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteExpLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteStrategeLogProxy;

public class QuoteServiceImpl implements QuoteService {

	/**
	 * Shared by every call on this class; logs only progress markers and engine failure points.
	 */
	private static final Log log = LogFactory.getLog(QuoteServiceImpl.class);

	@Override
	public Map<Long, Map<String, ?>> queryMapKeyIgnoreExp(Long[] orgIDs, String entityType,
			Map<String, Object> customerParam) {
		Map<Long, Map<String, ?>> allKey = new HashMap<>();
		log.info("自动取价开始 ");
		// Null or empty input still runs one pass, for organization 0.
		Long[] dupOrgIDs = { 0L };
		if (orgIDs != null && orgIDs.length > 0) {
			dupOrgIDs = dealDuplicate(orgIDs);
		}
		// 循环取价组织
		for (Long orgID : dupOrgIDs) {
			// The exception log proxy wraps the whole organization pass, so it is closed even when
			// the catch blocks below record a failure into it.
			try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, orgID, entityType)) {
				QuoteStrategeColl quoteStrategeColl;
				try {
					quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(orgID, entityType,customerParam);
					PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType, quoteStrategeColl);
					Map<String, Object> allProperties = QuoteHelper.getHeaderAndEntryKeysWithFlag(
							quoteStrategeColl,// 取主策略
							qccInfo);
					// Adds the keys of chained schemes under their price positions; the main
					// scheme's keys stay at the top level of allProperties.
					collectAllKey(quoteStrategeColl, entityType, allProperties);
					allKey.put(orgID, allProperties);
				} catch (KDBizException bezExp) {
					// Both catch blocks build the same kind of failure map, so one organization's
					// failure does not stop the others.
					Map<String, Object> quoteResult = genExceptionResult(bezExp);
					recordExpLog(expLogProxy, quoteResult);
					allKey.put(orgID, quoteResult);
				} catch (Exception ex) {
					Map<String, Object> quoteResult = genExceptionResult(ex);
					recordExpLog(expLogProxy, quoteResult);
					allKey.put(orgID, quoteResult);
				}
			}
		}
		return allKey;
	}

	@SuppressWarnings({ "resource", "unchecked" })
	@Override
	public Map<Long, Map<String, ?>> quoteByMapIgnoreExpWithParam(
			Map<Long, List<Map<String, Object>>> propertiesMap, String entityType,
			Map<String, Object> customerParam) {
		// 返回容器
		Map<Long, Map<String, ?>> allPriceMap = new HashMap<>();
		MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
		// Later steps look up filter_model, id_condition, auto and the price-position entries in
		// this copy, and every QuoteParam's other parameters are filled from it.
		Map<String, Object> customerParamCopy = new HashMap<>();
		if (customerParam != null ) {
			customerParamCopy.putAll(customerParam);
		}
		for (Map.Entry<Long, List<Map<String, Object>>> propertiesEntry : propertiesMap.entrySet()) {
			// 循环取价组织
			Long orgID = propertiesEntry.getKey();
			List<Map<String, Object>> lists = propertiesEntry.getValue();
			// The algo context stays open for the whole organization pass, covering every DataSet
			// built from here until the pass ends.
			try (QuoteExpLogProxy expLogProxy = new QuoteExpLogProxy(true, orgID, entityType); //记录异常日志
					AlgoContext context = Algo.newContext();) { //初始化算法上下文环境
				QuoteStrategeColl quoteStrategeColl;
				try {
					List<QuoteStrategeColl> allQuoteStrategeColl = new ArrayList<>();
					// 根据取价参数获取取价方案
					quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(orgID, entityType,customerParamCopy);
					allQuoteStrategeColl.add(quoteStrategeColl);
					// Flattens the linked chain into a list: index 0 is the main scheme and each
					// later index is the scheme that follows it.
					while (quoteStrategeColl.getAfterStrategeColl() != null) {
						allQuoteStrategeColl.add(quoteStrategeColl.getAfterStrategeColl());
						quoteStrategeColl = quoteStrategeColl.getAfterStrategeColl();
					}
					// 依次对主策略及串价策略取价
					for (int i = 0; i < allQuoteStrategeColl.size(); i++) {
						quoteStrategeColl = allQuoteStrategeColl.get(i);
						PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType,
								quoteStrategeColl);
						DataSet quoteOriginDataSet; // 初始筛选参数
						//根据IDs取价
						if ("id".equals(customerParamCopy.get("filter_model")) && customerParam.get("id_condition") != null) {
							Map<Long, List<Long>> idsMap = (Map<Long, List<Long>>) customerParamCopy.get("id_condition");
							List<Long> billIDs = idsMap.get(orgID);
							quoteOriginDataSet = QuoteHelper.buildQuoteDataSetByIDs(
									billIDs.toArray(new Long[billIDs.size()]), entityType, quoteStrategeColl, qccInfo);
						} else {
							//串价位置不为空，取上一次取价单据数据
							if(i>0&&customerParamCopy.get(quoteStrategeColl.getPricePosition())!=null) {
								Map<Object, Map<String, ?>> orgToList = (Map<Object, Map<String, ?>>) customerParamCopy.get(quoteStrategeColl.getPricePosition());
								lists= (List<Map<String, Object>>) orgToList.get(orgID);
							}
							// A scheme with no rows is skipped without adding anything to this
							// organization's results.
							if(lists==null||lists.size()==0){
								continue;
							}
							quoteOriginDataSet = QuoteHelper.buildQuoteDataSetByMap(lists, entityType,
									quoteStrategeColl, qccInfo);
						}
						// Throws when no strategy condition yields a data set; the outer catch
						// turns that into this organization's failure map.
						DataSet quoteTotalDataSet = prepareQuoteRows(entityType, headType, orgID,
								quoteStrategeColl, qccInfo, quoteOriginDataSet);// 初始sql筛选后数据
						Map<String, Object> priceAllMap = new HashMap<>();
						List<DynamicObject> allStrateges = quoteStrategeColl.getQuoteStrateges();
						for (int k = 0; k < allStrateges.size(); k++) {
							DynamicObject quoteStratege = allStrateges.get(k);
							String strategePK = String.valueOf(quoteStratege.getPkValue());
							StringBuilder filterStr = new StringBuilder("strategeid=");
							filterStr.append(strategePK);
							DataSet schemeOriginDataSet;
							// Filtering consumes the data set, so each strategy except the last
							// filters a copy and the last consumes the original. Example: with
							// three strategies, k=0 and k=1 use copies and k=2 uses
							// quoteTotalDataSet itself.
							if (k != quoteStrategeColl.getQuoteStrateges().size() - 1) {// 最后一个策略无需复制数据集
								schemeOriginDataSet = quoteTotalDataSet.copy().filter(filterStr.toString());
							} else {
								schemeOriginDataSet = quoteTotalDataSet.filter(filterStr.toString());
							}
							// Each strategy's engine call gets the organization's slice tagged
							// with that strategy ID, together with every entry of the parameter
							// copy.
							QuoteParam param = new QuoteParam(schemeOriginDataSet, orgID, qccInfo,entityType);
							param.getOtherParam().putAll(customerParamCopy);
							//取价条数大于5万时不开启日志
							boolean isOpenLog = quoteStratege.getBoolean("isopenlog"); //是否启用日志配置
							// Checks the size of lists, the map rows for this scheme; in ID mode
							// that list is empty, so this limit never applies there.
							if(lists.size()>50000) {
								isOpenLog = false;
							}
							try (QuoteLogProxy logProxy = new QuoteLogProxy(isOpenLog, orgID, entityType, qccInfo,quoteStrategeColl,quoteStratege)) {
								// Only the string "1" under auto switches the log proxy to
								// automatic mode.
								if(customerParamCopy.get("auto")!=null&&"1".equals(customerParamCopy.get("auto"))) {
									logProxy.setAuto(true);
								}
								try {
									// Each strategy runs in a new transaction of its own, so its
									// database work is handled apart from any caller transaction
									// and from the other strategies.
									try (TXHandle h = TX.requiresNew(getClass().getName())) {
										try {
											QuoteEngine engine = new QuoteAdvanceEngine(logProxy);
											Map<String, Object> priceMap = engine.startQuote(quoteStrategeColl,
													quoteStratege, param);
											priceAllMap.putAll(priceMap);
										} catch (KDBizException x) {
											log.info("quote engine exception");
											// Both catch blocks mark the transaction for rollback
											// before rethrowing; the finally block then calls
											// commit on every path.
											h.markRollback();
											throw x;
										} catch (Exception e) { // 异常外抛
											log.info("quote engine runningtime exception");
											h.markRollback();
											throw e;
										} finally {
											h.commit();
										}
										//串价数据后期处理
										if(i==0) { //默认取价位置
											allPriceMap.put(orgID, priceAllMap);
										}else {
											//后续串价取价位置
											Map<String, Object> rootPriceMap = (Map<String, Object>) allPriceMap.get(orgID);
											rootPriceMap.put(quoteStrategeColl.getPricePosition(),priceAllMap);
										}
									}
								}catch(KDBizException e){
									// Flags the strategy log as cancelled before the failure moves
									// up to the organization-level catch.
									logProxy.setCancle(true);
									throw e;
								} catch (Exception e) {
									logProxy.setCancle(true);
									throw e;
								}
							}
						}
					} 
				} catch (KDBizException bezExp) {
					Map<String, Object> quoteResult = genExceptionResult(bezExp);
					recordExpLog(expLogProxy, quoteResult);
					allPriceMap.put(orgID, quoteResult);
				} catch (Exception ex) {
					Map<String, Object> quoteResult = genExceptionResult(ex);
					recordExpLog(expLogProxy, quoteResult);
					allPriceMap.put(orgID, quoteResult);
				}
			}
		}
		return allPriceMap;
	}

	/**
	 * Changes the caller's map by adding id_condition and filter_model, so customerParam must be
	 * non-null and mutable. Each organization gets an empty row list, which only serves to drive
	 * the loop in quoteByMapIgnoreExpWithParam.
	 */
	@Override
	public Map<Long, Map<String, ?>> quoteByIDsIgnoreExpWithParam(Map<Long, List<Long>> idsMap, String entityType,
			Map<String, Object> customerParam) {
		//复用自动取价
		Map<Long, List<Map<String, Object>>> propertiesMap = new HashMap<>();
		idsMap.forEach((orgID,lists)->{
			List<Map<String, Object>> listMap = new ArrayList<>();
			propertiesMap.put(orgID, listMap);
		});
		customerParam.put("id_condition", idsMap);
		customerParam.put("filter_model", "id");
		return quoteByMapIgnoreExpWithParam(propertiesMap,  entityType, customerParam); 
	}

	/**
	 * Every failure map in this class comes from setFailResult through this method.
	 */
	private Map<String, Object> genExceptionResult(Exception ex) {
		return setFailResult(ex);
	}

	// 组织去重
	private Long[] dealDuplicate(Long[] orgIDs) {
		Long[] dupOrgIDs = {};
		HashSet<Long> orgSets = new HashSet<>();
		for (int i = 0; i < orgIDs.length; i++) {
			orgSets.add(orgIDs[i]);
		}
		dupOrgIDs = orgSets.toArray(dupOrgIDs);
		return dupOrgIDs;
	}

	/**
	 * Missing msg or stacktrace entries are written as empty strings.
	 */
	private void recordExpLog(QuoteExpLogProxy expLogProxy, Map<String, Object> expResult) {
		expLogProxy.setLogResult(expResult.get("msg") != null ? expResult.get("msg").toString() : "");
		String detailStacktrace = Optional.ofNullable(expResult.get("stacktrace"))
				.map(Object::toString).orElse("");
		expLogProxy.setDetailStackTrace(detailStacktrace);
		// The cancel flag is set to false, so the exception entry is not marked cancelled.
		expLogProxy.setCancle(false);
	}
	
	//异常结果封装
	private Map<String, Object> setFailResult(Exception ex) {
		Map<String, Object> result = new HashMap<>();
		String message;
		if (ex instanceof KDBizException) {
			message = ex.getMessage();
			if(((KDBizException) ex).getErrorCode() != null) {
				ErrorCode errorCode = ((KDBizException) ex).getErrorCode();
				// A business exception gets a stack trace only when its error code is quoteexp;
				// otherwise only its own message is kept.
				if("quoteexp".equals(errorCode.getCode())) {
					StringBuilder stackTraceBuilder=new StringBuilder();
					for(StackTraceElement element : ex.getStackTrace()) {
						stackTraceBuilder.append(element.toString()).append("\n\n");
					}
					String stackTrace = stackTraceBuilder.toString();
					if (StringUtils.isNotEmpty(stackTrace)) {
						result.put("stacktrace", stackTrace);
					}
				}
			}
		}else {
			// Any other exception is reported with a generic localized message plus its full stack
			// trace.
			message = ResManager.loadKDString("取价异常", "QuoteLogHelper_1", "mpscmm-msbd-pricemodel",
					new Object[0]);
			StringBuilder stackTraceBuilder=new StringBuilder();
			for(StackTraceElement element : ex.getStackTrace()) {
				stackTraceBuilder.append(element.toString()).append("\n\n");
			}
			String stackTrace = stackTraceBuilder.toString();
			if (StringUtils.isNotEmpty(stackTrace)) {
				result.put("stacktrace", stackTrace);
			}
		}
		result.put("msg", message);
		result.put("success", Boolean.FALSE);
		return result;
	}
	
	/**
	 * Returns a data set holding only rows that exactly one strategy claims, each with a
	 * strategeid column. It logs rows claimed more than once and rows that no strategy matched. A
	 * null input throws.
	 */
	private DataSet prepareQuoteRows(String entityType, MainEntityType headType, Long orgID,
			QuoteStrategeColl quoteStrategeColl, PriceEntityKeyInfo qccInfo,DataSet quoteOriginDataSet) {
		if (quoteOriginDataSet != null) {
			DataSet quoteOriginDataSetCopy = quoteOriginDataSet.copy();//计算无匹配策略分录使用
			DataSet quoteTotalDataSet = null;
			boolean isOpenLog = true;
			List<DynamicObject> allStrateges = quoteStrategeColl.getQuoteStrateges();
			for (int i = 0; i < allStrateges.size(); i++) {
				DynamicObject quoteStratege = allStrateges.get(i);
				// The preparation log is on only when every strategy enables logging; one disabled
				// strategy turns it off.
				isOpenLog = isOpenLog&&quoteStratege.getBoolean("isopenlog");//所有策略都开启日志时前置步骤才开启日志
				DataSet quoteDataSet = null;
				// Looks up this strategy's conditions by its primary key in the scheme's mapping.
				// The rows matched by each condition's pre-filter are combined with union.
				List<QuoteConditonInfo> conditions = quoteStrategeColl.getMapping().get(quoteStratege.getPkValue());
				for (int j = 0; j < conditions.size(); j++) {
					QuoteConditonInfo qsColl = conditions.get(j);
					String conditonStr = PriceHelper.dataTypeAdapte(qsColl.getQs_preFilter(), headType);
					// filter consumes its source, so every condition but the very last filters a copy
					DataSet conditionSource = i == allStrateges.size() - 1 && j == conditions.size() - 1
							? quoteOriginDataSet : quoteOriginDataSet.copy();
					if (quoteDataSet == null) {
						quoteDataSet = conditionSource.filter(conditonStr);
					} else {
						quoteDataSet = quoteDataSet.union(conditionSource.filter(conditonStr));
					}
				}
				if (quoteDataSet != null) {
					//对数据集增加对应的标志列
					quoteDataSet = quoteDataSet.addField(String.valueOf(quoteStratege.getPkValue()), "strategeid");
				}
				// Each strategy's rows are combined into the running total with union; a strategy
				// whose conditions gave no data set adds nothing of its own.
				if (quoteTotalDataSet == null) {
					quoteTotalDataSet = quoteDataSet;
				} else {
					quoteTotalDataSet = quoteTotalDataSet.union(quoteDataSet);
				}
			}
			// Reached when no strategy produced rows at all; both source data sets are closed
			// before the business exception is thrown.
			if (quoteTotalDataSet == null) {
				try {
					if(quoteOriginDataSetCopy!=null) {
						quoteOriginDataSetCopy.close();
					}
					if(quoteOriginDataSet!=null) {
						quoteOriginDataSet.close();
					}
				}catch (Throwable ignored) {
					// 关闭失败时忽略
				}
				String message = ResManager.loadKDString("取价失败：取价组织未维护取价策略。", "QuoteHelper_3", "scmc-plat-business",
						new Object[0]);
				throw new KDBizException(message);
			}
			// 对quoteTotalDataSet表进行去重
			quoteTotalDataSet = quoteTotalDataSet.distinct();
			// 提取所有策略ID和对应的行数据
			RowMeta totalRowMeta = quoteTotalDataSet.getRowMeta();
			Field[] totalFields = totalRowMeta.getFields();

			// Insertion order is kept, so the multi-strategy log lists keys in the order the rows
			// arrived.
			Map<String, List<String>> rowKeyToStrategeIds = new LinkedHashMap<>();// 数据匹配到的行(根据取价分维度)和策略id映射
			List<Object[]> allRowData = new ArrayList<>();
			List<String> allRowKeys = new ArrayList<>();
			// Iterating uses up the data set, so each row's values are buffered for the rebuild below.
			try (DataSet iterDs = quoteTotalDataSet) {
				for (Row row : iterDs) {
					String rowKey = PriceHelper.generateRowKey(qccInfo, row);
					String strategeId = String.valueOf(row.get("strategeid"));

					// The list counts entries, not distinct IDs. After distinct, a key matched by
					// two conditions of one strategy leaves one entry, while a key matched by two
					// strategies leaves two. Two different rows that share a key also add two
					// entries.
					rowKeyToStrategeIds.computeIfAbsent(rowKey, k -> new ArrayList<>()).add(strategeId);

					Object[] rowData = new Object[totalRowMeta.getFieldCount()];
					for (int f = 0; f < totalFields.length; f++) {
						rowData[f] = row.get(totalFields[f].getName());
					}
					allRowData.add(rowData);
					allRowKeys.add(rowKey);
				}
			}
			// 收集需要记录日志的key（一对多的情况）
			Map<String, List<String>> multiStrategeMap = new LinkedHashMap<>();
			// Only keys with more than one entry go to the multi-strategy log.
			for (Map.Entry<String, List<String>> entry : rowKeyToStrategeIds.entrySet()) {
				if (entry.getValue().size() > 1) {
					multiStrategeMap.put(entry.getKey(), entry.getValue());
				}
			}
			List<String> missedStrategeKeys = new ArrayList<>();//无匹配策略分录
			// Uses the untouched copy of the input to find keys that no strategy matched. This is
			// the only pass over that copy, and it consumes it.
			try (DataSet iterOriginDs = quoteOriginDataSetCopy) {
				for (Row row : iterOriginDs) {
					String rowKey = PriceHelper.generateRowKey(qccInfo, row);
					if (!rowKeyToStrategeIds.containsKey(rowKey)) {
						missedStrategeKeys.add(rowKey);//无匹配策略分录记录
					}
				}
			}
			// 一次性记录所有日志
			try(QuoteStrategeLogProxy strategeLogProxy= new QuoteStrategeLogProxy(isOpenLog,orgID, entityType,qccInfo,quoteStrategeColl)) {
				// Both lists are handed over once and written when the proxy closes at the end of
				// this try block.
				strategeLogProxy.setMultiStrategeMap(multiStrategeMap);
				strategeLogProxy.setMissedStrategeKeys(missedStrategeKeys);
			}
			// 只保留单值的行数据
			List<Object[]> singleValueRowData = new ArrayList<>();
			// allRowKeys and allRowData are index-aligned, so position i of each describes the
			// same buffered row.
			for (int i = 0; i < allRowKeys.size(); i++) {
				String rowKey = allRowKeys.get(i);
				List<String> strategeIds = rowKeyToStrategeIds.get(rowKey);

				// Example: keys K1 with [A] and K2 with [A, B]. The K1 row is kept, and both K2
				// rows are dropped and appear only in the multi-strategy log.
				if (strategeIds.size() == 1) {
					singleValueRowData.add(allRowData.get(i));
				}
			}
			// 重新构建DataSet
			return DataSetHelper.createDataSet("QuoteServiceImpl", totalRowMeta, singleValueRowData);
		} else {
			// Input that could not be built into a data set ends with a plain business failure.
			String message = ResManager.loadKDString("取价失败。", "QuoteServiceImpl_3",
					"mpscmm-msbd-mservice", new Object[0]);
			throw new KDBizException(message);
		}
	}

	/**
	 * Starts after the main scheme and follows the chain to its end, so only chained schemes are
	 * added here.
	 */
	private void collectAllKey(QuoteStrategeColl quoteStrategeColl, String entityType,
			Map<String, Object> allProperties) {
		while (quoteStrategeColl.getAfterStrategeColl() != null) {
			quoteStrategeColl = quoteStrategeColl.getAfterStrategeColl();
			PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(entityType,
					quoteStrategeColl);
			Map<String, ?> allProperties_otherEntry = QuoteHelper.getHeaderAndEntryKeysWithFlag(
					quoteStrategeColl,
					qccInfo);
			// Each chained scheme's keys go into a nested map under its price position as
			// QuoteHelper confirms it.
			allProperties.put(QuoteHelper.confirmPricePosition(quoteStrategeColl.getPricePosition()),
					allProperties_otherEntry);
		}
	}

	// 获取默认取价位置
	@Override
	public String fetchDefaultPricePosition(String entityType, Map<String, Object> quoteParam) {
		// The quoteParam argument is ignored, and the helper is always called with true.
		return QuoteHelper.getDefaultPricePosition(entityType, true);
	}

}
