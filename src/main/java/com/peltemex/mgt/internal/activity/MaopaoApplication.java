/*
 * Sets up the process-wide state for the app when Android creates the Application: preferences, a
 * background HandlerThread with its TaskHandler, the best-location listener, disk-backed resource
 * managers, two broadcast receivers, the API domain, crash reporting, the Maopao API client, the
 * action managers and the device id. Activities reach the single instance through getInstance and
 * read login data, the cached user, sorted system messages and location through it; most user
 * fields are read through Preferences on each call rather than held in fields. Background work
 * takes two routes: messages queued to TaskHandler (user refresh, alarm start, device
 * registration) and a SynchroMessageTask that fetches new messages, updates unread counters in
 * preferences and broadcasts. A static flag keeps a second message sync from starting while one
 * runs.
 */
package com.peltemex.mgt.internal.activity;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.peltemex.mgt.Maopao;
import com.peltemex.mgt.error.LocationException;
import com.peltemex.mgt.error.MaopaoLogCollector;
import com.peltemex.mgt.error.MaopaoLogSender;
import com.peltemex.mgt.internal.app.MaoPaoAlarm;
import com.peltemex.mgt.internal.app.PingsOnAlarmReceiver;
import com.peltemex.mgt.internal.app.PingsService;
import com.peltemex.mgt.internal.app.notification.NotificationServerConfig;
import com.peltemex.mgt.internal.error.MaopaoError;
import com.peltemex.mgt.internal.error.MaopaoException;
import com.peltemex.mgt.internal.location.BestLocationListener;
import com.peltemex.mgt.internal.location.CDMALocationManager;
import com.peltemex.mgt.internal.location.GSMLocationManagerUtils;
import com.peltemex.mgt.internal.location.LocationUtils;
import com.peltemex.mgt.internal.location.MaoPaoLocationManager;
import com.peltemex.mgt.internal.location.UnknownCellLocationManager;
import com.peltemex.mgt.internal.preferences.Preferences;
import com.peltemex.mgt.internal.providers.MaoPaoDBHelper;
import com.peltemex.mgt.internal.types.Checkin;
import com.peltemex.mgt.internal.types.CheckinResult;
import com.peltemex.mgt.internal.types.Group;
import com.peltemex.mgt.internal.types.MessageData;
import com.peltemex.mgt.internal.types.SynchroMessage;
import com.peltemex.mgt.internal.types.SynchroMessages;
import com.peltemex.mgt.internal.types.User;
import com.peltemex.mgt.internal.types.UserName;
import com.peltemex.mgt.internal.util.IconUtils;
import com.peltemex.mgt.util.AsyncLoadImage;
import com.peltemex.mgt.util.BaseDiskCache;
import com.peltemex.mgt.util.CheckinActionManager;
import com.peltemex.mgt.util.CommonActionManager;
import com.peltemex.mgt.util.DiskCache;
import com.peltemex.mgt.util.ImgManager;
import com.peltemex.mgt.util.JavaLoggingHandler;
import com.peltemex.mgt.util.MaopaoDomainDetector;
import com.peltemex.mgt.util.NullDiskCache;
import com.peltemex.mgt.util.RemoteImgManager;
import com.peltemex.mgt.util.RemoteResourceManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

/**
 * Reports carry only the listed fields; CUSTOM_DATA is the slot that the handler installed in
 * initAcra fills from MaopaoLogCollector at crash time, and delivery goes through the sender set
 * there.
 */
@ReportsCrashes(customReportContent = {ReportField.USER_APP_START_DATE, ReportField.USER_CRASH_DATE,
        ReportField.STACK_TRACE, ReportField.TOTAL_MEM_SIZE, ReportField.AVAILABLE_MEM_SIZE,
        ReportField.DUMPSYS_MEMINFO, ReportField.BRAND, ReportField.CUSTOM_DATA, ReportField.SHARED_PREFERENCES,
        ReportField.DEVICE_ID}, formKey = "")
public class MaopaoApplication extends Application {
    // Passed to createHttpApi by both loadMaopao and createMaopao, so both clients are built with
    // debugging off.
    private static final boolean DEBUG = false;

    // Key for handing a venue id to another component as an Intent extra; nothing in this class
    // reads or writes it.
    public static final String EXTRA_VENUE_ID = "com.peltemex.mgt.internal.VENUE_ID";

    /** Used in debug log messages. */
    private static final String TAG = "Maopaoed";
    // Set at the top of onCreate, so getInstance returns null for any code that runs before the
    // Application is created.
    private static MaopaoApplication sInstance;

    /** Our package name to use outside of this class. */
    public static final String PACKAGE_NAME = "com.peltemex.mgt.internal";

    public static final String PingServer_Logpath = "pinglog.txt";

    /** Intents for retrieving messages from this application. */
    public static final String INTENT_ACTION_MESSAGE_REFRESH = PACKAGE_NAME + ".MESSAGE_REFRESH";
    // Broadcast by SynchroMessageTask is a different action; this one and the next two belong to
    // the login receiver set up in onCreate.
    public static final String INTENT_ACTION_CHECKIN_REFRESH = PACKAGE_NAME + ".CHECKIN_REFRESH";
    // Sent by loadMaopao when a login name and password are stored; LoggedInOutBroadcastReceiver
    // answers it by queuing a user refresh.
    public static final String INTENT_ACTION_LOGGED_IN = PACKAGE_NAME + ".action.LOGGED_IN";
    // Registered by LoggedInOutBroadcastReceiver, but its onReceive takes no action for it.
    public static final String INTENT_ACTION_LOGGED_OUT = PACKAGE_NAME + ".action.LOGGED_OUT";

