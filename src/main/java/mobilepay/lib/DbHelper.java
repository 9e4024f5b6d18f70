/*
 * Shares one SQLite helper per application context and counts the callers holding the database.
 * getDatabase raises the count and close lowers it, so the underlying connection closes only when
 * that count returns to zero. onCreate builds the single messages table at schema version 1.
 */
package mobilepay.lib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's SQLite database of payment messages. Each getDatabase is matched by one close;
 * the database closes when the last user closes it.
 */
public final class DbHelper extends SQLiteOpenHelper {
    private static DbHelper instance;
    private final Context context;
    private int users;

    private DbHelper(Context context) {
        super(context, "mobilepay.db", null, 1);
        this.context = context;
    }

    public static synchronized DbHelper getInstance(Context context) {
        // Contexts are compared by reference to the application context. Any Activity of the same
        // app therefore maps to the same helper, and a new helper is made only the first time or
        // when that context differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized SQLiteDatabase getDatabase() {
        // The count goes up before the open, and each call must be paired with one close.
        users++;
        return getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // The users > 0 guard keeps surplus close calls from driving the count negative. For
        // example, two getDatabase calls followed by three closes take the count 2→1→0, closing on
        // the second call, and the third close does nothing.
        if (users > 0 && --users == 0) {
            super.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, status INTEGER, product_name TEXT,"
                + " product_type INTEGER, payment_code TEXT, user_id TEXT, service_id TEXT, credit_name TEXT,"
                + " credit_amount TEXT, price_currency TEXT, price_amount TEXT, price_id TEXT, timestamp INTEGER,"
                + " opt_in INTEGER, tag TEXT, short_code TEXT, keyword TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
