/*
 * Static front end that starts, stops and binds to a push service, and keeps the player's identity
 * and tag values in the "UserInfo" shared preferences. Either startPushService overload saves
 * APPID, UID, game version and family, reloads tags into memory, clears the stopFlag preference,
 * then starts and binds the service. The connection callback stores the binder, and
 * pushMessageToFamily and SetKeepAliveFlag use it only while it is non-null. All state lives in
 * static fields, so SetTag depends on a prior start having set appContext and tags.
 */
package com.lanvelor.push.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.push.sdk.SdkPushBinder;
import com.welvaren.push.InfoManager;
import com.welvaren.push.LogUtil;
import com.welvaren.push.ServiceHandler;

import java.util.HashMap;

/**
 * 推送管理类<br/>
 * 提供服务的启动和停止，推送消息
 */
public class PushManager
{
  /**
   * Set by saveUserInfo; GetAppId reloads it from prefs while initState is not 1.
   */
  public static String APPID;
  private static String uid = null;
  private static String appUid = null;
  private static String gameVersion = null;
  /**
   * 0 until saveUserInfo sets it to 1, after which GetAppId trusts the in-memory APPID.
   */
  private static int initState = 0;

  /**
   * Sent to the service as the "flogFlag" extra on each start.
   */
  private static boolean flogEnabled = false;
  private static SdkPushBinder binder = null;//绑定的服务接口
  private static Context appContext = null;//上下文对象
  /**
   * Maps tag name to value; null before the first start, rebuilt by loadTags and updated by
   * SetTag.
   */
  private static HashMap tags;//标签的存储列表
  public static final String VERSION = "1.0.0.35";
  // Hands the bound service's binder on
  private static final ServiceConnection connection = new ServiceConnection()
  {
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The IBinder must be an SdkPushBinder, or this cast throws ClassCastException.
      binder = (SdkPushBinder) service;
    }

