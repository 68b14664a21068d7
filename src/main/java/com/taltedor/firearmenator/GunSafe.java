/*
 * Loads SQLCipher's native libraries when the process starts, then initializes LockDatabase and
 * GunDatabase with the application, in that order.
 */
package com.taltedor.firearmenator;

import android.app.Application;

import net.sqlcipher.database.SQLiteDatabase;

import unnamed.GunDatabase;
import unnamed.LockDatabase;

public class GunSafe extends Application {

	protected void initializeLibraries() {
		SQLiteDatabase.loadLibs(this);
		LockDatabase.init(this);
		GunDatabase.init(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.initializeLibraries();
	}
}
