/*
 * Sends a UDP ping built from stored identifiers and, when the first send returns a success or
 * invalid status, repeats it on a Timer at a configured period. Registering with ServiceRegistry
 * lets a global stop cancel it. PingTask calls back into buildPayload on each tick and into stop()
 * on failure, and the timer field they share changes only under this object's monitor.
 */
package io.selvedex.sdk.connection;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.data.DataKey;
import io.selvedex.sdk.helper.SelvedexUtils;
import io.selvedex.sdk.helper.StringUtils;
import io.selvedex.sdk.registry.DataRegistry;

import java.util.Timer;

import javax.annotation.Nullable;

public class PingManager implements Stoppable {

    public DataRegistry store;

    public ConnectionContext client;

    @Nullable
    public Timer timer;

    public PingManager(DataRegistry store){
        this.store = store;
        ServiceRegistry.getInstance().register(this);
        client = new ConnectionContext(store, new ConnectionContext.ConnectionListener() {
        });
    }

    @Override
    public synchronized void stop() {
        if(timer!=null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Version 0 returns the stored igaw id. Version 1 joins fixed markers, the GAID and the
     * encoded JSON text. A missing GAID, or any other version including the -1 default, yields
     * null.
     */
    public final String buildPayload(){
        String igawId = store.getString(DataKey.STRING_IGAW_ID, null);
        String gaid = store.getString(DataKey.STRING_GAID, null);
        int pingVersion = store.getInt(DataKey.INT_S3_CONFIG_SK_PING_VERSION, -1);

        if (pingVersion == 0) {
            return igawId;
        } else if (pingVersion == 1) {
            if(gaid != null) {
                String hex = "\"os\":\"0\",\"ccode\":\"C03000\"";
                return "0001" + gaid + "0036" + StringUtils.encode(hex);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public void startPinging(){

        if(SelvedexUtils.handleGdprForget(store, () -> {})){
            AbxLog.d("SKB:: Cannot connect due to gdpr setting || DRState. Cancel repeat.", true);
            return;
        }

        AbxLog.d("SKB:: Wifi is connected!", true);

        String serverIpPort = store.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
        UdpSender sender = new UdpSender(serverIpPort, buildPayload());
        // The pause check comes before send(), so in a paused state nothing is sent and nothing is
        // scheduled.
        if (SelvedexUtils.isPaused(client.config)) {
            AbxLog.d("SocketClientManager :: Skip request due to pause state", true);
            return;
        }
        sender.send();
        int status = sender.status;
        if(status == UdpSender.STATUS_SUCCESS || status == UdpSender.STATUS_INVALID){
            // Status code is 200 or 201
            serverIpPort = store.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, "12700000000104200");
            // With the default of 300, the first repeat runs 300000 ms after scheduling and then
            // every 300000 ms.
            int period = store.getInt(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 300);

            synchronized (this) {
                // An existing timer is reused, so a second successful call adds another repeating
                // task beside the first.
                if (timer == null) {
                    timer = new Timer();
                }
                timer.schedule(
                        new PingTask(this, serverIpPort),
                        period * 1000,
                        period * 1000
                );
            }
            AbxLog.d("SKB:: Connect success, ping period " + period + "s, start repeat!", true);

        } else {
            AbxLog.d("SKB:: Connect fail! Cancel repeat!", true);
            stop();
        }

    }
}
