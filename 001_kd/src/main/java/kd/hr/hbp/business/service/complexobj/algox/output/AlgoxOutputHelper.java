/*
 * Wraps an AlgoX job session that turns a DataSetX into a readable DataSet. The constructor opens
 * one session per helper; dataSetOutput attaches an output, commits the session and reads the
 * result back by the output's id.
 */
package kd.hr.hbp.business.service.complexobj.algox.output;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.trace.util.TraceIdUtil;

public class AlgoxOutputHelper implements Serializable {
    private static final long serialVersionUID = -8702247297084837920L;
    /**
     * Commit timeout in seconds: 30 * 60 = 1800, i.e. 30 minutes.
     */
    public static final int COMMT_TIMEOUT = 30 * 60;
    public static final String SESSION_JOBNAME = "HR_REPORT";
    protected JobSession session;

    public AlgoxOutputHelper(String jobKey) {
        // A null jobKey gives "HR_REPORT" and "abc" gives "HR_REPORT_abc". The current trace id is
        // then appended, and that same string is passed as both session arguments.
        String jobName = jobKey == null ? SESSION_JOBNAME : String.join("_", SESSION_JOBNAME, jobKey);
        String traceId = TraceIdUtil.getCurrentTraceIdString();
        this.session = AlgoX.createSession(jobName + "_" + traceId, jobName + "_" + traceId);
    }

    public DataSet dataSetOutput(DataSetX dataSetX) {
        DataSetOutput output = new DataSetOutput(dataSetX.getRowMeta());
        // The id is captured when the output is created so the committed result can be read back
        // under it; the read only follows the commit.
        String id = output.getId();
        dataSetX.output(output);
        session.commit(COMMT_TIMEOUT, TimeUnit.SECONDS);
        return session.readDataSet(id);
    }

    public JobSession getSession() {
        return session;
    }
}
