package com.telrator.server.request;

/**
 * Every field is final except the success flag. That flag starts false and changes only through
 * setSuccess.
 */
public final class RequestInfo {
	public static final int REQUEST_TYPE_CALL	 = 1;
	public static final int REQUEST_TYPE_EXECUTE = 2;
	public static final int REQUEST_TYPE_OPEN	 = 3;

	private final int requestType;
	private final int count;
	private final Request request;
	private boolean successed;

	public RequestInfo(int requestType, Request request, int count) {
		// This check runs only when assertions are enabled. Otherwise a null request is accepted.
		assert(request != null): "'request' parameter cannot be null";
		this.requestType = requestType;
		this.request = request;
		this.count = count;
		this.successed = false;
	}

	/**
	 * The count defaults to 1.
	 */
	public RequestInfo(int requestType, Request request) {
		this(requestType, request, 1);
	}

	/**
	 * @return Returns the requestType.
	 */
	public int getRequestType() {
		return requestType;
	}
	/**
	 * @return Returns the count.
	 */
	public int getCount() {
		return count;
	}
	/**
	 * @return Returns the request.
	 */
	public Request getRequest() {
		return request;
	}
	/**
	 * @param successed The successed to set.
	 */
	public void setSuccess(boolean successed) {
		this.successed = successed;
	}
	/**
	 * @return Returns the successed.
	 */
	public boolean getSccessed() {
		return successed;
	}
}
