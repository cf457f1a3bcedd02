/*
 * Open API controller with two POST endpoints for trading tax data. fetchTradingTaxInfo loads
 * trading tax records for the given bills through TradingTaxServiceHelper and returns its cache
 * string. fetchCoreBillAmountInfo queries the entry amounts of core bills and returns them as
 * JSON. Both return status true with "param is empty" when the bill type or the bill ID set is
 * missing. Both turn any exception into status false with error code 999 and the exception
 * message.
 */
package kd.mpscmm.msbd.mservice.tradingtax.webapi;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.scmc.taxc.servicehelper.TradingTaxServiceHelper;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

@ApiController(
	    desc = "供应链中台交易税金接口",
	    value = "msbd"
	)
public class TradingTaxService  implements Serializable{

	private static final long serialVersionUID = -949511776738086539L;
	
	
	@ApiPostMapping("fetchTradingTaxInfo")
    public CustomApiResult<String> fetchTradingTaxInfo(@ApiParam(value = "单据类型", required = true) String bizBillEntity, 
    		@ApiParam(value = "单据ID集合", required = true) Set<Long> billIDS,
    		@ApiParam("单据分录ID集合") Set<Long> billEntryIDs) 
    {
        CustomApiResult<String> result = new CustomApiResult<String>(); 
        try{
        	// Only the bill type and a non-empty bill ID set are required; the entry ID set is
        	// optional and is passed on as given, possibly null.
        	if(StringUtils.isNotEmpty(bizBillEntity) && billIDS != null && billIDS.size() > 0){
        		// Records are read from the msbd_tradingtaxrecord entity.
        		DynamicObject[] taxRecords = TradingTaxServiceHelper.getTradingTaxRecords(bizBillEntity, 
        																		billIDS, 
        																		billEntryIDs, 
        																		"msbd_tradingtaxrecord");
	        	// The cache string built from the records becomes the response data; the second
	        	// argument is passed as null.
	        	String taxRecordCacheStr = TradingTaxServiceHelper.generateTradingTaxCache(taxRecords, null);
	        	result.setData(taxRecordCacheStr);
	        	result.setStatus(true);
	        	result.setMessage("fetchTradingTaxInfo excute success");
        	}else{
        		// Missing input is not treated as an error: status stays true and no data is set.
        		result.setStatus(true);
	        	result.setMessage("param is empty");
        	}
        	
        }catch (Exception e) { 
            result.setErrorCode("999"); 
            result.setStatus(false); 
            result.setMessage("fetchTradingTaxInfo excute occur expation, exception is " + e.getMessage()); 
        } 
        return result;
    }
	
	@ApiPostMapping("fetchCoreBillAmountInfo")
    public CustomApiResult<String> fetchCoreBillAmountInfo(@ApiParam(value = "单据类型", required = true) String mainBillEntity, 
    													@ApiParam(value = "核心单据ID集合", required = true) Set<Long> mainBillIDs,
    													@ApiParam("核心单据分录ID集合") Set<Long> mainBillEntryIDs) 
    {
        CustomApiResult<String> result = new CustomApiResult<String>(); 
        try{
        	if(StringUtils.isNotEmpty(mainBillEntity) && mainBillIDs != null && mainBillIDs.size() > 0)	{
        		QFilter qFilter = new QFilter("id", "in", mainBillIDs);
        		// When entry IDs are given they narrow the rows to those entries as well as to the
        		// bill IDs; otherwise every entry of the listed bills is returned.
        		if(mainBillEntryIDs != null && mainBillEntryIDs.size() > 0) {
        			qFilter.and("billentry.id", "in", mainBillEntryIDs);
        		}
        		
        		Map<Long,Map<String,BigDecimal>> amountResult = new HashMap<>();
        	    // Only entry-level fields are selected, so each row stands for one bill entry;
        	    // try-with-resources closes the DataSet even if reading fails.
        	    try(DataSet mainBillDataSet  = QueryServiceHelper.queryDataSet(TradingTaxService.class.getName(), 
	    														mainBillEntity,
	    														"billentry.id entryid,billentry.amount amount,billentry.amountandtax amountandtax", 
	    														qFilter.toArray(),null)){
        	    	 for (Row row : mainBillDataSet) {
        	    		 	Map<String,BigDecimal> rowMap = new HashMap<>();
        	    	        Long entryID = row.getLong("entryid");
        	    	        BigDecimal amount = row.getBigDecimal("amount");
        	    	        BigDecimal amountandtax = row.getBigDecimal("amountandtax");
        	    	        
        	    	        rowMap.put("amount", amount);
        	    	        rowMap.put("amountandtax", amountandtax);
        	    	        // Keyed by entry ID, so a repeated ID keeps the last row; for example
        	    	        // entries 10 and 11 of bill 1 give
        	    	        // {10:{amount,amountandtax},11:{amount,amountandtax}}.
        	    	        amountResult.put(entryID, rowMap);
        	    	}
        	    }
            	
        	    // A query with no rows still yields status true, with the serialized empty map as
        	    // data.
        	    result.setData(SerializationUtils.toJsonString(amountResult));
	        	result.setStatus(true);
	        	result.setMessage("fetchCoreBillAmountInfo excute success");
        	}else{
        		result.setStatus(true);
	        	result.setMessage("param is empty");
        	}
        	
        }catch (Exception e) { 
            result.setErrorCode("999"); 
            result.setStatus(false); 
            result.setMessage("fetchCoreBillAmountInfo excute occur expation, exception is " + e.getMessage()); 
        } 
        return result;
    }
	
}
