/*
 * Runs the given Runnable off the main thread by wrapping it in an AsyncTask that the server
 * scheduler runs under this plugin.
 */
package top.ixlebex.StarrySkyAuth.tools;

import cn.nukkit.scheduler.AsyncTask;

import top.ixlebex.StarrySkyAuth.StarrySkyAuthMain;

public class taskUtil {

    public static void Async(Runnable logic) {
        StarrySkyAuthMain.nkServer.getScheduler().scheduleAsyncTask(StarrySkyAuthMain.plugin, new AsyncTask() {
            @Override
            public void onRun() {
                logic.run();
            }
        });
    }
}
