/*
 * Tests each job end to end by feeding action lines such as join, form, player and console to the
 * server through run(). Each test then checks what the players and the console were shown, and
 * reads the stored row back with user(name). Every test starts a fresh server on the same data
 * folder. Each test uses its own player names and its own 10.0.x address block, so rows left by
 * other tests do not collide.
 */
package top.ixlebex.StarrySkyAuth;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import top.ixlebex.StarrySkyAuth.apis.SAuth;
import top.ixlebex.StarrySkyAuth.entity.User;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test a job of the plugin, each run as the server, a player or the console would. */
class JobsTest extends StandInTest {
    /**
     * These match the line the server prints when the plugin calls setImmobile. FROZEN is printed
     * while a player must still register or log in, and FREE once the player has logged in.
     */
    static final String FROZEN = "can move: false, interact: false, change the world: false";
    static final String FREE = "can move: true, interact: true, change the world: true";

    @Test
    void loadWritesConfigOpensDatabaseAndRegistersCommand() throws Exception {
        // The file exists before any command runs, which shows that loading the plugin wrote the
        // default settings.
        String config = Files.readString(new File(DATA, "config.yml").toPath());
        assertTrue(config.contains("Command: auth") && config.contains("LoginTimeOut: 60"), config);
        assertTrue(config.contains("minLength: 6") && config.contains("needNumber: true"), config);
        assertTrue(new File(DATA, "StarrySkyAuth.db").isFile());
        assertTrue(StarrySkyAuthMain.db.userDao.isTableExists());
        assertTrue(run("console auth").contains("[console] Usage: /auth"));

        // Stopping disables the plugin, and the closed users connection shows that disabling also
        // closes the database.
        run("stop");
        assertFalse(StarrySkyAuthMain.db.conn.isOpen("users"));
    }

    @Test
    void firstJoinFreezesAndRegisters() throws Exception {
        // The join line gives name, IP and device. The new player is frozen and shown the register
        // form, whose text carries the password rules.
        String out = run("join Reg 10.0.2.1 dev-reg");
        assertTrue(out.contains("[Reg] " + FROZEN), out);
        assertTrue(out.contains("StarrySkyAuth注册") && out.contains("密码长度必须在6到16之间，需包含数字"), out);

        // A register answer is a JSON array: a null first slot, then the password, then the
        // confirmation.
        out = run("form Reg [null,\"abc123\",\"abc123\"]");
        User user = user("Reg");
        // The stored value must not contain the plain password, and usc is set to a positive
        // number when the account is made.
        assertFalse(user.getPassword().contains("abc123"), user.getPassword());
        assertTrue(user.getUsc() > 0);
        assertTrue(out.contains("注册成功") && out.contains("StarrySkyAuth登录"), out);
    }

    @Test
    void loginStoresIpAndFingerprintAndFrees() throws Exception {
        run("join Log 10.0.3.1 dev-log", "form Log [null,\"abc123\",\"abc123\"]");
        User user = user("Log");
        user.setPassword("abc123"); // as accounts were stored before passwords were hashed
        StarrySkyAuthMain.db.userDao.update(user);
        // Logging in with a plain stored password still succeeds, and the check at the end shows
        // the password is stored again in a form that no longer contains it.
        String out = run("form Log [null,\"abc123\"]");
        assertTrue(out.contains("[Log] " + FREE) && out.contains("登入成功"), out);
        user = user("Log");
        assertFalse(user.getPassword().contains("abc123"), user.getPassword());
        assertEquals("10.0.3.1", user.getIp());
        // cfstr is filled on login with JSON that carries the device given in the join line.
        assertTrue(user.getCfstr().contains("\"deviceId\":\"dev-log\""), user.getCfstr());
    }

    @Test
    void sameIpAndDeviceLogInWithoutForm() throws Exception {
        register("Auto", "10.0.4.1");
        String out = run("join Auto 10.0.4.1 dev-Auto");
        assertTrue(out.contains("自动登入成功") && out.contains(FREE) && !out.contains("form"), out);

        out = run("join Auto 10.0.4.2 dev-Auto");
        assertTrue(out.contains("StarrySkyAuth登录") && !out.contains("自动登入成功"), out);
    }