    // Shared by every sync path: set true by StateHolder.startTaskSynchroMessage, set false at the
    // end of onPostExecute and in cancelAllTasks, and read by startSynchroMessageTask to refuse
    // overlapping syncs.
    public static boolean SYNCHRO_MESSAGE_REQUEST_RUNNING = false;

    // Replaced with a new client on each loadMaopao call; callers holding the old one keep using
    // it.
    private Maopao mMaoPao;

    // Written on the TaskHandler thread after a user refresh and by setUser; it stays null until
    // one of them runs.
    private User user;

    private CheckinResult lastResult;

    // These three are computed once in onCreate from package info and manifest meta-data; mVersion
    // becomes the client version string given to createHttpApi.
    private String mVersion = null;
    private String mVersion_num = null;
    private String mSoft_Pid = null;
    // Also serves as the lock that startSynchroMessageTask takes before starting a sync.
    private StateHolder mStateHolder = new StateHolder();

    private SharedPreferences mPrefs;

    // Taken in onCreate before the preferences are loaded and given defaults, so it reflects
    // whether the preferences file existed when the process started.
    private boolean mIsFirstRun;
    private RemoteResourceManager mRemoteResourceManager;

    // Created in onCreate; every location method below delegates to this one listener, so
    // observers, registration and the last fix are shared across the app.
    private BestLocationListener mBestLocationListener = null;

    // Reassigned on every lookupChinaMobileLocation call, matched to the radio type in use at that
    // moment.
    private MaoPaoLocationManager mChinaMobileLocationManager;

    // Holds check-ins passed between screens; setTransCheckins refills this same object, so a
    // reference taken from getTransCheckins sees the new contents.
    private Group<Checkin> transCheckins = new Group<Checkin>();
    // These five groups are filled by setSystemMessage by message type and handed out as live
    // objects by the getters below.
    private Group<MessageData> m_MsgFriends = new Group<MessageData>();
    private Group<MessageData> m_MsgPlaces = new Group<MessageData>();
    private Group<MessageData> m_MsgTip = new Group<MessageData>();
    private Group<MessageData> m_MsgPop = new Group<MessageData>();
    private Group<MessageData> m_MsgSelf = new Group<MessageData>();

    // These three flags are only stored and returned here; screens set and read them to coordinate
    // refreshes.
    private boolean currentCheckinNeedFresh = false;
    private boolean friendRequestRefresh = false;
    private boolean refreshUserHistory = false;

    private CheckinActionManager mCheckinAction;
    private CommonActionManager mCommonActionManager;

    // Filled by setDeviceId at the end of onCreate; it forms the device login password and is sent
    // in device registration.
    private String deviceId;

    // Messages posted to mTaskHandler run one at a time, in posting order, on this thread's
    // looper, off the main thread.
    private HandlerThread mTaskThread;
    private TaskHandler mTaskHandler;
    private RemoteImgManager imgMan;
    // Rebuilt together with mRemoteResourceManager by loadResourceManagers, so both always use the
    // same disk cache.
    AsyncLoadImage imageLoadTool;

    static {
        // Enable logging to LogCat
        final Logger l = Logger.getLogger("com.peltemex.mgt.internal");
        // The static block runs once when the class loads, before onCreate, so java.util.logging
        // records from this logger reach LogCat at every level.
        l.addHandler(new JavaLoggingHandler());
        l.setLevel(Level.ALL);
    }

    // Clears before copying, so passing the group returned by getTransCheckins empties it; the
    // type tag is set after the copy.
    public void setTransCheckins(String type, Group<Checkin> checkins) {
        this.transCheckins.clear();
        this.transCheckins.addAll(checkins);
        this.transCheckins.setType(type);
    }

    public Group<Checkin> getTransCheckins() {
        return transCheckins;
    }

    public CheckinResult getLastResult() {
        return lastResult;
    }

    public void setLastResult(CheckinResult lastResult) {
        this.lastResult = lastResult;
    }

    public static MaopaoApplication getInstance() {
        return sInstance;
    }

    public boolean isMe(String uid) {
        // Compares the stored user id with uid; a null uid yields false as long as a user id is
        // stored.
        return getUserId_2().equals(uid);
    }

    public boolean isMe(User user) {
        // A null user is never "me"; otherwise either a matching id or a matching account name is
        // enough.
        return user != null && (getUserId_2().equals(user.getId()) || getAccount().equals(user.getmAccount()));
    }

    public boolean isCurrentCheckinNeedFresh() {
        return currentCheckinNeedFresh;
    }

    public void setCurrentCheckinNeedFresh(boolean currentCheckinNeedFresh) {
        this.currentCheckinNeedFresh = currentCheckinNeedFresh;
    }

    public RemoteImgManager getImgMan() {
        return imgMan;
    }

