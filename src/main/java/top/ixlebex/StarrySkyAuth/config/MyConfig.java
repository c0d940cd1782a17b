/*
 * Holds the settings from config.yml in the plugin data folder as static fields: the command name,
 * a login timeout and password-strength rules. loadConfig copies the bundled config.yml into the
 * data folder and reads each key with a fallback default. It then writes the values back, so
 * defaulted keys end up in the file. It needs StarrySkyAuthMain.plugin and ConfigPath set first.
 */
package top.ixlebex.StarrySkyAuth.config;

import cn.nukkit.utils.Config;

import java.util.Map;

import top.ixlebex.StarrySkyAuth.StarrySkyAuthMain;

public class MyConfig {
    public static String CommandName = "auth";
    public static int LoginTimeOut = 60;
    public static MyConfig.PasswordStrengthRequirements PasswordRules;


    public static boolean loadConfig() {
        StarrySkyAuthMain.plugin.saveResource("config.yml");
        Config config = new Config(StarrySkyAuthMain.ConfigPath + "/config.yml", Config.YAML);
        CommandName = config.getString("Command", "auth");
        LoginTimeOut = config.getInt("LoginTimeOut", 60);
        // getSection yields the PasswordRules subsection as a map, and each rule falls back to its
        // own default when its key is absent.
        PasswordRules = new PasswordStrengthRequirements(config.getSection("PasswordRules"));
        // Saving right after loading writes any defaulted keys into the file.
        saveConfig();
        return true;
    }

    public static void saveConfig() {
        // Reloads the file from disk so that keys not handled here are kept when it is saved.
        Config config = new Config(StarrySkyAuthMain.ConfigPath + "/config.yml", Config.YAML);
        config.set("Command", CommandName);
        config.set("LoginTimeOut", LoginTimeOut);
        PasswordRules.saveToMap(config.getSection("PasswordRules"));
        config.save();
    }


    /**
     * Fixed set of password rules built once from a config map; getTips turns them into the
     * message shown to players.
     */
    public static class PasswordStrengthRequirements {
        private final int minLength;
        private final int maxLength;
        private final boolean needNumber;
        private final boolean needLowercaseLetters;
        private final boolean needUppercaseLetters;
        private final boolean needSpecialCharacters;

        public PasswordStrengthRequirements(Map<String, Object> map) {
            // Values are cast directly, so YAML must hold an integer here and booleans for the
            // flags below, or a ClassCastException is thrown.
            this.minLength = (int) map.getOrDefault("minLength", 6);
            this.maxLength = (int) map.getOrDefault("maxLength", 16);
            this.needNumber = (boolean) map.getOrDefault("needNumber", true);
            this.needLowercaseLetters = (boolean) map.getOrDefault("needLowercaseLetters", false);
            this.needUppercaseLetters = (boolean) map.getOrDefault("needUppercaseLetters", false);
            this.needSpecialCharacters = (boolean) map.getOrDefault("needSpecialCharacters", false);
        }

        /**
         * Writes the same keys the constructor reads, so a save followed by a load gives the same
         * rules.
         */
        public void saveToMap(Map<String, Object> map) {
            map.put("minLength", minLength);
            map.put("maxLength", maxLength);
            map.put("needNumber", needNumber);
            map.put("needLowercaseLetters", needLowercaseLetters);
            map.put("needUppercaseLetters", needUppercaseLetters);
            map.put("needSpecialCharacters", needSpecialCharacters);
        }

        /**
         * Always starts with the length range, then adds one clause per enabled flag; with the
         * defaults (6, 16, needNumber true) it gives the range 6 to 16 plus only the number
         * clause.
         */
        public String getTips() {
            return
                    "密码长度必须在" + minLength + "到" + maxLength + "之间" +
                            (needNumber ? "，需包含数字" : "") +
                            (needLowercaseLetters ? "，需包含小写字母" : "") +
                            (needUppercaseLetters ? "，需包含大写字母" : "") +
                            (needSpecialCharacters ? "，需包含特殊字符" : "");
        }

        public int getMinLength() {
            return minLength;
        }

        public int getMaxLength() {
            return maxLength;
        }

        public boolean isNeedNumber() {
            return needNumber;
        }

        public boolean isNeedLowercaseLetters() {
            return needLowercaseLetters;
        }

        public boolean isNeedUppercaseLetters() {
            return needUppercaseLetters;
        }

        public boolean isNeedSpecialCharacters() {
            return needSpecialCharacters;
        }
    }

}