    @Test
    void playerNotLoggedInInTimeIsKicked() throws Exception {
        register("Quick", "10.0.5.1");
        run("join Slow 10.0.5.2 dev-slow");
        // The default timeout is 60 seconds. After 58 seconds there is no kick, and 2 more seconds
        // reach 60 and kick Slow. Quick has already logged in, so Quick is never kicked.
        assertFalse(run("wait 58").contains("kicked"));
        String out = run("wait 2");
        assertTrue(out.contains("[Slow] kicked: [StarrySkyAuth] 登录耗时超过 60 秒，请重新连接"), out);
        assertFalse(out.contains("[Quick] kicked"), out);
    }

    @Test
    void secondAccountFromSameIpAndDeviceIsKicked() throws Exception {
        register("Owner", "10.0.6.1");
        int usc = user("Owner").getUsc();
        // register() gave Owner device dev-Owner. Other joins with that device and Owner's IP and
        // is kicked with Owner's usc in the message, while Owner can still join.
        String out = run("join Other 10.0.6.1 dev-Owner");
        assertTrue(out.contains("[Other] kicked: [StarrySkyAuth] 无法进服") && out.contains("usc#" + usc), out);
        assertFalse(run("join Owner 10.0.6.1 dev-Owner").contains("kicked"));
    }

    @Test
    void playerInTheAirIsMovedToTheGroundOrTheSpawn() throws Exception {
        // The level is stone up to y 64 for abs(x) and abs(z) up to 16. So (3, -4) finds ground
        // and lands at y 65, (100, 100) finds none and goes to the spawn at 0.5 65 0.5, and a
        // player already on the ground is not moved.
        String out = run("join Bird 10.0.7.1 dev-bird air 3 -4");
        assertTrue(out.contains("teleported to 3.0 65.0 -4.0") && out.contains("安全登录位置"), out);
        out = run("join Void 10.0.7.2 dev-void air 100 100");
        assertTrue(out.contains("teleported to 0.5 65.0 0.5") && out.contains("出生点"), out);
        assertFalse(run("join Walker 10.0.7.3 dev-walker").contains("teleported"));
    }

    @Test
    void changePasswordStoresItAndAsksForLogin() throws Exception {
        register("Chg", "10.0.8.1");
        // The short subcommand cp opens the change form, which is answered as [old, new, confirm].
        assertTrue(run("player Chg auth cp").contains("StarrySkyAuth修改密码"));
        String out = run("form Chg [\"abc123\",\"xyz789\",\"xyz789\"]");
        assertTrue(out.contains("密码修改成功") && out.contains(FROZEN) && out.contains("StarrySkyAuth登录"), out);
        // A successful change empties cfstr and stores the new password without its plain text.
        // The login that follows then needs the new password.
        assertEquals("", user("Chg").getCfstr());
        assertFalse(user("Chg").getPassword().contains("xyz789"));
        assertTrue(run("form Chg [null,\"xyz789\"]").contains("登入成功"));
    }

    @Test
    void consoleResetsAnAccount() throws Exception {
        register("Reset", "10.0.9.1");
        // The console reset takes a usc number and echoes the removed user through toString. The
        // row is deleted afterwards.
        String out = run("console auth r " + user("Reset").getUsc());
        assertTrue(out.contains("[console] 重置成功User{") && out.contains("name=Reset"), out);
        assertNull(user("Reset"));
    }

    @Test
    void apiChecksNameAndPassword() throws Exception {
        register("Api", "10.0.10.1");
        // The API compares a plain password with the stored one for the given name.
        assertTrue(new SAuth().isAuthSuccess("Api", "abc123"));
        assertFalse(new SAuth().isAuthSuccess("Api", "abc124"));
    }

    @Test
    void tipsModalGoesBackToTheFormThatOpenedIt() throws Exception {
        run("join Tip 10.0.11.1 dev-tip");
        // The password "abc" breaks the rules, so the tips modal appears. Confirming, denying and
        // closing the modal all return to the register form, and a valid answer afterwards still
        // registers the account.
        for (String answer : new String[]{"form Tip true", "form Tip false", "close Tip"}) {
            assertTrue(run("form Tip [null,\"abc\",\"abc\"]").contains("\"type\":\"modal\""));
            String out = run(answer);
            assertTrue(out.contains("StarrySkyAuth注册"), answer + ": " + out);
        }
        run("form Tip [null,\"abc123\",\"abc123\"]");
        assertNotNull(user("Tip"));
    }
}
