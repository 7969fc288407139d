/*
 * Keeps the user's bank accounts in one SQLite table, banks, which has no key, so identical rows
 * are all kept. insertBank appends one row per call and, through insertCheck, empties the table
 * first only on the first call of a new list.
 */
package in.seldeto.app.dhanvarsha.AndroidFunctionsClass;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BankDBHelper extends SQLiteOpenHelper {

    // 0 before a new list: its first insertBank clears the banks stored before
    public static int insertCheck = 0;

    public BankDBHelper(Context context) {
        super(context, "BankDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE banks (ID TEXT, BankName TEXT, AccountNo TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insertBank(String id, String bankName, String accountNo) {
        SQLiteDatabase db = getWritableDatabase();
        // The flag is static, so every helper instance shares it; after the first call it stays 1
        // and later calls only append.
        if (insertCheck == 0) {
            db.delete("banks", null, null);
            insertCheck = 1;
        }
        ContentValues values = new ContentValues();
        values.put("ID", id);
        values.put("BankName", bankName);
        values.put("AccountNo", accountNo);
        db.insert("banks", null, values);
    }
}
