/*
 * Stand-in for the msbd app's pricing module (a pricing engine, not available here).
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;

public class DataSetHelper {

    public static DataSet createDataSet(String name, RowMeta rowMeta, List<Object[]> rows) {
        return new DataSet(rowMeta, rows);
    }
}
