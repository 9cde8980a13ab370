package com.torlelin.cloudagent.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class AgentManagementClientFactoryTest {

    @Test
    void forwarderTriggerIsFwAndBigEndianPort() {
        assertArrayEquals(new byte[] {'F', 'W', 0, 0, 0x13, (byte) 0xAD},
                AgentManagementClientFactory.composeForwarderTrigger(ADBPort.DEFAULT));
    }
}
