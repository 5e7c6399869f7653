/*
 * Runs as a foreground Android service that takes 16 kHz PCM audio from a loopback TCP socket,
 * passes it to an AIUI agent, and turns wake-up and speech-understanding results into broadcast
 * intents. onCreate starts the PCM receiver thread, copies asset resources, and schedules agent
 * creation on a background thread. That thread fetches a serial number over HTTP and creates the
 * agent with it, or with an offline marker when the network check fails. AIUI events reach
 * mAIUIListener; wake-up keywords and parsed music or volume requests become JSON strings in
 * what-10002 messages on wkHander, which debounces them with isFastClick and broadcasts them
 * through callBack. The receiver thread reads mAIUIAgent without locking, so audio is dropped
 * until the agent exists, and onDestroy stops the thread before destroying the agent.
 */
package com.iflytek.IntelliTalking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.IntelliTalking.utils.JsonParser;
import com.iflytek.IntelliTalking.utils.MqttManager;
import com.iflytek.IntelliTalking.utils.StreamingAsrUtil;
import com.iflytek.aiui.AIUIAgent;
import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.iflytek.aiui.AIUIMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class NlpService extends Service {

    public static String TAG = "NlpService";

    /**
     * Both statics are set in onCreate, so they stay null until the service has been created and
     * then hold the latest instance.
     */
    private static NlpService instance;
    private static Context serviceContext;

    public static Context getServiceContext() {
        return serviceContext;
    }

    public static NlpService getInstance() {
        return instance;
    }

    /**
     * Built once, when the class initializes, by calling getMAC(); the base can be overridden with
     * the sn.server system property. If getMAC returns null, string concatenation puts the text
     * "null" after "mac=".
     */
    private final static String getSnUrl = System.getProperty("sn.server", "https://admin.sn-service.example") + "/wesing/smart_amusement/sn/getSn?mac=" + getMAC();
    // 设置重启间隔，允许的间隔时间，10秒
    private static final long MIN_RESTART_INTERVAL = 10000L;
    /**
     * Static, so the restart window in startAIUIAgent spans every service instance in the process;
     * starting at 0 lets the first call through.
     */
    private static long lastRestartTime = 0;

    private AIUIAgent mAIUIAgent = null;
    /**
     * Static, so a service re-created in the same process finds the running thread and does not
     * bind the port a second time; stopPCMRecvThread clears it.
     */
    private static PCMRecvThread mPCMRecvThread;
    // 唤醒计数
    private int mVoiceAll = 0;
    // 启动时间，用于统计已运行时长
    private long initialStartTime = 0;
    /**
     * Starts at 1, which handleStateEvent logs as idle; it is only updated by state events and
     * only used for logging.
     */
    private int mAIUIState = 1;

    /**
     * isFirst and lastClickTime are shared by every call to isFastClick, which is synchronized on
     * the class.
     */
    private static volatile boolean isFirst = true;//防抖是否生效
    private static final int MIN_CLICK_DELAY_TIME = 600;//防抖时间
    private static volatile long lastClickTime = 0;//上次回调时间

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the service, so
     * callBack and the debounce check run one message at a time on that thread, whichever thread
     * sent the message.
     */
    private Handler wkHander = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 10001 broadcasts the fixed text WAKE_UP with no debounce.
                case 10001:
                    Log.i("10001", "msg.what ==" + msg.what);
                    callBack("WAKE_UP");
                    break;
                case 10002:
                    // 结果消息
                    Log.i(TAG, "msg.what[" + msg.what + "] = " + msg.obj);
                    // When isFastClick rejects a message it is dropped, and isFirst is set to
                    // false, so isFastClick returns true for every later message.
                    if (isFastClick()) {
                        callBack((String) msg.obj);
                    } else {
                        isFirst = false;
                    }
                    break;
            }
        }
    };

    // 声明 JSON 变量
    JSONObject result = new JSONObject();

    /**
     * Appends the chunk to the end of a fixed file by seeking to its current length, then opening
     * and closing the file on each call; an IOException is printed and that chunk is lost.
     */
    public static void writePCM(byte[] a) {
        RandomAccessFile raf;
        try {
            raf = new RandomAccessFile("/data/data/com.iflytek.IntelliTalking/voice1.pcm", "rw");
            raf.seek(raf.length());
            raf.write(a);
            raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // 在单线程执行器中获取SN并初始化AIUIAgent
    public void executorInitAiUiAgent() {
        // A new executor is created on every call; shutdown after execute still lets the queued
        // getSn finish, and the worker thread then ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(this::getSn);
        // 任务执行完后线程随之结束
        executor.shutdown();
    }

    /**
     * 获取 Serial Number
     */
    public void getSn() {
        // Without network the agent is still created with the marker NETWORK_NO_AVAILABLE. A null,
        // empty or noAvailableSN answer leaves the agent uncreated, and nothing here retries;
        // another try needs startAIUIAgent, which is limited to once every 10 seconds.
        if (pingBaidu()) {
            String sn = fetchSnFromServer();
            if (sn == null || sn.isEmpty()) {
                Log.i(TAG, "获取SN失败，未完成初始化");
                return;
            }
            if ("noAvailableSN".equals(sn)) {
                Log.i(TAG, "无可用SN，未完成初始化");
                return;
            }
            Log.i(TAG, "---------获取sn成功：" + sn + "，即将开始初始化---------");
            startInitAIUIAgent(sn);
        } else {
            Log.i(TAG, "网络不可用，离线初始化");
            startInitAIUIAgent("NETWORK_NO_AVAILABLE");
        }
    }

    /**
     * Makes up to three attempts. Non-2xx responses and DNS failures each use one, but only DNS
     * failures are followed by a 2 second pause; any other exception ends the loop at once. Three
     * DNS failures therefore take two pauses, about 4 seconds plus request time, and return null.
     */
    private static String fetchSnFromServer() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(getSnUrl).build();
        int maxRetries = 3;
        int retryCount = 0;
        while (retryCount < maxRetries) {
            try (Response response = client.newCall(request).execute()) {
                // 检查响应是否成功
                if (response.isSuccessful()) {
                    // Reads the whole body and returns its data field; when that field is absent
                    // getString gives null, which getSn treats as a failure. try-with-resources
                    // closes the response on every path.
                    return JSONObject.parseObject(response.body().string()).getString("data");
                }
                // 响应失败也计入重试次数
                retryCount++;
            } catch (UnknownHostException e) {
                // DNS 解析失败（网络未连接/DNS 错误）
                Log.e(TAG, "DNS解析失败，可能是网络未完全连接: " + e.getMessage());
                // 重试
                retryCount++;
                // The pause is skipped after the last attempt, so the loop ends without waiting.
                if (retryCount < maxRetries) {
                    try {
                        Thread.sleep(2000); // 2秒后重试
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag for the caller and stops retrying; the
                        // method then returns null.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (Exception e) {
                // 其他异常（连接超时、读取超时等）
                Log.e(TAG, "获取sn失败，错误信息：" + e);
                break;
            }
        }
        return null;
    }

    /**
     * Sends one GET to the ping.url system property or its default and reports whether any
     * response came back with a 2xx code.
     */
    private static boolean pingBaidu() {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(System.getProperty("ping.url", "https://www.baidu.com")).build();
        int maxRetries = 3;
        int retryCount = 0;
        while (retryCount < maxRetries) {
            try (Response response = client.newCall(request).execute()) {
                // Returns on the first response of any status, so only DNS failures are retried:
                // up to three attempts with a 2 second pause between them. Every other exception
                // returns false at once.
                return response.isSuccessful();
            } catch (UnknownHostException e) {
                // DNS 解析失败（网络未连接/DNS 错误）
                Log.e(TAG, "DNS解析失败，可能是网络未完全连接: " + e.getMessage());
                retryCount++;
                if (retryCount < maxRetries) {
                    try {
                        Thread.sleep(2000); // 2秒后重试
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (Exception e) {
                // 其他异常（连接超时、读取超时等）
                Log.e(TAG, "获取sn失败，错误信息：" + e);
                break;
            }
        }
        return false;
    }

    public static String getMAC() {
        // toUpperCase is applied before the length check, so the result is always uppercase.
        String mac = JNILib.getMacId().toUpperCase();
        // 如果 mac 长度为 17 则移除 mac 字符串中的冒号
        if (mac.length() == 17) { // 移除冒号
            // Keeps the six character pairs of a 17-character colon-separated address, e.g.
            // A1:B2:C3:D4:E5:F6 becomes A1B2C3D4E5F6; addresses of any other length are kept as
            // they are.
            mac = mac.substring(0, 2) + mac.substring(3, 5) + mac.substring(6, 8) + mac.substring(9, 11) + mac.substring(12, 14) + mac.substring(15, 17);
        }
        Log.i(TAG, "获取设备mac地址成功 = " + mac);
        // An all-zero address, with or without colons, counts as unreadable and gives null.
        if (mac.equals("00:00:00:00:00:00") || mac.equals("000000000000")) {
            // 获取mac地址失败
            Log.i(TAG, "获取mac地址失败，mac地址无效");
            mac = null;
        }
        return mac;
    }

    // 初始化版本信息和启动时间
    private void initializeVersionAndStartTime() {
        // The start time is stored per app version: the first run of a new versionCode records
        // now, and later runs, including restarts, reuse that time. As a result, the elapsed
        // seconds in wake-up logs count from the first start after an install or upgrade.
        SharedPreferences prefs = getSharedPreferences("NlpServicePrefs", MODE_PRIVATE);
        int currentVersionCode = getCurrentVersionCode();
        int storedVersionCode = prefs.getInt("storedVersionCode", -1);

        if (currentVersionCode != storedVersionCode) {
            initialStartTime = System.currentTimeMillis();
            prefs.edit()
                    .putLong("initialStartTime", initialStartTime)
                    .putInt("storedVersionCode", currentVersionCode)
                    .apply();
        } else {
            // A missing stored time falls back to now, so elapsed time then counts from this
            // start.
            initialStartTime = prefs.getLong("initialStartTime", System.currentTimeMillis());
        }
    }

    // 停止 PCM 数据接收线程
    private void stopPCMRecvThread() {
        if (mPCMRecvThread != null) {
            // The field is cleared after stopping, so the next onCreate creates and starts a fresh
            // thread.
            mPCMRecvThread.stopThread(); // 调用线程的停止方法
            mPCMRecvThread = null;
        }
    }

    // 销毁 AIUIAgent
    private void destroyAIUIAgent() {
        if (mAIUIAgent != null) {
            // Clearing the field makes repeated calls no-ops and makes the receiver thread drop
            // audio from then on.
            mAIUIAgent.destroy();
            mAIUIAgent = null;
            Log.i(TAG, "----------AIUIAgent已销毁----------");
        }
    }

    /**
     * 初始化AIUIAgent参数配置
     */
    private void startInitAIUIAgent(String sn) {
        // 设置参数，建立AIUIAgent
        AIUIAgent.setSystemInfo("sn", sn);
        // If the asset cannot be read, an empty parameter string is passed to createAgent.
        String params = readAIUIParamsFromFile();
        // The agent is created on the init thread, and the PCM receiver thread reads it there;
        // until this assignment, incoming audio is discarded.
        mAIUIAgent = AIUIAgent.createAgent(getApplicationContext(), params, mAIUIListener);
        if (mAIUIAgent == null) {
            Log.i(TAG, "-------------------------------初始化AIUIAgent失败-------------------------------");
            // A failed creation is only logged; nothing retries it.
            return;
        }
        Log.i(TAG, "-------------------------------初始化AIUIAgent成功-------------------------------");
        setSampleRateAndAudio();
    }

    private String readAIUIParamsFromFile() {
        //直接读取aiui.cfg文件
        AssetManager assetManager = this.getResources().getAssets();
        String paramStr = "";
        try (InputStream input = assetManager.open("cfg/aiui.cfg")) {
            int size = input.available();
            byte[] buffer = new byte[size];
            //noinspection ResultOfMethodCallIgnored
            input.read(buffer);
            paramStr = new String(buffer);
        } catch (IOException e) {
            Log.i(TAG, "读取配置文件失败" + e);
        }
        return paramStr;
    }

    private void setSampleRateAndAudio() {
        Log.i(TAG, "设置录音的参数以及采样率");
        // Sends message type 22 with a 16000 Hz rate, the same sample_rate the receiver thread
        // attaches to every audio write.
        AIUIMessage writeMessage = new AIUIMessage(22, 0, 0, "sample_rate=16000,data_type=audio", null);
        mAIUIAgent.sendMessage(writeMessage);
    }

    /**
     * Both files go into the vtn folder, and each copy is skipped when the target already has the
     * asset's size.
     */
    public static void copyAssetFile(Context context) {
        copyFileToAppData("hlw.cfg", context);
        copyFileToAppData("res.bin", context);
    }

    public static void copyFileToAppData(String fileName, Context context) {
        AssetManager assets = context.getAssets();
        OutputStream out = null;
        InputStream in = null;

        try {
            // 在应用数据目录下创建vtn子目录
            File parentDir = context.getFilesDir().getParentFile();
            // vtn sits beside the files directory, directly under the app's data root.
            File vtnDir = new File(parentDir, "vtn");
            if (!vtnDir.exists()) {
                vtnDir.mkdirs();
            }
            File outFile = new File(vtnDir, fileName);

            // 确保父目录存在（兼容多级目录）
            File parentFile = outFile.getParentFile();
            // The parent is vtnDir unless fileName contains a path separator, which this check
            // also covers.
            if (parentFile != null && !parentFile.exists()) {
                parentFile.mkdirs();
            }

            // 获取asset文件大小
            long assetSize = -1;
            // When openFd throws, the size is found by reading the asset to the end once; if that
            // also fails, nothing is copied.
            try (AssetFileDescriptor fd = assets.openFd(fileName)) {
                assetSize = fd.getLength();
            } catch (IOException e) {
                // openFd失败时，通过流计算大小
                try (InputStream tempIn = assets.open(fileName)) {
                    assetSize = getAssetFileSizeByStream(tempIn);
                } catch (IOException ex) {
                    Log.i(TAG, Objects.requireNonNull(ex.getMessage()));
                    return; // 无法获取asset大小，终止操作
                }
            }

            // 文件已存在且大小匹配，跳过拷贝
            if (outFile.exists() && assetSize == outFile.length()) {
                return;
            }

            // 文件存在但大小不匹配，删除重新拷贝
            if (outFile.exists()) {
                // A stale file is removed before the copy so the new content is not appended to
                // leftover bytes.
                outFile.delete();
            }

            // 打开输入流读取asset文件
            in = assets.open(fileName);
            // 创建文件输出流，读取内容写入目标文件
            out = new FileOutputStream(outFile);
            // Copies in 2 KB blocks; the loop stops when read returns -1.
            byte[] buffer = new byte[2048];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } catch (IOException e) {
            Log.i(TAG, Objects.requireNonNull(e.getMessage()));
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.i(TAG, Objects.requireNonNull(e.getMessage()));
                }
            }
        }
    }

    // 通过流计算asset文件大小（openFd不可用时使用）
    private static long getAssetFileSizeByStream(InputStream in) throws IOException {
        // Reads the stream to the end, so the stream passed in is used up and cannot be read
        // again.
        long size = 0;
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            size += read;
        }
        return size;
    }

    public static void copyAssetsFolderToAppData(Context context, String assetsFolder) {
        AssetManager assetManager = context.getAssets();
        // The target path is fixed under the app's data directory, not taken from the context.
        String appDataPath = "/data/data/com.iflytek.IntelliTalking/" + assetsFolder;

        try {
            File folder = new File(appDataPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }

            // 获取 assets 目录下所有文件
            String[] files = assetManager.list(assetsFolder);

            // Every entry is copied on every call, with no size check; FileOutputStream truncates
            // an existing file, so its old content is replaced.
            for (String filename : files) {
                InputStream in = assetManager.open(assetsFolder + "/" + filename);
                File outFile = new File(appDataPath, filename);
                if (!outFile.exists()) {
                    outFile.createNewFile();
                }
                OutputStream out = new FileOutputStream(outFile);

                // 边读边写
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }

                in.close();
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * AIUI事件监听器定义
     */
    private AIUIListener mAIUIListener = new AIUIListener() {

        @Override
        public void onEvent(AIUIEvent event) {
            // Each event type is a numeric code; only types 4, 1, 2, 6, 11, 12 and 3 reach a
            // handler, and the remaining codes are logged.
            switch (event.eventType) {
                case 4:    //唤醒事件
                    handleWakeupEvent(event);
                    break;
                case 1:    //结果事件
                    handleResultEvent(event);
                    break;
                case 2:    //错误事件
                    handleErrorEvent(event);
                    break;
                case 6:    //VAD事件
                    handleVADEvent(event);
                    break;
                case 11: //开始录音事件
                    handleStartRecordEvent(event);
                    break;
                case 12: //停止录音事件
                    handleStopRecordEvent(event);
                    break;
                case 3:   // 状态事件
                    handleStateEvent(event);
                    break;
                case 13: {
                    // 与云端建立连接
                    Log.i(TAG, "----------与服务端建立连接----------");
                    break;
                }
                case 14:
                    // 服务器断开连接
                    Log.i(TAG, "----------与服务端断开连接----------");
                    break;
                case 8: {
                    // CMD命令返回事件
                    Log.i(TAG, "----------CMD命令-返回事件----------");
                    break;
                }
                case 5: {
                    // 休眠事件
                    Log.i(TAG, "----------休眠事件----------");
                    break;
                }
                case 10: {
                    // 准备休眠事件
                    Log.i(TAG, "----------准备休眠事件----------");
                    break;
                }
                case 15: {
                    // 语音合成事件
                    Log.i(TAG, "----------语音合成事件----------");
                    break;
                }
                default: {
                    Log.i(TAG, "----------未知事件----------arg1: " + event.arg1 + " , arg2: " + event.arg2 + " , data: " + event.data + " , eventType: " + event.eventType + " , info: " + event.info);
                    break;
                }
            }
        }

    };

    private void handleWakeupEvent(AIUIEvent event) {
        // The type from processWakeup is only logged; keyword extraction below reads info on its
        // own.
        int type = processWakeup(event);
        String infoJson = event.info;
        Log.i(TAG, "唤醒事件 type = " + type + ",唤醒事件_info = " + infoJson + ",唤醒事件 data = " + event.data);
        // 统计喊唤醒词的次数以及本次唤醒数据
        long currentTime = System.currentTimeMillis();
        // Example: with initialStartTime 90,000 ms before now, elapsedTime is 90 seconds.
        long elapsedTime = (currentTime - initialStartTime) / 1000;// 计算已运行时间，以秒为单位
        mVoiceAll++;
        Log.i(TAG, "-------------------------------已唤醒 : " + mVoiceAll + " 次========== ，已运行 : " + elapsedTime + " 秒-------------------------------");
        if (infoJson != null && !infoJson.isEmpty()) { // 确保 INFO 数据存在
            try {
                // ivw_result is itself a JSON string inside info, so it is parsed a second time to
                // reach keyword.
                org.json.JSONObject infoJsonObject = new org.json.JSONObject(infoJson);
                // 提取 ivw_result
                String ivwResultString = infoJsonObject.getString("ivw_result");
                // 解析 ivw_result 获取 keyword
                org.json.JSONObject ivwResultJson = new org.json.JSONObject(ivwResultString);
                String keyword = ivwResultJson.getString("keyword");
                String parseWakeUpResult = JsonParser.parseWakeUpResult(keyword);
                // A null mapping of the keyword sends nothing; a non-null one goes through
                // wkHander so it is debounced like recognition results.
                if (parseWakeUpResult != null) {
                    Message message = Message.obtain();
                    message.what = 10002;
                    message.obj = parseWakeUpResult;
                    wkHander.sendMessage(message);
                }
                Log.i(TAG, "本次唤醒为 = " + keyword);
            } catch (JSONException e) {
                Log.i(TAG, "解析唤醒数据异常,info数据为：" + infoJson);
            }
        }
    }

    private void handleResultEvent(AIUIEvent event) {
        Log.i(TAG, "结果事件_type = " + event.eventType + " ，结果事件_info = " + event.info + " ，结果事件_data = " + event.data);
        // Every result event goes to analysisTextResult, which keeps only nlp results.
        analysisTextResult(event);
    }

    private void handleErrorEvent(AIUIEvent event) {
        Log.i(TAG, "错误事件_type = " + event.eventType + ",错误码: " + event.arg1);
        Log.i(TAG, "错误信息" + event.info);
        Log.i(TAG, "错误Bundle: " + event.data.toString());
    }

    private void handleVADEvent(AIUIEvent event) {
        // Only arg1 values 0 and 2 are logged; other VAD values are ignored.
        if (event.arg1 == 0) {
            Log.i(TAG, "找到语音前端点");
        } else if (2 == event.arg1) {
            Log.i(TAG, "找到语音后端点");
        }
    }

    private void handleStartRecordEvent(AIUIEvent event) {
        Log.i(TAG, "on event: " + event.eventType);
        Log.i(TAG, "开始录音");

    }

    private void handleStopRecordEvent(AIUIEvent event) {
        Log.i(TAG, "on event: " + event.eventType);
        Log.i(TAG, "停止录音");
    }

    /**
     * 处理AIUI状态的变化
     */
    private void handleStateEvent(AIUIEvent event) {
        // The state is stored before it is logged; apart from logging, nothing in this class reads
        // it.
        mAIUIState = event.arg1;
        Log.i(TAG, "on mAIUIState: " + mAIUIState);
        if (1 == mAIUIState) {
            Log.i(TAG, "EVENT_STATE 闲置状态 [STATE_IDLE]");
        } else if (2 == mAIUIState) {
            Log.i(TAG, "EVENT_STATE 已就绪，等待唤醒 [STATE_READY]");
        } else if (3 == mAIUIState) {
            Log.i(TAG, "EVENT_STATE 工作中，可进行交互 111 [STATE_WORKING]");
        } else {
            Log.i(TAG, "EVENT_STATE 其他状态 = " + event.eventType);
        }
    }

    /**
     * 防抖判断：距上次调用不足 MIN_CLICK_DELAY_TIME 毫秒时返回 false
     */
    public synchronized static boolean isFastClick() {
        // Returns true when the message may be broadcast. Example: lastClickTime starts at 0, so a
        // call at 1000 ms passes, and a call at 1400 ms is 400 ms later, under 600, so it returns
        // false. lastClickTime is updated in both cases.
        if (isFirst) {
            boolean flag = true;
            long currentClickTime = System.currentTimeMillis();
            if ((currentClickTime - lastClickTime) < MIN_CLICK_DELAY_TIME) {
                flag = false;
            }
            lastClickTime = currentClickTime;
            return flag;
        }
        return true;
    }

    private int processWakeup(AIUIEvent event) {
        // Returns 0 when info is empty, is not valid JSON, or has no integer type field.
        int type = 0;
        try {
            String infoJson = event.info;
            if (!TextUtils.isEmpty(infoJson)) {
                org.json.JSONObject infoJsonObject = new org.json.JSONObject(infoJson);
                type = infoJsonObject.getInt("type");
            }
        } catch (Exception e) {
            Log.i(TAG, "解析唤醒数据异常" + e);
        }
        return type;
    }

    // 获取唤醒成功后的文本信息
    private void callBack(String str) {
        // Any receiver registered for this action gets the text under the extra key "context".
        Intent intent = new Intent("com.hising.karaoke.action.SPEECH");
        intent.putExtra("context", str);
        // 发起广播
        sendBroadcast(intent);
        Log.v(TAG, "string = " + str);
    }

    // 前台服务通知（8.0 及以上以前台方式启动，须调用 startForeground）
    private void startForegroundNotification() {
        Notification.Builder builder;
        // On Android 8.0 and above a channel is needed before the notification can be built;
        // creating a channel that already exists again is a no-op.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(TAG, "语音服务", NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            builder = new Notification.Builder(this, TAG);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_btn_speak_now).setContentTitle("语音服务运行中");
        // Called from onCreate, so the service is in the foreground before any long-running setup
        // begins.
        startForeground(1, builder.build());
    }

    // 获取版本号
    private int getCurrentVersionCode() {
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A failed lookup returns -1, which initializeVersionAndStartTime compares like any
            // other version number.
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "获取版本号失败", e);
            return -1;
        }
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // The receiver thread is stopped before the agent is destroyed, so no audio write can
        // reach an agent that is being destroyed.
        NetworkChangeReceiver.getInstance().unregisterNetworkReceiver(this);
        stopPCMRecvThread();
        destroyAIUIAgent();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void analysisIat(AIUIEvent event) {
        // 解析data部分的JSON数据
        byte[] data = event.data.getByteArray("0");
        // The payload sits under the bundle key "0" as UTF-8 bytes.
        String jsonStr = new String(data, StandardCharsets.UTF_8);
        JSONObject fullJson = JSON.parseObject(jsonStr);
        if (fullJson == null) {
            return;
        }
        JSONObject textObj = fullJson.getJSONObject("text");
        String text = StreamingAsrUtil.processIATResult(textObj);
        // 设置 JSON 对象
        result.clear(); // 清空
        result.put("result", text); // 添加 result 字段
        result.put("ls", textObj.getBoolean("ls")); // 添加 ls 字段
        result.put("sid", event.data.getString("sid")); // 添加 sid 字段
        // 识别结果返回：
        Log.i(TAG, "sub = iat ,识别结果: " + result.toJSONString());
        if (text.isEmpty()) {
            Log.i(TAG, "------识别结果为空-------");
            return;
        }
        try {
            // Music phrases are checked first, so a text that contains both kinds of phrase is
            // treated as a song request.
            if (text.contains("我想唱") || text.contains("想唱") || text.contains("来首") || text.contains("来一首") || text.contains("一首")) {
                handleMusicRequest(text);
            } else if (text.contains("音量调到") || text.contains("声音调到") || text.contains("音量加到") || text.contains("音量减到")) {
                handleVolumeRequest(text);
            }
        } catch (JSONException e) {
            Log.i(TAG, "解析JSON失败" + e);
        }
    }

    // 处理点歌请求
    private void handleMusicRequest(String text) throws JSONException {
        // 使用正则表达式解析歌手和歌曲名
        String singerName = "";
        String songName = "";
        // The prefix must sit at the very start of the text. The part before the first 的 is the
        // singer, and the rest is the song. Example: 来一首歌手甲的歌曲乙 gives singer 歌手甲 and song 歌曲乙, and
        // 我想唱歌 gives no singer and a song of just 歌.
        String regex = "^(我想唱|想唱|来首|来一首|一首)(?:([^的]*)的)?(.*)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            if (matcher.group(2) != null) {
                singerName = matcher.group(2).trim();
            }
            String songPart = matcher.group(3).trim();
            // A leftover of just 歌, or nothing at all, means no song was named, so songName stays
            // blank.
            if (songPart.equals("歌") || songPart.isEmpty()) {
                songPart = null;
            }
            singerName = singerName.isEmpty() ? "" : singerName;
            songName = songPart != null ? songPart : "";
            Log.i(TAG, "输入: " + text);
            Log.i(TAG, "歌手: " + singerName);
            Log.i(TAG, "歌曲: " + songName);
        }
        // The JSON is sent even when the regex did not match, with both names blank.
        org.json.JSONObject musicJson = new org.json.JSONObject();
        musicJson.put("domain", "music");
        musicJson.put("raw_text", text);
        musicJson.put("singerName", singerName);
        musicJson.put("songName", songName);
        musicJson.put("ls", true);
        // 通过wkHander发送点歌结果
        Message message = Message.obtain();
        message.what = 10002; // 与接收端的what值对应
        message.obj = musicJson.toString();
        wkHander.sendMessage(message);
    }

    // 处理音量调整请求
    private void handleVolumeRequest(String text) throws JSONException {
        // 使用正则表达式提取音量数值
        String volumeNum = "";
        // The greedy .* makes the last 调到, 加到 or 减到 win, and only Arabic digits count. Example:
        // 音量调到150 gives 150, which is clamped to 100; 音量调到五十 does not match and is only logged.
        String regex = ".*(调到|加到|减到)(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            volumeNum = matcher.group(2);
            try {
                // A digit run too long for an int throws NumberFormatException, which is caught
                // and only logged.
                int num = Integer.parseInt(volumeNum);
                // 确保音量在合理范围内
                num = Math.max(0, Math.min(100, num));
                org.json.JSONObject volumeJson = new org.json.JSONObject();
                volumeJson.put("domain", "player");
                volumeJson.put("raw_text", text);
                volumeJson.put("action_type", "volume_select");
                volumeJson.put("number", num);
                volumeJson.put("ls", true);
                Message message = Message.obtain();
                message.what = 10002; // 与接收端的what值对应
                message.obj = volumeJson.toString();
                wkHander.sendMessage(message);
            } catch (NumberFormatException error) {
                Log.i(TAG, "无效的数值格式 error");
            }
        } else {
            // 匹配失败的情况
            Log.i(TAG, "未匹配到有效的音量调整请求: " + text);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 获取 Intent 中的数据
        if (intent != null) {
            // A missing cmd extra reads as 0 and is clamped to 10; e.g. 250 becomes 100.
            int scale = intent.getIntExtra("cmd", 0);
            if (scale < 10) {
                scale = 10;
            } else if (scale > 100) {
                scale = 100;
            }
            Log.i(TAG, "灵敏度 scale = " + scale);
            JNILib.SetDataScale(scale);
        }
        // After a sticky restart the intent is null, so the sensitivity is not sent again until
        // the next start command carries one.
        return START_STICKY; // 被系统销毁后重启
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "-------------------------------即将初始AIUIAgent-------------------------------");
        super.onCreate();
        startForegroundNotification();
        serviceContext = this;
        instance = this;
        // 监听网络变化（需在 serviceContext 赋值之后）
        NetworkChangeReceiver.getInstance().registerNetworkReceiver();
        mVoiceAll = 0;
        // The thread is static, so a service re-created in the same process reuses the running
        // receiver.
        if (mPCMRecvThread == null) {
            //通过socket实现实时音频流数据传输
            mPCMRecvThread = new PCMRecvThread();
            mPCMRecvThread.start();
            Log.i(TAG, "开启PCM数据接收服务端");
        } else {
            Log.i(TAG, "PCM数据接收，服务端已开启");
        }
        JNILib.SendDataPcm(10);
        // 复制AIUI 静态资源文件
        copyAssetFile(NlpService.this);
        // 启动AIUIAgent初始化
        startAIUIAgent();
        // 连接MQTT
        MqttManager.getInstance(getApplicationContext()).connectMqtt();
        // 初始化版本信息和启动时间
        initializeVersionAndStartTime();
    }

    // 解析语义(nlp)结果，按技能发送点歌或音量调整消息
    public void analysisTextResult(AIUIEvent event) {
        // Only nlp results are parsed; info mentioning iat is skipped even if it also mentions
        // nlp.
        if (!event.info.contains("\"sub\":\"iat") && event.info.contains("\"sub\":\"nlp")) {
            try {
                String nlpStr = new String(event.data.getByteArray("0"), StandardCharsets.UTF_8);
                Log.i(TAG, "语义解析结果：".concat(nlpStr));
                org.json.JSONObject intentJson = new org.json.JSONObject(nlpStr).getJSONObject("intent");
                String text = intentJson.getString("text");
                Log.i(TAG, "识别文本：" + text);
                String category = intentJson.optString("category");
                // For the music category, the artist and song slots are read; when a slot name
                // repeats, the last value wins, and slots with other names are ignored.
                if ("IFLYTEK.musicX".equals(category)) {
                    // 点歌技能：从slots中取歌手和歌曲
                    JSONArray semantic = intentJson.getJSONArray("semantic");
                    if (semantic.length() > 0) {
                        JSONArray slots = semantic.getJSONObject(0).getJSONArray("slots");
                        String singerName = "";
                        String songName = "";
                        if (slots.length() > 0) {
                            for (int i = 0; i < slots.length(); i++) {
                                org.json.JSONObject slot = slots.getJSONObject(i);
                                String name = slot.getString("name");
                                String value = slot.getString("value");
                                if (name.equals("artist")) {
                                    singerName = value;
                                } else if (name.equals("song")) {
                                    songName = value;
                                }
                            }
                        } else {
                            Log.i(TAG, "slots为空或不存在");
                        }
                        Log.i(TAG, "歌手名：" + singerName + "，歌曲名：" + songName);
                        org.json.JSONObject musicJson = new org.json.JSONObject();
                        musicJson.put("domain", "music");
                        musicJson.put("raw_text", text);
                        musicJson.put("singerName", singerName);
                        musicJson.put("songName", songName);
                        musicJson.put("ls", true);
                        Message message = Message.obtain();
                        message.what = 10002;
                        message.obj = musicJson.toString();
                        wkHander.sendMessage(message);
                        Log.i(TAG, "已发送广播：" + musicJson);
                    }
                } else if ("AIUI.control".equals(category)) {
                    // 控制技能：设置音量
                    JSONArray semantic = intentJson.getJSONArray("semantic");
                    if (semantic.length() > 0) {
                        org.json.JSONObject semanticJson = semantic.getJSONObject(0);
                        // For VOLUME_SET, the normValue of the last slot is used. With no slots,
                        // volumeNum stays empty and parseInt throws, which the outer catch logs.
                        if ("VOLUME_SET".equals(semanticJson.getString("intent"))) {
                            JSONArray slots = semanticJson.getJSONArray("slots");
                            String volumeNum = "";
                            if (slots.length() > 0) {
                                for (int i = 0; i < slots.length(); i++) {
                                    volumeNum = slots.getJSONObject(i).getString("normValue");
                                }
                            } else {
                                Log.i(TAG, "slots为空或不存在");
                            }
                            int num = Math.min(100, Math.max(0, Integer.parseInt(volumeNum)));
                            org.json.JSONObject volumeJson = new org.json.JSONObject();
                            volumeJson.put("domain", "player");
                            // The first four characters of the text are kept and the clamped
                            // number is appended, e.g. 音量调到八十 with normValue 80 gives 音量调到80.
                            volumeJson.put("raw_text", text.substring(0, 4) + num);
                            volumeJson.put("action_type", "volume_select");
                            volumeJson.put("number", num);
                            volumeJson.put("ls", result.get("ls"));
                            Message message = Message.obtain();
                            message.what = 10002;
                            message.obj = volumeJson.toString();
                            wkHander.sendMessage(message);
                            Log.i(TAG, "已发送广播：" + volumeJson);
                        }
                    }
                } else {
                    Log.i(TAG, "未命中点歌技能，即将截取解析，文字识别结果：" + text);
                    // Other categories fall back to the same phrase checks as analysisIat, with
                    // music checked first.
                    if (text.contains("我想唱") || text.contains("想唱") || text.contains("来首") || text.contains("来一首") || text.contains("一首")) {
                        handleMusicRequest(text);
                    } else if (text.contains("音量调到") || text.contains("声音调到") || text.contains("音量加到") || text.contains("音量减到")) {
                        handleVolumeRequest(text);
                    }
                }
            } catch (Exception e) {
                Log.i(TAG, "语义解析结果解析失败：" + e.getMessage());
            }
        }
    }

    // 通过TCP接收PCM录音数据
    class PCMRecvThread extends Thread {
        /**
         * The server binds only to the loopback address on this port, so only processes on the
         * device can connect.
         */
        private final static int PORT = 15000; // 定义端口号
        /**
         * Reads are at most 1024 bytes; each chunk is copied before it is sent, because this
         * buffer is overwritten by the next read.
         */
        private byte[] recv_buffer = new byte[1024];
        private InputStream mInputStream;
        private Socket mSocket;
        private ServerSocket mServerSocket;
        // 用于控制线程运行状态
        private volatile boolean isRunning = true;

        @Override
        public void run() {
            closeServerSocket();
            // 延迟启动，等待端口释放
            try {
                // Waits one second before binding so that a port held by an earlier socket has
                // time to be released.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Log.i(TAG, "线程休眠失败" + e);
            }
            Log.d(TAG, "开始接收录音数据(UDP获取)");
            // 创建 ServerSocket，带重试机制
            while (isRunning) {
                try {
                    ServerSocket serverSocket = new ServerSocket();
                    // Address reuse has to be set before bind to take effect; it lets the port be
                    // bound again while an old connection is still closing.
                    serverSocket.setReuseAddress(true); // 开启地址重用
                    // 只在本机回环上监听，音频只来自本机
                    serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 50);  // backlog 设为 50
                    // Binding is retried every 2 seconds until it succeeds or stopThread clears
                    // isRunning.
                    mServerSocket = serverSocket;
                    Log.d(TAG, "成功绑定端口 " + PORT);
                    break;
                } catch (IOException bindEx) {
                    Log.e(TAG, "创建 ServerSocket 失败，尝试重试..." + Log.getStackTraceString(bindEx));
                    // 关闭当前 socket 并尝试重新创建
                    closeServerSocket();
                    try {
                        Thread.sleep(2000);  // 等待 2 秒后重试
                    } catch (InterruptedException e) {
                        Log.i(TAG, "线程休眠失败" + e);
                    }
                }
            }
            while (isRunning) {
                try {
                    // Serves one client at a time; when that client closes its stream, read
                    // returns -1 and the loop goes back to accept the next one.
                    mSocket = mServerSocket.accept();
                    mInputStream = mSocket.getInputStream();
                    while (isRunning) {
                        int recvSize = mInputStream.read(recv_buffer);
                        if (recvSize > 0) {
                            byte[] b = Arrays.copyOf(recv_buffer, recvSize);
                            // Audio that arrives before the agent exists, or after it is
                            // destroyed, is discarded.
                            if (mAIUIAgent != null) {
                                // 写入音频数据
                                AIUIMessage writeMessage = new AIUIMessage(2, 0, 0, "data_type=audio,sample_rate=16000", b);
                                mAIUIAgent.sendMessage(writeMessage);
                            }
                        } else if (recvSize < 0) {
                            closeSocketResources();
                            break;
                        }
                    }
                } catch (SocketException e) {
                    // Closing the server socket from stopThread makes accept throw with this
                    // message while isRunning is false; that case counts as a normal exit, and any
                    // other socket error only drops the current client.
                    if ("Socket closed".equals(e.getMessage()) && !isRunning) {
                        Log.d(TAG, "ServerSocket 正常关闭，线程退出");
                    } else {
                        Log.e(TAG, "数据接收异常（SocketException）", e);
                        closeSocketResources();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "数据接收异常（IOException）", e);
                    closeSocketResources();
                }
            }
        }

        // 关闭 ServerSocket
        private synchronized void closeServerSocket() {
            if (mServerSocket != null) {
                try {
                    mServerSocket.close();
                    Log.d(TAG, "已关闭旧的 ServerSocket");
                } catch (IOException e) {
                    Log.e(TAG, "关闭 ServerSocket 失败", e);
                } finally {
                    mServerSocket = null;
                }
            }
        }

        // 单独关闭Socket相关资源
        private void closeSocketResources() {
            try {
                if (mInputStream != null) {
                    mInputStream.close();
                }
                if (mSocket != null) {
                    mSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "关闭 Socket 资源失败", e);
            } finally {
                mInputStream = null;
                mSocket = null;
            }
        }

        // 提供线程停止方法
        public void stopThread() {
            // The flag is cleared first so each loop exits once its blocked call fails. Closing
            // the sockets unblocks accept and read, and interrupt wakes the thread from either
            // sleep.
            isRunning = false;
            // 关闭所有资源，强制中断阻塞操作
            closeServerSocket();
            closeSocketResources();
            // 通知线程中断，确保能退出run()中的阻塞调用
            this.interrupt();
        }
    }

    public void startAIUIAgent() {
        if (getApplicationContext() == null) {
            Log.i(TAG, "Context未初始化，无法重启服务");
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Example: a request 5 seconds after the last one is ignored, and one 12 seconds after it
        // runs. The time is recorded before initialization runs, so a failed attempt still blocks
        // the next try for 10 seconds.
        if ((currentTime - lastRestartTime) < MIN_RESTART_INTERVAL) {
            Log.w(TAG, "重启频率过高，已忽略本次请求");
            return;
        }
        lastRestartTime = currentTime;
        // 在新线程中执行初始化
        new Thread(this::executorInitAiUiAgent).start();
    }
}
