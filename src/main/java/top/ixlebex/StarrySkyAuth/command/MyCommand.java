/*
 * Handles the plugin's single command, whose name is read from the config. A player sending only
 * the change-password word gets a form opened from an async task. An op or the console sending
 * reset with a usc number has that user row deleted, also off the main thread. Any other input
 * returns false.
 */
package top.ixlebex.StarrySkyAuth.command;

import cn.nukkit.Player;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;
import cn.nukkit.scheduler.AsyncTask;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import top.ixlebex.StarrySkyAuth.StarrySkyAuthMain;
import top.ixlebex.StarrySkyAuth.config.MyConfig;
import top.ixlebex.StarrySkyAuth.entity.User;
import top.ixlebex.StarrySkyAuth.form.Form;
import top.ixlebex.StarrySkyAuth.tools.pluginUtil;

public class MyCommand extends Command {
    public MyCommand() {
        // MyConfig.CommandName is read here, so loadConfig must run before this command is
        // constructed.
        super(MyConfig.CommandName, "StarrySkyAuth");
    }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (sender.isPlayer()) {
            Player player = (Player) sender;
            List<String> cplist = Arrays.asList("cp", "changepassword", "改密码");
            // Exactly one argument matching any alias, e.g. "cp"; otherwise a player falls through
            // to the reset check below.
            if (args.length == 1 && cplist.contains(args[0])) {
                StarrySkyAuthMain.nkServer.getScheduler().scheduleAsyncTask(StarrySkyAuthMain.plugin, new AsyncTask() {
                    @Override
                    public void onRun() {
                        Form.changePasswordForm(player);
                    }

                });
                return true;
            }
        }
        List<String> rlist = Arrays.asList("r", "reset", "重置");
        // Needs exactly two arguments, e.g. "reset 5", and an op or console sender; players who
        // are not op get false.
        if (args.length == 2 && rlist.contains(args[0]) && (sender.isOp() || sender instanceof ConsoleCommandSender)) {
            StarrySkyAuthMain.nkServer.getScheduler().scheduleAsyncTask(StarrySkyAuthMain.plugin, new AsyncTask() {
                @Override
                public void onRun() {
                    try {
                        int usc = Integer.parseInt(args[1]);
                        // queryForEq gives an empty list when no row has that usc, so get(0)
                        // throws IndexOutOfBoundsException, which is reported below the same way
                        // as a non-numeric argument.
                        User user = StarrySkyAuthMain.db.userDao.queryForEq("usc", usc).get(0);
                        StarrySkyAuthMain.db.userDao.delete(user);
                        sender.sendMessage("重置成功" + user.toString());
                    } catch (SQLException e) {
                        pluginUtil.nkConsole(e.getMessage());
                    } catch (NumberFormatException | IndexOutOfBoundsException e) {
                        sender.sendMessage("重置失败，找不到usc#" + args[1]);
                    }
                }
            });

            return true;
        }


        return false;
    }
}
