package kd.mpscmm.msbd.mservice.api.expense;

import java.util.List;
import java.util.Map;

/**
 * <p>开票计划项目回写服务 SDK 接口</p>
 *
 * <p>定义开票计划项目/WBS回写、里程碑回写和解锁的对外能力</p>
 */
public interface InvoicePlanProjectWriteBackService {

    /**
     * 批量更新开票计划分录的项目和WBS信息
     *
     * @param params 操作参数列表
     * @return 批量操作结果
     */
    Map<String, Object> batchUpdateProjectAndWbs(List<Map<String, Object>> params);

    /**
     * 批量解除开票计划分录锁定状态
     *
     * @param entryIds 开票计划分录ID列表
     * @return 是否全部成功
     */
    boolean batchUnlockByEntryIds(List<Long> entryIds);

    /**
     * 批量更新开票计划分录的里程碑节点信息
     *
     * @param milepostUpdateInfo 开票计划与里程碑节点关系列表，每个元素:
     *                           <ul>
     *                             <li>key: 开票计划分录ID</li>
     *                             <li>value: 里程碑节点ID</li>
     *                           </ul>
     * @return 批量操作结果
     */
    Map<String, Object> batchUpdateMilestone(List<Map<Long, Long>> milepostUpdateInfo);
}
