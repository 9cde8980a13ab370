/*
 * Checks two parts of AgentManagementClientFactory: the bytes of the forwarder trigger, and that
 * its remote-agent socket factory connects directly when asked for a host other than the agent's.
 */
package com.torlelin.cloudagent.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class AgentManagementClientFactoryTest {

    @Test
    void forwarderTriggerIsFwAndBigEndianPort() {
        // The trigger is 'F', 'W', then the port as a four-byte big-endian int, so ADBPort.DEFAULT
        // must encode to 0x000013AD, which is 5037.
        assertArrayEquals(new byte[] {'F', 'W', 0, 0, 0x13, (byte) 0xAD},
                AgentManagementClientFactory.composeForwarderTrigger(ADBPort.DEFAULT));
    }

    @Test
    void socketsToOtherHostsThanTheAgentGoToTheRequestedPort() throws Exception {
        try (ServerSocket other = new ServerSocket(0);
             Socket socket = AgentManagementClientFactory.getRemoteAgentSocketFactory("10.77.1.1", 1, null, false)
                     .createSocket("127.0.0.1", other.getLocalPort())) {
            assertEquals(other.getLocalPort(), socket.getPort());
        }
    }
}
