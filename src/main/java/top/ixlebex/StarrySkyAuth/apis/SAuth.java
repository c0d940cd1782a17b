/*
 * Checks a login by finding the user rows whose name column equals the username and comparing the
 * given password with the stored one through pluginUtil.checkPassword. A missing row, a null or
 * empty password, or a database error all return false.
 */
package top.ixlebex.StarrySkyAuth.apis;

import java.sql.SQLException;
import java.util.List;

import top.ixlebex.StarrySkyAuth.StarrySkyAuthMain;
import top.ixlebex.StarrySkyAuth.entity.User;
import top.ixlebex.StarrySkyAuth.tools.pluginUtil;

public class SAuth {
    public boolean isAuthSuccess(String username, String password) {
        try {
            List<User> users = StarrySkyAuthMain.db.userDao.queryForEq("name", username);
            if (users.isEmpty()) return false;
            // If several rows share the name, only the first returned is checked.
            User user = users.get(0);
            if (user == null) return false;
            if (password == null || password.isEmpty()) return false;
            if (pluginUtil.checkPassword(password, user.getPassword())) return true;
            return false;
        } catch (SQLException e) {
            pluginUtil.nkConsole(e.getMessage());
            return false;
        }
    }

}
