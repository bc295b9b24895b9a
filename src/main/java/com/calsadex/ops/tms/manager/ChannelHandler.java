/*
 * Binds to a channel service in another package and passes registrations, outgoing data and
 * heartbeat strings over its binder interface, then hands replies back to one listener on the main
 * thread. The connection callbacks set isConnected and channelMonitor. registerChannel, sendData
 * and setHeart read both, and until init has bound and onServiceConnected has run they only report
 * that the service is not ready. requestList holds the transaction numbers of pending sends and is
 * shared between sendData and the reply callback, both of which lock it. release unbinds and
 * clears the context so init can bind again.
 */
package com.calsadex.ops.tms.manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.calsadex.ops.tms.TmsManager;
import com.calsadex.ops.tms.model.Channel;
import com.calsadex.ops.tms.model.ChannelError;
import com.calsadex.ops.tms.model.ChannelListener;
import com.calsadex.tms.server.channel.ChannelNotifyListener;
import com.calsadex.tms.server.channel.IChannelMonitor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/***
 *  提供 TMSClientSDK 的具体实现
 */
public class ChannelHandler {

    private String TAG = "ChannelSDK";

    /**
     * A single instance is created lazily by getInstance and is used by every static method of
     * TmsManager.
     */
    private static ChannelHandler channelHandler;
    private Context context;
    private IChannelMonitor channelMonitor;
    private ChannelListener channelListener;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected or release. isConnected()
     * also needs channelMonitor to be non-null.
     */
    private boolean isConnected = false;
    /**
     * Keys are transaction numbers returned by request, and values are their send times. An entry
     * is removed when a reply with the same number arrives.
     */
    private Map<String, String> requestList; // 用做接口使用接口的校验

    /**
     * bindService uses this package and SERVICE_FLAG to build an explicit intent.
     */
    private final String PKG = "com.calsadex.tms.server.gz";
    private final String SERVICE_FLAG = "com.calsadex.tms.service.channel";
    private String heartInfo = "";
    /**
     * setHeart rejects longer strings, so 101 characters gives HEART_INFO_TOO_LONG while 100 is
     * accepted.
     */
    private int mLimitLength = 100;
    /**
     * A reply whose code equals this value goes to onStatus with status 20002 instead of to
     * notify.
     */
    private String ErrorCode = "99";
    private String packageName = "";

    public static ChannelHandler getInstance() {
        if (channelHandler == null) {
            channelHandler = new ChannelHandler();
        }
        return channelHandler;
    }

    public ChannelHandler() {
        requestList = new HashMap<>();
    }

    /**
     * The package name is refreshed on every call, even on the early returns. Passing the same
     * context again, or any context while connected, does not bind a second time. The class lock
     * serialises concurrent calls.
     */
    public void init(Context context) {
        synchronized (ChannelHandler.class) {
            packageName = getAppPackageName(context);
            if (this.context == context) {
                return;
            }
            if (isConnected) {
                return;
            }
            this.context = context;
            bindService(context);
        }
    }

