/*
 * Runs a push-notification client inside a host Service. On start it opens a long-lived connection
 * through the ConnCtrl singleton and sends a get-message request keyed by did and appId. Each
 * server response then becomes notifications, broadcasts or acknowledgements in handleResponse:
 * messages are de-duplicated by msgId in a small SQLite file, dropped when expired, and held back
 * until show_time through DelayedMessageTask. Tapped notifications return through SdkService, and
 * their extras are read in onStartCommand to open a URL or launch an app. Identity and settings
 * such as did, appId, family and stopped are static, so every instance in the process shares them.
 * When did is unknown, requestDid fetches it over HTTP and AppUidCallback carries on from there.
 */
package com.welvaren.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.lidroid.xutils.HttpUtils;
import com.push.sdk.SdkService;
import com.lanvelor.push.manager.PushManager;

import java.io.File;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

public class PushClientService extends ServiceHandler implements NoProguard {
	/**
	 * Application context, assigned in onCreate; handleResponse, onStartCommand and
	 * handleDelayedMessage all use it, so onCreate must run first.
	 */
	static Context context;
	private final static String TAG = "PUSH SDK";
	private NotificationManager notificationManager;
	private Notification notification;
	private SQLiteDatabase database;
    private static String deviceId = null;
    private static boolean logFlag = false;
    private static String packageName = null;
	static boolean connectEnabled = true;
	/**
	 * Mirrors "stopFlag": read from SharedPreferences in onCreate, then overwritten by every
	 * non-null start intent. While it is true, no connection is opened and onStartCommand returns
	 * before requesting messages.
	 */
	static boolean stopped = false;
	/**
	 * Set from the start intent's "family" extra and added to the get-message request only when
	 * non-empty.
	 */
	private static String family = null;
	static String serverHost = "pushbox.example";
    static int serverPort = 4800;
	static String rerouteAddr = null;
    static Timer sharedTimer = null;
	ConnCtrl connCtrl = null;
	int state = 0;
	int lastState = -1;
	/**
	 * Poll period in milliseconds; handleResponse replaces it with the server's
	 * get_message_interval, converted from seconds and never below 5000.
	 */
	int messageInterval = 30 * 60 * 1000;// ms
	private int heartbeatInterval = 4 * 60 * 1000;// ms
	/**
	 * Delay before each reconnect attempt; it starts at 0 and reconnect raises it as attempts
	 * accumulate.
	 */
	int reconnectDelay = 0;
	Timer connectTimer, heartbeatTimer;
    private Timer reconnectTimer = new Timer();	
	int reconnectCount = 0;
	Timer scheduleTimer = new Timer();
	/**
	 * Incremented on every notification, so each one gets its own id and never replaces an earlier
	 * one.
	 */
	private int notifyId = 1;
	private Service service;
    // 游戏相关信息
    static String appId;
    static String userId;
    static String did;
    static String gameVersion;
    HashMap userInfoMap = new HashMap();
    StatusChangeListener connListener = null;
	ConnectReceiveListener receiveListener = null;
	static PushRequest.RequestMessage pendingRequest;
    static PushRequest.RequestMessage getMessageRequest;
	
    /**
     * 构建拉取消息请求，带上did、appid及family参数
     */
    final PushRequest.RequestMessage buildGetMessageRequest() {
        PushRequest.RequestMessage.Builder rRequest = PushRequest.RequestMessage
                .newBuilder();

        rRequest.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_GET_MESSAGE);
        rRequest.setVer(1);
        rRequest.setSdkVersion("1.0.0.35");
        // isEmpty treats null, blank text and the literal "null" alike, so any of them is sent as
        // an empty did.
        if (isEmpty(did)) {
            rRequest.setDid("");
        } else {
            rRequest.setDid(did);
        }

        rRequest.addKvPair(Common.makeParameter("ssjjGames", appId));
        if (!isEmpty(family)) {
            rRequest.addKvPair(Common.makeParameter("family", family));
        }

