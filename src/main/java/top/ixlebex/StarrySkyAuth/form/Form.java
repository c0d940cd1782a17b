/*
 * Builds the Bedrock form windows for registration, login and password change, plus a modal that
 * reports validation errors. Each form's response handler passes its work to taskUtil.Async, reads
 * inputs by element index, checks them in a fixed order and, on the first failure, opens tipsForm,
 * which leads back to the same form instance so the player can retry. Successful registration and
 * password change write the User through the DAO and then call pluginUtil.autoAuth. A successful
 * login updates the stored IP and client fingerprint, then marks the player authenticated.
 */
package top.ixlebex.StarrySkyAuth.form;

import cn.nukkit.Player;
import cn.nukkit.form.element.ElementInput;
import cn.nukkit.form.element.ElementLabel;
import cn.nukkit.form.handler.FormResponseHandler;
import cn.nukkit.form.window.FormWindow;
import cn.nukkit.form.window.FormWindowCustom;
import cn.nukkit.form.window.FormWindowModal;

import java.sql.SQLException;
import java.util.Objects;

import top.ixlebex.StarrySkyAuth.StarrySkyAuthMain;
import top.ixlebex.StarrySkyAuth.config.MyConfig;
import top.ixlebex.StarrySkyAuth.entity.ClientFingerprint;
import top.ixlebex.StarrySkyAuth.entity.User;
import top.ixlebex.StarrySkyAuth.tools.pluginUtil;
import top.ixlebex.StarrySkyAuth.tools.taskUtil;

public class Form {

    /**
     * Element indices are 0 for the label, 1 for the password and 2 for the confirmation; the
     * handler reads the inputs by those positions.
     */
    public static void registerForm(Player player) {
        //注册表单
        FormWindowCustom form = new FormWindowCustom("StarrySkyAuth注册");
        form.addElement(new ElementLabel("首次进入服务器需要设置密码\n用户名： " + player.getName()));
        form.addElement(new ElementInput("密码", MyConfig.PasswordRules.getTips()));
        form.addElement(new ElementInput("确认密码", "请再次输入密码"));
        form.addHandler(FormResponseHandler.withoutPlayer((v) -> {
            taskUtil.Async(() -> {
                // Closing the form reopens a fresh registration form, so the player cannot dismiss
                // it.
                if (form.wasClosed()) {
                    registerForm(player);
                    return;
                }
                String password = form.getResponse().getInputResponse(1);
                String rePassword = form.getResponse().getInputResponse(2);
                // Checks run in this order: password empty, password rules, confirmation empty,
                // then mismatch; only the first failure is reported.
                if (Objects.isNull(password) || password.isEmpty()) {
                    tipsForm(player, form, false, "密码不能为空");
                    return;
                }
                String msg = pluginUtil.isValidPassword(password);
                if (msg != null) {
                    tipsForm(player, form, false, msg);
                    return;
                }
                if (Objects.isNull(rePassword) || rePassword.isEmpty()) {
                    tipsForm(player, form, false, "确认密码不能为空");
                    return;
                }
                if (!password.equals(rePassword)) {
                    tipsForm(player, form, false, "两次密码不一致");
                    return;
                }
                User user = new User();
                user.setUuid(player.getUniqueId().toString());
                user.setName(player.getName());
                user.setPassword(pluginUtil.hashPassword(password));
                // The user code comes from the database helper and is shown to players in kick and
                // error messages.
                user.setUsc(StarrySkyAuthMain.db.getNextUsc());
                try {
                    StarrySkyAuthMain.db.userDao.create(user);
                    player.sendMessage("§a[StarrySkyAuth] 注册成功");
                } catch (SQLException e) {
                    pluginUtil.nkConsole(e.getMessage());
                }
                // Runs even when the insert failed, since the catch only logs.
                pluginUtil.autoAuth(player);

            });
        }));
        player.showFormWindow(form);
    }


