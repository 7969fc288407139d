/*
 * Saves login details per mobile number in the SQLite table logins. insertLogin writes or
 * overwrites a number's row, deleteLogin removes it, and getLogins reads it back as LoginDetail
 * objects without the extra column.
 */
package in.seldeto.app.dhanvarsha.AndroidFunctionsClass;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class LoginDBHelper extends SQLiteOpenHelper {

    public LoginDBHelper(Context context) {
        super(context, "LoginDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // mobile is the primary key, so the table holds at most one row per number and getLogins
        // returns zero or one entry.
        db.execSQL("CREATE TABLE logins (mobile TEXT PRIMARY KEY, passwd TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertLogin(String mobile, String passwd, String extra) {
        ContentValues values = new ContentValues();
        values.put("mobile", mobile);
        values.put("passwd", passwd);
        values.put("extra", extra);
        // CONFLICT_REPLACE drops an existing row with the same mobile before inserting, so saving
        // a number twice leaves one row with the newest password and extra.
        getWritableDatabase().insertWithOnConflict("logins", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void deleteLogin(String mobile) {
        getWritableDatabase().delete("logins", "mobile = ?", new String[]{mobile});
    }

    public List<LoginDetail> getLogins(String mobile) {
        List<LoginDetail> logins = new ArrayList<LoginDetail>();
        // Columns come back in the order listed here, hence indexes 0 and 1 below.
        Cursor cursor = getReadableDatabase().query("logins", new String[]{"mobile", "passwd"},
                "mobile = ?", new String[]{mobile}, null, null, null);
        try {
            while (cursor.moveToNext()) {
                logins.add(new LoginDetail(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return logins;
    }
}
