/*
 * Serializable pair of a test name and a suite name; toString joins them as suite.test, e.g. suite
 * Login and test valid give Login.valid.
 */
package com.torlelin.cloudagent.api.execution.plan;

import java.io.Serializable;

public class TestId implements Serializable {
    private final String testName;
    private final String suiteName;

    public TestId(String testName, String suiteName) {
        this.testName = testName;
        this.suiteName = suiteName;
    }

    public String getTestName() {
        return this.testName;
    }

    public String getSuiteName() {
        return this.suiteName;
    }

    @Override
    public String toString() {
        // A null part prints as null, e.g. null.valid.
        return this.suiteName + "." + this.testName;
    }
}
