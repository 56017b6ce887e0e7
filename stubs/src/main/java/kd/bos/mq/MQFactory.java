// Stand-in of the host platform class kd.bos.mq.MQFactory, written from this project's callers.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Message queues inside this JVM.
 *
 * Which class consumes a queue is read from every {@value #CONFIG} on the class path (main code ships its own):
 * a properties file, one line per queue, {@code <region>/<queue> = <consumer class>}, for example
 * {@code hrmp/hric_init_queue = kd.hr.hbp.business.init.CommonInitConsumer}. The consumer class implements
 * {@link MessageConsumer} and has a no-argument constructor; one instance serves its queue.
 *
 * Publishing hands the message to that consumer at once, on the publishing thread (so under the publisher's
 * request context), and returns when onMessage has returned. A queue without a consumer only keeps the message.
 * Every message is recorded with what the consumer answered: ack, deny, discard, none, or error (onMessage threw).
 */
public final class MQFactory {
    public static final String CONFIG = "mq/queues.properties";

    private static final MQFactory INSTANCE = new MQFactory();
    private static volatile Properties queues;
    private static final Map<String, MessageConsumer> CONSUMERS = new ConcurrentHashMap<>();
    private static final List<Message> MESSAGES = new ArrayList<>();

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                deliver(region, queue, message);
            }

            @Override
            public void publishInDbTranscation(Object message) {
                deliver(region, queue, message);
            }

            @Override
            public void close() {
            }
        };
    }

    /** The consumer class named for the queue in the config files, or null. */
    public static String getConsumerClassName(String region, String queue) {
        if (queues == null) {
            synchronized (MQFactory.class) {
                if (queues == null) {
                    queues = load();
                }
            }
        }
        return queues.getProperty(region + "/" + queue);
    }

    /** Stand-in helper: the messages published to a queue, oldest first, with the consumer's answer. */
    public static List<Message> getMessages(String region, String queue) {
        List<Message> result = new ArrayList<>();
        synchronized (MESSAGES) {
            for (Message m : MESSAGES) {
                if (m.region.equals(region) && m.queue.equals(queue)) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    private static void deliver(String region, String queue, Object body) {
        Message m = new Message(region, queue, body);
        synchronized (MESSAGES) {
            MESSAGES.add(m);
        }
        String cls = getConsumerClassName(region, queue);
        if (cls == null) {
            return;
        }
        MessageConsumer consumer = CONSUMERS.computeIfAbsent(cls, MQFactory::newConsumer);
        m.outcome = "none";
        try {
            // Each message is delivered once, so resend is always false here; a deny or a throw is
            // only recorded and the message is never delivered again, where the platform's queue
            // would redeliver it.
            consumer.onMessage(body, m.id, false, m);
        } catch (RuntimeException e) {
            m.outcome = "error: " + e;
        }
    }

    private static MessageConsumer newConsumer(String cls) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return (MessageConsumer) Class.forName(cls, true, cl == null ? MQFactory.class.getClassLoader() : cl)
                .getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create MQ consumer " + cls, e);
        }
    }

    private static Properties load() {
        Properties p = new Properties();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = (cl == null ? MQFactory.class.getClassLoader() : cl).getResources(CONFIG);
            while (urls.hasMoreElements()) {
                try (InputStream in = urls.nextElement().openStream()) {
                    p.load(in);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** One published message; it is also the acker its consumer answers through. */
    public static final class Message implements MessageAcker {
        private final String id = UUID.randomUUID().toString();
        private final String region;
        private final String queue;
        private final Object body;
        private volatile String outcome;

        Message(String region, String queue, Object body) {
            this.region = region;
            this.queue = queue;
            this.body = body;
        }

        public String getId() {
            return id;
        }

        public Object getBody() {
            return body;
        }

        /** null when the queue has no consumer; else ack, deny, discard, none or "error: ...". */
        public String getOutcome() {
            return outcome;
        }

        @Override
        public void ack(String messageId) {
            outcome = "ack";
        }

        @Override
        public void deny(String messageId) {
            outcome = "deny";
        }

        @Override
        public void discard(String messageId) {
            outcome = "discard";
        }
    }
}
