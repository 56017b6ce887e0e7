// Stand-in of the host platform class kd.bos.schedule.executor.ExecutorService, written from this project's callers.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.api.TaskStatusConstant;
import kd.bos.threads.ThreadPools;

/** The scheduler of this JVM: each dispatched job runs its task class once, on its own thread, under the caller's context. */
public final class ExecutorService {
    private static final ExecutorService INSTANCE = new ExecutorService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    /** Returns the new task's id at once; the task runs in the background. */
    public String dispatch(JobInfo job) {
        TaskDao dao = objectFactory.getTaskDao();
        String taskId = dao.create(job);
        ThreadPools.executeOnce("schedule-" + job.getName(), () -> run(job, taskId));
        return taskId;
    }

    private void run(JobInfo job, String taskId) {
        TaskDao dao = objectFactory.getTaskDao();
        dao.setStatus(taskId, TaskStatusConstant.RUNNING, null);
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(job.getTaskClassname(), true, cl == null ? getClass().getClassLoader() : cl);
            AbstractTask task = (AbstractTask) cls.getDeclaredConstructor().newInstance();
            task.taskId = taskId;
            task.execute(RequestContext.get(), job.getParams());
            if (!TaskStatusConstant.isEnd(dao.get(taskId).getStatus())) {
                dao.updateProgress(taskId, 100, null, null);
                dao.setStatus(taskId, TaskStatusConstant.COMPLETED, null);
            }
        } catch (Throwable e) {
            dao.setStatus(taskId, TaskStatusConstant.FAILED, e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        }
    }

    public static final class ObjectFactory {
        private final TaskDao taskDao = new TaskDao();

        public TaskDao getTaskDao() {
            return taskDao;
        }
    }

    /** Task records, kept in memory. */
    public static final class TaskDao {
        private final Map<String, TaskInfo> tasks = new ConcurrentHashMap<>();

        String create(JobInfo job) {
            TaskInfo t = new TaskInfo();
            t.setId(UUID.randomUUID().toString().replace("-", ""));
            t.setJobId(job.getId());
            t.setStatus(TaskStatusConstant.SCHEDULED);
            t.setDesc(job.getName());
            t.setRunTime(System.currentTimeMillis());
            tasks.put(t.getId(), t);
            return t.getId();
        }

        /** A copy of the task's record, or null for an unknown id. */
        public TaskInfo get(String taskId) {
            TaskInfo t = tasks.get(taskId);
            if (t == null) {
                return null;
            }
            synchronized (t) {
                TaskInfo c = new TaskInfo();
                c.setId(t.getId());
                c.setJobId(t.getJobId());
                c.setStatus(t.getStatus());
                c.setDesc(t.getDesc());
                c.setData(t.getData());
                c.setProgress(t.getProgress());
                c.setRunTime(t.getRunTime());
                return c;
            }
        }

        public void updateProgress(String taskId, int progress, String desc, Map<String, Object> custData) {
            TaskInfo t = tasks.get(taskId);
            if (t == null) {
                return;
            }
            synchronized (t) {
                t.setProgress(progress);
                if (desc != null) {
                    t.setDesc(desc);
                }
                if (custData != null) {
                    t.setData(JSON.toJSONString(custData));
                }
            }
        }

        void setStatus(String taskId, String status, String desc) {
            TaskInfo t = tasks.get(taskId);
            synchronized (t) {
                t.setStatus(status);
                if (desc != null) {
                    t.setDesc(desc);
                }
            }
        }
    }
}
