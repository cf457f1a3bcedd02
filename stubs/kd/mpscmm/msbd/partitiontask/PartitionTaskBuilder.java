/*
 * Stand-in for the msbd app's partition-task module (not available here). The task reads the
 * classpath file partitionscheme/<schemeNumber>.properties (maintask, subtask), holds
 * appId:mutexKey while it runs, lets the main task partition the request and runs the sub task on
 * each partition in order.
 */
package kd.mpscmm.msbd.partitiontask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;

public class PartitionTaskBuilder {

    private static final Set<String> HELD = new HashSet<>();

    private String schemeNumber;
    private String mutexKey;
    private Map<String, Object> param;
    private String appId;

    public PartitionTaskBuilder setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
        return this;
    }

    public PartitionTaskBuilder setMutexKey(String mutexKey) {
        this.mutexKey = mutexKey;
        return this;
    }

    public PartitionTaskBuilder setParam(Map<String, Object> param) {
        this.param = param;
        return this;
    }

    public PartitionTaskBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public PartitionTask build() {
        return new PartitionTask();
    }

    public class PartitionTask {

        public void execute() throws Exception {
            Properties scheme = new Properties();
            try (InputStream in = PartitionTaskBuilder.class.getClassLoader()
                    .getResourceAsStream("partitionscheme/" + schemeNumber + ".properties")) {
                if (in == null) {
                    throw new KDBizException("partition scheme " + schemeNumber + " is not registered");
                }
                scheme.load(in);
            } catch (IOException e) {
                throw new KDBizException("partition scheme " + schemeNumber + " cannot be read: " + e.getMessage());
            }
            String lock = appId + ":" + mutexKey;
            synchronized (HELD) {
                if (!HELD.add(lock)) {
                    throw new KDBizException("partition task " + lock + " is already running");
                }
            }
            try {
                Map<String, Object> schemeParams = new HashMap<>();
                scheme.forEach((k, v) -> schemeParams.put((String) k, v));
                IPartitionTaskExecutor main = (IPartitionTaskExecutor) Class.forName(scheme.getProperty("maintask"))
                        .getDeclaredConstructor().newInstance();
                ISubTaskExecutor sub = (ISubTaskExecutor) Class.forName(scheme.getProperty("subtask"))
                        .getDeclaredConstructor().newInstance();
                List<Map<String, Object>> partitions = main.analyseAndPartitionParams(schemeParams, param);
                if (partitions != null) {
                    for (Map<String, Object> partition : partitions) {
                        sub.execute(partition);
                    }
                }
            } finally {
                synchronized (HELD) {
                    HELD.remove(lock);
                }
            }
        }
    }
}
