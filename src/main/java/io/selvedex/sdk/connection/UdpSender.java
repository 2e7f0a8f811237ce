/*
 * Sends one text message as a single UDP datagram to a host and port decoded from a 17-character
 * address string. The constructor decodes the address with formatHost and parsePort. send then
 * transmits the message and records the outcome in status, which stays STATUS_KEEP_INIT when the
 * address could not be decoded.
 */
package io.selvedex.sdk.connection;

import android.net.TrafficStats;

import io.selvedex.sdk.component.AbxLog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

public class UdpSender {
    public String host;
    public int port;
    public String message;
    /**
     * Set only by send: STATUS_SUCCESS after a datagram goes out, STATUS_INVALID for a null
     * message.
     */
    public int status = STATUS_KEEP_INIT;
    public static final int STATUS_KEEP_INIT = 0;
    public static final int STATUS_SUCCESS = 200;
    
    //TODO : 재시도 처리. 현재 처리 없음.
    public static final int STATUS_INVALID = 201;
    
    public UdpSender(String address, String message) {
        this.host = formatHost(address);
        this.port = parsePort(address);
        this.message = message;
        AbxLog.d("SKB:: Attempting to connect to " + host + ":" + port, true);
    }
    
    public final String formatHost(String address) {
        if (address != null && address.length() == 17) {
            String octetDigits = address.substring(0, 12);
            String ipAddress = "";
            
            for (int i = 0; i < octetDigits.length(); i += 3) {
                ipAddress += octetDigits.substring(i, i + 3) + ".";
            }
            
            return ipAddress.substring(0, 15);
        }
        
        return null;
    }
    
    public void send() {
        // An undecoded address returns here without changing status.
        if (host == null || port == -1 ) {
            return;
        }
        
        if (this.message == null) {
            AbxLog.d("SKB:: Message is invalid. Skip this turn.", true);
            this.status = STATUS_INVALID;
            return;
        }
        
        int currentThreadId = (int) Thread.currentThread().getId();
        currentThreadId = Math.abs(currentThreadId);
        // Tags this thread's socket traffic for Android network statistics. The tag is cleared
        // after the send whether or not the send threw, because the catch takes every Exception.
        TrafficStats.setThreadStatsTag(currentThreadId);
        
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress serverAddress = InetAddress.getByName(host);
            byte[] buf = message.getBytes();
            DatagramPacket sendPacket = new DatagramPacket(buf, buf.length, serverAddress, port);
            socket.send(sendPacket);
            status = STATUS_SUCCESS;
            AbxLog.d("SKB:: Client " + "sent " + message + " to the server.", true);
        } catch (Exception e) {
            AbxLog.w(Arrays.toString(e.getStackTrace()), true);
        }
        
        TrafficStats.clearThreadStatsTag();
    }
    /**
     * Characters 12 to 16 are the port, so "08080" loses its leading zero and becomes 8080.
     * Non-digit characters make Integer.parseInt throw, and the exception leaves the constructor.
     */
    public final int parsePort(String address) {
        if (address != null && address.length() == 17) {
            String portString = address.substring(12, 17);
            if (portString.charAt(0) == '0') {
                portString = portString.substring(1, 5);
            }
            
            return Integer.parseInt(portString);
        }
        
        return -1;
    }
}
