/*
 * Opens the plugin's SQLite database file in the data folder through ORMLite, creates the User
 * table if it is missing and exposes a DAO for it. getNextUsc derives the next user serial number
 * from the highest one stored.
 */
package top.ixlebex.StarrySkyAuth.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import top.ixlebex.StarrySkyAuth.StarrySkyAuthMain;
import top.ixlebex.StarrySkyAuth.entity.User;
import top.ixlebex.StarrySkyAuth.tools.pluginUtil;

public class SQLiteDB {
    /**
     * Static, so it is built when the class first loads; ConfigPath must already be set by then.
     */
    private static final String DATABASE_URL = "jdbc:sqlite:" + StarrySkyAuthMain.ConfigPath + "/StarrySkyAuth.db";
    public ConnectionSource conn;
    public Dao<User, String> userDao;

    public SQLiteDB() {
        try {
            conn = new JdbcConnectionSource(DATABASE_URL);
            pluginUtil.nkConsole("&a数据库连接成功");
            TableUtils.createTableIfNotExists(conn, User.class);
            userDao = DaoManager.createDao(conn, User.class);
        } catch (SQLException e) {
            pluginUtil.nkConsole(e.getMessage(),2);
        }
    }

    public Integer getNextUsc(){
        int nextValue = 1;
        try {
            // Sorts by usc in descending order and takes the first row. For example, a highest usc
            // of 7 gives 8, and an empty table gives 1. A query error also returns 1.
            var maxEntry = userDao.queryBuilder()
                    .orderBy("usc", false) // false表示降序
                    .queryForFirst();
            if (maxEntry != null) {
                nextValue = maxEntry.getUsc() + 1; // 最大值+1
            }
        } catch (SQLException e) {
            pluginUtil.nkConsole(e.getMessage(),2);
        }
        return nextValue;
    }

}
