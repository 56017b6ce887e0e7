// Stand-in of the host platform class kd.bos.mq.config.QueueDef, written from this project's callers.
package kd.bos.mq.config;

public class QueueDef {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
