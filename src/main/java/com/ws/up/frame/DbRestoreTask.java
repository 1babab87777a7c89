/*
 * Runs for status 1. It restores the database, resets the stored archive and rethrows if that
 * fails, logs the native library check, then wires the service listeners and marks the SDK config
 * initialized, which status 2 needs before it reconnects.
 */
package com.ws.up.frame;

import android.util.Log;

import com.mediatek.elian.ElianNative;
import com.ws.sdk.SdkEntry;
import com.ws.up.config.DBManager;

/** 状态 1 的任务 */
class DbRestoreTask implements Runnable {
	final CoreData coreData;
	DbRestoreTask(CoreData core) {
		coreData = core;
	}
	
	@Override public void run() {
		// 1、数据库初始化
		try {
			coreData.dbManager.restore();
		}
		catch(Throwable ex) {
			Log.w(CoreData.LOG_TAG, "DBManager Restore() failed with: " + ex);
			
			// 恢复失败时重置本地存档
			new DBManager().reset();
			// Rethrowing stops setStatus before it records status 1, so the core keeps its
			// previous status.
			throw ex; // 继续向上抛出
		}
		
		if(!ElianNative.a()) {
			Log.e(CoreData.LOG_TAG, "boot, load elian native lib failed!");
		}
		else {
			Log.i(CoreData.LOG_TAG, "boot, load elian native lib succeed!");
		}
		
		// start the services
		coreData.startServices();
		SdkEntry.getConfig().initialized = true;
	}
}
