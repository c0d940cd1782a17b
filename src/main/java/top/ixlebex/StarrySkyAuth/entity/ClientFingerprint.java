/*
 * Snapshot of the client details a player sends at login, copied field by field from Nukkit's
 * LoginChainData and stored as JSON through Gson. toString writes every field to JSON, and the
 * String constructor parses that JSON back into the same fields. A fingerprint taken at login can
 * therefore be saved as text and rebuilt later.
 */
package top.ixlebex.StarrySkyAuth.entity;

import cn.nukkit.utils.LoginChainData;

import com.google.gson.Gson;

import java.util.UUID;

/**
 * Fields are public as well as exposed through getters; Gson reads and writes them by reflection,
 * not through the getters.
 */
public class ClientFingerprint {
    public String username;
    /**
     * Gson's built-in UUID adapter writes this as a string and reads it back.
     */
    public UUID clientUUID;
    public long clientId;
    public String serverAddress;
    public String deviceModel;
    public int deviceOS;
    public String deviceId;
    public String gameVersion;
    public int guiScale;
    public String languageCode;
    public String xuid;
    public boolean isXboxAuthed;
    public int currentInputMode;
    public int defaultInputMode;
    public String capeData;
    public int uiProfile;

    /**
     * Copies each LoginChainData value once, so later changes to the source object do not show up
     * here.
     */
    public ClientFingerprint(LoginChainData lcd) {
        this.username = lcd.getUsername();
        this.clientUUID = lcd.getClientUUID();
        this.clientId = lcd.getClientId();
        this.serverAddress = lcd.getServerAddress();
        this.deviceModel = lcd.getDeviceModel();
        this.deviceOS = lcd.getDeviceOS();
        this.deviceId = lcd.getDeviceId();
        this.gameVersion = lcd.getGameVersion();
        this.guiScale = lcd.getGuiScale();
        this.languageCode = lcd.getLanguageCode();
        this.xuid = lcd.getXUID();
        this.isXboxAuthed = lcd.isXboxAuthed();
        this.currentInputMode = lcd.getCurrentInputMode();
        this.defaultInputMode = lcd.getDefaultInputMode();
        this.capeData = lcd.getCapeData();
        this.uiProfile = lcd.getUIProfile();
    }

    /**
     * Parses into a temporary instance and copies each field across because a constructor cannot
     * replace this. A field added to the class must be copied here and in the other constructor. A
     * null json gives a null result, and the first copy then throws NullPointerException.
     */
    public ClientFingerprint(String json) {
        ClientFingerprint cf = new Gson().fromJson(json, ClientFingerprint.class);
        this.username = cf.username;
        this.clientUUID = cf.clientUUID;
        this.clientId = cf.clientId;
        this.serverAddress = cf.serverAddress;
        this.deviceModel = cf.deviceModel;
        this.deviceOS = cf.deviceOS;
        this.deviceId = cf.deviceId;
        this.gameVersion = cf.gameVersion;
        this.guiScale = cf.guiScale;
        this.languageCode = cf.languageCode;
        this.xuid = cf.xuid;
        this.isXboxAuthed = cf.isXboxAuthed;
        this.currentInputMode = cf.currentInputMode;
        this.defaultInputMode = cf.defaultInputMode;
        this.capeData = cf.capeData;
        this.uiProfile = cf.uiProfile;
    }

    @Override
    public String toString() {
        // Output is JSON in the format the String constructor accepts; Gson skips null fields by
        // default, so a null capeData is left out and comes back null.
        return new Gson().toJson(this);
    }

    public String getUsername() {
        return username;
    }

    public UUID getClientUUID() {
        return clientUUID;
    }

    public long getClientId() {
        return clientId;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public int getDeviceOS() {
        return deviceOS;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getGameVersion() {
        return gameVersion;
    }

    public int getGuiScale() {
        return guiScale;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getXuid() {
        return xuid;
    }

    public boolean isXboxAuthed() {
        return isXboxAuthed;
    }

    public int getCurrentInputMode() {
        return currentInputMode;
    }

    public int getDefaultInputMode() {
        return defaultInputMode;
    }

    public String getCapeData() {
        return capeData;
    }

    public int getUiProfile() {
        return uiProfile;
    }


}
