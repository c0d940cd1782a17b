/*
 * Plugin entry point that fills shared static state in onLoad (server, plugin instance, console
 * sender and data-folder path), then loads the config and opens the database. The order matters
 * because MyConfig and SQLiteDB read plugin and ConfigPath. onEnable then registers the listeners
 * and a command whose name comes from the config that onLoad already read. onDisable closes the
 * database connection.
 */
package top.ixlebex.StarrySkyAuth;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.CommandSender;
import cn.nukkit.plugin.Plugin;
import cn.nukkit.plugin.PluginBase;

import java.util.ArrayList;

import top.ixlebex.StarrySkyAuth.command.MyCommand;
import top.ixlebex.StarrySkyAuth.config.MyConfig;
import top.ixlebex.StarrySkyAuth.db.SQLiteDB;
import top.ixlebex.StarrySkyAuth.event.Listeners;
import top.ixlebex.StarrySkyAuth.tools.pluginUtil;

public class StarrySkyAuthMain extends PluginBase {
    public static Plugin plugin;
    public static Server nkServer;
    public static CommandSender consoleSender;
    public static String ConfigPath;
    public static SQLiteDB db;
    public static ArrayList<Player> authedPlayers = new ArrayList<>();

    @Override
    public void onLoad() {
        this.nkServer = this.getServer();
        this.plugin = this;
        this.consoleSender = this.getServer().getConsoleSender();
        // ConfigPath must be set before loadConfig and new SQLiteDB run, because both build file
        // paths from it; SQLiteDB's static database URL is fixed when that class first loads here.
        ConfigPath = this.getDataFolder().getPath();
        MyConfig.loadConfig();
        db = new SQLiteDB();
        pluginUtil.nkConsole("&bStarrySkyAuth插件读取...");
    }

    @Override
    public void onEnable() {
        this.getServer().getPluginManager().registerEvents(new Listeners(), this);
        this.getServer().getCommandMap().register(this.getName(), new MyCommand());
        pluginUtil.nkConsole("&bStarrySkyAuth插件开启");
        pluginUtil.nkConsole("&c如果遇到任何bug，请加入Q群进行反馈：100000000", 1);
    }


    @Override
    public void onDisable() {
        try {
            // conn stays null if the SQLiteDB constructor caught a connection failure; catching
            // Exception also covers the resulting NullPointerException, which is logged at level
            // 2.
            db.conn.close();
        } catch (Exception e) {
            pluginUtil.nkConsole(e.getMessage(), 2);
        }
        pluginUtil.nkConsole("&bStarrySkyAuth插件关闭");
    }
}
