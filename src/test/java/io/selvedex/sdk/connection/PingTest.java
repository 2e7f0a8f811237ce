package io.selvedex.sdk.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import io.selvedex.sdk.component.AbxComponentImpl;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.data.DataUnit;
import io.selvedex.sdk.registry.DataRegistry;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PingTest {

    @Test
    public void theSeventeenDigitAddressIsTwelveDigitsOfOctetsAndAPort() {
        UdpSender sender = new UdpSender("19216800101008080", "x");
        assertEquals("192.168.001.010", sender.host);
        assertEquals(8080, sender.port);
        // Sixteen digits is one short. The sender keeps no host and port -1, and send() leaves the
        // status at its initial value.
        UdpSender tooShort = new UdpSender("1921680010100808", "x");
        assertNull(tooShort.host);
        assertEquals(-1, tooShort.port);
        tooShort.send();
        assertEquals(UdpSender.STATUS_KEEP_INIT, tooShort.status);
    }

    @Test
    public void pingsSendTheIdOfThePingVersionAndRepeatOnlyAfterASend() throws Exception {
        AbxComponentImpl component = new AbxComponentImpl();
        component.context = RuntimeEnvironment.getApplication();
        DataRegistry registry = component.getDataRegistry();
        registry.put(new DataUnit(DataKey.STRING_IGAW_ID, "iga:0123", 5, "test", true));
        registry.put(new DataUnit(DataKey.STRING_GAID, "38400000-8cf0-11bd-b23e-10b96e40000d", 5, "test", true));
        PingManager ping = new PingManager(registry);
        // No version is stored yet: nothing to send.
        assertNull(ping.buildPayload());

        registry.put(new DataUnit(DataKey.INT_S3_CONFIG_SK_PING_VERSION, 1, 5, "test", true));
        String framed = ping.buildPayload();
        // The frame is the version as four digits, the GAID, then the length of the Base64 tail as
        // four digits. The tail is 36 characters here.
        assertEquals("0001" + "38400000-8cf0-11bd-b23e-10b96e40000d" + "0036", framed.substring(0, 44));
        assertEquals("\"os\":\"0\",\"ccode\":\"C03000\"",
                new String(Base64.decode(framed.substring(44), Base64.DEFAULT), StandardCharsets.UTF_8));
        assertEquals(36, framed.substring(44).length());

        // With version 0, the datagram carries only the IGAW id, as asserted below.
        registry.put(new DataUnit(DataKey.INT_S3_CONFIG_SK_PING_VERSION, 0, 5, "test", true));
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // The timeout makes a lost packet fail the test instead of hanging it.
            socket.setSoTimeout(5000);
            // The port is zero-padded to five digits so the address stays seventeen digits long.
            registry.put(new DataUnit(DataKey.STRING_S3_CONFIG_SK_IP_PORT,
                    "127000000001" + String.format("%05d", socket.getLocalPort()), 5, "test", true));
            ping.startPinging();
            DatagramPacket packet = new DatagramPacket(new byte[64], 64);
            socket.receive(packet);
            assertEquals("iga:0123", new String(packet.getData(), 0, packet.getLength()));
            // The timer is still set after a send, and stop() clears it.
            assertNotNull(ping.timer);
            ping.stop();
            assertNull(ping.timer);
        }
    }
}
