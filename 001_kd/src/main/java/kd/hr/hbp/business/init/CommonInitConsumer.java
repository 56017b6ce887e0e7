/*
 * Receives init messages from the broker, turns the JSON body into an input param carrying the
 * acker, message id and resend flag, and hands it to the service that InitServiceFactory picks for
 * it. A body that cannot be parsed is discarded without any callback. Anything thrown by the
 * service lookup or its handle is logged, reported as a failure with the error text on the
 * callback queue, and the message is discarded.
 */
package kd.hr.hbp.business.init;

import java.io.IOException;
import java.util.Objects;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.MessagePublisher;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRJSONUtils;

/**
 * 初始化消费者
 */
public class CommonInitConsumer implements MessageConsumer {

	private static Log LOG = LogFactory.getLog(CommonInitConsumer.class);

	@Override
	public void onMessage(Object body, String messageId, boolean resend, MessageAcker messageAcker) {
		// messageId MQ Server端生成的消息的唯一Id
		// resend 当此消息为失败重试时，该参数为 true
		InitInParam initInParam = null;
		try {

			initInParam = parseBody(body);
			LOG.info("consumer_start: execTaskId:{},batchNumber:{}", initInParam.getExecTaskId(),
					initInParam.getBatchNumber());
			// The acker and message id travel in the param so the handler can answer the broker
			// itself.
			initInParam.setAcker(messageAcker);
			initInParam.setMessageId(messageId);
			initInParam.setResend(resend);

		} catch (IOException e) {
			LOG.error("parse body error, body : {} , message: {}", body, e.getMessage());
			// 解析body错误直接丢弃
			messageAcker.discard(messageId);
			return;
		}

		try {
			InitServiceFactory.getService(initInParam).handle(initInParam);
		} catch (Throwable ex) {
			LOG.error("Other Exception: ", ex);
			MessagePublisher pub = MQFactory.get().createSimplePublisher("hrmp", "hric_init_callback_queue");
			try {
				pub.publish(HRJSONUtils.toString(getInitOutParam(initInParam, ex)));
			} catch (IOException e) {
				LOG.error(e);
			}
			// Runs even when publishing the failure callback failed, since that IOException is
			// only logged.
			messageAcker.discard(messageId);
		}
	}

	private InitOutParam getInitOutParam(InitInParam initInParam, Throwable ex) {
		InitOutParam initOutParam = InitOutParam.getInstance();
		initOutParam.setBatchNumber(initInParam.getBatchNumber());
		initOutParam.setExecTaskId(initInParam.getExecTaskId());
		initOutParam.setSuccess(false);
		initOutParam.addExtendInfo("errorMsg", getErrorMessage(ex));
		return initOutParam;
	}

	private String getErrorMessage(Throwable ex) {
		StringBuilder sb = new StringBuilder();
		if (Objects.nonNull(ex.getMessage())) {
			sb.append(ex.getMessage());
			sb.append(",");
		}
		if (Objects.nonNull(ex.getCause()) && Objects.nonNull(ex.getCause().getMessage())) {
			sb.append(ex.getCause().getMessage());
		}
		return sb.toString();
	}

	private InitInParam parseBody(Object body) throws IOException {
		return JSONUtils.cast((String) body, InitInParam.class);
	}
}
