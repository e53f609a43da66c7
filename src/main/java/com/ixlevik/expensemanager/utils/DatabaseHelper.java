/*
 * Owns the app's SQLite file and offers one method per query or change on six tables:
 * transactions, paid-by entries, categories, recurring entries, widgets and accounts. Every
 * non-key column, including amounts, dates and foreign ids, is text, so callers pass and receive
 * Strings and any sort on those columns compares characters. Other tables refer to an account or
 * category only through these text id columns. Deleting an account or category therefore removes
 * dependent rows only when the caller also runs the matching ByAccount or ByCategory delete.
 * Methods returning a Cursor leave closing it to the caller; methods returning a String or boolean
 * close their own cursor.
 */
package com.ixlevik.expensemanager.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper(Context context) {
        // Schema version 1; raising it makes the framework run onUpgrade on existing databases.
        super(context, "expense_manager.sqlite", null, 1);
    }
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Runs on every open, so the connection always uses the rollback journal instead of
        // write-ahead logging.
        db.disableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) { // creates database
        // IF NOT EXISTS lets onUpgrade call this method again while a table it did not drop still
        // exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS Transaction_Table(Transaction_Id INTEGER PRIMARY KEY AUTOINCREMENT, Transaction_PayType VARCHAR, Transaction_Date VARCHAR, Transaction_Note VARCHAR, Transaction_Type VARCHAR, Transaction_Amount VARCHAR, Transaction_Cat_Id VARCHAR, Transaction_Account_Id VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS PaidBy_Table(PaidBy_Id INTEGER PRIMARY KEY AUTOINCREMENT, PaidBy_Name VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Category_Table(Category_Id INTEGER PRIMARY KEY AUTOINCREMENT, Category_Name VARCHAR, Category_Icon_Name VARCHAR, Category_Count VARCHAR, Category_Account_Id VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Recurrent_Table(Recurrent_Column_Id INTEGER PRIMARY KEY AUTOINCREMENT, Recurrent_Type VARCHAR, Recurrent_Next_Date VARCHAR, Recurrent_PayType VARCHAR, Recurrent_Note VARCHAR, Recurrent_Amount VARCHAR, Recurrent_Cat_Id VARCHAR, Recurrent_Transaction_Type VARCHAR, Recurrent_Account_Id VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Widget_Table(Widget_Column_Id INTEGER PRIMARY KEY AUTOINCREMENT, Widget_Widget_Id VARCHAR, Widget_Period VARCHAR, Widget_Payment_Type VARCHAR, Widget_Account_Id VARCHAR)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Account_Table(Account_Id INTEGER PRIMARY KEY AUTOINCREMENT, Account_Name VARCHAR)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Five tables are dropped with all their rows. Account_Table is not dropped, so accounts
        // survive, and onCreate skips that table through IF NOT EXISTS.
        db.execSQL("DROP TABLE IF EXISTS Transaction_Table");
        db.execSQL("DROP TABLE IF EXISTS PaidBy_Table");
        db.execSQL("DROP TABLE IF EXISTS Category_Table");
        db.execSQL("DROP TABLE IF EXISTS Recurrent_Table");
        db.execSQL("DROP TABLE IF EXISTS Widget_Table");
        onCreate(db);
    }

    /**
     * Values are put by column name, so this parameter order (Amount before Type) need not match
     * the column order. True is returned whatever db.insert reports, so the result does not say
     * whether the row was stored.
     */
    public boolean insertTransaction(String PayType, String Date, String Note, String Amount, String Type, String Cat_Id, String account_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Transaction_PayType", PayType);
        contentValues.put("Transaction_Date", Date);
        contentValues.put("Transaction_Note", Note);
        contentValues.put("Transaction_Type", Type);
        contentValues.put("Transaction_Amount", Amount);
        contentValues.put("Transaction_Cat_Id", Cat_Id);
        contentValues.put("Transaction_Account_Id", account_id);
        db.insert("Transaction_Table", null, contentValues);
        return true;
    }

    public boolean accountExists(String accountName) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Compares with SQLite's default binary collation, so a name differing only in letter case
        // counts as absent.
        Cursor res = db.rawQuery("select Account_Name from Account_Table WHERE Account_Name = ?", new String[]{String.valueOf(accountName)});
        if (res != null) {
            if (res.moveToFirst()) {
                res.close();
                return true;
            }
            res.close();
        }
        return false;
    }

    public String getLastAccountId() {
        SQLiteDatabase db = this.getReadableDatabase();
        // The query has no ORDER BY, so the id comes from whichever row the cursor yields last; an
        // empty table gives "".
        Cursor res = db.rawQuery("select Account_Id from Account_Table", null);
        String data = "";
        if (res != null) {
            if (res.moveToLast()) {
                data = res.getString(0);
            }
            res.close();
        }
        return data;
    }

    /**
     * Account_Name has no unique constraint, so repeated names are inserted; accountExists is the
     * separate check for a name.
     */
    public boolean insertAccount(String Name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Account_Name", Name);
        db.insert("Account_Table", null, contentValues);
        return true;
    }

    public Cursor getAllAccounts() {
        SQLiteDatabase db = this.getReadableDatabase();
        // Every account row; the caller closes the cursor.
        return db.rawQuery("select * from Account_Table", null);
    }

    public Cursor getTransactionById(String rowid) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Filters on the primary key, so the cursor holds at most one row and the sort has no
        // effect.
        return db.rawQuery("select * from Transaction_Table WHERE Transaction_Id=? ORDER BY Transaction_Date ASC", new String[]{String.valueOf(rowid)});
    }

    public Integer deleteTransaction(String transactionID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the number of rows removed, 0 when the id matches nothing.
        return db.delete("Transaction_Table", "Transaction_Id = ? ", new String[]{transactionID});
    }

    public Integer deleteAccount(String accountID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Removes only the account row. Its transactions, recurring entries and categories remain
        // until the three ByAccount deletes run. Widgets keep its id until updateWidgetAccount
        // points them elsewhere.
        return db.delete("Account_Table", "Account_Id = ? ", new String[]{accountID});
    }

    public Integer deleteTransactionsByAccount(String accountID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Transaction_Table", "Transaction_Account_Id = ? ", new String[]{accountID});
    }

    public Integer deleteRecurrentsByAccount(String accountID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Recurrent_Table", "Recurrent_Account_Id = ? ", new String[]{accountID});
    }

    public Integer deleteCategoriesByAccount(String accountID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Category_Table", "Category_Account_Id = ? ", new String[]{accountID});
    }

    /**
     * deleteRecurrentsByCategory and deleteTransactionsByCategory are the category counterparts of
     * the account deletes; deleteCategory removes only the category row itself.
     */
    public Integer deleteRecurrentsByCategory(String catID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Recurrent_Table", "Recurrent_Cat_Id = ? ", new String[]{catID});
    }

    public Integer deleteTransactionsByCategory(String catID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Transaction_Table", "Transaction_Cat_Id = ? ", new String[]{catID});
    }

    public Cursor getTransactionsByAccount(String AccountID) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Transaction_Date is text, so ascending order compares characters. That matches calendar
        // order only for a fixed-width year-first form such as 2024-03-05; a day-first 05-03-2024
        // sorts before 06-01-2023.
        return db.rawQuery("select * from Transaction_Table WHERE Transaction_Account_Id=? ORDER BY Transaction_Date ASC", new String[]{String.valueOf(AccountID)});
    }

    public Cursor getTransactionsByCategory(String catID) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Unlike the by-account query, this one has no sort.
        return db.rawQuery("select * from Transaction_Table WHERE Transaction_Cat_Id=?", new String[]{String.valueOf(catID)});
    }

    public boolean updateTransaction(String pay_type, String date, String note, String amount, String type, String transaction_id, String cat_id, String accountID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Transaction_PayType", pay_type);
        contentValues.put("Transaction_Date", date);
        contentValues.put("Transaction_Note", note);
        contentValues.put("Transaction_Type", type);
        contentValues.put("Transaction_Amount", amount);
        contentValues.put("Transaction_Cat_Id", cat_id);
        contentValues.put("Transaction_Account_Id", accountID);
        // All seven data columns are overwritten, so callers pass current values for fields they
        // keep; transaction_id only selects the row.
        db.update("Transaction_Table", contentValues, "Transaction_Id = ? ", new String[]{transaction_id});
        return true;
    }

    public boolean updateAccountName(String rowid, String name) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Account_Name", name);
        db.update("Account_Table", contentValues, "Account_Id = ? ", new String[]{rowid});
        return true;
    }

    public String getCategoryIconName(String categoryId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // String.valueOf turns a null id into the text "null", which matches no row unless one
        // holds that text, so the result is then "".
        Cursor res = db.rawQuery("select Category_Icon_Name from Category_Table WHERE Category_Id = ?", new String[]{String.valueOf(categoryId)});
        String data = "";
        if (res != null) {
            if (res.moveToFirst()) {
                data = res.getString(0);
            }
            res.close();
        }
        return data;
    }

    /**
     * Looks up by Account_Id; a missing id returns "".
     */
    public String getAccountName(String accountId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select Account_Name from Account_Table WHERE Account_Id = ?", new String[]{String.valueOf(accountId)});
        String data = "";
        if (res != null) {
            if (res.moveToFirst()) {
                data = res.getString(0);
            }
            res.close();
        }
        return data;
    }

    public String getCategoryName(String categoryId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select Category_Name from Category_Table WHERE Category_Id = ?", new String[]{String.valueOf(categoryId)});
        String data = "";
        if (res != null) {
            if (res.moveToFirst()) {
                data = res.getString(0);
            }
            res.close();
        }
        return data;
    }

    /**
     * getCategoryCount later reads this value with Integer.parseInt, so a count that is not a
     * decimal integer string makes that call throw.
     */
    public boolean insertCategory(String Name, String icon_name, String count, String Account_Id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Category_Name", Name);
        contentValues.put("Category_Icon_Name", icon_name);
        contentValues.put("Category_Count", count);
        contentValues.put("Category_Account_Id", Account_Id);
        db.insert("Category_Table", null, contentValues);
        return true;
    }

    public boolean insertRecurrent(String Type, String NextDate, String PayType, String Note, String Amount, String CatId, String TransactionType, String accountId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Recurrent_Type", Type);
        contentValues.put("Recurrent_Next_Date", NextDate);
        contentValues.put("Recurrent_PayType", PayType);
        contentValues.put("Recurrent_Note", Note);
        contentValues.put("Recurrent_Amount", Amount);
        contentValues.put("Recurrent_Cat_Id", CatId);
        contentValues.put("Recurrent_Transaction_Type", TransactionType);
        contentValues.put("Recurrent_Account_Id", accountId);
        db.insert("Recurrent_Table", null, contentValues);
        return true;
    }

    /**
     * Unlike insertRecurrent, this leaves Recurrent_Account_Id unchanged. The row id is the third
     * parameter, between NextDate and PayType.
     */
    public boolean updateRecurrent(String Type, String NextDate, String RecId, String PayType, String Note, String Amount, String CatId, String TransactionType) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Recurrent_Type", Type);
        contentValues.put("Recurrent_Next_Date", NextDate);
        contentValues.put("Recurrent_PayType", PayType);
        contentValues.put("Recurrent_Note", Note);
        contentValues.put("Recurrent_Amount", Amount);
        contentValues.put("Recurrent_Cat_Id", CatId);
        contentValues.put("Recurrent_Transaction_Type", TransactionType);
        db.update("Recurrent_Table", contentValues, "Recurrent_Column_Id = ? ", new String[]{RecId});
        return true;
    }

    /**
     * Changes only the next due date and keeps the rest of the recurring entry.
     */
    public boolean updateRecurrentNextDate(String NextDate, String RecId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Recurrent_Next_Date", NextDate);
        db.update("Recurrent_Table", contentValues, "Recurrent_Column_Id = ? ", new String[]{RecId});
        return true;
    }

    /**
     * Changes only name and icon; count and owning account stay as they are.
     */
    public boolean updateCategory(String name, String icon_name, String id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Category_Name", name);
        contentValues.put("Category_Icon_Name", icon_name);
        db.update("Category_Table", contentValues, "Category_Id = ? ", new String[]{id});
        return true;
    }

    public boolean updateCategoryCount(String cat_count, String cat_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Category_Count", cat_count);
        db.update("Category_Table", contentValues, "Category_Id = ? ", new String[]{cat_id});
        return true;
    }

    /**
     * Moves every widget showing oldAccountId to accountId in one statement; when no widget
     * matches, nothing changes and true is still returned.
     */
    public boolean updateWidgetAccount(String oldAccountId, String accountId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Widget_Account_Id", accountId);
        db.update("Widget_Table", contentValues, "Widget_Account_Id = ? ", new String[]{oldAccountId});
        return true;
    }

    public String getWidgetAccountId(String widgetId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Matches the widget id held in Widget_Widget_Id, not the table key; returns "" when no
        // widget row exists.
        Cursor res = db.rawQuery("select Widget_Account_Id from Widget_Table WHERE Widget_Widget_Id = ?", new String[]{String.valueOf(widgetId)});
        String data = "";
        if (res != null) {
            if (res.moveToFirst()) {
                data = res.getString(0);
            }
            res.close();
        }
        return data;
    }

    public Cursor getCategoriesByAccount(String AccountId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Category_Count is text, so the second sort key compares characters: "10" sorts before
        // "9". This only matters between categories with the same name in one account.
        return db.rawQuery("select * from Category_Table WHERE Category_Account_Id=? ORDER BY Category_Name ASC, Category_Count ASC", new String[]{String.valueOf(AccountId)});
    }

    public Cursor getRecurrentById(String RecurrentId) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from Recurrent_Table WHERE Recurrent_Column_Id=?", new String[]{String.valueOf(RecurrentId)});
    }

    public Cursor getRecurrentsByAccount(String AccountId) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from Recurrent_Table WHERE Recurrent_Account_Id=?", new String[]{String.valueOf(AccountId)});
    }

    public boolean insertWidget(String widgetID, String Period, String paymentType, String accountId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("Widget_Widget_Id", widgetID);
        contentValues.put("Widget_Period", Period);
        contentValues.put("Widget_Payment_Type", paymentType);
        contentValues.put("Widget_Account_Id", accountId);
        db.insert("Widget_Table", null, contentValues);
        return true;
    }

    public Cursor getWidgetById(String RemoteID) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from Widget_Table WHERE Widget_Widget_Id=?", new String[]{String.valueOf(RemoteID)});
    }

    public Integer deleteWidget(String ID) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Deletes by Widget_Widget_Id, so every row stored for that widget id goes, and the count
        // covers them all.
        return db.delete("Widget_Table", "Widget_Widget_Id = ? ", new String[]{ID});
    }

    public boolean categoryExists(String categoryName, String accountId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // The check is per account, so the same category name can exist once in each account.
        Cursor res = db.rawQuery("select Category_Icon_Name from Category_Table WHERE Category_Name = ? AND Category_Account_Id = ?", new String[]{String.valueOf(categoryName), String.valueOf(accountId)});
        if (res != null) {
            if (res.moveToFirst()) {
                res.close();
                return true;
            }
            res.close();
        }
        return false;
    }

    public int getCategoryCount(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res = db.rawQuery("select Category_Count from Category_Table WHERE Category_Id = ?", new String[]{String.valueOf(id)});
        String data = "";
        if (res != null) {
            if (res.moveToFirst()) {
                data = res.getString(0);
            }
            res.close();
        }
        // A stored "12" gives 12. When no row matches, data is still "" and Integer.parseInt
        // throws NumberFormatException.
        return Integer.parseInt(data);
    }

    public Cursor getAllWidgets() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("select * from Widget_Table", null);
    }

    public Integer deleteRecurrent(String recurrentID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Recurrent_Table", "Recurrent_Column_Id = ? ", new String[]{recurrentID});
    }

    public Integer deleteCategory(String categoryID) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("Category_Table", "Category_Id = ? ", new String[]{categoryID});
    }
}
