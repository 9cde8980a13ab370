/*
 * Lets an implementer append its own description to a caller-supplied StringBuilder.
 */
package com.torlelin.cloudagent.api;

public interface IDescriptive {

	void describe(StringBuilder sb);

}
