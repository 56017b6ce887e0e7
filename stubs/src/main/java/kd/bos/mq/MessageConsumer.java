// Stand-in of the host platform class kd.bos.mq.MessageConsumer, written from this project's callers.
package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
