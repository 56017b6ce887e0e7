package kd.hr.hbp.common.exception;

/**
 * All constructors pass straight to HRUtilException, so message formatting and the cause handling
 * follow that class.
 */
public class HRInvocationTargetRuntimeException extends HRUtilException {
	private static final long	serialVersionUID	= 3542959456906874371L;

	/**
	 * Constructor
	 * 
	 * @param e Cause
	 */
	public HRInvocationTargetRuntimeException(Throwable e) {
		// The message becomes "SimpleClassName: cause message", built by
		// HRUtilException.getMessage.
		super(e);
	}

	/**
	 * Constructor
	 * 
	 * @param message 消息
	 */
	public HRInvocationTargetRuntimeException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param messageTemplate 消息模板，变量使用{}表示
	 * @param params 参数
	 */
	public HRInvocationTargetRuntimeException(String messageTemplate, Object... params) {
		// The placeholders {} in the template are filled in order from params by
		// HRStringUtils.format.
		super(messageTemplate, params);
	}

	/**
	 * Constructor
	 * 
	 * @param message 消息
	 * @param throwable 异常
	 */
	public HRInvocationTargetRuntimeException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Constructor
	 * 
	 * @param message 异常消息
	 * @param throwable 异常
	 * @param enableSuppression 是否启用压制
	 * @param writableStackTrace 是否可写入堆栈跟踪
	 */
	public HRInvocationTargetRuntimeException(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
		super(message, throwable, enableSuppression, writableStackTrace);
	}

	/**
	 * Constructor
	 * 
	 * @param throwable 异常
	 * @param messageTemplate 消息模板，变量使用{}表示
	 * @param params 参数
	 */
	public HRInvocationTargetRuntimeException(Throwable throwable, String messageTemplate, Object... params) {
		super(throwable, messageTemplate, params);
	}
}
