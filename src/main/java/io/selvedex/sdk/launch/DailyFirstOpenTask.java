/*
 * Timer task that runs the owner's daily-first-open check on each tick.
 */
package io.selvedex.sdk.launch;

import java.util.TimerTask;

public class DailyFirstOpenTask extends TimerTask {
    public final DailyFirstOpenGenerator owner;
    public DailyFirstOpenTask(DailyFirstOpenGenerator owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.checkDailyFirstOpen();
    }
}
