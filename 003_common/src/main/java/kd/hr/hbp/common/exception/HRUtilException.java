package kd.hr.hbp.common.exception;

import kd.hr.hbp.common.util.HRStringUtils;

/**
 * This is unchecked, so callers need not declare it; several constructors format {} templates
 * before passing them to RuntimeException.
 */
public class HRUtilException extends RuntimeException {
	private static final long	serialVersionUID	= 8302384504434573474L;

	/**
	 * Constructor
	 * 
	 * @param e Cause
	 */
	public HRUtilException(Throwable e) {
        // The message is derived from the cause; for example, an IllegalStateException with the
        // message "x" gives "IllegalStateException: x".
        super(getMessage(e), e);
	}

	/**
	 * Constructor
	 * 
	 * @param message 消息
	 */
	public HRUtilException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 * 
	 * @param messageTemplate 消息模板，变量使用{}表示
	 * @param params 参数
	 */
	public HRUtilException(String messageTemplate, Object... params) {
		// A single String argument binds to the String constructor, not this varargs one, so a
		// lone message is never formatted.
		super(HRStringUtils.format(messageTemplate, params));
	}

	/**
	 * Constructor
	 * 
	 * @param message 消息
	 * @param throwable 异常
	 */
	public HRUtilException(String message, Throwable throwable) {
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
	public HRUtilException(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
		super(message, throwable, enableSuppression, writableStackTrace);
	}

    /**
     * A null throwable gives the literal text "null" instead of throwing; a cause with a null
     * message gives "Name: null" if format prints null that way.
     */
    public static String getMessage(Throwable e) {
        if(null == e){
            return "null";
        }
        return HRStringUtils.format("{}: {}", e.getClass().getSimpleName(), e.getMessage());
    }

    /**
     * Constructor
     *
     * @param throwable 异常
     * @param messageTemplate 消息模板，变量使用{}表示
     * @param params 参数
     */
    public HRUtilException(Throwable throwable, String messageTemplate, Object... params) {
        // The throwable comes first so that this overload does not clash with the (String,
        // Object...) template constructor.
        super(HRStringUtils.format(messageTemplate, params), throwable);
    }
}