    /**
     * The label sits at index 0, so the password is read from index 1.
     */
    public static void loginForm(Player player) {
        //登陆表单
        FormWindowCustom form = new FormWindowCustom("StarrySkyAuth登录");
        //添加一个标签
        form.addElement(new ElementLabel("用户名： " + player.getName()));
        form.addElement(new ElementInput("密码", "请输入密码"));
        form.addHandler(FormResponseHandler.withoutPlayer((v) -> {
            taskUtil.Async(() -> {
                // As with registration, closing the login form just shows a new one.
                if (form.wasClosed()) {
                    loginForm(player);
                    return;
                }
                String password = form.getResponse().getInputResponse(1);
                try {
                    User user = StarrySkyAuthMain.db.userDao.queryForId(player.getUniqueId().toString());
                    // No record for this UUID sends the player to registration instead of
                    // reporting an error.
                    if (user == null) {
                        registerForm(player);
                    } else if (Objects.isNull(password) || password.isEmpty()) {
                        tipsForm(player, form, false, "密码不能为空");
                    } else if (!pluginUtil.checkPassword(password, user.getPassword())) {
                        tipsForm(player, form, false, "密码错误。如果忘记密码，请对该界面进行截图，然后联系服务器管理员。\nusc#" + user.getUsc());
                    } else if (!user.getName().equals(player.getName())) {
                        tipsForm(player, form, false, "你修改过游戏名称，因此你无法登录服务器。请对该界面进行截图，然后联系服务器管理员。\nusc#" + user.getUsc());
                    } else {
                        // Stored values without the hash prefix are rehashed from the password
                        // just checked, so the record is upgraded on its next successful login.
                        if (!user.getPassword().startsWith(pluginUtil.HASH_PREFIX)) {
                            user.setPassword(pluginUtil.hashPassword(password)); // 旧版本保存的明文密码
                        }
                        user.setIp(player.getAddress());
                        // This fingerprint string is what the join-time duplicate check searches
                        // for a device ID.
                        user.setCfstr(new ClientFingerprint(player.getLoginChainData()).toString());
                        try {
                            // A failed update is only logged; the player is still marked
                            // authenticated below.
                            StarrySkyAuthMain.db.userDao.update(user);
                        } catch (SQLException e) {
                            pluginUtil.nkConsole(e.getMessage());
                        }
                        pluginUtil.setAuthed(player);
                        player.sendMessage("§a[StarrySkyAuth] 登入成功");
                    }
                } catch (SQLException e) {
                    pluginUtil.nkConsole(e.getMessage());
                    // A lookup error reopens the login form so the player can try again.
                    loginForm(player);
                }
            });
        }));
        player.showFormWindow(form);
    }

    /**
     * Unlike the other forms, index 0 is the old password, and closing this form simply abandons
     * the change.
     */
    public static void changePasswordForm(Player player) {
        //修改密码表单
        FormWindowCustom form = new FormWindowCustom("StarrySkyAuth修改密码");
        form.addElement(new ElementInput("原密码", "请输入原密码"));
        form.addElement(new ElementInput("密码", MyConfig.PasswordRules.getTips()));
        form.addElement(new ElementInput("确认密码", "请再次输入密码"));
        form.addHandler(FormResponseHandler.withoutPlayer((v) -> {
            taskUtil.Async(() -> {
                if (form.wasClosed()) {
                    return;
                }
                String password = form.getResponse().getInputResponse(1);
                String rePassword = form.getResponse().getInputResponse(2);
                String oldPassword = form.getResponse().getInputResponse(0);
                User user;
                try {
                    user = StarrySkyAuthMain.db.userDao.queryForId(player.getUniqueId().toString());
                    // The old password is checked against the stored value before the empty-input
                    // checks below run.
                    if (!pluginUtil.checkPassword(oldPassword, user.getPassword())) {
                        tipsForm(player, form, false, "原密码错误");
                        return;
                    }
                } catch (SQLException e) {
                    pluginUtil.nkConsole(e.getMessage());
                    return;
                }
                if (Objects.isNull(oldPassword) || oldPassword.isEmpty()) {
                    tipsForm(player, form, false, "原密码不能为空");
                    return;
                }
                if (Objects.isNull(password) || password.isEmpty()) {
                    tipsForm(player, form, false, "密码不能为空");
                    return;
                }
                String msg = pluginUtil.isValidPassword(password);
                if (msg != null) {
                    tipsForm(player, form, false, msg);
                    return;
                }
                if (Objects.isNull(rePassword) || rePassword.isEmpty()) {
                    tipsForm(player, form, false, "确认密码不能为空");
                    return;
                }
                if (!password.equals(rePassword)) {
                    tipsForm(player, form, false, "两次密码不一致");
                    return;
                }
                user.setPassword(pluginUtil.hashPassword(password));
                // Clearing cfstr means the join-time duplicate check cannot match this account
                // until the next login stores a fingerprint again.
                user.setCfstr("");
                try {
                    StarrySkyAuthMain.db.userDao.update(user);
                    player.sendMessage("§a[StarrySkyAuth] 密码修改成功");
                } catch (SQLException e) {
                    pluginUtil.nkConsole(e.getMessage());
                }
                // Called after the update attempt, whether or not the update succeeded.
                pluginUtil.autoAuth(player);

            });
        }));
        player.showFormWindow(form);
    }

    /**
     * Button 0 is the confirm button; any other button or closing the modal goes back to
     * previousForm when there is one.
     */
    public static void tipsForm(Player player, FormWindow previousForm, boolean allowClose, String msg) {
        //弹出框表单
        FormWindowModal form = new FormWindowModal("StarrySkyAuth提示", msg, "确定", "返回");
        form.addHandler(FormResponseHandler.withoutPlayer((v) -> {
            if (form.wasClosed()) {
                if (previousForm == null) return;
                player.showFormWindow(previousForm);
                return;
            }
            if (form.getResponse().getClickedButtonId() != 0) {
                if (previousForm == null) return;
                player.showFormWindow(previousForm);
                return;
            }
            // With allowClose false, even the confirm button returns to previousForm; every call
            // in this file passes false.
            if (allowClose) return;
            player.showFormWindow(previousForm);
        }));
        player.showFormWindow(form);
    }
}
