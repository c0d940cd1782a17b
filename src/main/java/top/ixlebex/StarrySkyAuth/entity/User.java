/*
 * Maps one account row of the ORMLite table users, keyed by uuid. It holds name, password, usc, ip
 * and cfstr as plain columns, each read and written through its own getter and setter.
 */
package top.ixlebex.StarrySkyAuth.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "users")
public class User {
    /**
     * Marks uuid as the primary key, so the DAO's update and delete find the row by this value.
     */
    @DatabaseField(id = true)
    private String uuid;
    @DatabaseField
    private String name;
    @DatabaseField
    private String password;
    @DatabaseField
    private int usc;
    @DatabaseField
    private String ip;
    @DatabaseField
    private String cfstr; // ClientFingerprint 的 JSON

    @Override
    public String toString() {
        return "User{uuid=" + uuid + ", name=" + name + ", usc=" + usc + ", ip=" + ip + "}";
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getUsc() {
        return usc;
    }

    public void setUsc(int usc) {
        this.usc = usc;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCfstr() {
        return cfstr;
    }

    public void setCfstr(String cfstr) {
        this.cfstr = cfstr;
    }
}
