/*
 * When a player joins, queues four separate tasks on the server scheduler: an async lookup that
 * kicks the player if a different account already holds the same IP and device ID, a delayed kick
 * if they are still unauthenticated after the login timeout, an async auto-authentication attempt,
 * and a main-thread task that moves an airborne player onto solid ground. The tasks share only the
 * captured player, and nothing in this method orders them against one another.
 */
package top.ixlebex.StarrySkyAuth.event;

import cn.nukkit.Player;
import cn.nukkit.block.Block;
import cn.nukkit.event.EventHandler;
import cn.nukkit.event.Listener;
import cn.nukkit.event.player.PlayerJoinEvent;
import cn.nukkit.event.player.PlayerLoginEvent;
import cn.nukkit.level.Level;
import cn.nukkit.level.Position;
import cn.nukkit.plugin.Plugin;
import cn.nukkit.scheduler.AsyncTask;
import cn.nukkit.scheduler.PluginTask;
import cn.nukkit.utils.LoginChainData;

import java.sql.SQLException;

import top.ixlebex.StarrySkyAuth.StarrySkyAuthMain;
import top.ixlebex.StarrySkyAuth.config.MyConfig;
import top.ixlebex.StarrySkyAuth.entity.User;
import top.ixlebex.StarrySkyAuth.tools.pluginUtil;

public class Listeners implements Listener {

    /**
     * Registered but empty; every check runs from the join handler instead.
     */
    @EventHandler
    public void onPlayerLogin(PlayerLoginEvent event) {
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Runs off the main thread because it does a database query.
        StarrySkyAuthMain.nkServer.getScheduler().scheduleAsyncTask(StarrySkyAuthMain.plugin, new AsyncTask() {
            @Override
            public void onRun() {
                LoginChainData chainData = player.getLoginChainData();
                String deviceId = chainData.getDeviceId(); // 获取设备ID
                String address = player.getAddress(); // 获取IP

                // Builds a JSON key-value fragment so the LIKE below matches the device ID inside
                // the stored cfstr text; a device ID of abc gives the pattern %"deviceId":"abc"%.
                String likeStr = "\"deviceId\":\"%deviceId%\"".replace("%deviceId%", deviceId);

                User user = null;
                try {
                    // A match needs both the same IP and the same device ID; only the first
                    // matching row is used.
                    user = StarrySkyAuthMain.db.userDao.queryBuilder().where()
                            .eq("ip", address)
                            .and()
                            .like("cfstr", "%" + likeStr + "%")
                            .queryForFirst();
                } catch (SQLException e) {
                    pluginUtil.nkConsole(e.getMessage(), 2);
                }
                // A failed query leaves user null, so a database error lets the player in.
                if (user == null) return; // 不存在相同注册设备

                // The player's own record matching is not a duplicate; only a different UUID
                // triggers the kick.
                if (!user.getUuid().equals(player.getUniqueId().toString())) {
                    String reason = "§c[StarrySkyAuth] 无法进服，你在该服务器已经有账号了。若误判，请对该界面进行截图，然后联系服务器管理员。\nusc#" + user.getUsc();
                    // The kick is handed back to the main thread with scheduleTask rather than run
                    // from the async task.
                    StarrySkyAuthMain.nkServer.getScheduler().scheduleTask(StarrySkyAuthMain.plugin, () -> player.kick(reason, false));
                }
            }
        });
        // The delay is in ticks at 20 per second, so a timeout of 60 gives 1200 ticks.
        StarrySkyAuthMain.nkServer.getScheduler().scheduleDelayedTask(new PluginTask<Plugin>(StarrySkyAuthMain.plugin) {

            @Override
            public void onRun(int currentTick) {
                // Only kicks if the player is still online and was not marked authenticated in
                // time.
                if (pluginUtil.isAuthed(player)) return;
                if (player.isOnline()) {
                    player.kick("§c[StarrySkyAuth] 登录耗时超过 " + MyConfig.LoginTimeOut + " 秒，请重新连接", false);
                }
            }

        }, MyConfig.LoginTimeOut * 20);
        StarrySkyAuthMain.nkServer.getScheduler().scheduleAsyncTask(StarrySkyAuthMain.plugin, new AsyncTask() {
            @Override
            public void onRun() {
                pluginUtil.autoAuth(player);
            }
        });
        StarrySkyAuthMain.nkServer.getScheduler().scheduleTask(new PluginTask<Plugin>(StarrySkyAuthMain.plugin) {
            @Override
            public void onRun(int currentTick) {
                // Players already on the ground are left where they are.
                if (player.isOnGround()) return;
                //取得玩家当前位置
                Position position = player.getPosition();
                Level level = player.getLevel();
                int x = position.getFloorX();
                int y;
                int z = position.getFloorZ();
                int blockId;
                // Scans the player's column from the top down to y = 1 and stops at the first
                // non-air block; y = 0 is never checked.
                for (y = 255; y > 0; y--) {
                    // The target is one block above the block being tested, so a highest solid
                    // block at y = 64 puts the player at y = 65.
                    position.setY(y + 1);
                    blockId = level.getBlockIdAt(x, y, z);
                    if (blockId != Block.AIR) {
                        player.teleport(position);
                        player.sendMessage("§a[StarrySkyAuth] 你不在地面上，已自动为传送到安全登录位置");
                        return;
                    }
                }
                // Reached only when the whole column is air, so the player goes to the level's
                // spawn instead.
                player.teleport(level.getSpawnLocation());
                player.sendMessage("§a[StarrySkyAuth] 你不在地面上，已自动为传送到出生点");
            }
        });
    }

}
