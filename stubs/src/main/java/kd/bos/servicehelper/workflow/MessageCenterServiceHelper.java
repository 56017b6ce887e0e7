// Stand-in of the host platform class kd.bos.servicehelper.workflow.MessageCenterServiceHelper, written from this project's callers.
package kd.bos.servicehelper.workflow;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/** The message centre keeps the messages sent to it, in order. */
public final class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new CopyOnWriteArrayList<>();

    private MessageCenterServiceHelper() {
    }

    public static Long sendMessage(MessageInfo messageInfo) {
        SENT.add(messageInfo);
        return (long) SENT.size();
    }

    /** Stand-in helper: the messages sent so far. */
    public static List<MessageInfo> getSentMessages() {
        return SENT;
    }
}
