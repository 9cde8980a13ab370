/*
 * User input error whose message is the given text, with no underlying cause.
 */
package com.torlelin.image.agent;

public class UnsupportedArchitectureException extends InternalException
{

    public UnsupportedArchitectureException(String additionalInfo) {
        super(null, additionalInfo, InternalException.USER_INPUT_ERROR);
    }

}
