/*
 * Base for init-task handlers that run inside an MQ consumer. handle stores the acker and message
 * id, builds the output from the task id and batch number, then calls the method named in the
 * input on the subclass by reflection, inside a required transaction. Unless that method denied or
 * discarded the message, the output goes to the callback queue, inside the DB transaction by
 * default, and the message is acked. On any exception the transaction is marked for rollback, a
 * failure output with the error text is published and the message is discarded. The ack, deny and
 * discard methods share one status field: repeating the same one does nothing, and mixing them
 * throws.
 */
package kd.hr.hbp.business.init;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessagePublisher;
import kd.hr.hbp.common.init.InitInParam;
import kd.hr.hbp.common.init.InitOutParam;
import kd.hr.hbp.common.util.HRJSONUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.commons.lang3.reflect.MethodUtils;

/**
 * MQ消费者处理基类
 */
public abstract class AbstractConsumerHandleService implements IInitDomainDataService {

	private static Log LOG = LogFactory.getLog(AbstractConsumerHandleService.class);

	private InitInParam initInParam;

	private InitOutParam initOutParam;

	/**
	 * Empty until the first ack, deny or discard; after that it holds the code of that response,
	 * one of the three constants below.
	 */
	private String messageStatus;

	private static String MESSAGE_STATUS_ACK = "A";

	private static String MESSAGE_STATUS_DENY = "B";

	private static String MESSAGE_STATUS_DISCARD = "C";

	private MessageAcker acker;

	private String messageId;

	/**
	 * 默认是事务消息
	 */
	private boolean useTranscationMsg = true;

	/**
	 * 公共初始化入口，外部调用,直接调用方法
	 *
	 * @param initInParam 参数对象
	 * @throws InvocationTargetException 调用异常
	 * @throws IOException 异常
	 */
	@Override
	public void handle(InitInParam initInParam) throws InvocationTargetException, IOException {
		LOG.info("hric_init_consumer_start, execTaskId:{}, batchNumber:{}", initInParam.getExecTaskId(),
				initInParam.getBatchNumber());

		// Must run before doInitOutParam, which reads the task id and batch number from the stored
		// input.
		this.initInParam = this.doInitInParam(initInParam);
		this.doInitOutParam();

		MessagePublisher pub = MQFactory.get().createSimplePublisher("hrmp", "hric_init_callback_queue");
		TXHandle required = TX.required();
		try {
			// Exceptions thrown by the called method arrive wrapped in InvocationTargetException
			// and go to the catch below, which rolls back the transaction.
			invokeMethod();

			// A subclass method that called deny or discard has already answered the broker, so
			// nothing is published; the return still runs the finally block.
			if (MESSAGE_STATUS_DENY.equals(this.messageStatus)) {
				LOG.info("biz deny message, messageId = {}, execTaskId = {}", this.messageId,
						initInParam.getExecTaskId());
				return;
			} else if (MESSAGE_STATUS_DISCARD.equals(this.messageStatus)) {
				LOG.warn("biz discard message, messageId = {}, execTaskId = {}", this.messageId,
						initInParam.getExecTaskId());
				return;
			}

			// 处理完成,发送到回调队列
			if (this.useTranscationMsg) {
				// The DB route key comes from the metadata of the input entity, looked up by its
				// entity number.
				pub.publishInDbTranscation(EntityMetadataCache
						.getDataEntityType(initInParam.getEntityNumber()).getDBRouteKey(),
						HRJSONUtils.toString(initOutParam));
				LOG.info("send_transcation_msg_success, execTaskId={},batchNumber={}",
						this.initOutParam.getExecTaskId(), this.initOutParam.getBatchNumber());
			} else {
				pub.publish(HRJSONUtils.toString(initOutParam));
				LOG.info("send_msg_success, execTaskId={},batchNumber={}", this.initOutParam.getExecTaskId(),
						this.initOutParam.getBatchNumber());
			}
			// 处理完成,确认消息
			ack();

		} catch (Exception ex) {
			// Marked before the failure output is published, so the data written by the called
			// method is rolled back while the callback reports failure.
			required.markRollback();
			LOG.error("messageId, {}", this.messageId, ex);
			this.initOutParam.setSuccess(false);
			this.initOutParam.addExtendInfo("errorMsg", getErrorMessage(ex));
			pub.publish(HRJSONUtils.toString(initOutParam));
			this.acker.discard(this.messageId);
		} finally {
			// Runs on every path, including the early returns after deny or discard.
			required.close();
			pub.close();
		}

	}

