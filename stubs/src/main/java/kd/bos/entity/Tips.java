// Stand-in of the host platform class kd.bos.entity.Tips, written from this project's callers.
package kd.bos.entity;

/** A control's hover tip; the project only passes it along. */
public class Tips {
    private String content;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