        return rRequest.build();
    }
    
    /**
     * Builds the acknowledgement for one received message, carrying its id, its push_type and
     * appId; did is blanked the same way as in buildGetMessageRequest.
     */
    private static PushRequest.RequestMessage buildAckRequest(String msgId,
            String pushType) {

        PushRequest.RequestMessage.Builder rRequest = PushRequest.RequestMessage
                .newBuilder();

        rRequest.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_ACK_MESSAGE);
        rRequest.setVer(1);
        if (isEmpty(did)) {
            rRequest.setDid("");
        } else {
            rRequest.setDid(did);
        }
        rRequest.addKvPair(Common.makeParameter("id", msgId));
        rRequest.addKvPair(Common.makeParameter("push_type", pushType));
        rRequest.addKvPair(Common.makeParameter("ssjjGames", appId));
        return rRequest.build();
    }
	
	/**
	 * Keeps the host Service, whose context, package name, package manager and notification
	 * service the handlers below use.
	 */
	public PushClientService(Service service) {
		super(service);
		this.service = service;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		LogUtil.i("SDK PUSH", "====OnBind====");
		// Returning null means binding yields no interface; the client is driven only through
		// start intents.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LogUtil.i("SDK PUSH", "====ON Create====");
		context = this.service.getApplicationContext();
		
        try {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Any exception here, such as a SecurityException when the phone-state permission is
            // missing, is swallowed and leaves deviceId null; the next check then substitutes a
            // fixed fallback.
            PushClientService.deviceId = tm.getDeviceId();
        } catch (Exception e) {
        }
        if (PushClientService.deviceId == null) {
            PushClientService.deviceId = "000000000000";
        }
        packageName = this.service.getPackageName();
        
        // MODE_MULTI_PROCESS makes the flag re-read from disk, so a value written by another
        // process is seen.
        SharedPreferences stopFlag = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
        stopped = stopFlag.getBoolean("stopFlag", false);
        // A persisted stop flag suppresses the connection; a later start intent whose stopFlag is
        // false reopens it in onStartCommand.
        if(!stopped)
        {
            connCtrl = ConnCtrl.getInstance();
            
            connListener = new StatusChangeListener(this);
            receiveListener = new ConnectReceiveListener(this);
            connCtrl.open(serverHost, serverPort, connListener, receiveListener);
        }
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogUtil.i("SDK PUSH", "====ON UNBIND====");
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		LogUtil.i(TAG, "====onDestory====");
		
		
        // Uses the singleton rather than the field, so the connection is closed even if this
        // instance never opened it.
        connCtrl = ConnCtrl.getInstance();
        
        if(connCtrl != null)
        {
        	connCtrl.close();
        	connCtrl = null;
        }
        
        // Cancelling the heartbeat timer stops HeartbeatTask from firing after the connection is
        // gone.
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	// flag keeps the previous value, so the connection is reopened only on a
        	// stopped-to-running transition. An intent without the extra reads as false; for
        	// example, if stopped was true and the intent lacks "stopFlag", flag is true and
        	// stopped becomes false, so open runs.
        	boolean flag = stopped;
        	stopped = intent.getBooleanExtra("stopFlag", false);
        	if(stopped)
        	{
        		LogUtil.i(TAG, "STOP SERVICE !");
        		connCtrl = ConnCtrl.getInstance();
        		connCtrl.close();
        	}
        	else if(flag && !stopped)
        	{
        		LogUtil.i(TAG, "START Connect !");
        		connCtrl = ConnCtrl.getInstance();
        		
            	connListener = new StatusChangeListener(this);
            	receiveListener = new ConnectReceiveListener(this);
            	connCtrl.open(serverHost, serverPort, connListener, receiveListener);
        	}
        	// Intents carrying trigger_operation come from notification taps set up in
        	// handleResponse and handleDelayedMessage; intents without it carry configuration
        	// instead.
        	String openType = intent.getStringExtra("trigger_operation");
        	Intent ihandle = null;
        	if (!isEmpty(openType)) {
        		LogUtil.i(TAG, "openType "+openType);
        		String msgId = intent.getStringExtra("msgId");
        		if(openType.equals("open_url")) {
            		String url = intent.getStringExtra("url");
            		ihandle = new Intent("android.intent.action.VIEW",Uri.parse(url));
            	}
            	else if(openType.equals("open_app")) {
            		LogUtil.i(TAG, "openType "+openType);
            		String packagename = intent.getStringExtra("package_name");
            		ihandle = context.getPackageManager().getLaunchIntentForPackage(packagename);
            	}
        		// 未安装的应用或未知操作没有可启动的Intent
        		if (ihandle != null) {
        			// NEW_TASK is needed because startActivity is called from an application
        			// context rather than an activity.
        			ihandle.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        			context.startActivity(ihandle);
        		}
        	}
        	else {
                logFlag = intent.getBooleanExtra("flogFlag", false);
                family = intent.getStringExtra("family");
                userId = intent.getStringExtra("UID");
        	}
        }
        // While stopped, identity refresh and the message request are skipped entirely.
        if(stopped) {
        	LogUtil.i(TAG, "onStartCommand STOP : " + stopped);
        	return super.onStartCommand(intent, flags, startId);
        }
        LogUtil.i(TAG, "====ON StartCommand====");

        // Identity is re-read from PushManager on every start, so the userId taken from the intent
        // above is overwritten here.
        appId = PushManager.GetAppId(context);
        did = PushManager.GetAppUid(context);
        
        userId = PushManager.GetUid(context);
        gameVersion = PushManager.GetGameVersion(context);

        // With a did, user info is updated and messages are pulled at once. Without one,
        // requestDid starts an asynchronous HTTP call and this start sends nothing.
        if (!isEmpty(did)) {
            InfoManager.UpdateUserInfo(context, appId, userId, did, gameVersion, 0, userInfoMap);
            getMessageRequest = buildGetMessageRequest();
            connCtrl = ConnCtrl.getInstance();
            connCtrl.send(getMessageRequest.toByteArray());
            LogUtil.i(TAG, "request : " + getMessageRequest);
        }  else {
            requestDid();
        }
        return super.onStartCommand(intent, flags, startId);
	}

    /**
     * Returns true for null, whitespace-only text and "null" in any letter case, such as "  " or
     * "NULL".
     */
    static boolean isEmpty(String k) {
        return k == null || k.trim().length() == 0 || "null".equalsIgnoreCase(k);
    }    

	/**
	 * Reads the key/value settings first, then each message in order. Operation names and keys are
	 * matched as prefixes, using indexOf equal to 0.
	 */
	void handleResponse(PushResponse.ResponseMessage response) {
        PushResponse.ResponseMessage rResponse = response;

        for (int i = 0; i < rResponse.getKvPairCount(); i++) {
            Type.Parameter para = rResponse.getKvPair(i);
            if (para.getKey().toStringUtf8()
                    .indexOf("get_message_interval") == 0) {
                // The server gives seconds: "3" becomes 3000 and is raised to the 5000 floor,
                // while "60" becomes 60000 and is kept.
                int period = Integer.parseInt(para.getVal().toStringUtf8()) * 1000;
                messageInterval = period > 5000 ? period : 5000;
                LogUtil.i(TAG, "period is " + messageInterval);
            } else {
                LogUtil.i(TAG, "para.key" + para.getKey().toString());
            }
        }
        int msgListLen = rResponse.getMsgCount();
        LogUtil.i(TAG, "msg count " + rResponse.getMsgCount());
        for(int i = 0; i < msgListLen; i++) {
        	// A JSONException is caught per message at the bottom of the loop, so one malformed
        	// message does not stop the rest.
        	try {
        	    String msg = rResponse.getMsg(i).toStringUtf8();
			    JSONObject msgJson = new JSONObject(msg);
			    LogUtil.i(TAG, "msg json " + msgJson);
			    String msgId = msgJson.getString("id");
			    String title = msgJson.getString("title");
			    String content = msgJson.getString("description");
			    String openUrl = msgJson.getString("trigger_operation");
	            try {
	                String userOpMsg = msgJson.getString("trigger_operation");
	                // Every message except an "update" is acknowledged before the expiry and
	                // duplicate checks, so repeats and expired messages are acknowledged too.
	                // Failures are printed and ignored.
	                if (!"update".equals(userOpMsg)) {
	                    String pushType = msgJson.getString("push_type");
	                    PushRequest.RequestMessage ackRequest = buildAckRequest(
	                            msgId, pushType);
	                    if (null != connCtrl) {
	                    	connCtrl = ConnCtrl.getInstance();
	                        connCtrl.send(ackRequest.toByteArray());
	                    }
	                    
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
				LogUtil.i(TAG, "msgid : " + msgId);
				LogUtil.w(TAG, "msgid : " + msgId);
				String url = null, packageName = null;
				// An update is broadcast on com.push.PUSH_BASE with the title as "sign" and the
				// description split on ';' into version and appid; for example "2.1;1001" gives
				// version "2.1" and appid "1001". It bypasses de-duplication and shows no
				// notification.
				if (openUrl.indexOf("update") == 0) {
					url = msgJson.getString("url");
					String description = content;
					String[] parts = description.split(";");
					Intent intent_update = new Intent();
					intent_update.setAction("com.push.PUSH_BASE");
					intent_update.putExtra("sign", title);
					intent_update.putExtra("url", url);
					intent_update.putExtra("version", parts[0]);
					intent_update.putExtra("appid", parts[1]);
					context.sendBroadcast(intent_update);// 广播提示
					continue;
				}
				else if (openUrl.indexOf("open_url") == 0) {
					url = msgJson.getString("url");
				}
				else if (openUrl.indexOf("open_app") == 0) {
					packageName = msgJson.getString("package_name");
				}
				else if (openUrl.indexOf("payload") == 0) {

                    Intent payLoadIntent = new Intent();
                    // The action is the host package name plus ".action." plus appId, for example
                    // "com.game.x.action.123". The description is delivered as "payLoadMsg", and
                    // no notification is made.
                    String payloadAction = this.service.getPackageName() + ".action." + appId;
                    LogUtil.i(TAG, "Get payload msg , set intent action : " + payloadAction);
                    payLoadIntent.setAction(payloadAction);
                    payLoadIntent.putExtra("payLoadMsg", content);
                    context.sendBroadcast(payLoadIntent);
                    LogUtil.i(TAG, "send payload intent by broadcast : " + payLoadIntent);
                    continue;
                }

				String savePath;
                // 存放在SD卡
                if (Environment.getExternalStorageDirectory().exists()) {
                    savePath = Environment.getExternalStorageDirectory()
                            .toString() + "/welvaren/push/";
                }
                // 或存放在内存
                else {
                    savePath = context.getFilesDir().getAbsolutePath()
                            + "/welvaren/push/";
                }
                String fileName = savePath + "msgid.db";
                try {
                    // 目录不存在，创建目录
                    File destDir = new File(savePath);
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }
                } catch (Exception e) {
                    LogUtil.i("SDK PUSH", "Mkdir Error : " + e);
                }
	            database = SQLiteDatabase
	                    .openOrCreateDatabase(fileName, null);
	            // Each row holds the msgId of a message that has already been handled.
	            database.execSQL("CREATE TABLE IF NOT EXISTS test_table(msgId text)");
	            ContentValues cv = new ContentValues();
	            cv.put("msgId", msgId);
	            LogUtil.i(TAG, "values : " +cv);
	            String strSQL = "select msgId from test_table where msgId = ?";
	            Cursor cursor = database.rawQuery(strSQL, new String[] { msgId });				
	            if(cursor == null) {
	            	LogUtil.i(TAG, "Msg cursor null");
	            }
                else if(cursor == null || cursor.getCount() == 0 || msgId.equals("0")) {
                    if (cursor != null) {
                        cursor.close();
                    }
	            	// A delayed message is recorded by handleDelayedMessage when it is shown
	            	if (!msgJson.has("show_time"))
	            		database.insert("test_table", null, cv);
					database.close();
	            	int icon = 0;
	        		Long expireTime = Long.MAX_VALUE;
	        		if( msgJson.has("expire_time"))
					{
						expireTime = msgJson.getLong("expire_time");
						// expire_time is in seconds, so it is compared with the current time
						// divided down to seconds.
						Long now = System.currentTimeMillis()/1000l;
						if(expireTime < now)
						{
							LogUtil.i(TAG, "msg expired");
							continue;
						}
					}
					if(msgJson.has("show_time"))
					{
						LogUtil.i("SDK PUSH", "Recive delay Msg id : " + msgId + "  json : " +msgJson);
						// show_time is in seconds and is converted to a delay in milliseconds. For
						// example, a show_time 100 seconds ahead gives about 100000; a past time
						// gives a negative value, and the message is shown at once.
						Long shownTime = msgJson.getLong("show_time") * 1000 - System.currentTimeMillis();
						if(shownTime < 0)
						{
							handleDelayedMessage(msgJson);
							LogUtil.i("SDK PUSH", "interval < 0 interval: " + shownTime);
						}
						else
						{
							// Each delayed message gets its own Timer, which runs
							// DelayedMessageTask once after the delay.
							new Timer().schedule(new DelayedMessageTask(this, msgJson), shownTime);
						}
						continue;
					}
					
	        		// Scans the installed packages for the host's own package to borrow its app
	        		// icon; icon stays 0 if it is not found.
	        		List<PackageInfo> listPackInfo = service.getPackageManager().getInstalledPackages(0);
	        		for (int j = 0; j < listPackInfo.size(); j++) {  
	        			PackageInfo appPackInfo = listPackInfo.get(j);
	        			if (appPackInfo.packageName.equals(service.getPackageName())) {  
	        				icon = appPackInfo.applicationInfo.icon;
	        				break;
	        				}  
	        			}

		        	// HTML line breaks in the description become plain newlines for the
		        	// notification text.
		        	content = content.replace("<br />","\n");
					notification = new Notification();
					notification.icon = icon;
					notification.flags=Notification.FLAG_AUTO_CANCEL; 
					notification.defaults = Notification.DEFAULT_SOUND;
					String str = title +":"+ content;
					notification.tickerText=str;
					notification.when = System.currentTimeMillis();
					
					// A tap delivers this intent to SdkService; its extras use the same keys that
					// onStartCommand reads.
					Intent iHandle = new Intent();
					iHandle.setClass(context, SdkService.class);
					iHandle.putExtra("msgId", msgId);
					
		        	if(msgJson.getString("trigger_operation").indexOf("open_url") == 0) {
		        		LogUtil.i(TAG, "OPEN URL");
		        		iHandle.putExtra("trigger_operation", "open_url");
		        		iHandle.putExtra("url", url);
		        	}
		        	else if(msgJson.getString("trigger_operation").indexOf("open_app") == 0) {
		        		LogUtil.i(TAG, "OPEN APP");
		        		iHandle.putExtra("trigger_operation", "open_app");
		        		iHandle.putExtra("package_name", packageName);
		        		// An open_app message without a package name gets no notification,
		        		// although its msgId is already recorded above.
		        		if(isEmpty(packageName)) {
		        			continue;}
		        	}
		        	if(!isEmpty(msgId)){
		        		// The numeric msgId doubles as the PendingIntent request code, so messages
		        		// with different ids keep separate pending intents.
		        		int reqCode = Integer.parseInt(msgId);
		        		PendingIntent pendIntent = null;
		        		// Only an operation exactly equal to "open_url" or "open_app" gets a tap
		        		// action; other operations still notify, but tapping does nothing.
		        		// FLAG_ONE_SHOT lets the pending intent be sent once.
		        		if (iHandle != null && (openUrl.equals("open_url")
		                        || openUrl.equals("open_app"))) {
		        			pendIntent = PendingIntent.getService(context, reqCode, iHandle,PendingIntent.FLAG_ONE_SHOT);
		        		}
		        		notification.setLatestEventInfo(context, title, content, pendIntent);
						notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(notifyId++,notification);
						LogUtil.i("SDK PUSH", "Make notify");
		        	}
                } 
	            else {
	            	LogUtil.i(TAG, "Msg repeat");
	            	database.close();
	            }
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds broadcast receivers in any installed package that declare the action
	 * com.welvaren.sdk.action.SDK_RECEIVER.
	 */
	public static List getSsjjReceiverList(Context context) {
		Intent it = new Intent();
		it.setAction("com.welvaren.sdk.action.SDK_RECEIVER");
		PackageManager pm = context.getPackageManager();
		List avList = pm.queryBroadcastReceivers(it, 0);
		return avList;
	}

	/**
	 * Joins the receivers' package names with ';' and no trailing separator; for example, three
	 * receivers give "a;b;c".
	 */
	public static String getPkgList(Context context) {
		List avList = getSsjjReceiverList(context);

		StringBuilder pkgList = new StringBuilder(2048);
		ResolveInfo ri;
		for (int i = 0; i < avList.size(); i++) {
			try {
				ri = (ResolveInfo) avList.get(i);
				pkgList.append(ri.activityInfo.packageName);
				if (i != avList.size() - 1) {
					pkgList.append(";");
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		return pkgList.toString();
	}

	/**
	 * 发送心跳包
	 */
	final void startHeartbeat() {
		// Any earlier timer is cancelled first, so repeated calls never leave two heartbeat
		// schedules running. The first beat fires one interval after the call, then repeats at
		// that interval.
		try {
			if (heartbeatTimer != null) {
				heartbeatTimer.cancel();
				heartbeatTimer = null;
			}
			heartbeatTimer = new Timer();
			heartbeatTimer.schedule(new HeartbeatTask(this),
					heartbeatInterval, heartbeatInterval);
		} catch (Exception e) {

		}
	}
	
    /**
     * The heartbeat request carries only the command and version, with no did or parameters.
     */
    final PushRequest.RequestMessage buildHeartbeatRequest() {
        PushRequest.RequestMessage.Builder rRequest = PushRequest.RequestMessage
                .newBuilder();

        rRequest.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_HEART_BEAT);
        rRequest.setVer(1);
        return rRequest.build();
    }

    /**
     * Sends a message to the family's other devices through the server.
     */
    public final void pushMessageToFamily(String kingdomId, String familyId, String subtype,
            String message, String id, String type) {
        // Built and sent immediately through the singleton connection, with did blanked the same
        // way as in the other requests.
        PushRequest.RequestMessage.Builder rRequest = PushRequest.RequestMessage
                .newBuilder();

        rRequest.setCmd(PushRequest.RequestMessage.RequestCmd.CMD_PUSH_FAMILY);
        rRequest.setVer(1);
        rRequest.setDid(isEmpty(did) ? "" : did);
        rRequest.addKvPair(Common.makeParameter("kingdomId", kingdomId));
        rRequest.addKvPair(Common.makeParameter("familyId", familyId));
        rRequest.addKvPair(Common.makeParameter("subtype", subtype));
        rRequest.addKvPair(Common.makeParameter("message", message));
        rRequest.addKvPair(Common.makeParameter("id", id));
        rRequest.addKvPair(Common.makeParameter("type", type));
        rRequest.addKvPair(Common.makeParameter("ssjjGames", appId));
        ConnCtrl.getInstance().send(rRequest.build().toByteArray());
    }

    /**
     * Only records the flag for the rest of the process and always reports true.
     */
    public final boolean SetKeepAliveFlag(boolean aliveFlag) {
        connectEnabled = aliveFlag;
        LogUtil.i(TAG, "keepAliveFlag : " + connectEnabled);
        return true;
    }
		
	/**
	 * Each call cancels any pending attempt and schedules one ReconnectTask at the current delay,
	 * then chooses the delay for the next call. Calls 1 to 11 use 0 ms, calls 12 to 101 use 100
	 * ms, and call 102 onward uses 1000 ms.
	 */
	final void reconnect() {
        LogUtil.i(TAG, "reconnection");
        reconnectCount++;
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        reconnectTimer = null;
        reconnectTimer = new Timer();
        reconnectTimer.schedule(new ReconnectTask(this),
                reconnectDelay);
        if (reconnectCount > 100)
            reconnectDelay = 1000;
        else if (reconnectCount > 10)
            reconnectDelay = 100;
    }
	
	/**
	 * Signs the request with an md5 of appId, the current time in seconds and a fixed key, then
	 * sends a GET with these parameters to the debug or production address. The returned did is
	 * still the old value; the new one arrives in AppUidCallback.
	 */
	final String requestDid() {
        com.lidroid.xutils.c.f params = new com.lidroid.xutils.c.f();
        long time = System.currentTimeMillis() / 1000;
        String sign = InfoManager.md5(appId + time + "SIGN_KEY_PLACEHOLDER");
        params.a("act", URLEncoder.encode("getDid"));
        params.a("rectime", URLEncoder.encode("" + time));
        params.a("appid", URLEncoder.encode(appId));
        params.a("uid", URLEncoder.encode(userId));
        params.a("flag", URLEncoder.encode(sign));

        String negUrl = InfoManager.DEBUGENV ? InfoManager.debugLogAddr : InfoManager.serverAddr;
        HttpUtils httpUtils = new HttpUtils(InfoManager.UserAgent);
        httpUtils.a(100L);
        httpUtils.a(com.lidroid.xutils.c.b.d.GET, negUrl, params,
                new AppUidCallback(this));
        return did;
    }
	
	/**
	 * Shows a message whose show_time has come. It is called directly from handleResponse or later
	 * from DelayedMessageTask, and it repeats the expiry check because time has passed since
	 * receipt.
	 */
	protected void handleDelayedMessage(JSONObject msgJson) throws JSONException {
		String msgId = msgJson.getString("id");
		String title = msgJson.getString("title");
		String content = msgJson.getString("description");
		String openUrl = msgJson.getString("trigger_operation");
    	String url = null, packageName = null;
		if (openUrl.indexOf("open_url") == 0) {
			url = msgJson.getString("url");
		}
		else if (openUrl.indexOf("open_app") == 0) {
			packageName = msgJson.getString("package_name");
		}
		
		Long expireTime = Long.MAX_VALUE;
		if( msgJson.has("expire_time"))
		{
			expireTime = msgJson.getLong("expire_time");
			Long now = System.currentTimeMillis()/1000l;
			LogUtil.i("test", "now : " + now);
			if(expireTime < now)
			{
				LogUtil.i("SDK PUSH", " In delay msg ，msg expired");
				return;
			}
		}
		//数据库等操作
		String savePath;
        // 存放在SD卡
        if (Environment.getExternalStorageDirectory().exists()) {
            savePath = Environment.getExternalStorageDirectory()
                    .toString() + "/welvaren/push/";
        }
        // 或存放在内存
        else {
            savePath = context.getFilesDir().getAbsolutePath()
                    + "/welvaren/push/";
        }
        String fileName = savePath + "msgid.db";
        try {
            // 目录不存在，创建目录
            File destDir = new File(savePath);
            if (!destDir.exists()) {
                destDir.mkdirs();
            }
        } catch (Exception e) {
            LogUtil.i("SDK PUSH", "In delay Msg . Mkdir Error : " + e);
        }
        database = SQLiteDatabase.openOrCreateDatabase(fileName, null);
        database.execSQL("CREATE TABLE IF NOT EXISTS test_table(msgId text)");
        ContentValues cv = new ContentValues();
        cv.put("msgId", msgId);
        String strSQL = "select msgId from test_table where msgId = ?";
        Cursor cursor = database.rawQuery(strSQL, new String[] { msgId });
        if (cursor == null) {
            LogUtil.i(TAG, "Msg cursor null");
            return;
        }
        // An existing row means this message was already shown, except for msgId "0", which is
        // always shown again.
        if (cursor != null && cursor.getCount() != 0
                && !msgId.equals("0")) {
            LogUtil.i("SDK PUSH", " In delay Msg . Msg repeat");
            return;
        }
        
        if (cursor != null) {
            cursor.close();
        }
        // The msgId is recorded here because handleResponse skips the insert for messages with a
        // show_time. Inserting before notifying means a later copy of the same message finds the
        // row.
        database.insert("test_table", null, cv);
        database.close();
        int icon = 0;
    	List<PackageInfo> listPackInfo = context
    			.getPackageManager().getInstalledPackages(0);
    	for (int j = 0; j < listPackInfo.size(); j++) {
    		PackageInfo appPackInfo = listPackInfo.get(j);
    		if (appPackInfo.packageName.equals(context
    				.getPackageName())) {
    			icon = appPackInfo.applicationInfo.icon;
    			break;
    		}
    	}

    	content = content.replace("<br />", "\n");
    	notification = new Notification();
    	notification.icon = icon;
    	notification.flags = Notification.FLAG_AUTO_CANCEL;
    	notification.defaults = Notification.DEFAULT_SOUND;
    	String str = title + ":" + content;
    	notification.tickerText = str;
    	notification.when = System.currentTimeMillis();

    	Intent iHandle = new Intent();
    	iHandle.setClass(context, SdkService.class);
    	iHandle.putExtra("msgId", msgId);
    	if (msgJson.getString("trigger_operation").indexOf(
    			"open_url") == 0) {
    		iHandle.putExtra("trigger_operation", "open_url");
    		iHandle.putExtra("url", url);
    	} else if (msgJson
    			.getString("trigger_operation").indexOf(
    					"open_app") == 0) {
    		iHandle.putExtra("trigger_operation", "open_app");
    		iHandle.putExtra("package_name", packageName);
    		if (isEmpty(packageName)) {
    			return;
    		}
    	}
		// As in handleResponse, the numeric msgId serves as the request code, and only an exact
		// "open_url" or "open_app" gets a tap action.
		if(!isEmpty(msgId)){
    		int reqCode = Integer.parseInt(msgId);
    		PendingIntent pendIntent = null;
    		if (iHandle != null && (openUrl.equals("open_url")
                    || openUrl.equals("open_app"))) {
    			pendIntent = PendingIntent.getService(context, reqCode, iHandle,PendingIntent.FLAG_ONE_SHOT);
    		}
    		notification.setLatestEventInfo(context, title, content, pendIntent);
    		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    		notificationManager.notify(notifyId++, notification);
		}
	}
	
}
