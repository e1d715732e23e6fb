/*
 * Keeps one wrapper per database file around an SQLiteOpenHelper and runs inserts, updates,
 * deletes, raw SQL and cursor queries through it. Each operation is packaged as a
 * RunnableWithResult that stores its result or RuntimeException. Outside a transaction that
 * runnable runs on the calling thread. Inside one it is handed to the DatabaseLocker and runs on
 * the locker's single thread while the caller waits, and the caller then rethrows or returns what
 * was stored. beginTransaction, commitTransaction and revertTransaction run on that same locker
 * thread and flip the shared inTransaction flag, so they must be called in that order on the same
 * helper. A static registry maps file names to helpers; it is emptied, with every connection
 * closed, when a different application context is set.
 */
package com.briritia.neotreksgrid.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briritia.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/*
 *
 * Class: Database Helper
 *
 */

public class DatabaseHelper {

    private static String TAG = "DatabaseHelper";

    /**
     * Registry of helpers keyed by file name; lookups and bulk closing also lock the map itself so
     * that a check followed by a put, or an iteration, happens as one step.
     */
    static protected Map<String, DatabaseHelper> helpers = Collections.synchronizedMap(new HashMap<String, DatabaseHelper>());

    protected SQLiteOpenHelper db;
    protected static Context context;
    /**
     * Written on the locker thread by the transaction methods and read on caller threads to choose
     * where each operation runs, hence volatile.
     */
    protected volatile boolean inTransaction;
    /**
     * Each helper owns its own locker, so transactions on different files run on different
     * threads.
     */
    protected DatabaseLocker locker;

    // Getters
    public SQLiteOpenHelper getDB() { return db; }
    public boolean isInTransaction() { return inTransaction; }
    public DatabaseLocker getLocker() { return locker; }

