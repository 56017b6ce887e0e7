// Stand-in of the host platform class kd.bos.algox.JobSession, written from this project's callers.
package kd.bos.algox;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.output.DataSetOutput;

/** One algox job: inputs are read by fromInput, outputs are computed at commit and read back by id. */
public class JobSession {
    private final String name;
    private final Map<String, DataSetX> outputs = new HashMap<>();
    private final Map<String, DataSet> results = new HashMap<>();

    JobSession(String name, String description) {
        this.name = name;
    }

    public DataSetX fromInput(Input input) {
        return DataSetX.of(this, input.read());
    }

    void addOutput(DataSetOutput output, DataSetX data) {
        outputs.put(output.getId(), data);
    }

    /** Runs the job: computes every output. */
    public void commit(long timeout, TimeUnit unit) {
        for (Map.Entry<String, DataSetX> e : outputs.entrySet()) {
            results.put(e.getKey(), e.getValue().toDataSet());
        }
        outputs.clear();
    }

    public DataSet readDataSet(String outputId) {
        DataSet ds = results.remove(outputId);
        if (ds == null) {
            throw new AlgoException("No committed output %s in job %s", outputId, name);
        }
        return ds;
    }
}
