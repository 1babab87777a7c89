/*
 * Holds bookkeeping for a periodic sync: last try and success times, retry and period gaps (15 s
 * and 3,600,000 ms by default), counters, and an in-progress flag. save and restore persist the
 * type and both gaps always, and the last times and success and failure counts only when syncType
 * is 3 or more. syncCount, syncing and throttle are never persisted.
 */
package com.ws.utils;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SyncStamps implements ISaveRestore {
	public long lastTryTime = 0;
	public long lastSuccessTime = 0;
	public long tryGapMs = 15*1000;
	public long perGapMs = 60*60*1000;
	public int syncType = 0;
	public int syncSuccessTimes = 0, syncFailedTimes = 0, syncCount = 0;
	public AtomicBoolean syncing = new AtomicBoolean(false);
	Util.Throttle throttle = new Util.Throttle(15*60*1000);

	@Override
	public void save(Map map) {
		ISRUtil.saveInteger(syncType, "syncType", map);
		ISRUtil.saveLong(tryGapMs, "tryGap", map);
		ISRUtil.saveLong(perGapMs, "perGapValue", map);
		
		if(syncType >= 3){
			ISRUtil.saveLong(lastTryTime, "lastTry", map);
			ISRUtil.saveLong(lastSuccessTime, "lastSucc", map);
			ISRUtil.saveInteger(syncSuccessTimes, "syncSuccTimes", map);
			ISRUtil.saveInteger(syncFailedTimes, "syncFailedTimes", map);
		}
	}

	@Override
	public Object restore(Map map) {
		syncType = ISRUtil.restoreInteger(syncType, "syncType", map);
		tryGapMs = ISRUtil.restoreLong(tryGapMs, "tryGap", map);
		perGapMs = ISRUtil.restoreLong(perGapMs, "perGapValue", map);
		
		// syncType is restored first so this test uses the saved type; a map saved with a lower
		// type lacks these keys and the current values are kept.
		if(syncType >= 3){
			lastTryTime = ISRUtil.restoreLong(lastTryTime, "lastTry", map);
			lastSuccessTime = ISRUtil.restoreLong(lastSuccessTime, "lastSucc", map);
			syncSuccessTimes = ISRUtil.restoreInteger(syncSuccessTimes, "syncSuccTimes", map);
			syncFailedTimes = ISRUtil.restoreInteger(syncFailedTimes, "syncFailedTimes", map);
		}
		
		return this;
	}
}