    @Override
    public void onCreate() {
        // Assigned first so objects built below that call getInstance get this instance.
        sInstance = this;

        imgMan = new RemoteImgManager();
        ImgManager.getInstance().deleImgFiles();
       
        Log.i(TAG, "Using Debug Server:\tfalse");

        Log.i(TAG, "Using Dumpcatcher:\tfalse");

        Log.i(TAG, "Using Debug Log:\tfalse");

        // Version data must exist before loadMaopao, which passes mVersion to the HTTP API as the
        // client version.
        mVersion = getVersionString(this);
        mVersion_num = getVer(this);
        mSoft_Pid = getSoftPid(this);
        // Determine whether this is the first run
        this.mIsFirstRun = checkIfIsFirstRun();

        // Grab a reference to our SharedPreferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults are written before any getter below reads a preference.
        Preferences.setupDefaults(mPrefs, getResources());

        // 检测设备分辨率
        float screenDensity = getApplicationContext().getResources().getDisplayMetrics().density;
        // A density above 1, such as 1.5 or 2.0, turns high-density icons on; a density of exactly
        // 1.0 or below leaves them off.
        IconUtils.get().setRequestHighDensityIcons(screenDensity > 1);

        // Set up a task handler on a background thread
        mTaskThread = new HandlerThread("Maopaoed-AsyncThread");
        // The thread is started before getLooper is called, since HandlerThread gives a looper
        // only to a started thread.
        mTaskThread.start();
        mTaskHandler = new TaskHandler(mTaskThread.getLooper());

        mBestLocationListener = new BestLocationListener(this);

        // Caches are built before the media receiver is registered, because its onReceive shuts
        // down mRemoteResourceManager and needs it to exist.
        loadResourceManagers();

        new MediaCardStateBroadcastReceiver().register();
        // Registered before loadMaopao, so the LOGGED_IN broadcast that loadMaopao may send
        // reaches it and queues a user refresh on the already created TaskHandler.
        new LoggedInOutBroadcastReceiver().register();

        initDomain();
        // After initDomain, so crash reports go to the stored API domain.
        initAcra();
        loadMaopao();

        new MaopaoDomainDetector(this).detect();
        mCheckinAction = new CheckinActionManager();
        mCommonActionManager = new CommonActionManager();
        // Runs last, so deviceId is still null during the earlier steps; loginWithDeviceId,
        // passwordIsNotNull and device registration depend on it.
        setDeviceId();
    }
  
    
    // Returns true as soon as any network reports CONNECTED; a network that is still connecting,
    // or a null ConnectivityManager or info array, gives false.
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] mNetworkInfos = cm.getAllNetworkInfo();
            if (mNetworkInfos != null) {
                for (int i = 0; i < mNetworkInfos.length; i++) {
                    if (mNetworkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // These three methods give Preferences a fresh editor on each call; whether and when the
    // change is saved is up to Preferences.
    public void clearMessageCache() {
        Preferences.clearMessageCache(mPrefs.edit());
    }

    public void clearSynchroMessageCache() {
        Preferences.clearSynchroMessageCache(mPrefs.edit());
    }

    public void storeMessageCache(int checkinsmessagecount, int friendrequestmessagecount, int commentsmessagecount,
            int digsmessagecount, int privatemessagecount, int badgemessagecount, int mayormessagecount) {
        Preferences.storeMessageCache(mPrefs.edit(), checkinsmessagecount, friendrequestmessagecount,
                commentsmessagecount, digsmessagecount, privatemessagecount, badgemessagecount, mayormessagecount);
    }

    
    
    // Observers are added to and removed from the shared CheckinActionManager; common-action
    // observers are added through getCommonActionManager.
    public void requestCheckinActionObservable(Observer checkinObservable) {
        mCheckinAction.addObserver(checkinObservable);
    }

    public void removeCheckinActionObservable(Observer checkinObservable) {
        mCheckinAction.deleteObserver(checkinObservable);
    }

    public CheckinActionManager getCheckinActionManager() {
        return mCheckinAction;
    }
    public CommonActionManager getCommonActionManager() {
        return mCommonActionManager;
    }
    public void removeCommonActionObservable(Observer commonObservable) {
        mCommonActionManager.deleteObserver(commonObservable);
    }

    // Clears only the pop group; the other four keep their messages until the next
    // setSystemMessage.
    public void removePopSystemMessage() {
        m_MsgPop.clear();
    }

    public boolean isGPSEnable() {
        return mBestLocationListener.IsGPSEnable();
    }

    /**
     * 获取中国移动基站定位， 类型：基站 基站扫描
     * */
    public Location getChinaMobileLocation() {
        // Looks up the cell fix and then hands the result, null included, to the listener as its
        // last known location.
        Location currentLocation = lookupChinaMobileLocation();
        mBestLocationListener.updateLastKnownLocation(currentLocation);
        return currentLocation;
    }

    /**
     * The cell managers' fix, without making it the listener's last fix (CellLocationProvider's lookup).
     */
    public Location lookupChinaMobileLocation() {

        TelephonyManager telManager = (TelephonyManager) MaopaoApplication.this
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The radio type picks the manager: for example HSDPA goes to the GSM manager, EVDO_A to
        // CDMALocationManager, and any type not listed, such as LTE, to
        // UnknownCellLocationManager.
        int networkType = telManager.getNetworkType();
        Location currentLocation = null;

        // Pick a cell location manager by the radio type of the current network
        if (networkType == TelephonyManager.NETWORK_TYPE_GPRS || networkType == TelephonyManager.NETWORK_TYPE_EDGE
                || networkType == TelephonyManager.NETWORK_TYPE_UMTS || networkType == TelephonyManager.NETWORK_TYPE_HSDPA // 3G
                || networkType == TelephonyManager.NETWORK_TYPE_HSUPA // 3G
                || networkType == TelephonyManager.NETWORK_TYPE_HSPA) { // 3G
            // The only branch whose result comes from a factory method; the null check below
            // covers it returning null, in which case this method returns null.
            mChinaMobileLocationManager = GSMLocationManagerUtils.getGsmLocationManager(this, networkType);
        } else if (networkType == TelephonyManager.NETWORK_TYPE_CDMA || networkType == TelephonyManager.NETWORK_TYPE_1xRTT
                || networkType == TelephonyManager.NETWORK_TYPE_EVDO_0 || networkType == TelephonyManager.NETWORK_TYPE_EVDO_A) {
            mChinaMobileLocationManager = new CDMALocationManager(this, networkType);
        } else {
            mChinaMobileLocationManager = new UnknownCellLocationManager(this, networkType);
        }

        if (mChinaMobileLocationManager != null) {
            currentLocation = mChinaMobileLocationManager.getCurrentLocation();
        }

        return currentLocation;
    }

    public NotificationServerConfig getNotificationServerConfig() {
        // Builds a fresh configuration with a fixed host and port on every call.
        return new NotificationServerConfig("push-server.example", 5228);
    }

    // All five groups are cleared first, so a null or empty list leaves every group empty; each
    // entry must have a non-null type, matched exactly and case-sensitively, and entries of any
    // other type are dropped while order is kept.
    public void setSystemMessage(Group<MessageData> messageList) {
        Log.d(TAG, "getting System Message.");

        // clear Old Message.
        m_MsgFriends.clear();
        m_MsgPlaces.clear();
        m_MsgTip.clear();
        m_MsgPop.clear();
        m_MsgSelf.clear();

        // sort message by catelog.
        if (messageList == null || messageList.size() <= 0)
            return;
        for (int i = 0; i < messageList.size(); i++) {
            MessageData tmpdata = messageList.get(i);
            String typeName = tmpdata.getType();

            if (typeName.equals("friends"))
                m_MsgFriends.add(tmpdata);
            else if (typeName.equals("places"))
                m_MsgPlaces.add(tmpdata);
            else if (typeName.equals("pop"))
                m_MsgPop.add(tmpdata);
            else if (typeName.equals("tips"))
                m_MsgTip.add(tmpdata);
            else if (typeName.equals("me"))
                m_MsgSelf.add(tmpdata);
        }
    }

    public boolean isReady() {
        // Ready needs a stored user id as well as a login name and password; hasLoginAndPassword
        // below does not check the id.
        return !TextUtils.isEmpty(getUserId_2()) && !TextUtils.isEmpty(getUserLoginName())
                && !TextUtils.isEmpty(getPassWord());
    }

    // 根据用户名和密码知道用户是否登录
    public boolean hasLoginAndPassword() {
        return !TextUtils.isEmpty(getUserLoginName()) && !TextUtils.isEmpty(getPassWord());
    }

    public Maopao getMaopao() {
        return mMaoPao;
    }

    public User getUser_2() {
        return user;
    }

    public void setUser(User u) {
        this.user = u;
    }

    // Whether has saved find friends data
    public boolean IsInitiatedFindFriends() {
        return Preferences.getIsInitiatedFindFriends(mPrefs);
    }

    // 是否加入发现好友
    public boolean IsJoinFindFriends() {
        return Preferences.getIsJoinFindFriends(mPrefs);
    }

    public boolean getIsShareLocation() {
        return Preferences.getIsShareLocation(mPrefs);
    }

    // These getters read through Preferences on every call, so they reflect the latest saved login
    // data rather than a copy held here.
    public String getUserId_2() {
        return Preferences.getUserId(mPrefs);
    }

    public String getPassWord() {
        return Preferences.getPassWord(mPrefs);
    }

    public String getUserLoginName() {
        return Preferences.getUserLoginName(mPrefs);
    }

    public String getUserPhotoUrl() {
        return Preferences.getUserPhotoUrl(mPrefs);
    }

    public String getUserName() {
        return Preferences.getUserName(mPrefs);
    }

    public String getUserEmail() {
        return Preferences.getUserEmail(mPrefs);
    }

    public String getUserPhone() {
        return Preferences.getUserPhone(mPrefs);
    }

    public String getAccount() {
        return Preferences.getAccount(mPrefs);
    }

    // The five getters return the live groups, not copies; setSystemMessage refills them in place.
    public Group<MessageData> getMessage_Friends() {
        return m_MsgFriends;
    }

    public Group<MessageData> getMessage_Places() {
        return m_MsgPlaces;
    }

    public Group<MessageData> getMessage_Tip() {
        return m_MsgTip;
    }

    public Group<MessageData> getMessage_Pop() {
        return m_MsgPop;
    }

    public Group<MessageData> getMessage_Self() {
        return m_MsgSelf;
    }

    public String getSinaName() {
        return Preferences.getSinaName(mPrefs);
    }

    public String getUserGender() {
        return Preferences.getUserGender(mPrefs);
    }

    // 判断服务是否启动。
    public boolean IsPingsServiceRunning() {
        // Checks at most 100 running services and returns the started flag of the first
        // PingsService entry, so a service that is only bound reports false.
        ActivityManager mManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = mManager.getRunningServices(100);
        Iterator<ActivityManager.RunningServiceInfo> l = serviceList.iterator();
        while (l.hasNext()) {
            ActivityManager.RunningServiceInfo AppInfo = l.next();
            if (AppInfo.service.getClassName().equals(PingsService.class.getName())) {
                return AppInfo.started;
            }

        }
        return false;
    }

    public String getVersion() {
        // Never returns null, unlike getVersion_num and getSoft_Pid.
        return mVersion != null ? mVersion : "";
    }

    public String getVersion_num() {
        return mVersion_num;
    }
    
    public String getSoft_Pid() {
        return mSoft_Pid;
    }

    public String getLastSeenChangelogVersion() {
        return Preferences.getLastSeenChangelogVersion(mPrefs);
    }

    public void storeLastSeenChangelogVersion(String version) {
        Preferences.storeLastSeenChangelogVersion(mPrefs.edit(), version);
    }

    public boolean getUseNativeImageViewerForFullScreenImages() {
        return Preferences.getUseNativeImageViewerForFullScreenImages(mPrefs);
    }

    public RemoteResourceManager getRemoteResourceManager() {
        return mRemoteResourceManager;
    }

    public BestLocationListener requestLocationUpdates(boolean gps) {
        // The gps flag is passed on to the listener's registration; the observer overload below
        // always passes true.
        mBestLocationListener.register((LocationManager) getSystemService(Context.LOCATION_SERVICE), gps);
        return mBestLocationListener;
    }

    public BestLocationListener requestLocationUpdates(Observer observer) {
        mBestLocationListener.addObserver(observer);
        mBestLocationListener.register((LocationManager) getSystemService(Context.LOCATION_SERVICE), true);

        return mBestLocationListener;
    }

    public void removeLocationUpdates() {
        mBestLocationListener.unregister((LocationManager) getSystemService(Context.LOCATION_SERVICE));
    }

    public void removeLocationUpdates(Observer observer) {
        // Removing one observer also unregisters the shared listener, which stops updates for
        // every other observer as well.
        mBestLocationListener.deleteObserver(observer);

        removeLocationUpdates();
    }

    public Location getLastKnownLocation() {
        return mBestLocationListener.getLastKnownLocation();
    }

    /**
     * @exception LocationException If the last known location was not available.
     */
    public Location getLastKnownLocationOrThrow() throws LocationException {
        // Unlike getLastKnownLocation, a missing fix is turned into a LocationException instead of
        // null.
        Location location = mBestLocationListener.getLastKnownLocation();
        if (location == null) {
            throw new LocationException();
        }

        return location;
    }

    public void clearLastKnownLocation() {
        mBestLocationListener.clearLastKnownLocation();
    }

    public void requestStartService() {
        // These four methods only queue a message and return at once; the work runs later on the
        // TaskHandler thread in the order queued.
        mTaskHandler.sendMessage(mTaskHandler.obtainMessage(TaskHandler.MESSAGE_START_SERVICE));
    }

    public void requestUpdateDB() {
        mTaskHandler.sendMessage(mTaskHandler.obtainMessage(TaskHandler.MESSAGE_UPDATE_DB));
    }

    public void registerDevice() {
        mTaskHandler.sendMessage(mTaskHandler.obtainMessage(TaskHandler.MESSAGE_REGISTER_DEVICE));
    }

    // Included run in background
    public void requestUpdateUser() {
        mTaskHandler.sendEmptyMessage(TaskHandler.MESSAGE_UPDATE_USER);
    }

    private void initAcra() {
        String urlPath = "/maopao/v2.0/posterror";
        // The URL is fixed from the API domain at init time, so a later domain change does not
        // change where crash reports go.
        String urlLogSender = "http://" + Maopao.MAOPAO_API_DOMAIN + urlPath;
        MaopaoLogSender maopaoLogSender = new MaopaoLogSender(urlLogSender);
        final MaopaoLogCollector collector = new MaopaoLogCollector(this);
        // ACRA.init installs ACRA's own handler, which is captured next so the wrapper can forward
        // to it.
        ACRA.init(this);
        ACRA.getErrorReporter().setReportSender(maopaoLogSender);
        // ACRA 4.5.0 keeps custom data as a snapshot, so the collector's entries are put in at crash time.
        final Thread.UncaughtExceptionHandler acraHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The wrapper copies the collector's entries into ACRA's custom data and then, in finally,
        // passes the crash on, so ACRA still receives the original crash even when collect throws.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                try {
                    for (java.util.Map.Entry<?, ?> entry : collector.collect().entrySet())
                        ACRA.getErrorReporter().putCustomData(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
                } finally {
                    acraHandler.uncaughtException(thread, ex);
                }
            }
        });
    }

    public void loadMaopao() {
        // Builds a new client and sets its credentials from the raw "phone" and "password" keys,
        // which may be null when nobody is logged in.
        mMaoPao = new Maopao(Maopao.createHttpApi(mVersion, DEBUG, this));
        String phoneNumber = mPrefs.getString("phone", null);
        String password = mPrefs.getString("password", null);
        mMaoPao.setCredentials(phoneNumber, password);
        // The broadcast goes out only when both a login name and a password are stored, starting a
        // user refresh through the login receiver.
        if (hasLoginAndPassword()) {
            sendBroadcast(new Intent(INTENT_ACTION_LOGGED_IN));
        }
    }

    public void initDomain() {
        // A stored domain wins; with no stored value the built-in domain is kept.
        String domain = getPrefs().getString("MAOPAODOMAIN", Maopao.MAOPAO_API_DOMAIN);
        Log.i(TAG, "default domain:" + domain);
        Maopao.setMaopaoApiDomain(domain);
    }

    // Builds a separate client with no credentials set; the context's application context must be
    // a MaopaoApplication, or the cast throws ClassCastException.
    public static Maopao createMaopao(Context context) {
        String version = getVersionString(context);
        return new Maopao(Maopao.createHttpApi(version, DEBUG, (MaopaoApplication) context.getApplicationContext()));
    }

    // Joins four parts with slashes: "Android:" plus the OS release, "maopao:" plus the
    // versionName, "source:MP_A_" plus the soft_pid meta-data value, and "deviceinfo:" plus the
    // model; the manifest must carry meta-data, and a missing soft_pid key shows up as "null".
    private static String getVersionString(Context context) {
        try {
            String osString = "Android:" + Build.VERSION.RELEASE;
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(PACKAGE_NAME, 0);
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String CodeVersion = "maopao:" + pi.versionName;
            String source = "source:MP_A_" + info.metaData.get("soft_pid");
            String deviceinfo = "deviceinfo:" + Build.MODEL;
            StringBuilder builder = new StringBuilder(osString).append("/").append(CodeVersion).append("/")
                    .append(source).append("/").append(deviceinfo);
            return builder.toString();

        } catch (PackageManager.NameNotFoundException e) {
            // Turned into a RuntimeException, so a missing package stops onCreate, which calls
            // this.
            throw new RuntimeException(e); // Should never happen
        }
    }

    private static String getSoftPid(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Gives the same "MP_A_" value that appears in the source part of the version string.
            return new StringBuilder("MP_A_").append(info.metaData.get("soft_pid"))
                    .toString();

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e); // Should never happen
        }
    }

    public static String getVer(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(PACKAGE_NAME, 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e); // Should never happen
        }
    }

    private void loadResourceManagers() {
        try {
            // Both managers share one disk cache; when BaseDiskCache cannot find its root it
            // throws IllegalStateException and both fall back to NullDiskCache.
            final DiskCache dc = new BaseDiskCache("maopao", "cache");

            mRemoteResourceManager = new RemoteResourceManager(dc);

            imageLoadTool = new AsyncLoadImage(dc);
        } catch (IllegalStateException e) {
            // The cache root doesn't exist
            mRemoteResourceManager = new RemoteResourceManager(new NullDiskCache());

            imageLoadTool = new AsyncLoadImage(new NullDiskCache());
        }
    }

    public boolean getIsFirstRun() {
        return mIsFirstRun;
    }

    private boolean checkIfIsFirstRun() {
        // The first run is judged by the absence of the default preferences file at this fixed
        // path.
        File file = new File("/data/data/com.peltemex.mgt.internal/shared_prefs/com.peltemex.mgt.internal_preferences.xml");
        return !file.exists();
    }

    public boolean isFriendRequestRefresh() {
        return friendRequestRefresh;
    }

    public void setFriendRequestRefresh(boolean friendRequestRefresh) {
        this.friendRequestRefresh = friendRequestRefresh;
    }

    public android.content.SharedPreferences getPrefs() {
        return mPrefs;
    }

    // With a null accountName the account is looked up by device id, and false comes back if none
    // is found; with a given name the lookup is skipped. Both paths store the account with the
    // password "^" plus the device id (id "abc" gives "^abc"), commit, fetch the user, store it
    // and commit again, returning true only if both commits succeed; errors from the API calls are
    // thrown to the caller.
    public boolean loginWithDeviceId(String accountName) throws Exception {
        boolean isSuccess = false;
        String account = null;
        String password = null;
        SharedPreferences.Editor editor = mPrefs.edit();
        if (accountName == null) {
            UserName username = mMaoPao.findUserByDeviceId(deviceId);
            if (username == null || TextUtils.isEmpty(username.getUsername())) {
                return false;
            } else {
                account = username.getUsername();
                password = "^" + getDeviceId_2();
                Preferences.storeLoginAndPassword(editor, account, password);
                if (editor.commit()) {
                    User user = mMaoPao.user(null, false, false,
                            null);
                    Preferences.storeUser(editor, user);
                    if (editor.commit())
                        isSuccess = true;
                }
            }
        } else {
            account = accountName;
            password = "^" + getDeviceId_2();
            Preferences.storeLoginAndPassword(editor, account, password);
            if (editor.commit()) {
                User user = mMaoPao.user(null, false, false,
                        null);
                Preferences.storeUser(editor, user);
                if (editor.commit())
                    isSuccess = true;
            }
        }
        return isSuccess;
    }

    public void setDeviceId() {
        TelephonyManager tm = ((TelephonyManager) MaopaoApplication.this.getSystemService(Context.TELEPHONY_SERVICE));
        // When the telephony id is null or empty, the secure ANDROID_ID is used instead.
        deviceId = tm.getDeviceId();
        if (TextUtils.isEmpty(deviceId))
            deviceId = Settings.Secure
                    .getString(MaopaoApplication.this.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceId_2() {
        return deviceId;
    }

    public boolean isRefreshUserHistory() {
        return refreshUserHistory;
    }

    public void setRefreshUserHistory(boolean refreshUserHistory) {
        this.refreshUserHistory = refreshUserHistory;
    }

    private class LoggedInOutBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the login action is acted on; a logout broadcast reaches this receiver and is
            // ignored.
            if (INTENT_ACTION_LOGGED_IN.equals(intent.getAction())) {
                requestUpdateUser();
            }
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(INTENT_ACTION_LOGGED_IN);
            intentFilter.addAction(INTENT_ACTION_LOGGED_OUT);

            // Registered on the Application itself and never unregistered here, so it lasts as
            // long as the process.
            registerReceiver(this, intentFilter);
        }
    }

    private class MediaCardStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both branches shut down the current manager and rebuild both managers; after an
            // unmount the rebuild normally falls back to NullDiskCache.
            if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction())) {
                getRemoteResourceManager().shutdown();
                loadResourceManagers();
            } else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())) {
                // Only reload the resource managers sure the media card is mounted.
                getRemoteResourceManager().shutdown();
                loadResourceManagers();
            }
        }

        public void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Media mount intents carry a file: URI, and a filter without a data scheme would not
            // match them.
            intentFilter.addDataScheme("file");

            registerReceiver(this, intentFilter);
        }
    }

    /**
     * Message handler used to perform tasks asynchronously.
     */
    private class TaskHandler extends Handler {
        /**
         * Message codes queued by the request methods of the Application and dispatched in
         * handleMessage.
         */
        private static final int MESSAGE_UPDATE_USER = 1;
        private static final int MESSAGE_START_SERVICE = 2;
        private static final int MESSAGE_REGISTER_DEVICE = 3;
        private static final int MESSAGE_UPDATE_DB = 4;

        public TaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The base Handler does nothing here; the switch below does all the work.
            super.handleMessage(msg);

            switch (msg.what) {
                case MESSAGE_UPDATE_USER:
                    try {
                        Log.d(TAG, "Updating user.");

                        LocationUtils.createMaopaoLocation(getLastKnownLocation());
                        // Refresh user data in Application#user
                        User u = getMaopao().user(
                               null, false, false, null);
                        user = u;

                        SharedPreferences.Editor editor = mPrefs.edit();
                        Preferences.storeUser(editor, u);
                        // User and city go through one editor and are saved by the single commit
                        // below.
                        Preferences.storeCity(editor, u.getCity());

                        // Commit the changes
                        editor.commit();
                        // API and IO failures below are dropped without logging; the photo
                        // download runs after the commit, so a download failure still leaves the
                        // refreshed user stored.
                        imgMan.downloadIfNotExist(u.getPhoto());
                    } catch (MaopaoError e) {
                    } catch (MaopaoException e) {
                    } catch (IOException e) {
                    }
                    break;
                case MESSAGE_START_SERVICE:
                    MaoPaoAlarm mAlarm = new MaoPaoAlarm(MaopaoApplication.this, PingsOnAlarmReceiver.class);
                    // Cancels whatever alarm this MaoPaoAlarm handles for PingsOnAlarmReceiver
                    // before registering it again in the CHANGE state.
                    mAlarm.cancelAlarm();
                    mAlarm.registerAlarm(MaoPaoAlarm.State.CHANGE);
                    break;
                case MESSAGE_REGISTER_DEVICE:
                    String deviceid = getDeviceId_2();
                    try {
                        // Any failure is logged and dropped; nothing retries the registration.
                        getMaopao().registerDevice(getUserId_2(), deviceid);
                        Log.d(TAG, "register Device successful.");
                    } catch (Exception e) {
                        Log.d(TAG, "register Device failed :" + e);
                    }
                    break;
                case MESSAGE_UPDATE_DB:
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Holds the message synchronization state.
     */
    private class StateHolder {
        /**
         * Cached since id; SynchroMessageTask reads the id from the database, not from this field.
         */
        private String mSinceID;
        private SynchroMessageTask mTaskSynchroMessage;
        Group<SynchroMessage> mSynchroMessage = new Group<SynchroMessage>();

        public StateHolder() {
        }

        public String getSinceID() {
            return mSinceID;
        }

        public boolean storeSynchroMessageAndSinceid(SynchroMessages message) {
            // Each call opens and closes its own helper; the returned success flag decides whether
            // counters are saved and the callback runs.
            MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(getApplicationContext());
            boolean result = dbheHelper.storeSynchroMessageAndSinceid(message);
            dbheHelper.close();
            return result;
        }

        public void setSinceID(String sinceid) {
            this.mSinceID = sinceid;

            // The new id is kept in memory and written to the database at once.
            MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(getApplicationContext());
            dbheHelper.updateLastSinceID(mSinceID);
            dbheHelper.close();
        }

        public void setIsRunningTask(boolean isrunning) {
            MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = isrunning;
        }

        public boolean getIsRunningTask() {
            return MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING;
        }

        public void cancelAllTasks() {
            if (mTaskSynchroMessage != null) {
                // Cancelling with true may interrupt a running fetch; the running flag is cleared
                // right away rather than in onPostExecute.
                mTaskSynchroMessage.cancel(true);
                mTaskSynchroMessage = null;
            }
            MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = false;
        }

        public void startTaskSynchroMessage(SynchroMessageTaskAction action, String type) {
            // The flag is set before execute so a concurrent request sees the sync as running;
            // AsyncTask requires execute to be called on the main thread.
            MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING = true;
            mTaskSynchroMessage = new SynchroMessageTask(action, type);
            mTaskSynchroMessage.execute();
        }
    }

    // Called on the main thread with either the fetched messages and a null reason, or null and
    // the exception that stopped the fetch.
    public interface SynchroMessageTaskAction {
        public void OnTaskComplete(SynchroMessages synchromessages, Exception reason);
    }

    private class SynchroMessageTask extends AsyncTask<Void, Void, SynchroMessages> {
        private Exception mReason;
        private SynchroMessageTaskAction mAction;
        private String mSinceid;
        private String mType;

        public SynchroMessageTask(SynchroMessageTaskAction action, String type) {
            mAction = action;
            mType = type;
        }

        private void storeMessagecache(SynchroMessage message) {
        }

        @Override
        protected SynchroMessages doInBackground(Void... params) {
            SynchroMessages synchroMessages = null;
            try {
                // Get the messgae since id
                MaoPaoDBHelper dbheHelper = new MaoPaoDBHelper(getApplicationContext());
                // The since id comes from the database; it is empty or null before the first
                // successful sync.
                mSinceid = dbheHelper.getLastSinceID();
                dbheHelper.close();

                // Get the latest message
                Maopao maopao = MaopaoApplication.this.getMaopao();
                // Any exception, including one from the database, is kept in mReason, and the task
                // then returns null.
                synchroMessages = maopao.synchroMessages(mSinceid, mType);
                Log.d(TAG, "SynchroMessageTask: doInBackground().sincedid: " + mSinceid);

            } catch (Exception ex) {
                mReason = ex;
            }
            return synchroMessages;
        }

        @Override
        protected void onPostExecute(SynchroMessages result) {
            if (result != null) {

                // The counters start from the stored totals and grow from there, so they
                // accumulate across syncs until something else resets them.
                int message_cache = MaopaoApplication.this.mPrefs.getInt("notification_synchromessage_count", 0);
                int message_temp_count_system = MaopaoApplication.this.mPrefs.getInt("message_temp_count_system", 0);
                int message_temp_count_comment = MaopaoApplication.this.mPrefs.getInt("message_temp_count_comment", 0);
                int message_temp_count_private = MaopaoApplication.this.mPrefs.getInt("message_temp_count_private", 0);

                // RECOMMEND and DELETE messages never count; any other unread message raises the
                // total and at most one group counter. For example, stored totals of 3 overall and
                // 1 system, plus unread BADGE and COMMENT messages and a read PRIVATE one, give 5
                // overall, 2 system and 1 more comment.
                for (SynchroMessage message : result.getMessages()) {
                    // 仅仅 for 计数
                    if (message.getType().equals(SynchroMessage.MESSAGE_TYPE_RECOMMEND)
                            || message.getType().equals(SynchroMessage.MESSAGE_TYPE_DELETE))
                        continue;
                    else if (!message.IsRead()) {
                        message_cache++;
                        if (message.getType().equals(SynchroMessage.MESSAGE_TYPE_BADGE)
                                || message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDANSWER)
                                || message.getType().equals(SynchroMessage.MESSAGE_TYPE_FRIENDREQUEST)
                                || message.getType().equals(SynchroMessage.MESSAGE_TYPE_MAYOR)
                                || message.getType().equals(SynchroMessage.MESSAGE_TYPE_SYSTEM))
                            message_temp_count_system++;
                        else if (message.getType().equals(SynchroMessage.MESSAGE_TYPE_DIGG)
                                || message.getType().equals(SynchroMessage.MESSAGE_TYPE_COMMENT)
                                || message.getType().equals(SynchroMessage.MESSAGE_TYPE_REPLY))
                            message_temp_count_comment++;
                        else if (message.getType().equals(SynchroMessage.MESSAGE_TYPE_PRIVATE))
                            message_temp_count_private++;
                    }
                }

                // Counters, the broadcast and the callback all depend on the store succeeding; if
                // it fails, the caller is never called back.
                if (mStateHolder.storeSynchroMessageAndSinceid(result)) {
                    SharedPreferences.Editor tmpEditor = getPrefs().edit();
                    tmpEditor.putInt("notification_synchromessage_count", message_cache);

                    tmpEditor.putInt("message_temp_count_system", message_temp_count_system);
                    tmpEditor.putInt("message_temp_count_comment", message_temp_count_comment);
                    tmpEditor.putInt("message_temp_count_private", message_temp_count_private);
                    tmpEditor.commit();

                    if (result.getMessages().size() > 0) {
                        Intent newMessage = new Intent("com.maopao.new.message");
                        // The broadcast is marked as first run when there was no since id before
                        // this sync.
                        if (!TextUtils.isEmpty(mSinceid))
                            newMessage.putExtra("message_is_first_run", false);
                        else
                            newMessage.putExtra("message_is_first_run", true);

                        MaopaoApplication.this.sendBroadcast(newMessage);
                    }

                    mAction.OnTaskComplete(result, mReason);
                }
            } else {
                mAction.OnTaskComplete(null, mReason);
            }
            // Cleared on every path, after any callback has run.
            mStateHolder.setIsRunningTask(false);
        }
    }

    public boolean passwordIsNotNull() {
        String password = getPassWord();
        // Returns false for an empty password or the device-derived "^" plus device id password
        // that loginWithDeviceId stores, so true means a password the user chose.
        if ((("^" + getDeviceId_2()).equals(password)) || TextUtils.isEmpty(password))
            return false;
        return true;
    }

    public void startSynchroMessageTask(SynchroMessageTaskAction action, String type) {
        // While a sync runs, a new request is ignored and its callback is never called.
        if (!MaopaoApplication.SYNCHRO_MESSAGE_REQUEST_RUNNING) {
            synchronized (mStateHolder) {
                mStateHolder.startTaskSynchroMessage(action, type);
            }
        }
    }

    public AsyncLoadImage getImageLoadTool() {
        // Options on the shared loader are reset to null on each fetch, so every caller starts
        // from the defaults.
        imageLoadTool.setOpt(null);
        return imageLoadTool;
    }

}
