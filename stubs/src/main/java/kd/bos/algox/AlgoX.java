// Stand-in of the host platform class kd.bos.algox.AlgoX, written from this project's callers.
package kd.bos.algox;

/** Entry point of the algox jobs; here a job runs in memory in the calling thread. */
public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name, String description) {
        return new JobSession(name, description);
    }
}
