/*
 * Records why an operation happened as a serializable value: an originator, a reason code,
 * optional free text, a creation time and a location string, plus details that only some reasons
 * use. Instances come only from the static factories, which call the private constructor and then
 * fill the location and whatever extra fields their reason needs. toString turns the reason code
 * into one line of text, then adds any exception trace and the free text.
 */
package com.torlelin.cloudagent.api;

import java.io.Serializable;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.Date;

/**
 * Describes why an operation was performed and which entity originated it.
 */
public class CloudApiOpReasoning implements Serializable {
private static final long serialVersionUID = -4991047930344201430L;
private String location;

private enum Originator {
	STA,
	
	SERVER,
	
	// this is the agent
	AGENT,
	
	NV,
	MANUAL, 
	STAPLE,
	CLIENT,
	FUTURE1,
	FUTURE2,
	FUTURE3, 
	FUTURE4,
	FUTURE5};
private Originator product;
/**
 * Holds the ordinal of the CloudApiOperationReasons constant, not the constant itself, so
 * reordering that enum changes how stored or deserialized values are read by toString.
 */
private int reasonType;
private String reason;


// setting the values to be used in toString().
private long longValue = Long.MIN_VALUE;
private SocketAddress remoteSocketaddress = null;
private Exception exception = null;

private long timestamp;
private int refNum = Integer.MIN_VALUE;
private String [] reservedForFuture=null;

/**
 * 
 * @param reason a given, pre-known reasoning, can be null
 */
private CloudApiOpReasoning(Originator product, CloudApiOperationReasons reasonType, String reason) {	
	this.product = product;
	this.reasonType = reasonType.ordinal();
	this.reason = reason;
	// Creation time in epoch milliseconds, shown by toString as a Date in brackets.
	this.timestamp = System.currentTimeMillis();
}

/**
 * Location is the empty string here, and because TEMPORARILY_IN_9_0 has no branch in toString, the
 * text reads 'Unknown yet reason type=' with its ordinal, followed by the reason.
 */
public static CloudApiOpReasoning createSTA90() {
	CloudApiOpReasoning r = new CloudApiOpReasoning(Originator.STA, CloudApiOperationReasons.TEMPORARILY_IN_9_0, "Temporarily in 9.0");
	
	r.location="";
	return r;
}

public static CloudApiOpReasoning createServer90() {
	CloudApiOpReasoning r = new CloudApiOpReasoning(Originator.SERVER, CloudApiOperationReasons.TEMPORARILY_IN_9_0, "Temporarily in 9.0");
	
	r.location="";
	return r;
}

protected static CloudApiOpReasoning createCloudApiOperationReasoning ( Class<?> c, Originator product, CloudApiOperationReasons reasonType, String reason) {	
	CloudApiOpReasoning r = new CloudApiOpReasoning(product, reasonType, reason);
	// For example, class com.example.Foo gives the location 'class com.example.Foo';
	// getCanonicalName returns null for anonymous or local classes, which then shows as 'class
	// null'.
	r.location =   "class " + c.getCanonicalName() ;
	return r;
}

protected static CloudApiOpReasoning createCloudApiOperationReasoning ( String locator, Originator product, CloudApiOperationReasons reasonType, String reason) {	
	CloudApiOpReasoning r = new CloudApiOpReasoning(product, reasonType, reason);
	r.location = locator;
	return r;
}

public static CloudApiOpReasoning xcOperationOwingToTimeout(Class<?> c, long timeout, Exception e, String reason) {
	CloudApiOpReasoning r = createCloudApiOperationReasoning (c,Originator.STA,CloudApiOperationReasons.OPERATION_TIMEOUT, reason);
	// The timeout is printed as is, with no unit, so 5000 gives 'Operation timed out after 5000'.
	r.longValue = timeout;
	r.exception = e;
	
	return r;
}

public static CloudApiOpReasoning xcOperationOwingToSocketConnectionError(Class<?> c, Socket s, Exception e, String reason) {
	CloudApiOpReasoning r = createCloudApiOperationReasoning (c,Originator.STA,CloudApiOperationReasons.SOCKET_CONNECTION_ERROR, reason);
	// The socket must not be null; an unconnected socket returns a null remote address, which
	// toString prints as 'null'.
	r.remoteSocketaddress = s.getRemoteSocketAddress();
	r.exception = e;
	
	return r;	
}

public static CloudApiOpReasoning xcOperationOwingToError(Class<?> c, Exception e, String reason) {
	CloudApiOpReasoning r = createCloudApiOperationReasoning (c,Originator.STA,CloudApiOperationReasons.OTHER_ERROR, reason);
	r.exception = e;
	
	return r;	
}

public static CloudApiOpReasoning xcOperationBecauseNotAlive(Class<?> c, long whenTurnedNotAlive, String reason) {
	CloudApiOpReasoning r = createCloudApiOperationReasoning (c,Originator.STA,CloudApiOperationReasons.NOT_ALIVE, reason);
	r.longValue = whenTurnedNotAlive;
	
	return r;
}

public static CloudApiOpReasoning xcOperationIntentionally (Class<?> c, String reason) {
	CloudApiOpReasoning r = createCloudApiOperationReasoning (c,Originator.STA,CloudApiOperationReasons.INTENTIONALLY, reason);
	
	return r;
}

@Override 
public String toString ()
{
	// Output starts with the originator name, the location and the bracketed timestamp, e.g. 'STA
	// class a.B [date] Operation timed out after 5000'.
	StringBuilder sb = new StringBuilder (product.name());
	sb.append(' ').append(location).append(" [").append(new Date(timestamp)).append("] ");
	
	// Each branch compares against an ordinal because reasonType is an int; any reason code
	// without a branch falls through to the final 'Unknown yet reason type' text.
	if (reasonType == CloudApiOperationReasons.OPERATION_TIMEOUT.ordinal())
	{
		sb.append("Operation timed out after ").append(longValue);
		appendException (sb);
	}
	else if (reasonType == CloudApiOperationReasons.SOCKET_CONNECTION_ERROR.ordinal())
	{
		sb.append("Error in connection to ").append(remoteSocketaddress);
		appendException (sb);
	}
	else if (reasonType == CloudApiOperationReasons.NOT_ALIVE.ordinal())
	{
		sb.append("Connection was not alive");
		// longValue is set for this reason only by xcOperationBecauseNotAlive; zero, a negative
		// value or the unset Long.MIN_VALUE default leaves out the date.
		if (longValue > 0)
			sb.append(" since ").append(new Date (longValue));
	}
	else if (reasonType == CloudApiOperationReasons.INTENTIONALLY.ordinal())
	{
		sb.append("Intentional operation");
	}
	else if (reasonType == CloudApiOperationReasons.OTHER_ERROR.ordinal())
	{
		sb.append("An error occured");
		appendException (sb);
	}
	else if (reasonType == CloudApiOperationReasons.REBOOT.ordinal()){
		sb.append("Device is rebooted");
	} else if (reasonType == CloudApiOperationReasons.REINIT.ordinal()){
		sb.append("Injector is reinitialized");
	} else if (reasonType == CloudApiOperationReasons.TERMINATED.ordinal()){
		sb.append("The relevant executable has terminated");
	}
	else	sb.append("Unknown yet reason type=").append (reasonType);

	// Free text goes on its own line after any exception trace; a null reason adds nothing.
	if (reason != null)
		sb.append('\n').append(reason);
	
	return sb.toString();
}

private void appendException(StringBuilder sb) {
	// Only the message and this exception's own stack frames are written, one frame per line;
	// causes are not followed.
	if (exception == null)	return;
	
	sb.append("\nException: ").append (exception.getMessage());
	for (StackTraceElement level:exception.getStackTrace())
	{
		sb.append('\n').append(level);
	}
}
}
