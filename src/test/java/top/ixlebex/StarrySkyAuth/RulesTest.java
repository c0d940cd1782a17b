/*
 * Covers the rules behind the jobs: settings read from config.yml, each check in the password
 * validator, and every rejection on the register, change and login forms. It also covers login
 * under a changed name, the operator-only reset and the API's negative cases. Most form cases go
 * through rejected(), which leaves the player back on the same form for the next case.
 */
package top.ixlebex.StarrySkyAuth;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.file.Files;

import top.ixlebex.StarrySkyAuth.apis.SAuth;
import top.ixlebex.StarrySkyAuth.config.MyConfig;
import top.ixlebex.StarrySkyAuth.tools.pluginUtil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest extends StandInTest {

    /** Answers NAME's form, expects the tips modal with the message, and goes back to the form. */
    void rejected(String name, String answer, String message) throws Exception {
        String out = run("form " + name + " " + answer);
        assertTrue(out.contains("\"type\":\"modal\"") && out.contains(message), answer + ": " + out);
        // Answering the modal with false reopens the form, so the next rejected() call finds a
        // form to answer.
        run("form " + name + " false");
    }

    @Test
    void passwordRulesAndCommandAreReadFromConfigYml() throws Exception {
        File config = new File(DATA, "config.yml");
        try {
            // Stops the running plugin so that start() below reads the rewritten file on a fresh
            // load.
            run("stop");
            Files.writeString(config.toPath(), "Command: login\nLoginTimeOut: 30\nPasswordRules:\n  minLength: 8\n"
                    + "  maxLength: 10\n  needNumber: false\n  needLowercaseLetters: true\n"
                    + "  needUppercaseLetters: true\n  needSpecialCharacters: true\n");
            start();
            assertTrue(run("console login").contains("Usage: /login"));
            assertEquals(30, MyConfig.LoginTimeOut);
            // The loaded file still says 8, so loading kept the existing values and did not
            // overwrite them with defaults.
            assertTrue(Files.readString(config.toPath()).contains("minLength: 8"));
            // The tips list the enabled rules in order. needNumber is false, so digits are left
            // out.
            assertEquals("密码长度必须在8到10之间，需包含小写字母，需包含大写字母，需包含特殊字符",
                    MyConfig.PasswordRules.getTips());

            // "aB!defgh" has 8 characters with a lowercase letter, an uppercase letter and a
            // special character, so it passes and the validator returns null. Adding or removing
            // one character breaks the 8 to 10 length range.
            assertNull(pluginUtil.isValidPassword("aB!defgh"));
            assertEquals("密码长度必须在8到10之间", pluginUtil.isValidPassword("aB!defg"));
            assertEquals("密码长度必须在8到10之间", pluginUtil.isValidPassword("aB!defghijk"));
            // Each of these three passwords lacks exactly one required character class and gets
            // the message for that class.
            assertEquals("密码必须包含小写字母", pluginUtil.isValidPassword("AB!DEFGH"));
            assertEquals("密码必须包含大写字母", pluginUtil.isValidPassword("ab!defgh"));
            assertEquals("密码必须包含特殊字符", pluginUtil.isValidPassword("aBcdefgh"));
        } finally {
            // Deleting the file lets later starts write the default settings again.
            config.delete();
        }
    }

    @Test
    void registerFormRejectsBadAnswers() throws Exception {
        run("join Bad 10.1.1.1 dev-bad");
        // An empty password is refused before the rules apply. "abcdef" fails the default digit
        // rule, and the last two cases break the confirmation.
        rejected("Bad", "[null,\"\",\"\"]", "密码不能为空");
        rejected("Bad", "[null,\"abcdef\",\"abcdef\"]", "密码必须包含数字");
        rejected("Bad", "[null,\"abc123\",\"\"]", "确认密码不能为空");
        rejected("Bad", "[null,\"abc123\",\"abc124\"]", "两次密码不一致");
        // Closing the register form reopens it, and the rejected answers stored nothing.
        assertTrue(run("close Bad").contains("StarrySkyAuth注册"));
        assertNull(user("Bad"));
    }

    @Test
    void changePasswordFormRejectsBadAnswers() throws Exception {
        register("Cbad", "10.1.2.1");
        // The long name changepassword opens the same form as cp.
        run("player Cbad auth changepassword");
        rejected("Cbad", "[\"abc124\",\"xyz789\",\"xyz789\"]", "原密码错误");
        rejected("Cbad", "[\"abc123\",\"\",\"\"]", "密码不能为空");
        rejected("Cbad", "[\"abc123\",\"xyz\",\"xyz\"]", "密码长度必须在6到16之间");
        rejected("Cbad", "[\"abc123\",\"xyz789\",\"xyz788\"]", "两次密码不一致");
        // None of the rejected answers changed the stored password.
        assertTrue(new SAuth().isAuthSuccess("Cbad", "abc123"));
    }

    @Test
    void loginFormRejectsBadAnswersAndChangedNames() throws Exception {
        run("join Lbad 10.1.3.1 dev-lbad", "form Lbad [null,\"abc123\",\"abc123\"]");
        int usc = user("Lbad").getUsc();
        rejected("Lbad", "[null,\"\"]", "密码不能为空");
        // The output is the form's JSON, so the line break in the message appears as the two
        // characters \n, which the Java literal writes as \\n.
        rejected("Lbad", "[null,\"abc124\"]", "密码错误。如果忘记密码，请对该界面进行截图，然后联系服务器管理员。\\nusc#" + usc);
        assertTrue(run("close Lbad").contains("StarrySkyAuth登录"));

        // The extra ID Lbad gives Renamed the same uuid as Lbad's account, so the login form
        // appears. Logging in under the new name is refused, and no IP is stored.
        assertTrue(run("join Renamed 10.1.3.1 dev-lbad Lbad").contains("StarrySkyAuth登录"));
        rejected("Renamed", "[null,\"abc123\"]", "你修改过游戏名称，因此你无法登录服务器。");
        assertNull(user("Lbad").getIp());

        // After the reset that uuid has no account, so answering the login form leads to the
        // register form.
        run("console auth r " + usc);
        assertTrue(run("form Renamed [null,\"abc123\"]").contains("StarrySkyAuth注册"));
    }

    @Test
    void resetIsRefusedToPlayersWhoAreNotOperators() throws Exception {
        register("Victim", "10.1.4.1");
        run("join Nop 10.1.4.2 dev-nop");
        String reset = "player Nop auth reset " + user("Victim").getUsc();
        // A non-operator gets the usage text and Victim's row remains. Once Nop is an operator,
        // the same line deletes it.
        assertTrue(run(reset).contains("[Nop] Usage: /auth"));
        assertNotNull(user("Victim"));

        run("op Nop");
        assertTrue(run(reset).contains("[Nop] 重置成功"));
        assertNull(user("Victim"));
    }

    @Test
    void apiRejectsUnknownNamesAndEmptyPasswords() throws Exception {
        register("Api2", "10.1.5.1");
        // An unknown name and an empty password are both refused.
        assertFalse(new SAuth().isAuthSuccess("Nobody", "abc123"));
        assertFalse(new SAuth().isAuthSuccess("Api2", ""));
    }
}
