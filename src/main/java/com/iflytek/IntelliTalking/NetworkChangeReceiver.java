/*
 * Tracks whether the device has network access and starts the NlpService AIUI agent when a
 * connection appears. A single lazily created instance captures the service context from
 * NlpService when it is first built. registerNetworkReceiver then hooks either a default-network
 * callback on Android 24 and later, or a connectivity broadcast receiver below that, and
 * unregisterNetworkReceiver undoes whichever branch applies. Both paths write the shared static
 * NETWORK_AVAILABLE flag, while isNetworkAvailable is a static one-off query that the broadcast
 * path also uses to read the current state.
 */
package com.iflytek.IntelliTalking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

//网络状态变化监听器
public class NetworkChangeReceiver {

    //网络是否连接
    public static boolean NETWORK_AVAILABLE = false;

    // 单例实例
    private static NetworkChangeReceiver instance;

    // 私有构造方法，防止外部实例化
    private NetworkChangeReceiver() {
        // 空构造方法
    }

    /**
     * The unsynchronized outer check skips locking once the instance exists, and the inner check
     * stops two threads that both saw null from each building an instance.
     */
    public static NetworkChangeReceiver getInstance() {
        if (instance == null) {
            synchronized (NetworkChangeReceiver.class) {
                if (instance == null) {
                    instance = new NetworkChangeReceiver();
                }
            }
        }
        return instance;
    }

    //上下文
    private Context applicationContext = NlpService.getServiceContext();

    //网络状态变化接收器
    private BroadcastReceiver networkStateReceiver;

    //网络接口管理
    private ConnectivityManager connectivityManager = (ConnectivityManager)applicationContext.
            getSystemService(Context.CONNECTIVITY_SERVICE);

    // 网络回调，用于 Android 24 及以上版本
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        // This runs right after registration if a default network already exists, and again
        // whenever the default network changes, so startAIUIAgent can run several times.
        @Override
        public void onAvailable(Network network) {
            Log.i(NlpService.TAG, "网络已连接，即将初始化AIUIAgent");
            // The flag is set before the agent start, and it stays set even when
            // NlpService.getInstance returns null and no agent is started.
            NETWORK_AVAILABLE = true;
            NlpService nlpService = NlpService.getInstance();
            if (nlpService != null) {
                nlpService.startAIUIAgent();
            }
        }

        @Override
        public void onLost(Network network) {
            Log.i(NlpService.TAG, "网络已断开");
            // Only the flag is cleared here; nothing stops or resets the agent on disconnect.
            NETWORK_AVAILABLE = false;
        }
    };

    //注册网络状态监听器广播或者回调
    public void registerNetworkReceiver() {
        // Registration uses the context captured when the singleton was built, not a
        // caller-supplied one; with no context the method returns without registering or logging.
        Context context = this.applicationContext;
        if (context == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android 24 及以上，使用 NetworkCallback
            try {
                // The callback follows only the system default network, so switching from one
                // network to another shows up as onAvailable for the new default.
                connectivityManager.registerDefaultNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.e("NetworkChangeReceiver", "注册 NetworkCallback 失败", e);
            }
        } else {
            // An existing receiver object is reused, so repeated calls register the same instance
            // rather than creating new ones.
            if (networkStateReceiver == null) {
                networkStateReceiver = new NetworkStateReceiver();
            }
            try {
                context.registerReceiver(networkStateReceiver,
                        new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            } catch (Exception e) {
                Log.e("NetworkChangeReceiver", "注册 BroadcastReceiver 失败", e);
            }
        }
        Log.i(NlpService.TAG, "网络状态监听已启动");
    }

    //注销网络状态监听器广播或者回调
    public void unregisterNetworkReceiver(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //Android 24 及以上，使用 NetworkCallback
            try {
                // Unregistering a callback that was never registered makes the system throw, which
                // is caught and logged here.
                connectivityManager.unregisterNetworkCallback(networkCallback);
            } catch (Exception e) {
                Log.e("NetworkChangeReceiver", "注销 NetworkCallback 失败", e);
            }
        } else {
            // Below Android 24 the caller's application context is used, which must resolve to the
            // same context registration used or the system rejects the call.
            if (networkStateReceiver != null && context != null) {
                try {
                    context.getApplicationContext().unregisterReceiver(networkStateReceiver);
                } catch (IllegalArgumentException | IllegalStateException e) {
                    Log.e("NetworkChangeReceiver", "尝试注销已注销的广播接收器或上下文无效", e);
                } finally {
                    // Clearing the field in finally means the next registration builds a fresh
                    // receiver even when unregistering failed.
                    networkStateReceiver = null;
                }
            }
        }
    }

    //检查网络连接状态的方法
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { //Android 29以下使用不同方案（已废弃，但为了兼容性需要）
            Log.i(NlpService.TAG, "Android版本 < 29");
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork == null) {
                Log.i(NlpService.TAG, "网络未连接-1");
                return false;
            }
            return activeNetwork.isAvailable() && activeNetwork.getState() == NetworkInfo.State.CONNECTED;
        } else { //Android 29及以上版本
            Log.i(NlpService.TAG, "Android版本 > 29");
            Network network = connectivityManager.getActiveNetwork(); //network = null代表未联网
            if( network == null ) {
                Log.i(NlpService.TAG, "网络未连接-2");
                return false;
            }
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            if( capabilities == null ) {
                Log.i(NlpService.TAG, "网络未连接-3");
                return false;
            }
            // Both capabilities are required: a network that reports INTERNET but has not passed
            // the system's connectivity check lacks VALIDATED, so the result is false.
            return
            // 检查是否可以连接外部资源，而不仅仅是本地网络
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            // 检查是否连接到可用的网络
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) ;
        }
    }

    //网络状态变化接收器 BroadcastReceiver，仅用于 Android 24 以下版本
    private static class NetworkStateReceiver extends BroadcastReceiver {
        // 上一次收到广播时的网络状态
        private static boolean lastNetworkState;
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    boolean isConnected = isNetworkAvailable(context.getApplicationContext());
                    // lastNetworkState starts false and is shared by all receiver objects, so the
                    // broadcasts connected, connected, disconnected, connected start the agent on
                    // the first and fourth only.
                    if (!lastNetworkState && isConnected) { //仅当从断开变为连接时触发回调
                        Log.i(NlpService.TAG, "网络从断开变为连接，即将重新初始化AIUIAgent");
                        NETWORK_AVAILABLE = true;
                        NlpService nlpService = NlpService.getInstance();
                        if (nlpService != null) {
                            nlpService.startAIUIAgent();
                        }
                    }
                    lastNetworkState = isConnected;
                    // The flag mirrors the latest check on every broadcast, so a disconnect
                    // broadcast clears it even though no agent start happened.
                    NETWORK_AVAILABLE = isConnected;
                }
            }
        }
    }

}
