package app.data.queries;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;


import com.pritabex.app.data.db.AppDatabase_Impl;

import java.util.concurrent.Callable;


public final class UploadIntentUpdateCallable implements Callable<Object> {
    public final ContactClipboardApplyJournalDaoImpl dao;
    public final String firstText;
    public final long firstNumber;
    public final String secondText;
    public final String thirdText;
    public final long secondNumber;

    public UploadIntentUpdateCallable(ContactClipboardApplyJournalDaoImpl dao, String firstText, long firstNumber, String secondText, String thirdText, long secondNumber) {
        this.dao = dao;
        this.firstText = firstText;
        this.firstNumber = firstNumber;
        this.secondText = secondText;
        this.thirdText = thirdText;
        this.secondNumber = secondNumber;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        ContactClipboardApplyJournalDaoImpl dao = this.dao;
        SharedSQLiteStatement statementProvider = dao.updateStatement;
        RoomDatabase database = dao.database;
        SupportSQLiteStatement statement = statementProvider.acquire();
        // Bind positions are 1-based and follow the constructor's field order. Changing the
        // placeholder order in the SQL means reordering these calls.
        statement.bindString(1, this.firstText);
        statement.bindLong(2, this.firstNumber);
        statement.bindString(3, this.secondText);
        statement.bindString(4, this.thirdText);
        statement.bindLong(5, this.secondNumber);
        // The statement is released in the outer finally, after endTransaction, so it is handed
        // back even if beginning the transaction or the update throws. setTransactionSuccessful is
        // reached only when executeUpdateDelete returns normally.
        try {
            database.beginTransaction();
            try {
                Integer updatedRows = statement.executeUpdateDelete();
                database.setTransactionSuccessful();
                return updatedRows;
            } finally {
                database.endTransaction();
            }
        } finally {
            statementProvider.release(statement);
        }
    }
}
