/*
 * Wraps an Android SQLiteOpenHelper with insert, update, delete, raw SQL and query-to-object
 * calls, and caches one wrapper per file name in a shared map. Each operation is packaged as a
 * runnable that records its own result or RuntimeException. While a manual transaction is open,
 * the runnable goes to the helper's DatabaseLocker, which runs it on one dedicated thread and
 * blocks the caller until it notifies; otherwise it runs directly on the calling thread. Any
 * captured exception is then rethrown to the caller. The inTransaction flag set by
 * beginTransaction, commitTransaction and revertTransaction decides where every later operation
 * runs.
 */
package com.briritia.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briritia.utils.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DatabaseHelper {

	private static String TAG = "DatabaseHelper";
	protected SQLiteOpenHelper db;
	protected DatabaseLocker locker;
	/**
	 * Set and cleared only inside runnables on the locker's thread; each operation reads it once
	 * at its start to choose between running inline and running on that thread.
	 */
	protected boolean inTransaction;
	protected static Context context;
	/**
	 * Helpers keyed by database file name; getDatabaseHelper also locks the map so its check and
	 * put happen as one step.
	 */
	protected static Map<String, DatabaseHelper> helpers = Collections.synchronizedMap(new HashMap<String, DatabaseHelper>());

	public SQLiteOpenHelper getDB() {
		return db;
	}
	public boolean isInTransaction() {
		return inTransaction;
	}
	public DatabaseLocker getLocker() {
		return locker;
	}

	public static void setContext(Context context) {
		// Keeps the application context rather than the given one, so the static field does not
		// hold on to a shorter-lived context such as an activity.
		DatabaseHelper.context = context.getApplicationContext();
	}

	public static Context getContext() {
		return DatabaseHelper.context;
	}

	protected DatabaseHelper(SQLiteOpenHelper database, DatabaseLocker locker) {
		this.db = database;
		this.locker = locker;
	}

	public SQLiteDatabase getDatabase(boolean write) {
		if (write) {
			return db.getWritableDatabase();
		}
		else {
			return db.getReadableDatabase();
		}
	}

	public <T> T getCursor(final String selectQuery, final String[] args, final CursorFill<T> fill) {
		SQLiteDatabase db = getDatabase(false);
		return getCursor(db, selectQuery, args, fill);
	}

	public <T, U> T getCursor(final String selectQuery, final String[] args, final CursorFillWithAttr<T, U> fill, final U obj) {
		SQLiteDatabase db = getDatabase(false);
		return getCursor(db, selectQuery, args, fill, obj);
	}

	/**
	 * Returns the row id from SQLiteDatabase.insert, which reports failure as -1 rather than
	 * throwing; RuntimeExceptions that do escape are logged and rethrown on the caller's thread.
	 */
	public long insert(final String table, final String nullColumnHack, final ContentValues values) {
		// Captured once: the same value picks the executor below and tells the runnable whether a
		// caller is waiting for its notify.
		final boolean transactional = isInTransaction();
		RunnableWithResult<Long> r = new RunnableWithResult<Long>() {
			RuntimeException exception;
			Long result;
			@Override
			public void run() {
				try {
					result = getDatabase(true).insert(table, nullColumnHack, values);
				}
				catch (RuntimeException ex) {
					Log.e(TAG, ex.toString());
					exception = ex;
				}
				// Only a locker caller waits on this object, and it holds this monitor from
				// posting until it enters wait, so this notify cannot arrive before the wait.
				if (transactional) {
					synchronized (this) {
						this.notify();
					}
				}
			}
			@Override
			public Long getResult() {
				return result;
			}
			@Override
			public RuntimeException getException() {
				return exception;
			}
		};
		// Inside a manual transaction the write must run on the locker thread, because Android
		// binds a transaction to the thread that began it; runInLockedThread returns only after
		// the runnable notifies.
		if (transactional) {
			locker.runInLockedThread(r);
		}
		else {
			r.run();
		}

		// The exception was caught wherever the runnable ran, possibly on the lock thread;
		// rethrowing here delivers it to the caller.
		if (r.getException() != null)
			throw r.getException();
		return r.getResult();
	}

	public int update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {
		final boolean transactional = isInTransaction();
		RunnableWithResult<Integer> r = new RunnableWithResult<Integer>() {
			RuntimeException exception;
			Integer result;
			@Override
			public void run() {
				try {
					result = getDatabase(true).update(table, values, whereClause, whereArgs);
				}
				catch (RuntimeException ex) {
					Log.e(TAG, ex.toString());
					exception = ex;
				}
				catch (Exception e){
					Log.e(TAG, e.toString());
				}
				if (transactional) {
					synchronized (this) {
						this.notify();
					}
				}
			}
			@Override
			public Integer getResult() {
				return result;
			}
			@Override
			public RuntimeException getException() {
				return exception;
			}
		};
		if (transactional) {
			locker.runInLockedThread(r);
		}
		else {
			r.run();
		}

		if (r.getException() != null)
			throw r.getException();
		if (r.getResult() == null)
			Log.e(TAG, "Assert failed");
		return r.getResult();
	}

	public int delete(final String table, final String whereClause, final String[] whereArgs) {
		final boolean transactional = isInTransaction();
		RunnableWithResult<Integer> r = new RunnableWithResult<Integer>() {
			RuntimeException exception;
			Integer result;
			@Override
			public void run() {
				try {
					result = getDatabase(true).delete(table, whereClause, whereArgs);
				}
				catch (RuntimeException ex) {
					Log.e(TAG, ex.toString());
					exception = ex;
				}
				finally {
					// In finally, so a waiting caller is released even when a throwable other than
					// a RuntimeException escapes the catch.
					if (transactional) {
						synchronized (this) {
							this.notify();
						}
					}
				}
			}
			@Override
			public Integer getResult() {
				return result;
			}
			@Override
			public RuntimeException getException() {
				return exception;
			}
		};
		if (transactional) {
			locker.runInLockedThread(r);
		}
		else {
			r.run();
		}

		if (r.getException() != null)
			throw r.getException();
		return r.getResult();
	}

	/**
	 * Runs a statement with no result; the Void field only fits the RunnableWithResult shape and
	 * is never assigned.
	 */
	public void execSQL(final String query) {
		final boolean transactional = isInTransaction();
		RunnableWithResult<Void> r = new RunnableWithResult<Void>() {
			RuntimeException exception;
			Void result;
			@Override
			public Void getResult() {
				return result;
			}

			@Override
			public RuntimeException getException() {
				return exception;
			}

			@Override
			public void run() {
				try {
					getDatabase(true).execSQL(query);
				}
				catch (RuntimeException ex) {
					Log.e(TAG, ex.toString());
					exception = ex;
				}
				finally {
					if (transactional) {
						synchronized (this) {
							this.notify();
						}
					}
				}
			}
		};
		if (transactional) {
			locker.runInLockedThread(r);
		}
		else {
			r.run();
		}

		if (r.getException() != null)
			throw r.getException();
	}

	/**
	 * Same routing as insert, but a failed insert arrives as an exception instead of -1, and that
	 * exception is rethrown without being logged.
	 */
	public long insertOrThrow(final String table, final String nullColumnHack, final ContentValues values) throws RuntimeException {
		final boolean transactional = isInTransaction();
		RunnableWithResult<Long> r = new RunnableWithResult<Long>() {
			RuntimeException exception;
			Long result;
			@Override
			public void run() {
				try {
					result = getDatabase(true).insertOrThrow(table, nullColumnHack, values);
				}
				catch (RuntimeException ex) {
					exception = ex;
				}
				finally {
					if (transactional) {
						synchronized (this) {
							this.notify();
						}
					}
				}
			}
			@Override
			public Long getResult() {
				return result;
			}
			@Override
			public RuntimeException getException() {
				return exception;
			}
		};
		if (transactional) {
			locker.runInLockedThread(r);
		}
		else {
			r.run();
		}

		if (r.getException() != null)
			throw r.getException();
		return r.getResult();
	}

	/**
	 * Runs the raw query on the given database and lets fill turn the cursor into a result, then
	 * closes the cursor in finally; fill must copy what it needs and must not return or keep the
	 * cursor.
	 */
	public <T> T getCursor(final SQLiteDatabase db, final String selectQuery, final String[] args, final CursorFill<T> fill) {
		final boolean transactional = isInTransaction();
		RunnableWithResult<T> r = new RunnableWithResult<T>() {
			RuntimeException exception;
			T result;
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
					if (cursor != null && !cursor.isClosed())
						cursor.close();
					if (transactional) {
						synchronized (this) {
							this.notify();
						}
					}
				}
			}
			@Override
			public T getResult() {
				return result;
			}
			@Override
			public RuntimeException getException() {
				return exception;
			}
		};
		if (transactional) {
			locker.runInLockedThread(r);
		}
		else {
			r.run();
		}
		if (r.getException() != null)
			throw r.getException();
		return r.getResult();
	}

	public <T, U> T getCursor(final SQLiteDatabase db, final String selectQuery, final String[] args, final CursorFillWithAttr<T, U> fill, final U obj) {
		final boolean transactional = isInTransaction();
		RunnableWithResult<T> r = new RunnableWithResult<T>() {
			RuntimeException exception;
			T result;
			@Override
			public void run() {
				Cursor cursor = null;
				try {
					cursor = db.rawQuery(selectQuery, args);
					result = fill.FillByCursor(cursor, obj);
				}
				catch (RuntimeException ex) {
					Log.e(TAG, ex.toString());
					exception = ex;
				}
				finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
					if (transactional) {
						synchronized (this) {
							this.notify();
						}
					}
				}
			}
			@Override
			public T getResult() {
				return result;
			}
			@Override
			public RuntimeException getException() {
				return exception;
			}
		};
		if (transactional) {
			locker.runInLockedThread(r);
		}
		else {
			r.run();
		}
		if (r.getException() != null)
			throw r.getException();
		return r.getResult();
	}

	/**
	 * Unlike the other query overloads, this one opens the readable database inside the runnable,
	 * so on the transactional path that happens on the lock thread.
	 */
	public <T, U, V, W, X> T getCursor(final String selectQuery, final String[] args, final CursorFillWithAttr4<T, U, V, W, X> fill, final U obj, final V obj2, final W obj3, final X obj4) {
		final boolean transactional = isInTransaction();
		RunnableWithResult<T> r = new RunnableWithResult<T>() {
			RuntimeException exception;
			T result;
			@Override
			public void run() {
				Cursor cursor = null;
				try {
					SQLiteDatabase db = getDatabase(false);
					cursor = db.rawQuery(selectQuery, args);
					result = fill.FillByCursor(cursor, obj, obj2, obj3, obj4);
				}
				catch (RuntimeException ex) {
					Log.e(TAG, ex.toString());
					exception = ex;
				}
				finally {
					if (cursor != null && !cursor.isClosed())
						cursor.close();
					if (transactional) {
						synchronized (this) {
							this.notify();
						}
					}
				}
			}
			@Override
			public T getResult() {
				return result;
			}
			@Override
			public RuntimeException getException() {
				return exception;
			}
		};
		if (transactional) {
			locker.runInLockedThread(r);
		}
		else {
			r.run();
		}
		if (r.getException() != null)
			throw r.getException();
		return r.getResult();
	}

	/**
	 * Returns the cached helper for fileName, or builds one from register with its own
	 * DatabaseLocker, and so its own thread, and caches it. With no cached entry and a null
	 * register it returns null. Example: a first call with a register creates and stores the
	 * helper; a later call with the same name and a null register gets that same instance.
	 */
	public static DatabaseHelper getDatabaseHelper(String fileName, IDatabaseHelperRegister register) {
		synchronized (helpers) {
			DatabaseHelper helper = null;
			if (helpers.get(fileName) != null) {
				helper = helpers.get(fileName);
			}
			else if (register != null) {
				SQLiteOpenHelper database = register.getNewDatabase();
				helper = new DatabaseHelper(database, new DatabaseLocker());
				helpers.put(fileName, helper);
			}
			return helper;
		}
	}

	/**
	 * Runs the body on the calling thread and joins an existing transaction if there is one.
	 * Example: an outer call begins a transaction; a nested call sees inTransaction() true, so it
	 * neither begins nor ends, and only the outer call marks success and ends. If the body throws,
	 * the finally ends without success, rolling back, and the exception propagates.
	 */
	public <T> T executeInTransaction(boolean write,
	                        final TransactionBody<T> transactionBody) {
		T result = null;
		SQLiteDatabase db = getDatabase(write);
		boolean startedTransaction = false;
		try {
			if (!db.inTransaction()) {
				db.beginTransaction();
				startedTransaction = true;
			}
			result = transactionBody.execute();
			if (db.inTransaction() && startedTransaction) {
				db.setTransactionSuccessful();
			}
		} finally {
			if (db.inTransaction() && startedTransaction) {
				db.endTransaction();
			}
		}
		return result;
	}

	/**
	 * Removes only the cache entry, so the next getDatabaseHelper call for this name needs a
	 * register to build a new helper.
	 */
	public static void release(String fileName) {
		helpers.remove(fileName);
	}

	public static abstract class TransactionBody<T> {
		public abstract <T> T execute();
	}

	/**
	 * Supplies the open helper when getDatabaseHelper finds no cached helper for a file name.
	 */
	public interface IDatabaseHelperRegister {
		SQLiteOpenHelper getNewDatabase();
	}

	/**
	 * Turns an open cursor into a result; the cursor is closed as soon as this returns.
	 */
	public interface CursorFill<T> {
		T FillByCursor(Cursor cursor);
	}

	public interface CursorFillWithAttr<T, U> {
		T FillByCursor(Cursor cursor, U attr);
	}

	public interface CursorFillWithAttr4<T, U, V, W, X> {
		T FillByCursor(Cursor cursor, U attr, V attr2, W attr3, X attr4);
	}


	/**
	 * Keeps its outcome in fields so the waiting thread can read it after the run, whichever
	 * thread did the work.
	 */
	private interface RunnableWithResult<T> extends Runnable {
		T getResult();
		RuntimeException getException();
	}

	/**
	 * Does nothing if the flag is already set, so nested begins are not counted and one commit or
	 * revert ends them all.
	 */
	public void beginTransaction(final boolean write) {
		if (!isInTransaction()) {
			Runnable r = new Runnable() {
				public void run() {
					try {
						final SQLiteDatabase database = getDatabase(write);
						if (!database.inTransaction()) {
							database.beginTransactionNonExclusive();
							inTransaction = true;
						}
					} finally {
						// Notify in finally so runInLockedThread returns even when opening the
						// database or beginning the transaction fails.
						synchronized (this) {
							this.notify();
						}
					}
				}
			};
			locker.runInLockedThread(r);
		}
	}

	/**
	 * Marks the lock thread's transaction successful and ends it, which commits, then clears the
	 * flag so later operations run inline again.
	 */
	public void commitTransaction(final boolean write) {
		if (isInTransaction()) {
			Runnable r = new Runnable() {
				public void run() {
					try {
						final SQLiteDatabase database = getDatabase(write);
						if (database.inTransaction()) {
							database.setTransactionSuccessful();
							database.endTransaction();
							inTransaction = false;
						}
					} finally {
						synchronized (this) {
							this.notify();
						}
					}
				}
			};
			locker.runInLockedThread(r);
		}
	}

	/**
	 * Ends without marking success, which rolls back every change made through the lock thread
	 * since beginTransaction.
	 */
	public void revertTransaction(final boolean write) {
		if (isInTransaction()) {
			Runnable r = new Runnable() {
				public void run() {
					try {
					final SQLiteDatabase database = getDatabase(write);
					if (database.inTransaction()) {
						database.endTransaction();
						inTransaction = false;
					}
					} finally {
						synchronized (this) {
							this.notify();
						}
					}
				}
			};
			locker.runInLockedThread(r);
		}
	}
}