    public void onServiceDisconnected(ComponentName name)
    {
      // Cleared so GetBinder, pushMessageToFamily and SetKeepAliveFlag see the loss and skip their
      // calls.
      binder = null;
    }
  };

  /**
   * 获取游戏APPID
   */
  public static String GetAppId(Context context)
  {
    // Once saveUserInfo has run (initState 1), the in-memory APPID is returned; otherwise it is
    // read from prefs. MODE_MULTI_PROCESS rereads the file so writes from other
    // processes are seen.
    if (initState != 1)
    {
      APPID = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("APPID", null);
      LogUtil.i("PUSH SDK", "Get APPID : " + APPID);
    }
    return APPID;
  }
  /**
   * 获取安卓客户端的APPUID
   */
  public static String GetAppUid(Context context)
  {
    LogUtil.i("PUSH SDK", "Get APPUID in PushManager");
    // The cached value wins; only a value that isEmpty rejects, including the literal "null",
    // triggers a prefs read, and that result is cached even when null.
    if (!(isEmpty(appUid))){
      LogUtil.i("PUSH SDK", "Get APPUID is not NULL : "+appUid);
      return appUid;
    }else{
      appUid = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("APPUID", null);
      LogUtil.i("PUSH SDK", "Get APPUID : " + appUid);
      if (!(isEmpty(appUid))){
        LogUtil.i("PUSH SDK", "Get APPUID : " + appUid);
      }
      return appUid;
    }
    
  }


  public static SdkPushBinder GetBinder(Context context)
  {
    // Stays null until onServiceConnected runs, which happens asynchronously after bindService;
    // the context argument is not used.
    if (binder != null)
      return binder;
    else
    {
      LogUtil.i("PUSH SDK", "Get binder error!");
      return null;
    }
  }

  public static String GetGameVersion(Context context)
  {
    // Unlike GetAppId, this always rereads prefs and overwrites the static field.
    gameVersion = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("GAMEVERSION", null);
    LogUtil.i("PUSH SDK", "Get GAMEVERSION : " + gameVersion);
    return gameVersion;
  }

  public static String GetUid(Context context)
  {
    // Always rereads prefs, so a UID saved by another process replaces the in-memory one.
    uid = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).getString("UID", null);
    LogUtil.i("PUSH SDK", "Get UID : " + uid);
    return uid;
  }

  public static void initFLog(Context context, boolean enabled)
  {
    flogEnabled = false;
  }

  /**
   * Example: null, "", "   " and "NULL" count as empty, but " null" does not, because the trim
   * applies only to the length check.
   */
  public static boolean isEmpty(String str)
  {
    if ((str == null) || (str.trim().length() == 0) || ("null".equalsIgnoreCase(str)))
    {
      return true;
    }
    return false;
  }
  /**
   * 发送消息给整个家族成员
   * @param kingdomId 王国ID号
   * @param familyId 家族ID号
   * @param subtype 消息子类型
   * @param message 消息内容
   * @param id 客户端标识符号
   * @param type 消息类型
   */
  public static void pushMessageToFamily(Context context, String kingdomId, String familyId, String subtype, String message, String id, String type)
  {
    // When not bound, the message is dropped without queuing or error.
    if (binder != null)
      binder.pushMessageToFamily(kingdomId, familyId, subtype, message, id, type);
  }

  /**
   * 启动推送服务
   */
  public static void startPushService(Context context, String reserved, int AppId, String gameVersion, String uid, String family)
  {
    // A blank UID aborts the start entirely: nothing is saved and no service is started.
    if ((isEmpty(uid)))
      return;
    else{
      Log.i("PUSH SDK", "INT START");
      // The int is turned into a decimal string, e.g. 1024 becomes "1024", then stored as in the
      // String overload.
      saveUserInfo(context, ""+AppId, uid, gameVersion, family);
      appUid = InfoManager.CheckAppIdInfo(context);
      // An empty appUid is only logged; the start continues.
      if (isEmpty(appUid))
        LogUtil.i("PUSH SDK", "On start service Get APPUID NULL !");
      // Must be set before loadTags, which reads prefs through appContext.
      appContext = context;
      loadTags();
      Intent intent = ServiceHandler.newServiceIntent(context, "start");
      intent.putExtra("flogFlag", flogEnabled);
      intent.putExtra("family", family);
      intent.putExtra("UID", uid);
      intent.putExtra("stopFlag", false);
      // The prefs flag is what stopPushService checks, so clearing it here re-arms a later stop.
      SharedPreferences.Editor e = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).edit();
      e.putBoolean("stopFlag", false);
      // commit writes synchronously, so the flag is on disk before the service is started.
      e.commit();
      context.startService(intent);
      // startService keeps the service running apart from the binding; bindService delivers the
      // binder to connection.
      context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    if (LogUtil.debugEnv)
      Toast.makeText(context, "debug\uff1a1.0.0.35", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 启动推送服务
   */
  public static void startPushService(Context context, String reserved, String AppId, String gameVersion, String uid, String family)
  {
    // Same sequence as the int overload, except AppId is stored exactly as given.
    if ((isEmpty(uid)))
      return;
    else{
      Log.i("PUSH SDK", "STRING START");
      saveUserInfo(context, AppId, uid, gameVersion, family);
      appUid = InfoManager.CheckAppIdInfo(context);
      if (isEmpty(appUid))
        LogUtil.i("PUSH SDK", "On start service Get APPUID NULL !");
      appContext = context;
      loadTags();
      Intent intent = ServiceHandler.newServiceIntent(context, "start");
      intent.putExtra("flogFlag", flogEnabled);
      intent.putExtra("family", family);
      intent.putExtra("UID", uid);
      intent.putExtra("stopFlag", false);
      SharedPreferences.Editor e = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).edit();
      e.putBoolean("stopFlag", false);
      e.commit();
      context.startService(intent);
      context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    if (LogUtil.debugEnv)
      Toast.makeText(context, "debug\uff1a1.0.0.35", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * 停止推送服务
   */
  public static void stopPushService(Context context)
  {
    SharedPreferences sp = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
    // A second stop while stopFlag is true sends nothing; only a later start resets the flag.
    if (!(sp.getBoolean("stopFlag", false)))
    {
      SharedPreferences.Editor e = sp.edit();
      e.putBoolean("stopFlag", true);
      e.commit();
      // The stop request reuses the "start" action, and only the stopFlag extra tells it apart;
      // the binding and binder are left in place.
      Intent intent = ServiceHandler.newServiceIntent(context, "start");
      intent.putExtra("stopFlag", true);
      context.startService(intent);
    }
  }

  /**
   * 加载之前设置的用户标签
   */
  private static void loadTags()
  {
    if (tags != null)
      tags = null;
    // Any earlier map is discarded, so only tags saved in prefs survive a restart.
    tags = new HashMap();
    SharedPreferences sharedPref = appContext.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
    String taglist = sharedPref.getString("TAGNAME", null);
    if (taglist == null)
    {
      LogUtil.i("PUSH SDK", "Get tag name list error");
      return;
    }
    LogUtil.i("PUSH SDK", "Get tag name list : " + taglist);
    // Example: "level;vip;" splits into ["level","vip"], since split drops trailing empty strings;
    // each name is then read as its own key.
    String[] tmpList = taglist.split(";");
    int i = 0;
    for (int size = tmpList.length; i < size; ++i)
    {
      String tmpTag = sharedPref.getString(tmpList[i], null);
      tags.put(tmpList[i], tmpTag);
    }
    LogUtil.i("PUSH SDK", "Init tag complete Tag : " + tags);
  }

  public static void unBindService(Context context)
  {
    // Android throws IllegalArgumentException if this connection is not currently bound.
    context.unbindService(connection);
    // Cleared here because onServiceDisconnected is not called for a deliberate unbind.
    binder = null;
  }

  /**
   * 保存用户信息<br/>
   * 主要包括APPID、UID、游戏版本信息、玩家所在家族信息等
   * @param context 接收一个Context对象
   * @param appId 接收一个APPID字符串
   * @param uid 接收一个UID字符串
   * @param gameVersion 接收一个游戏版本号
   * @param family 接收一个家族ID号
   */
  private static void saveUserInfo(Context context, String appId, String uid, String gameVersion, String family)
  {
    // From now on GetAppId returns the in-memory APPID without reading prefs.
    initState = 1;
    APPID = appId;
    PushManager.uid = uid;
    PushManager.gameVersion = gameVersion;
    SharedPreferences.Editor e = context.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS).edit();
    // "" + appId stores a null appId as the string "null", which isEmpty treats as empty.
    e.putString("APPID", "" + appId);
    e.putString("UID", uid);
    e.putString("GAMEVERSION", gameVersion);
    e.putString("FAMILY", family);
    e.commit();
  }

  public static HashMap getTag()
  {
    // Returns the live map itself, or null before the first start.
    return tags;
  }

  public static boolean SetTag(String tagName, String tagValue)
  {
    // Uses appContext and tags, which are null until startPushService has run.
    appUid = InfoManager.CheckAppIdInfo(appContext);
    tags.put(tagName, tagValue);
    SharedPreferences SP = appContext.getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
    SharedPreferences.Editor e = SP.edit();
    String taglist = SP.getString("TAGNAME", null);
    if (isEmpty(taglist))
    {
      // The first tag starts the list, e.g. "level;".
      e.putString("TAGNAME", ""+tagName+";");	
    }
    else
    {
      String[] tmpList = taglist.split(";");
      for (String tmpTag : tmpList)
      {
        // For a name already listed, only its value is rewritten and the method returns early with
        // the list unchanged.
        if (!(tagName.equals(tmpTag)))
          continue;
        LogUtil.i("PUSH SDK", "Update Tag : " + tagName);
        e.putString(tagName, tagValue);
        e.commit();
        InfoManager.UpdateUserInfo(appContext, APPID, uid, appUid, gameVersion, 0, tags);
        return true;
      }
      // A new name is appended, e.g. "level;" plus "vip" gives "level;vip;".
      e.putString("TAGNAME", ""+taglist+""+tagName+";");
    }
    // Each value is stored under the tag name itself as the prefs key.
    e.putString(tagName, tagValue);
    e.commit();
    InfoManager.UpdateUserInfo(appContext, APPID, uid, appUid, gameVersion, 0, tags);
    return true;
  }

  /**
   * 设置推送服务器是否保持手机在线<br/>
   * 若推送服务要保持手机的cpu在线，则参数传递ture，否则传递false
   * @param aliveFlag 接收一个boolean值
   * @return boolean 判断是否设置成功
   */
  public static boolean SetKeepAliveFlag(boolean aliveFlag)
  {
    if (binder != null)
    {
      // false means either no binding or a false result from the service.
      return binder.SetKeepAliveFlag(aliveFlag);
    }

    LogUtil.i("PUSH SDK", "Get binder error!");
    return false;
  }
  

}
