package mobilepay.lib;

import android.content.SharedPreferences;

public final class PrefsHelper {
    private PrefsHelper() {
    }

    /**
     * Writes the editor's changes in the background.
     */
    public static void apply(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
