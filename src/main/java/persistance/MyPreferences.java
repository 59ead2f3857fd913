/*
 * Wraps a caller-supplied SharedPreferences, reading and writing a name string under key Name and
 * a premium flag under key premium; missing keys read as an empty string and false.
 */
package persistance;

import android.content.SharedPreferences;

public class MyPreferences {
    private final SharedPreferences sharedPreferences;
    /**
     * One editor is made in the constructor and reused by every save; each save commits
     * synchronously, and the public save methods drop commit's success result.
     */
    private final SharedPreferences.Editor editor;

    public MyPreferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        this.editor = sharedPreferences.edit();
    }

    public String getName() {
        return getString("Name");
    }

    private String getString(String name) {
        return this.sharedPreferences.getString(name, "");
    }

    public void saveName(String value) {
        saveString("Name", value);
    }

    public boolean getPremium() {
        return getBool("premium");
    }

    private boolean getBool(String name) {
        return this.sharedPreferences.getBoolean(name, false);
    }

    public void savePremium(boolean value) {
        saveBoolean("premium", value);
    }

    private boolean saveString(String key, String value) {
        return this.editor.putString(key, value).commit();
    }

    private boolean saveBoolean(String key, boolean value) {
        return this.editor.putBoolean(key, value).commit();
    }
}
