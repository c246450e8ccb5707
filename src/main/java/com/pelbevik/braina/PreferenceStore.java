/*
 * Stores the app theme id and a saved set of IP addresses in a preferences file named "prefs".
 * Constructing a PreferenceStore opens that file, encrypted from Lollipop on when that succeeds,
 * and assigns it to the static prefs field. Every instance and getPrefs therefore share the most
 * recently opened file, and getPrefs returns null until one instance has been built.
 */
package com.pelbevik.braina;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Set;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

// This class provides methods for storing and retrieving settings from shared preferences file.
public class PreferenceStore {
    Context context;
    SharedPreferences.Editor editor;
    public static SharedPreferences prefs;

    public PreferenceStore(Context context) {
        this.context = context;
        initPrefs();
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    private void initPrefs() {
        // From Lollipop on, an AES256-GCM master key is built and both keys and values are
        // encrypted; the early return skips the plain fallback below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try{
                    MasterKey.Builder masterKeyBuilder = new MasterKey.Builder(context);
                    masterKeyBuilder.setKeyScheme(MasterKey.KeyScheme.AES256_GCM);
                    MasterKey mainKeyAlias = masterKeyBuilder.build();
                    prefs = EncryptedSharedPreferences.create(context, "prefs", mainKeyAlias, EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV, EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                    return;
                }catch (GeneralSecurityException ex){
                    ex.printStackTrace();
                }catch (IOException e){
                    e.printStackTrace();
                }
        }
        // plain preferences on older devices or when the encrypted ones could not be opened
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public int getTheme() {
        // Defaults to 1 when no theme has been saved.
        return prefs.getInt("current_theme", 1);
    }

    public Set<String> getIpList() {
        // Returns null, not an empty set, when no list has been saved.
        return prefs.getStringSet("ip_list", null);
    }

    public void setTheme(int themeId) {
        editor = prefs.edit();
        editor.putInt("current_theme", themeId);
        // apply makes the value visible to reads at once but writes the file in the background.
        editor.apply();
    }

    public void setIpList(Set<String> ips) {
        editor = prefs.edit();
        editor.putStringSet("ip_list", ips);
        editor.apply();
    }
}
