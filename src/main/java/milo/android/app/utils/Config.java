/*
 * Stores app settings in one private SharedPreferences file through a lazily created singleton
 * that every caller reaches with get(). Each key is a KeyType constant, and its name() is the
 * preference key. Each setter opens an editor, writes one value and commits it at once. The
 * application instance BaseApp.sInst must exist before the first get(), because the constructor
 * reads preferences from it.
 */
package milo.android.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import milo.android.app.base.BaseApp;

/**
 * 功能描述：用于保存一些配置信息
 */
public class Config {

    /**
     * Created by the first get() call and then shared by every later caller.
     */
    private static Config config = null;
    private SharedPreferences sp = null;

    /**
     * Stored values are keyed by constant name, so renaming a constant hides any value saved under
     * the old name.
     */
    public static enum KeyType {
        username,password,versionInfo,lastUpgradeTime,isRememberPass,isAutoLogin,doNotLoadImageWhen2G,
        defaultQuitConfig, // 默认的退出模式
        lastQuitTime//上次设置的退出时间
    };

    /**
     * Preferences live in a file named after this class, private to the app.
     */
    private Config() {
        sp = BaseApp.sInst.getSharedPreferences(Config.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * The first call builds the instance and later calls return that same object.
     */
    public static Config get() {
        if (config == null) {
            config = new Config();
        }
        return config;
    }

    public void remove(KeyType key) {
        // commit() writes to storage before returning, so the value is saved when the method ends;
        // its boolean result is ignored here.
        SharedPreferences.Editor edit = sp.edit();
        edit.remove(key.name());
        edit.commit();
    }
    
    public void setBool(KeyType key, boolean val) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean(key.name(), val);
        edit.commit();
    }

    public boolean getBool(KeyType key, boolean def) {
        return sp.getBoolean(key.name(), def);
    }

    public void setInt(KeyType key, int val) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putInt(key.name(), val);
        edit.commit();
    }

    public int getInt(KeyType key, int def) {
        return sp.getInt(key.name(), def);
    }

    public void setLong(KeyType key, long val) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putLong(key.name(), val);
        edit.commit();
    }

    public long getLong(KeyType key, long def) {
        return sp.getLong(key.name(), def);
    }

    public void setString(KeyType key, String val) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(key.name(), val);
        edit.commit();
    }

    /**
     * Unlike the other getters this takes no default: a missing key yields null.
     */
    public String getString(KeyType key) {
        return sp.getString(key.name(), null);
    }

    public void setFloat(KeyType key, float val) {
        SharedPreferences.Editor edit = sp.edit();
        edit.putFloat(key.name(), val);
        edit.commit();
    }

    public float getFloat(KeyType key, float def) {
        return sp.getFloat(key.name(), def);
    }
}
