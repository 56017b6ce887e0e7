// Stand-in of the host platform class kd.bos.mq.MessagePublisher, written from this project's callers.
package kd.bos.mq;

public interface MessagePublisher {
    void publish(Object message);

    /** There is no transactional outbox here: the message is delivered at once, as publish does. */
    void publishInDbTranscation(Object message);

    /** The same, with the DB route whose transaction the message would join. */
    default void publishInDbTranscation(String dbRouteKey, Object message) {
        publishInDbTranscation(message);
    }

    void close();
}
