/*
 * Unchecked exception that carries a cause category string next to its message and underlying
 * cause. The constants list the category values, and causeId stays settable after construction.
 */
package com.torlelin.image.agent;

public class InternalException extends RuntimeException
{

	private String causeId;
	public static final String UNKNOWN = "UNKNOWN";
	public static final String INTERNAL_ERROR = "INTERNAL_ERROR";
	public static final String STOP_BY_USER = "STOP_BY_USER";
	public static final String USER_INPUT_ERROR = "USER_INPUT_ERROR";
	public static final String DEVICE_INTERACTION = "DEVICE_INTERACTION";
	public static final String ELEMENT_IDENTIFICATION = "ELEMENT_IDENTIFICATION";
	public static final String OPERATION_FAILURE = "OPERATION_FAILURE";
	public static final String OPERATION_TIMED_OUT = "OPERATION_TIMED_OUT";

	private static final long serialVersionUID = -3782604422736626952L;


	/**
	 * Hands msg and cause to RuntimeException; cause may be null, as both subclasses pass.
	 */
	public InternalException(Throwable cause, String msg, String causeId)
	{
		super(msg, cause);
		this.causeId = causeId;
	}

	public String getCauseId() {
		return causeId;
	}

	public void setCauseId(String causeId) {
		this.causeId = causeId;
	}

}
