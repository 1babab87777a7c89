/*
 * Wakes the thread blocked in StandardSlave.performAct: onResult takes the shared lock, stores the
 * code in the shared holder and signals the condition.
 */
package com.ws.up.frame.devices.slaves;

import com.ws.utils.ByteUtil;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

class SyncCallback extends StandardSlave.ActResult
{
	final StandardSlave slave;
	final Lock lock;
	final ByteUtil.IntHolder result;
	final Condition condition;
	
	SyncCallback(StandardSlave slave, Lock lock, ByteUtil.IntHolder result, Condition condition)
	{
		this.slave=slave;
		this.lock=lock;
		this.result=result;
		this.condition=condition;
	}
	
	@Override
	public void onResult(int arg) {
		lock.lock();
		result.value=arg;
		condition.signal();
		lock.unlock();
	}
	
}//:~
