/*
 * Gates each player on a Nukkit server behind login. autoAuth freezes the player and then does one
 * of three things: it logs them in automatically when the stored client fingerprint and IP both
 * match, opens the login form, or opens the registration form. Passwords are checked against the
 * configured rules, then hashed with PBKDF2-SHA256 and a random salt into a "PBKDF2$salt$hash"
 * string, which checkPassword recomputes to verify. Login state lives in the shared
 * StarrySkyAuthMain.authedPlayers collection. User lookups go through the database userDao by
 * player UUID, and SQL errors are logged and treated as "no user".
 */
package top.ixlebex.StarrySkyAuth.tools;

import cn.nukkit.Player;
import cn.nukkit.utils.TextFormat;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import top.ixlebex.StarrySkyAuth.StarrySkyAuthMain;
import top.ixlebex.StarrySkyAuth.config.MyConfig;
import top.ixlebex.StarrySkyAuth.entity.ClientFingerprint;
import top.ixlebex.StarrySkyAuth.entity.User;
import top.ixlebex.StarrySkyAuth.form.Form;

public class pluginUtil {

    /**
     * Restrictions are applied before any lookup, so the player stays frozen until setAuthed lifts
     * them. Auto-login needs both the fingerprint and the IP to equal the stored values, and a
     * null stored value falls through to the login form.
     */
    public static void autoAuth(Player player) {
        cancelAuthed(player);

        player.setAllowInteract(false);
        player.setAllowModifyWorld(false);
        player.setImmobile(true);

        User user = getUserByPlayer(player);
        if (isAuthed(player)) {
            return;
        }
        if (user != null && isRegistered(player)) {
            String Cfstr = new ClientFingerprint(player.getLoginChainData()).toString();
            String ip = player.getAddress();
            String uCfstr = user.getCfstr();
            String uIp = user.getIp();

            if (uCfstr != null && uIp != null && uCfstr.equals(Cfstr) && uIp.equals(ip)) {
                setAuthed(player);
                player.sendMessage("§a[StarrySkyAuth] 自动登入成功，欢迎回来~");
            } else {
                Form.loginForm(player);
            }
        } else {
            Form.registerForm(player);
        }
    }


    /**
     * Returns null when the password passes, otherwise the message for the first rule it breaks.
     * Length is checked first, then digit, lowercase, uppercase and special character. For
     * example, with a minimum of 6, "abc" gets the length message whatever the other rules say.
     */
    public static String isValidPassword(String password) {
        if (MyConfig.PasswordRules.getMinLength() <= password.length() && password.length() <= MyConfig.PasswordRules.getMaxLength()) {
            if (MyConfig.PasswordRules.isNeedNumber() && !password.matches(".*\\d.*")) {
                return "密码必须包含数字";
            } else if (MyConfig.PasswordRules.isNeedLowercaseLetters() && !password.matches(".*[a-z].*")) {
                return "密码必须包含小写字母";
            } else if (MyConfig.PasswordRules.isNeedUppercaseLetters() && !password.matches(".*[A-Z].*")) {
                return "密码必须包含大写字母";
            } else if (MyConfig.PasswordRules.isNeedSpecialCharacters() && !password.matches(".*[^a-zA-Z0-9].*")) {
                return "密码必须包含特殊字符";
            } else {
                return null;
            }
        } else {
            return "密码长度必须在" + MyConfig.PasswordRules.getMinLength() + "到" + MyConfig.PasswordRules.getMaxLength() + "之间";
        }
    }

    // --------- 密码相关：保存为 PBKDF2$盐$哈希 ---------
    public static final String HASH_PREFIX = "PBKDF2$";

    /**
     * A fresh salt is drawn on each call, so the same password hashes differently each time.
     * checkPassword reads the salt back out of the stored string.
     */
    public static String hashPassword(String password) {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return HASH_PREFIX + Base64.getEncoder().encodeToString(salt) + "$" + pbkdf2(password, salt);
    }

    public static boolean checkPassword(String password, String stored) {
        // Stored values without the prefix are compared as plain text.
        if (!stored.startsWith(HASH_PREFIX)) return stored.equals(password); // 旧版本保存的明文密码
        // Splitting on "$" gives ["PBKDF2", salt, hash], so parts[1] is the Base64 salt and
        // parts[2] is the Base64 hash. MessageDigest.isEqual compares the bytes without stopping
        // at the first difference.
        String[] parts = stored.split("\\$");
        return password != null && MessageDigest.isEqual(parts[2].getBytes(),
                pbkdf2(password, Base64.getDecoder().decode(parts[1])).getBytes());
    }

    private static String pbkdf2(String password, byte[] salt) {
        try {
            // The iteration count and key length are not written into the stored string, so
            // changing them makes every existing hash fail to match.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 600000, 256);
            return Base64.getEncoder().encodeToString(
                    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            // Turns a missing algorithm into an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    // --------- 认证相关 ---------
    public static void setAuthed(Player player) {
        // Reverses the three restrictions that autoAuth applies.
        StarrySkyAuthMain.authedPlayers.add(player);
        player.setAllowInteract(true);
        player.setAllowModifyWorld(true);
        player.setImmobile(false);
    }


    public static void cancelAuthed(Player player) {
        StarrySkyAuthMain.authedPlayers.remove(player);
    }

    public static boolean isAuthed(Player player) {
        // Needs both a database record and membership in the shared collection.
        User user = getUserByPlayer(player);
        return user != null && StarrySkyAuthMain.authedPlayers.contains(player);
    }

    public static User getUserByPlayer(Player player) {
        try {
            // The player's UUID string is the user's primary key.
            return StarrySkyAuthMain.db.userDao.queryForId(player.getUniqueId().toString());
        } catch (SQLException e) {
            nkConsole(e.getMessage());
            return null;
        }
    }

    public static boolean isRegistered(Player player) {
        try {
            return StarrySkyAuthMain.db.userDao.queryForId(player.getUniqueId().toString()) != null;
        } catch (SQLException e) {
            nkConsole(e.getMessage());
            return false;
        }
    }


    public static void lineConsole(String s) {
        // Splitting on newlines writes each line as its own log entry.
        String[] lines = s.split("\n");
        for (String line : lines) {
            nkConsole(line);
        }
    }

    public static void nkConsole(String msg) {
        StarrySkyAuthMain.plugin.getLogger().info(TextFormat.colorize('&', msg));
    }

    /**
     * typeNum 1 logs a warning, 2 logs an error, and any other value logs info.
     */
    public static void nkConsole(String msg, int typeNum) {
        if (typeNum == 1) {
            StarrySkyAuthMain.plugin.getLogger().warning(TextFormat.colorize('&', msg));
        } else if (typeNum == 2) {
            StarrySkyAuthMain.plugin.getLogger().error(TextFormat.colorize('&', msg));
        } else {
            StarrySkyAuthMain.plugin.getLogger().info(TextFormat.colorize('&', msg));
        }
    }

}
