// Stand-in of the host platform class kd.bos.algox.Collector, written from this project's callers.
package kd.bos.algox;

/** Receives the rows a GroupReduceFunction produces. */
public interface Collector {
    void collect(RowX row);
}
