package mobilepay.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The library's texts: the defaults of res/values/strings.xml, overridden by the keys of the
 * properties file (UTF-8) at the path MpUtils.setResourcePath stores.
 */
public final class LocalStrings {
    private static final Map overrides = new HashMap();

    private LocalStrings() {
    }

    /**
     * Each {i} in the text is replaced by args[i].
     */
    public static String get(Context context, String key, String[] args) {
        String text = (String) overrides.get(key);
        if (text == null) {
            text = context.getString(context.getResources().getIdentifier(key, "string", context.getPackageName()));
        }
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", args[i]);
        }
        return text;
    }

    /**
     * Reads the overrides at the stored path again; with no path, or an unreadable file, none apply.
     */
    public static void initialize(Context context) {
        overrides.clear();
        load(path(context));
    }

    /**
     * Adds the overrides for the device's language, from the file beside the stored one whose name
     * ends in "_" and the language, e.g. texts_fi.properties beside texts.properties.
     */
    public static void initializeLocale(Context context) {
        String path = path(context);
        if (path != null) {
            String language = "_" + context.getResources().getConfiguration().locale.getLanguage();
            int dot = path.lastIndexOf('.');
            load(dot > path.lastIndexOf('/') ? path.substring(0, dot) + language + path.substring(dot) : path + language);
        }
    }

    public static void reload(Context context) {
        initialize(context);
        initializeLocale(context);
    }

    private static String path(Context context) {
        return context.getSharedPreferences("com.renberio.android.PREFS", Context.MODE_PRIVATE).getString("resouce_path", null);
    }

    private static void load(String path) {
        if (path == null) {
            return;
        }
        Properties texts = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(path), "UTF-8")) {
            texts.load(reader);
        } catch (IOException e) {
            // an unreadable file overrides nothing
        }
        overrides.putAll(texts);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(Context context, String name) {
        return context.getResources().getDrawable(context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }
}