    /**
     * Compares application contexts, so passing an Activity of the same app changes nothing; a
     * different application context first closes and forgets every cached helper, so none keeps a
     * connection opened with the old one.
     */
    public static void setContext(Context ctx) {
        if (ctx.getApplicationContext() != context) {
            closeAllHelpers();
            context = ctx.getApplicationContext();
        }
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Helpers are created by getDatabaseHelper, which pairs each one with a new DatabaseLocker and
     * therefore a new worker thread.
     */
    protected DatabaseHelper(SQLiteOpenHelper database, DatabaseLocker locker) {
        this.db = database;
        this.locker = locker;
    }

    /**
     * write picks getWritableDatabase, which may create or upgrade the file; reads use
     * getReadableDatabase.
     */
    public SQLiteDatabase getDatabase(boolean write) {
        if (write) {
            return db.getWritableDatabase();
        } else {
            return db.getReadableDatabase();
        }
    }

    /**
     * The readable database is opened on the calling thread; only the query and fill step may move
     * to the locker thread.
     */
    public <T> T getCursor(final String selectQuery, final String[] args, final CursorFill<T> fill) {
        SQLiteDatabase db = getDatabase(false);
        return getCursor(db, selectQuery, args, fill);
    }

    public <T, U> T getCursor(final String selectQuery, final String[] args, final CursorFillWithAttr<T, U> fill, final U obj) {
        SQLiteDatabase db = getDatabase(false);
        return getCursor(db, selectQuery, args, fill, obj);
    }

    /**
     * SQLiteDatabase.insert reports a failed insert by returning -1 rather than throwing, so only
     * other runtime errors reach the rethrow below.
     */
    public long insert(final String table, final String nullColumnHack, final ContentValues values) {
        // Captured once so that the notify in run and the choice of thread below use the same
        // mode.
        final boolean transactional = isInTransaction();
        RunnableWithResult<Long> r = new RunnableWithResult<Long>() {
            Long result;
            RuntimeException exception;

            @Override
            public void run() {
                try {
                    SQLiteDatabase db = getDatabase(true);
                    result = db.insert(table, nullColumnHack, values);
                } catch(RuntimeException ex) {
                    Log.e(TAG, ex.toString());
                    exception = ex;
                } finally {
                    // Only the locker path has a caller blocked in wait on this runnable's
                    // monitor, and this notify wakes it; on the direct path nobody waits.
                    if (transactional) {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            }

            @Override
            public Long getResult() { return result; }

            @Override
            public RuntimeException getException() { return exception; }
        };

        // While a transaction opened by beginTransaction is active, work goes to the locker
        // thread, because an Android SQLiteDatabase transaction is bound to the thread that began
        // it.
        if (transactional) {
            locker.runInLockedThread(r);
        } else {
            r.run();
        }

        // An exception caught on either thread is stored and rethrown here on the caller's thread,
        // so failures surface the same way in both modes.
        if (r.getException() != null) {
            throw r.getException();
        }

        return r.getResult();
    }

    /**
     * Returns the number of rows changed, as reported by SQLiteDatabase.update.
     */
    public int update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {
        final boolean transactional = isInTransaction();
        RunnableWithResult<Integer> r = new RunnableWithResult<Integer>() {
            Integer result;

            RuntimeException exception;

            @Override
            public void run() {
                try {
                    SQLiteDatabase db = getDatabase(true);
                    result = db.update(table, values, whereClause, whereArgs);
                } catch(RuntimeException ex) {
                    Log.e(TAG, ex.toString());
                    exception = ex;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                } finally {
                    if (transactional) {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            }

            @Override
            public Integer getResult() { return result; }

            @Override
            public RuntimeException getException() { return exception; }
        };

        if (transactional) {
            locker.runInLockedThread(r);
        } else {
            r.run();
        }

        if (r.getException() != null) {
            throw r.getException();
        }

        // result stays null only when run never assigned it and stored no exception; that case is
        // logged.
        if (r.getResult() == null) {
            Log.e(TAG, "Assert failed");
        }

        return r.getResult();
    }

    /**
     * Returns the count of deleted rows; per SQLiteDatabase.delete, a null whereClause removes
     * every row.
     */
    public int delete(final String table, final String whereClause, final String[] whereArgs) {
        final boolean transactional = isInTransaction();
        RunnableWithResult<Integer> r = new RunnableWithResult<Integer>() {
            Integer result;
            RuntimeException exception;

            @Override
            public void run() {
                try {
                    SQLiteDatabase db = getDatabase(true);
                    result = db.delete(table, whereClause, whereArgs);
                } catch(RuntimeException ex) {
                    Log.e(TAG, ex.toString());
                    exception = ex;
                } finally {
                    if (transactional) {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            }

            @Override
            public Integer getResult() { return result; }

            @Override
            public RuntimeException getException() { return exception; }
        };

        if (transactional) {
            locker.runInLockedThread(r);
        } else {
            r.run();
        }

        if (r.getException() != null) {
            throw r.getException();
        }

        return r.getResult();
    }

    /**
     * Runs one statement that has no result; the Void result field is never assigned and exists
     * only to satisfy RunnableWithResult.
     */
    public void execSQL(final String query) {

        final boolean transactional = isInTransaction();
        RunnableWithResult<Void> r = new RunnableWithResult<Void>() {
            Void result;
            RuntimeException exception;

            @Override
            public Void getResult() {return result; }

            @Override
            public RuntimeException getException() { return exception; }

            @Override
            public void run() {
                try {
                    SQLiteDatabase db = getDatabase(true);
                    db.execSQL(query);
                } catch(RuntimeException ex) {
                    Log.e(TAG, ex.toString());
                    exception = ex;
                } finally {
                    if (transactional) {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            }
        };

        if (transactional) {
            locker.runInLockedThread(r);
        } else {
            r.run();
        }

        if (r.getException() != null) {
            throw r.getException();
        }

    }

    /**
     * Follows the same flow as insert, but SQLiteDatabase.insertOrThrow raises SQLException on a
     * failed insert instead of returning -1, and the error is rethrown without being logged.
     */
    public long insertOrThrow(final String table, final String nullColumnHack, final ContentValues values) throws RuntimeException {
        final boolean transactional = isInTransaction();
        RunnableWithResult<Long> r = new RunnableWithResult<Long>() {
            Long result;
            RuntimeException exception;

            @Override
            public void run() {
                try {
                    SQLiteDatabase db = getDatabase(true);
                    result = db.insertOrThrow(table, nullColumnHack, values);
                } catch(RuntimeException ex) {
                    exception = ex;
                } finally {
                    if (transactional) {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            }

            @Override
            public Long getResult() { return result; }

            @Override
            public RuntimeException getException() { return exception; }
        };

        if (transactional) {
            locker.runInLockedThread(r);
        } else {
            r.run();
        }

        if (r.getException() != null) {
            throw r.getException();
        }

        return r.getResult();
    }

    /**
     * Turns an open cursor into a result; it runs inside the query runnable, possibly on the
     * locker thread, and must not keep the cursor, because the cursor is closed right afterwards.
     */
    public interface CursorFill<T> {
        T FillByCursor(Cursor cursor);
    }

    /**
     * Same as CursorFill, with one caller-supplied argument passed through unchanged.
     */
    public interface CursorFillWithAttr<T, U> {
        T FillByCursor(Cursor cursor, U obj);
    }

    /**
     * Variant with four pass-through arguments, used by the getCursor overload that opens the
     * database itself.
     */
    public interface CursorFillWithAttr4<T, U, V, W, X> {
        T FillByCursor(Cursor cursor, U obj1, V obj2, W obj3, X obj4);
    }

    /**
     * Core query path: the caller supplies the database, the query and fill run on the chosen
     * thread, and the cursor is closed before the result is handed back.
     */
    public <T> T getCursor(final SQLiteDatabase db, final String selectQuery, final String[] args, final CursorFill<T> fill) {
        final boolean transactional = isInTransaction();
        RunnableWithResult<T> r = new RunnableWithResult<T>() {
            T result;
            RuntimeException exception;

            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(selectQuery, args);
                    result = fill.FillByCursor(cursor);
                }
                catch (RuntimeException ex) {
                    Log.e(TAG, ex.toString());
                    exception = ex;
                }
                finally {
                    // rawQuery can throw before assigning, which leaves cursor null; isClosed
                    // guards against fill having already closed it.
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (transactional) {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            }

            @Override
            public T getResult() { return result; }

            @Override
            public RuntimeException getException() { return exception; }
        };

        // Uses the same dispatch as insert: the locker thread during a helper transaction, the
        // caller's thread otherwise.
        if (transactional) {
            locker.runInLockedThread(r);
        } else {
            r.run();
        }

        if (r.getException() != null) {
            throw r.getException();
        }

        return r.getResult();
    }

    /**
     * Same as the overload above, but obj is passed to the fill callback.
     */
    public <T, U> T getCursor(final SQLiteDatabase db, final String selectQuery, final String[] args, final CursorFillWithAttr<T, U> fill, final U obj) {
        final boolean transactional = isInTransaction();
        RunnableWithResult<T> r = new RunnableWithResult<T>() {
            T result;
            RuntimeException exception;

            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    cursor = db.rawQuery(selectQuery, args);
                    result = fill.FillByCursor(cursor, obj);
                } catch (RuntimeException ex) {
                    Log.e(TAG, ex.toString());
                    exception = ex;
                }
                finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (transactional) {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            }

            @Override
            public T getResult() { return result; }

            @Override
            public RuntimeException getException() { return exception; }
        };

        if (transactional) {
            locker.runInLockedThread(r);
        } else {
            r.run();
        }

        if (r.getException() != null) {
            throw r.getException();
        }

        return r.getResult();
    }

    /**
     * Takes no SQLiteDatabase parameter; the four objects reach fill untouched.
     */
    public <T, U, V, W, X> T getCursor(final String selectQuery, final String[] args, final CursorFillWithAttr4<T, U, V, W, X> fill,
                                       final U obj1, final V obj2, final W obj3, final X obj4) {
        final boolean transactional = isInTransaction();
        RunnableWithResult<T> r = new RunnableWithResult<T>() {
            T result;
            RuntimeException exception;

            @Override
            public void run() {
                Cursor cursor = null;
                try {
                    // This overload opens the readable database on whichever thread runs the work.
                    // The cursor is closed in finally, even when fill throws.
                    SQLiteDatabase db = getDatabase(false);
                    cursor = db.rawQuery(selectQuery, args);
                    result = fill.FillByCursor(cursor, obj1, obj2, obj3, obj4);
                }  catch (RuntimeException ex) {
                    Log.e(TAG, ex.toString());
                    exception = ex;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                    if (transactional) {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            }

            @Override
            public T getResult() { return result; }

            @Override
            public RuntimeException getException() { return exception; }
        };

        if (transactional) {
            locker.runInLockedThread(r);
        } else {
            r.run();
        }

        if (r.getException() != null) {
            throw r.getException();
        }

        return r.getResult();
    }

    /**
     * Factory called only when no helper is cached for a file name, so while that entry exists its
     * SQLiteOpenHelper is created once.
     */
    public interface IDatabaseHelperRegister {
        SQLiteOpenHelper getNewDatabase();
    }

    /**
     * Returns the cached helper for fileName, or builds one from r and caches it; if nothing is
     * cached and r is null, it returns null. Holding the map's lock across the get and the put
     * stops two threads from creating two helpers for the same file.
     */
    public static DatabaseHelper getDatabaseHelper(String fileName, IDatabaseHelperRegister r) {
        synchronized (helpers) {
            DatabaseHelper helper = null;
            if (helpers.get(fileName) != null) {
                helper = helpers.get(fileName);
            } else {
                if (r != null) {
                    SQLiteOpenHelper db = r.getNewDatabase();
                    helper = new DatabaseHelper(db, new DatabaseLocker());
                    helpers.put(fileName, helper);
                }
            }
            return helper;
        }
    }

    public static abstract class TransactionBody<T> {
        public abstract <T> T execute();
    }

    /**
     * Runs transactionBody inside a transaction on the calling thread, not through the locker. If
     * the database is already in a transaction, the body joins it, and this method neither commits
     * nor ends it. Otherwise it begins one, marks it successful only after execute returns
     * normally, and ends it in finally. Example: execute throws, setTransactionSuccessful is
     * skipped, and endTransaction rolls the changes back while the exception propagates.
     */
    public <T> T executeInTransaction(boolean write, TransactionBody<T> transactionBody) {
        T result = null;

        // This is only logged; the call still proceeds.
        if (this.isInTransaction()) {
            Log.e(TAG, "DatabaseHelper.executeInTransaction - already in transaction");
        }

        // Records whether this call began the transaction, so that only the caller which began it
        // also ends it.
        boolean startTransaction = false;
        SQLiteDatabase db = getDatabase(write);
        try {
            if (!db.inTransaction()) {
                db.beginTransaction();
                startTransaction = true;
            }
            result = transactionBody.execute();
            if (db.inTransaction() && startTransaction) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (db.inTransaction() && startTransaction) {
                db.endTransaction();
            }
        }
        return result;
    }

    public static void release(String fileName) {
        helpers.remove(fileName);
    }

    /**
     * Opens a non-exclusive transaction on the locker thread and sets inTransaction; until
     * commitTransaction or revertTransaction, this helper's operations run on that thread. Does
     * nothing if the flag is already set.
     */
    public void beginTransaction(final boolean write) {
        if (!isInTransaction()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        SQLiteDatabase db = getDatabase(write);
                        if (!db.inTransaction()) {
                            // The flag is set only after the begin succeeds; if the locker thread
                            // is already inside a transaction, the flag stays false.
                            db.beginTransactionNonExclusive();
                            inTransaction = true;
                        }
                    } finally {
                        // notify sits in finally so that the caller waiting in DatabaseLocker
                        // wakes even if opening the database or beginning the transaction throws.
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            };
            locker.runInLockedThread(r);
        }
    }

    /**
     * Marks the locker thread's transaction successful and ends it, which commits, then clears the
     * flag; skipped when no transaction is flagged.
     */
    public void commitTransaction(final boolean write) {
        if (isInTransaction()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        SQLiteDatabase db = getDatabase(write);
                        if (db.inTransaction()) {
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            inTransaction = false;
                        }
                    } finally {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            };
            locker.runInLockedThread(r);
        }
    }

    /**
     * Ends the transaction without marking it successful, so every change made since
     * beginTransaction is rolled back.
     */
    public void revertTransaction(final boolean write) {
        if (isInTransaction()) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        SQLiteDatabase db = getDatabase(write);
                        if (db.inTransaction()) {
                            db.endTransaction();
                            inTransaction = false;
                        }
                    } finally {
                        synchronized(this) {
                            notify();
                        }
                    }
                }
            };
            locker.runInLockedThread(r);
        }
    }

	/**
	 * The registry key is the name from MainDatabase's DatabaseNameAnnotation, and the
	 * MainDatabase is built with the context stored by setContext.
	 */
	public static synchronized DatabaseHelper getMainDatabaseHelper() {
        return getDatabaseHelper(MainDatabase.class.getAnnotation(DatabaseNameAnnotation.class).name(), new IDatabaseHelperRegister() {
            @Override
            public SQLiteOpenHelper getNewDatabase() {
                return new MainDatabase(getContext());
            }
        });
    }

    /**
     * cacheName is both the registry key and the database file name, which lets
     * LayerCacheDatabase.close remove the same entry.
     */
    public static synchronized DatabaseHelper getLayerCacheDatabaseHelper(final String cacheName) {
        return getDatabaseHelper(cacheName, new IDatabaseHelperRegister() {
            @Override
            public SQLiteOpenHelper getNewDatabase() {
                return new LayerCacheDatabase(cacheName, getContext());
            }
        });
    }

    /**
     * Keeps its outcome in fields so the caller can read them after the locker thread finishes;
     * the notify and wait on the runnable's monitor make those writes visible to the caller.
     */
    private interface RunnableWithResult<T> extends Runnable {
        T getResult();
        RuntimeException getException();
    }

    private static void closeAllHelpers() {
        synchronized (helpers) {
            if (!helpers.isEmpty()) {
                Log.w("DatabaseHelper", "Closing all DB Helpers");
                // Iterates over a copy, because closing a LayerCacheDatabase calls release, which
                // removes its entry from helpers while the loop runs.
                for (DatabaseHelper helper : new ArrayList<>(helpers.values())) {
                    try {
                        // A failure closing one connection is logged so that the remaining
                        // connections still get closed.
                        helper.db.close();
                    } catch (Exception e) {
                        Log.w("DatabaseHelper", "Error while closing DB connection.", e);
                    }
                }
                helpers.clear();
            }
        }
    }
}