	/**
	 * handle reads this flag only after invokeMethod returns, so a subclass must set it within the
	 * reflected method; false sends the callback with a plain publish.
	 */
	protected void setUseTranscationMsg(boolean useTranscationMsg) {
		this.useTranscationMsg = useTranscationMsg;
	}

	/**
	 * Joins the exception message and the cause message: message a with cause b gives a,b; message
	 * a with no cause gives a with a trailing comma; a null message with cause b gives b.
	 */
	private String getErrorMessage(Exception ex) {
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

	protected InitInParam doInitInParam(InitInParam initInParam) {
		this.acker = initInParam.getAcker();
		this.messageId = initInParam.getMessageId();
		// From here the acker is held only in this instance's field; the input object no longer
		// carries it.
		initInParam.setAcker(null);
		return initInParam;
	}

	protected void doInitOutParam() {
		this.initOutParam = InitOutParam.getInstance();
		this.initOutParam.setExecTaskId(this.initInParam.getExecTaskId());
		this.initOutParam.setBatchNumber(this.initInParam.getBatchNumber());
	}

	private void invokeMethod() throws InvocationTargetException, NoSuchMethodException, IllegalAccessException {
		// Calls the public no-argument method whose name the input carries, such as save or
		// changeSuccessStatus, on this instance, so the name must match a subclass method exactly.
		MethodUtils.invokeMethod(this, this.initInParam.getMethod());
	}

	protected InitInParam getInitInParam() {
		return initInParam;
	}

	protected InitOutParam getInitOutParam() {
		return initOutParam;
	}

	protected void setInitOutParam(InitOutParam initOutParam) {
		this.initOutParam = initOutParam;
	}

	/**
	 * Answers the message once: an empty status becomes deny and the broker is told, a second deny
	 * is ignored, and an earlier ack or discard makes this throw.
	 */
	protected void deny() {
		// 已经否认过了(增加幂等)
		if (MESSAGE_STATUS_DENY.equals(this.messageStatus)) {
			return;
		} else if (HRStringUtils.isEmpty(this.messageStatus)) {
			this.messageStatus = MESSAGE_STATUS_DENY;
			this.acker.deny(messageId);
			return;
		}

		// 已经以其它状态响应过
		throw new KDBizException("message already response, status:" + messageStatus);

	}

	/**
	 * Follows the same one-response rule as deny, using the ack status; handle calls this only
	 * after the callback has been published.
	 */
	protected void ack() {
		// 已经Ack过了(增加幂等)
		if (MESSAGE_STATUS_ACK.equals(this.messageStatus)) {
			return;
		} else if (HRStringUtils.isEmpty(this.messageStatus)) {
			this.messageStatus = MESSAGE_STATUS_ACK;
			this.acker.ack(messageId);
			return;
		}

		// 已经以其它状态响应过
		throw new KDBizException("message already response, status:" + messageStatus);

	}

	/**
	 * Follows the same one-response rule as deny; a subclass that calls this during the reflected
	 * method stops handle from publishing the callback.
	 */
	protected void discard() {
		// 已经放弃过了(增加幂等)
		if (MESSAGE_STATUS_DISCARD.equals(this.messageStatus)) {
			return;
		} else if (HRStringUtils.isEmpty(this.messageStatus)) {
			this.messageStatus = MESSAGE_STATUS_DISCARD;
			this.acker.discard(messageId);
			return;
		}

		// 已经以其它状态响应过
		throw new KDBizException("message already response, status:" + messageStatus);

	}

}