    /**
     * channel must be non-null. Only one listener is held, so a later registration replaces
     * it for every channel.
     */
    public int registerChannel(final Channel channel) {

        if (isConnected && channelMonitor != null) {
            if (TextUtils.isEmpty(channel.getChannelId())) {
                return TmsManager.StatusCode.REGISTER_LEAK_PARAM;
            }

            // The listener is stored before create runs, so replies that arrive during the call
            // can find it.
            channelListener = channel;
            try {
                // The stub's methods run on binder threads, so every listener call is posted to
                // the main looper.
                channelMonitor.create(channel.getChannelId(), packageName, new ChannelNotifyListener.Stub() {

                    @Override
                    public void callback(final String channelID, String tranceNo, final String code, final String response) throws RemoteException {

                        if (channelListener == null) {
                            Log.w(TAG, "ChannelListener is null,pls check");
                            return;
                        }
                        // Numbers not sent through sendData reach the listener as "", which
                        // receivers are told to drop. A matched number is removed, so a second
                        // reply with it also arrives as "".
                        // requestList is locked, so a reply that arrives while sendData is still
                        // storing its number waits for it.
                        synchronized (requestList) {
                            if (!isContain(tranceNo)) {
                                // 非本端发起的请求
                                tranceNo = "";
                            } else {
                                if (requestList != null)
                                    requestList.remove(tranceNo);
                            }
                        }
                        final String finalTranceNo = tranceNo;

                        // The code is compared as a string, so only an exact match counts as a
                        // failed send.
                        if (ErrorCode.equals(code)) { // 发送数据失败
                            // Any exception thrown by the listener is printed and swallowed inside
                            // the posted runnable.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        channelListener.onStatus(ChannelError.factory(channelID, 20002, "send Data error", finalTranceNo));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        channelListener.notify(channelID, finalTranceNo, response);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onStatus(final String channelId, final int status, final String message, final String transNo) throws RemoteException {

                        Log.w(TAG, "onStatus ： " + status);
                        if (channelListener == null) {
                            Log.w(TAG, "ChannelListener is null,pls check");
                            return;
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    channelListener.onStatus(ChannelError.factory(channelId, status, message, transNo));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                });
            } catch (RemoteException e) {
                Log.w(TAG, "register error : " + e.getLocalizedMessage());
                e.printStackTrace();
                return TmsManager.StatusCode.REGISTER_ERROR;
            }

            // REGISTER_SEND only means create returned without a RemoteException. It does not mean
            // the server accepted the channel.
            return TmsManager.StatusCode.REGISTER_SEND;
        } else {
            return TmsManager.StatusCode.UNINIT;
        }

    }

    /**
     * Returns "" when not connected, when request gives an empty number, or on RemoteException.
     * The number is returned only after it has been stored in requestList.
     */
    public String sendData(String channelId, String data) {

        if (!isConnected || channelMonitor == null) {
            return "";
        }
        String traceNo = "";
        if (channelMonitor != null) {
            try {
                // Held across the request, so replies on binder threads wait until the id is stored.
                synchronized (requestList) {
                    traceNo = channelMonitor.request(channelId, data);
                    if (!TextUtils.isEmpty(traceNo)) {
                        // The timestamp has millisecond precision and is only stored as the map
                        // value. Matching replies uses only the key.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        requestList.put(traceNo, sdf.format(new Date()));
                    }
                }
            } catch (RemoteException e) {
                Log.w(TAG, "send data error : " + e.getLocalizedMessage());
            }
        }

        return traceNo;
    }

    public int setHeart(String info) {

        // Readiness is checked before the string, so an empty string sent while disconnected gives
        // UNINIT, not HEART_INFO_EMPTY.
        if (!isConnected || channelMonitor == null) {
            return TmsManager.StatusCode.UNINIT;
        }
        if (TextUtils.isEmpty(info)) {
            return TmsManager.StatusCode.HEART_INFO_EMPTY;
        } else if (info.length() > mLimitLength) {
            return TmsManager.StatusCode.HEART_INFO_TOO_LONG;
        } else {
            // heartInfo keeps the new value even if the remote call below fails.
            heartInfo = info;
            try {
                // The server's own status code is returned to the caller as is.
                return channelMonitor.setHeartInfo(info, packageName);
            } catch (RemoteException e) {
                e.printStackTrace();
                return TmsManager.StatusCode.HEART_INFO_SET_FAIL;
            }
        }
    }

    private void bindService(Context context) {

        Intent intent = new Intent();
        intent.setAction(SERVICE_FLAG);
        intent.setPackage(PKG);
        // BIND_AUTO_CREATE starts the service if needed. The outcome arrives later through the
        // connection callbacks, not through this call.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void release() {

        // Unbinds whenever init bound, connected or not, and forgets the context, so a later init
        // with the same context binds again.
        if (context != null) {
            context.unbindService(connection);
            isConnected = false;
            context = null;
        }
    }

    /**
     * Android delivers these callbacks on the main thread.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            isConnected = true;
            channelMonitor = IChannelMonitor.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

           isConnected = false;
           channelMonitor = null;

            // Unlike the binder callbacks, this call is made directly rather than posted. It uses
            // the three-argument factory with an empty channel id and status 20004.
            if (channelListener != null) {
                channelListener.onStatus(ChannelError.factory("", 20004, "service disconnect"));
            }
        }
    };

    /**
     * A linear scan over the keys, which gives the same result as containsKey. A null tranceNo
     * never matches, so such a reply reaches the listener as "".
     */
    private boolean isContain(String tranceNo) {
        if (requestList != null) {
            for (String requestId : requestList.keySet()) {
                if (requestId.equals(tranceNo)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Both the flag and the binder proxy must be set, so a disconnect clears readiness through
     * either one.
     */
    public boolean isConnected() {
        if (channelMonitor == null) {
            return false;
        }
        return isConnected;
    }

    /**
     * On failure it returns null, and that null is then sent with create and setHeartInfo.
     */
    private String getAppPackageName(Context context) {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo appInfo = null;
        try {
            // GET_META_DATA is requested, but only packageName is read from the result.
            appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return appInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
