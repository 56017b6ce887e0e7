// Stand-in of the host platform class kd.bos.algo.JoinType, written from this project's callers.
package kd.bos.algo;

public enum JoinType {
    INNER("InnerJoin"), LEFT("LeftJoin"), RIGHT("RightJoin"), FULL("FullJoin"), CROSS("CrossJoin");

    private final String name;

    JoinType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
