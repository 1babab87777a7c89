/*
 * Serves as the process-wide core: a lazily created singleton that owns the connection manager,
 * task manager, configs, ID, timer, group and database managers, and this phone's identity. A
 * status machine maps each status number from 0 to 7 to a task in statusTasks, and setStatus runs
 * the matching task before recording the new status. save and restore pass every owned component
 * to ISRUtil under fixed keys in one map. Static helpers keep an append-only error report file,
 * opened once and shared under fileLock, and upload it by HTTP POST, deleting it after a 200
 * response. A static initializer picks English or Chinese from the default locale.
 */
package com.ws.up.frame;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.ws.up.base.comm.CommChannel;
import com.ws.up.base.comm.GeneralConnManager;
import com.ws.up.base.packet.PacketHandler;
import com.ws.up.base.services.TaskManager;
import com.ws.up.config.DBManager;
import com.ws.up.config.SysConfig;
import com.ws.up.frame.devices.IdManager;
import com.ws.up.frame.devices.UserPhone;
import com.ws.up.frame.devices.slaves.TimerController;
import com.ws.up.frame.devices.slaves.TimerManager;
import com.ws.up.frame.group.Group;
import com.ws.up.frame.group.GroupCtrlItem;
import com.ws.up.frame.group.GroupManager;
import com.ws.up.ui.config.UIConfig;
import com.ws.utils.ISRUtil;
import com.ws.utils.ISaveRestore;
import com.ws.utils.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CoreData
implements ISaveRestore
{
	/**
	 * 日志TAG
	 */
	final static String LOG_TAG = CoreData.class.getSimpleName();
	
	/**
	 * 应用程序入口
	 */
	public static Application application = null;	
	public static Activity activity = null;
	/**
	 * 定时器逻辑
	 */
	public static TimerController timerController = new TimerController();
	
	/**
	 * ============================
	 * 语言类型
	 */
	/** 语言索引值 */
	private static final String[] LANGUAGES = {"EN", "CHS"};
	/**
	 * 0 means English and 1 Chinese; only setLanguage changes it, and only within the bounds of
	 * LANGUAGES. Every Chinese locale checked in the static block has the language code zh, so any
	 * zh default locale gives 1.
	 */
	private static int languageIndex = 0;
	
	/** <b>语言环境初始化</b> <br> */
	static {
		// 返回默认语言,语言:缩写
		final String lang = Locale.getDefault().getLanguage();
		
		// 中文语言环境
		if(lang.equals(Locale.CHINESE.getLanguage())		|| lang.equals(Locale.CHINA.getLanguage())
		|| lang.equals(Locale.SIMPLIFIED_CHINESE.getLanguage()) || lang.equals(Locale.TRADITIONAL_CHINESE.getLanguage())
		|| lang.equals(Locale.TAIWAN.getLanguage()))
			setLanguage(1);
		// 其他语言环境
		else
			setLanguage(0);
	}
	
	/**
	 * 设置语言变量<br>
	 * 当前有 0:英文 1:中文 <br>
	 * @param type 变量值
	 */
	public static void setLanguage(int type){
		// Out-of-range values are ignored, so setLanguage(2) leaves the current index as it was.
		if(type >=0 && type < LANGUAGES.length){
			languageIndex = type;
		}
	}
	
	/**  获取语言环境,0->英文,1->中文 <br> */
	public static int getLanguage2() {
		return CoreData.languageIndex;
	}
	/**
	 * End
	 * ======================
	 */
	
	/**
	 * 获取本机联网通信 <br>
	 */
	public final GeneralConnManager connManager = new GeneralConnManager();
	/**
	 * 这里连接基类只指向网络连接对象，是不允许修改的，所以这里就不再加锁了
	 */
	public final PacketHandler connBase = connManager;
	/**
	 * 获取任务管理<br>
	 */
	public final TaskManager taskManager = new TaskManager(this);
	
	// ================ CONFIG ====================== //
	
	/**
	 * 系统配置<br>
	 */
	public final SysConfig sysConfig = new SysConfig();
	public final UIConfig uiConfig = new UIConfig();
	
	// =============== IDENFITY ===================== //
	
	/**
	 * 获取设备ID管理：用户手机、组ID、分组主机等
	 */
	public final IdManager idManager = new IdManager();
	/**
	 * 定时器管理
	 */
	public final TimerManager timerManager = new TimerManager();
	
	/** 本地设备管理 */
	public final GroupManager groupManager = GroupManager.getInstance();
	
	/**
	 * 信息存储，主要是应用内的数据存储
	 */	
	public final DBManager dbManager = new DBManager();
	
	/** This phone */
	public final UserPhone userPhone = new UserPhone(UniId.create(0));
	
	/**
	 * Saved and restored under the key idKeysMap together with the other components.
	 */
	public final HashMap idKeysMap = new HashMap();
	
	/**
	 * Appends one framed report block to the shared report stream and returns that stream, which
	 * is null if it could not be opened; encoding and write errors are only logged.
	 */
	public static final FileOutputStream writeReport(String errMsg) {
		try {
			// Holding fileLock keeps blocks from concurrent callers from interleaving and excludes
			// the close-and-delete step in postErrorReports. The nested lock in openReportStream
			// is reentrant, so it does not block here.
			synchronized (fileLock) {
			// When opening fails the block is skipped and the method still returns, giving null.
			if(openReportStream() != null) {
				openReportStream().write("\r\n=======================================================\r\n".getBytes("UTF-8"));
				openReportStream().write("##### A new report: \r\n".getBytes("UTF-8"));
				openReportStream().write(errMsg.getBytes("UTF-8"));			
				openReportStream().write("\r\n##### End of the report\r\n".getBytes("UTF-8"));
				openReportStream().flush();
			}
			}
        }
        catch(UnsupportedEncodingException ee) {
            Log.e(LOG_TAG, "Save error report failed by unsupported encoding: " + ee.getLocalizedMessage());
        }
        catch(IOException ie) {
            Log.e(LOG_TAG, "Save error report failed by: " + ie.getLocalizedMessage());
        }
		
		return openReportStream();
	}
	
	/**
	 * Logs the throwable, formats its class, message and stack frames into one text and hands it
	 * to writeReport. Any failure on the way is caught and logged, so reporting never throws to
	 * the caller.
	 */
	public static final FileOutputStream pushErrorReport(Throwable e) {
        Log.e(LOG_TAG, "PushErrReport(e) push a exception(" + e.getClass() + "): " + e.getLocalizedMessage());
        e.printStackTrace();
        
        try {
	        StringBuilder stackInfo = new StringBuilder();        
	        stackInfo.append(e.getClass() + "\n" + e.getLocalizedMessage());
	        StackTraceElement[] etcs = e.getStackTrace();
	        for(StackTraceElement ee: etcs) {
	            stackInfo.append(ee.toString());
	        }
	        
        	writeReport(stackInfo.toString());
        }
        catch(Throwable ex) { 
        	Log.e(LOG_TAG, "PushErrReport(e) failed (" + ex.getClass() + "): " + ex.getLocalizedMessage());
        }
        
		return openReportStream();
	}
	
	/** {@link #openReportStream()}  */
	private static Object fileLock = new Object();
	/** 错误报告流 */
	private static volatile FileOutputStream errorReportStream = null;
	/** 打开错误报告 */
	public static final FileOutputStream openReportStream() {
		// Double-checked creation: the volatile field lets callers skip the lock once a stream
		// exists, and the second check inside the lock stops two threads from each opening the
		// file and writing the header.
		try {
			if(errorReportStream == null) {
				synchronized (fileLock) {
					if(errorReportStream == null) {
						try {
							// Needs application to be set; while it is null this call throws, the
							// outer catch logs it, and null is returned.
							File errRepDir = application.getDir(SysConfig.errReportsPath, Application.MODE_PRIVATE /* can read by the application */);
							File file = new File(errRepDir.getAbsolutePath() + File.separator + "err_rep.log");
							if(!file.exists()) file.createNewFile();
							
							// Appends, so reports left from an earlier run stay until they are uploaded.
							FileOutputStream stream = new FileOutputStream(file, true);
							HashMap clFields = new HashMap();
				            Util.collectDeviceInfo(clFields);
							// The header with version and device info is written once per opened
							// stream, so after an upload deletes the file the next report starts a
							// new file with a fresh header.
							stream.write(("* * * ============ BUG REPORT (" + SysConfig.updateInfo.getVersionString() + ")============== * * *").getBytes("UTF-8"));								
							stream.write("* * * ============ Machine Info ============== * * *".getBytes("UTF-8"));
							stream.write(clFields.toString().getBytes("UTF-8"));								
							stream.write("* * * ============ REPORTS ============== * * *".getBytes("UTF-8"));
							errorReportStream = stream;
						}
						catch(FileNotFoundException ee) {
							// The field stays null here, so the next call tries to open the file
							// again.
							Log.e(LOG_TAG, "Create error report file failed: " + SysConfig.errReportsPath + "err_rep.log");
							Log.e(LOG_TAG, "Caused by: " + ee.getMessage());
						}
					}
				}
			}
		}
		catch(Throwable e) {
			Log.e(LOG_TAG, "ErrReportFile failed (" + e.getClass() + "): " + e.getLocalizedMessage());
		}
		
		return errorReportStream;
	}
	
	/**
	 * 向服务器上传错误报告
	 */
	public static final void postErrorReports() {
		// Uploads err_rep.log as a multipart POST to SysConfig.execUrl. A missing file only logs,
		// a non-200 status keeps the file for a later upload, and IO failures are logged.
		DefaultHttpClient httpClient = null;
		try {
			String url = "http://" + SysConfig.execUrl;
			File errRepDir = application.getDir(SysConfig.errReportsPath, Application.MODE_PRIVATE);
			File file = new File(errRepDir.getAbsolutePath() + File.separator + "err_rep.log");
			
			// File.length() gives 0 for a missing file, so this log line works before the exists
			// check.
			Log.i(LOG_TAG, "AutoReportErrors start to post to server: " + url + ", with file(" + file.length() + ")");
			if(file.exists()) {
				HttpPost postMethod = new HttpPost(url);
				MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
				entityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				entityBuilder.addPart("err_file", new FileBody(file));
				entityBuilder.addTextBody("type", "text/log");
				// Builds the upload name from the phone ID in hex, a dot, the current date text
				// with spaces turned into underscores, and .err_rep.log.
				entityBuilder.addTextBody("name", new StringBuilder() 
				                                      .append(getInstance().userPhone.getId().toString())
				                                      .append(".")
				                                      .append(new Date().toString().replace(" ", "_"))
				                                      .append(".err_rep.log")
				                                      .toString());
				postMethod.setEntity(entityBuilder.build());
	            httpClient = new DefaultHttpClient();
	            HttpResponse res = httpClient.execute(postMethod);
	            Log.i(LOG_TAG, "REQUEST_CODE = " + res.getStatusLine().getStatusCode());
	            if(res.getStatusLine().getStatusCode() == 200) {
	            	HttpEntity entity = res.getEntity(); 
	                if (entity != null) { 
	                	String re = EntityUtils.toString(entity, "UTF-8");
	                	Log.i(LOG_TAG, "Post error report succ! Response: " + re);
	                } 
	                
	                // Under fileLock, closing the stream, deleting the file and clearing the field
	                // happen together, so no writeReport call lands in between. Clearing the field
	                // lets openReportStream start a new file.
	                synchronized (fileLock) {
	                openReportStream().close();
                    file.delete();
                    errorReportStream = null;
	                }
                    Log.i(LOG_TAG, "Clear error report files!");
	            }
			}
			else {
				Log.i(LOG_TAG, "No error report now! Congratulations!");
			}
		}
		catch(UnsupportedEncodingException ee) {
            Log.e(LOG_TAG, "Post error report failed by unsupported encoding: " + ee.getLocalizedMessage());
        }
        catch(IOException ie) {
            Log.e(LOG_TAG, "Post error report failed by: " + ie.getLocalizedMessage());
        }
		finally {
			// Shutting down the connection manager releases the client's connections whether or
			// not the upload succeeded.
			if(httpClient != null) httpClient.getConnectionManager().shutdown();
		}
	}
	
	// =============== STATE =====================
	
	/** {@link #getInstance()} */
	private static Object instanceLock = new Object();
	/** {@link #getInstance()} */
	private static CoreData instance = null;
	
	/**
	 * Lazily creates the single CoreData; the check inside instanceLock keeps concurrent first
	 * calls from building two instances.
	 */
	public final static CoreData getInstance() {
		if(instance == null) {
			synchronized (instanceLock) {
				if(instance == null) {
					instance = new CoreData();
				}
			}
		}
		
		return instance;
	}
	
	
	
	/**
	 * 获取第一组内容
	 * @return
	 */
	public static Group getFirstGroup() {
		// Group index 0 is the group the state tasks connect and disconnect.
		return CoreData.getInstance().groupManager.getGroup(0);
	}
	
	/** 统计第一组中连接状态为 4 的设备数 */
	public static int countConnectedDevices() {
		// Counts only items that have a slave with a communication address whose channel from
		// connManager reports state 4; items without a slave, an address or a channel are skipped.
		int count = 0;
		for(GroupCtrlItem ctl: (ArrayList<GroupCtrlItem>) CoreData.getFirstGroup().getItems()) {
			if(ctl.getSlave() != null
			&& ctl.getSlave().getCommAddr() != null) {
				CommChannel cif = CoreData.getInstance().connManager.getConnectionInfo(ctl.getSlave().getCommAddr());
				if(cif != null
				&& cif.getState() == 4) {
					count++;
				}
			}
		}
		
		return count;
	}
	
	// =============== STATUS MACHINE ==================== //
	private int status = 0;
	/**
	 * Indexed by status number, so the task at index n runs when setStatus(n) is called; each task
	 * gets this instance to reach the managers.
	 */
	private final Runnable[] statusTasks = {
			new ZeroStateTask(this), 			// 0
			new DbRestoreTask(this), 			// 1
			new ReconnectStartTask(this),       // 2
			new IdleStateTask(this),            // 3
			new StandbyStateTask(this),         // 4
			new AutoRetryTask(this),            // 5
			new StorageCloseTask(this),         // 6
			new StoppedStateTask(this) 			// 7
			};
	
	// =======================================================
	// ================ 任务控制模块 =================
	/**
	 * 可能在 UI 线程或者Service Manager线程中调用，所以这里要加锁
	 */
	public synchronized void setStatus(int newStatus) {
		// Logged before validation, so ignored requests also show up in the log.
		Log.i(LOG_TAG, "CoreData changed status: " + status + " -> " + newStatus);
		
		// Out-of-range or unchanged statuses do nothing. From status 3, setStatus(5) runs
		// AutoRetryTask and records 5, and a second setStatus(5) is ignored.
		if(newStatus < 0 || newStatus >= statusTasks.length
		|| newStatus == status) return;
		
		// The task runs inside this lock and before status is updated. If it throws, as
		// DbRestoreTask can, status keeps its old value.
		statusTasks[newStatus].run();
		status = newStatus;
	}
	
	/**
	 * Synchronized, so it waits while setStatus is running a task instead of reading a
	 * half-finished change.
	 */
	public synchronized int getStatus() {
		return status;
	}
	
	/**
	 * 内部状态保存
	 * 
	 * <br>{@link #restore(Map)}<br>
	 */
	@Override
	@SuppressWarnings("unchecked") 
	public void save(Map map) {
		// Each key must match the one restore reads; changing a key here without changing restore
		// loses that component on the next restore.
		ISRUtil.saveObject(sysConfig, "conf", map);
		ISRUtil.saveObject(uiConfig, "uiConf", map);
		ISRUtil.saveObject(connManager, "connServer", map);
		ISRUtil.saveObject(taskManager, "taskServer", map);
		ISRUtil.saveObject(idManager, "idServer", map);
		ISRUtil.saveObject(timerManager, "timerManager", map);
		ISRUtil.saveObject(groupManager, "groupServer", map);
		ISRUtil.saveObject(dbManager, "storage", map);
		ISRUtil.saveObject(userPhone, "thisPhone", map);
		ISRUtil.saveObject(CoreData.timerController, "timerCon", map);
		ISRUtil.saveObject(idKeysMap, "idKeysMap", map);
	}
	
	/**
	 * 启动服务：注册连接监听与设备监听
	 */
	public boolean startServices(){
		// Routes connection events to idManager and idManager's device notices to groupManager;
		// the result is false in every case.
		connManager.addListener(idManager.commListener);
		idManager.notifier.add(groupManager.deviceListener);
		
		return false;
	}
	
	/**
	 * Restores the database manager first, then the other components under the keys used by save,
	 * and returns this instance.
	 */
	@Override
	@SuppressWarnings("rawtypes") 
	public Object restore(Map map) { 
		// 先从存储恢复数据 
		ISRUtil.restoreObject(dbManager, "storage", map); 
		ISRUtil.restoreObject(sysConfig, "conf", map); 
		ISRUtil.restoreObject(uiConfig, "uiConf", map);
		ISRUtil.restoreObject(userPhone, "thisPhone", map);
		ISRUtil.restoreObject(taskManager, "taskServer", map);
		ISRUtil.restoreObject(connManager, "connServer", map);
		ISRUtil.restoreObject(idManager, "idServer", map);
		ISRUtil.restoreObject(groupManager, "groupServer", map);
		ISRUtil.restoreObject(CoreData.timerController, "timerCon", map);
		ISRUtil.restoreObject(idKeysMap, "idKeysMap", map);
		ISRUtil.restoreObject(timerManager, "timerManager", map);
		return this;	
	}
	
	/**
	 * 释放存储
	 */
	public void releaseStorage() {
		// Prints the current call stack before saving, which shows in the log where the release
		// was requested.
		new Throwable().printStackTrace();
		dbManager.save();
		
	}
}
