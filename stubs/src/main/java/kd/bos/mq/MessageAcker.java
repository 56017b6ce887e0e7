// Stand-in of the host platform class kd.bos.mq.MessageAcker, written from this project's callers.
package kd.bos.mq;

public interface MessageAcker {
    void ack(String messageId);

    void deny(String messageId);

    void discard(String messageId);
}
