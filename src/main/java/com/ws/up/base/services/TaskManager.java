package com.ws.up.base.services;

import android.util.Log;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.comm.LeConnection;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.CoreData;
import com.ws.up.frame.UniId;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.TaskPool;
import com.ws.utils.Util;

import java.util.List;
import java.util.Map;

/**
 * Task Manager used to schedule and run periodic tasks.
 * 
 * <li>On start(), the device scan task and the batch task are scheduled and phone state listening is set up.<br/>
 * <li>On stop(), phone state listening is turned off and both tasks are cancelled.<br/>
 * <li>The do not disturb detector is saved and restored.<br/>
 * <li>Each batch task runs only when its throttle is due.<br/>
 */
public final class TaskManager implements ISaveRestore {
	
	/* package */final static String tag = TaskManager.class.getSimpleName();
	
	/**
	 * Index i of taskRunnables, taskTimers and taskRunning belongs to one task. The constructor
	 * checks the lengths, and TaskBatchRunnable loops over 8.
	 */
	private static final int MAX_TASK_TYPE = 8;
	
	private static final Runnable[] taskRunnables = { new AppUpdateTask(),
		new NoOpTask1(), new NoOpTask2(), new NoOpTask3(), new ConnectionCheckTask(), new NoOpTask4(), new NoOpTask5(), new ConnectionCleanupTask() };
	
	/**
	 * These are static, so the throttles are shared by all TaskManager instances.
	 */
	private static final Util.Throttle[] taskTimers = { new Util.Throttle(180000L), // 3mins for app update
		new Util.Throttle(180000L),// 3mins for NoOpTask1
		new Util.Throttle(180000L),// 3mins for NoOpTask2
		new Util.Throttle(180000L),// 3mins for NoOpTask3
		new Util.Throttle(180000L),// 3mins for connection checker
		new Util.Throttle(180000L),// 3mins for NoOpTask4
		new Util.Throttle(30000L),// 30 secs for NoOpTask5
		new Util.Throttle(60000L) };// 1 min for connection cleanup
	
	static AppUpdater updater = new AppUpdater(false);
	
	private boolean[] taskRunning = { false,
		false,
		false,
		false,
		false,
		false,
		false,
		false };
	
	CoreData coreData = null;
	
	public DoNotDisturbDetector doNotDisturb = new DoNotDisturbDetector(SysConfig.vibrateOnAlert);
	
	/**
	 * This must come after doNotDisturb: field initializers run in order, and this constructor
	 * stores the detector in a static field.
	 */
	public PhoneStateDetector phoneStateDetector = new PhoneStateDetector(doNotDisturb);
	
	private final Runnable scanTask;
	private final Runnable batchTask;
	
	public TaskManager(CoreData cd) {
		// Field initializers have already run here, so the phone state receivers are registered
		// even when cd is null.
		if (taskRunning.length < MAX_TASK_TYPE || MAX_TASK_TYPE != taskRunnables.length || MAX_TASK_TYPE != taskTimers.length)
			throw new Error("taskComp.length MUST == MAX_TASK_TYPE");
		scanTask = new DeviceScanTask(this);
		batchTask = new TaskBatchRunnable(this);
		if (cd == null)
			throw new IllegalArgumentException("TaskManager must init with a valid CoreData");
		else {
			coreData = cd;
		}
	}
	
	// called by ConnectionCleanupTask
	public static void cleanupConnections() {
		Log.i(tag, "Checking and disconnecting conns that should not connected.");
		List<CommChannel> busy = (List<CommChannel>)CoreData.getInstance().connManager.mapByState(4).get(4);
		for (CommChannel cc : busy) {
			UniId id = CoreData.getInstance().idManager.getIdByAddr(cc.getAddress());
			// Only LeConnection channels are disconnected, and only when their address has no id
			// or the id is outside the first group.
			if (cc instanceof LeConnection && (id == null || !CoreData.getFirstGroup().containsItem(id)))
				cc.disconnect();
		}
	}
	
	/**
	 * Posts the task at the given index if its throttle is due.
	 */
	boolean runTaskIfDue(int taskToRun) {
		// The task is posted to the queue rather than run inline, and the result is always true.
		if (taskTimers[taskToRun].tryAcquire())
			TaskPool.getQueue().post(taskRunnables[taskToRun]);
		return (true);
	}
	
	/**
	 * Marks the core data's config as up to date if it is not yet.
	 * 
	 * @return whether the config is up to date
	 */
	final boolean ensureDoNotDisturbEnabled() {
		if (!coreData.sysConfig.isUpToDate())
			coreData.sysConfig.setUpToDate(true);
		return (coreData.sysConfig.isUpToDate());
	}
	
	@Override
	public void save(Map out) {
		ISRUtil.saveSaveRestore(doNotDisturb, "doNotDisturb", out);
	}
	
	@Override
	public Object restore(Map in) {
		doNotDisturb = (DoNotDisturbDetector)ISRUtil.restoreSaveRestore(doNotDisturb, "doNotDisturb", in);
		// The enabled flag always comes from SysConfig, so the saved isOn value is replaced.
		doNotDisturb.setEnabled(SysConfig.vibrateOnAlert);
		return (this);
	}
	
	public void start() {
		TaskPool.getQueue().schedule(scanTask, 58000, 3000);
		TaskPool.getQueue().schedule(batchTask, 30000, 7000);
		phoneStateDetector.listenPhoneState(coreData.uiConfig.enableCallDetect);
		phoneStateDetector.setSmsReceiverEnabled(coreData.uiConfig.enableSmsDetect);
	}
	
	public void stop() {
		phoneStateDetector.listenPhoneState(false);
		phoneStateDetector.setSmsReceiverEnabled(false);
		TaskPool.getQueue().remove(scanTask);
		TaskPool.getQueue().remove(batchTask);
	}
	
}
