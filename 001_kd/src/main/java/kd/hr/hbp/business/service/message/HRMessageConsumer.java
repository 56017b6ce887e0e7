/*
 * A base message-queue consumer that runs three overridable hooks in order (before, consume,
 * after) for each delivered message and acknowledges the message only if all three return
 * normally. If any hook throws, the error is logged and the message is discarded instead of acked.
 * The hooks do nothing here, so subclasses put their work in them.
 */
package kd.hr.hbp.business.service.message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * @Description：消息消费父类
 */
public class HRMessageConsumer implements MessageConsumer {

    private static final Log logger = LogFactory.getLog(HRMessageConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {

        logger.info("In HRMessageConsumer. Params: message:{}, messageId:{}  , resend: {}", message, messageId, resend);
        try {
            this.beforeConsumeMessage(message, messageId, resend, acker);
            this.consumeMessage(message, messageId, resend, acker);
            this.afterConsumeMessage(message, messageId, resend, acker);
            // Reached only after all three hooks succeed, so a message is acked only when the full
            // chain completed without an exception.
            acker.ack(messageId);
        } catch (Exception ex) {
            logger.error("HRMessageConsumer. errior messageId:{} ", messageId, ex);
            // Discarding instead of acking means a failing message is not acked; subclasses that
            // catch their own exceptions bypass this path and get acked.
            acker.discard(messageId);
        }
    }

    protected void beforeConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker){

    }

    protected void consumeMessage(Object message, String messageId, boolean resend, MessageAcker acker){

    }

    protected void afterConsumeMessage(Object message, String messageId, boolean resend, MessageAcker acker){

    }


}
