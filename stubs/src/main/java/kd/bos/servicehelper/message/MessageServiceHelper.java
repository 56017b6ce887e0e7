// Stand-in of the host platform class kd.bos.servicehelper.message.MessageServiceHelper, written from this project's callers.
package kd.bos.servicehelper.message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.message.api.EmailInfo;
import kd.bos.message.api.ShortMessageInfo;

/** There is no mail server or SMS gateway: what would be sent is kept in an outbox. */
public final class MessageServiceHelper {
    private static final List<Object> OUTBOX = new CopyOnWriteArrayList<>();

    private MessageServiceHelper() {
    }

    public static void sendShortMessage(ShortMessageInfo info) {
        OUTBOX.add(info);
    }

    public static void sendEmail(EmailInfo info) {
        OUTBOX.add(info);
    }

    /** Stand-in helper: the short messages and e-mails sent so far. */
    public static List<Object> getOutbox() {
        return OUTBOX;
    }
}
