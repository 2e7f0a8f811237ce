/*
 * Runs each period on PingManager's timer, sending a freshly built payload to the address fixed
 * when the task was scheduled. Success and invalid statuses only log. Any other status calls
 * owner.stop(), which cancels the whole timer and with it this task.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;

import java.util.TimerTask;

public class PingTask extends TimerTask {

    public final String serverIpPort;

    public final PingManager owner;

    public PingTask(PingManager owner, String serverIpPort){
        this.owner = owner;
        this.serverIpPort = serverIpPort;
    }

    @Override
    public void run() {
        UdpSender sender = new UdpSender(serverIpPort, owner.buildPayload());

        sender.send();
        int status = sender.status;
        if(status == UdpSender.STATUS_SUCCESS){
            AbxLog.d("SKB:: Sending igaw_id is complete.", true);
        }else if(status == UdpSender.STATUS_INVALID){
            AbxLog.d("SKB:: Sending igaw_id is skipped.", true);
        }else{
            AbxLog.d("SKB:: Sending igaw_id is failed.", true);
            owner.stop();
        }

    }
}
