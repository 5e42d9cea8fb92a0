/*
 * Shows a live page in a full-screen WebView and keeps re-choosing its backend. onCreate loads the
 * cloud address from pickUrl on a worker thread and posts router, which probes the LAN on a fresh
 * thread, may switch curUrl and reloads, then reposts itself. findLan broadcasts a UDP magic
 * string and accepts a reply only if alive gets HTTP 200 from that server's /status. curUrl is
 * written from background threads and read by router, hence volatile; LiveAudioService is started
 * on create and stopped on destroy.
 */
package com.ralrovex.livewatch;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 伊浩直播·手机观看端：WebView 载入直播页。
 * 可经局域网 UDP 广播发现电脑；找不到时用公网地址兜底。
 */
public class MainActivity extends Activity {

    private static final String CLOUD = "https://live.example/tongxun/apk/player.php";
    private static final String MAGIC = "RALROVEX_LAN_DISCOVER";
    private static final String REPLY = "RALROVEX_LAN:";
    private static final int DISCOVER_PORT = 8099;

    private WebView web;
    private volatile String curUrl = "";          // 当前正在用的地址（公网或 http://<电脑IP>:<端口>/player.html）
    private final Handler ui = new Handler();
    private PowerManager.WakeLock wake = null;    // 保活锁：屏幕关闭后 CPU 也不睡、直播不中断

    /**
     * Posted on the main thread, but all blocking work runs on a new thread, because findLan alone
     * sleeps 450 ms and waits 1.6 s before any HTTP checks; only loadUrl returns to the UI thread.
     */
    private final Runnable router = new Runnable() {
        @Override public void run() {
            new Thread(new Runnable() { public void run() {
                String probed;
                try {
                    probed = findLan();                 // ①先看局域网当前是否能扫到电脑
                    if (probed == null || probed.length() == 0) probed = CLOUD;   // ②扫不到 → 公网兜底
                } catch (Throwable t) { probed = CLOUD; }
                final String target = probed;
                // 已经在用它 → 不动；当前是本地而探测结果是公网 → 仅当本地已失联才切到公网；其余情况直接切换
                boolean sameBackend = target.equals(curUrl);
                boolean localToCloud = curUrl.startsWith("http://") && target.startsWith("https://");
                if (!sameBackend && (!localToCloud || !curAlive())) {
                    curUrl = target;
                    runOnUiThread(new Runnable() { public void run() { web.loadUrl(target); } });
                }
                // Rescheduled only after this probe has decided, so the next one starts 15 seconds
                // after this one finishes.
                ui.postDelayed(router, 15000);         // 每 15 秒探测一次网络情况，切换自愈
            } }).start();
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {    // 部分唤醒锁：防屏幕关闭时 CPU 深度休眠拖慢 JS 播放控制/网络请求
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralrovex:live");
            wake.setReferenceCounted(false);
            wake.acquire();
        } catch (Throwable ignore) { wake = null; }
        web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMediaPlaybackRequiresUserGesture(false);   // 允许页面自动播流，减少手动点播
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);      // 每次都拉最新页面，别被老缓存压
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        // 启动时在后台线程取 pickUrl() 给出的地址并载入
        new Thread(new Runnable() { public void run() {
            final String first = pickUrl();
            curUrl = first;
            runOnUiThread(new Runnable() { public void run() { web.loadUrl(first); } });
        } }).start();
        ui.post(router);   // 启动局域网探测，之后每 15 秒自行再排
        // 启动前台直播保活服务：发常驻通知
        try {
            Intent svc = new Intent(this, LiveAudioService.class);
            // On API 26+ a service started this way must call startForeground, which
            // LiveAudioService does in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc); else startService(svc);
        } catch (Throwable ignore) {}
    }

    /** UDP广播找局域网电脑：发魔数 → 收 RALROVEX_LAN:<ip>:<port> → 返回可用地址(含 /player.html) */
    private String findLan() throws Exception {
        DatagramSocket sock = new DatagramSocket();
        try {
            sock.setBroadcast(true);
            byte[] req = MAGIC.getBytes();
            DatagramPacket out = new DatagramPacket(req, req.length,
                    InetAddress.getByName(System.getProperty("ralrovex.lan", "255.255.255.255")), DISCOVER_PORT);
            for (int i = 0; i < 3; i++) { sock.send(out); try { Thread.sleep(150); } catch (Exception ig) {} }   // 重复发，抗丢包
            long end = System.currentTimeMillis() + 1600;   // 总等待 1.6 秒
            while (System.currentTimeMillis() < end) {      // 循环收，直到超时，跳过无关回包
                // Datagrams longer than 96 bytes are truncated, so a reply must fit in the buffer.
                byte[] buf = new byte[96];
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                int left = (int) (end - System.currentTimeMillis());
                // Near the deadline left can be zero or negative; zero would mean wait forever and
                // negative is rejected, hence the 150 ms floor.
                sock.setSoTimeout(left > 150 ? left : 150); // 接收超时至少 150ms
                // A timeout just re-checks the deadline, ending the loop once 1.6 s have passed.
                try { sock.receive(in); } catch (SocketTimeoutException ste) { continue; }
                String r = new String(in.getData(), 0, in.getLength());
                if (r.startsWith(REPLY)) {
                    String rest = r.substring(REPLY.length());
                    int colon = rest.lastIndexOf(':');      // 从最后一个冒号分割：前为 IP，后为端口
                    if (colon > 0 && colon < rest.length() - 1) {
                        String ip = rest.substring(0, colon);
                        String port = rest.substring(colon + 1);
                        String base = "http://" + ip + ":" + port;
                        // A server that fails /status is skipped and listening continues for other
                        // replies until the deadline.
                        if (alive(base)) return base + "/player.html";
                    }
                }
            }
            return null;
        } finally { try { sock.close(); } catch (Exception ignore) {} }
    }

    /** 当前用的本地后端是否仍通（探测 /status）；当前不是本地地址时返回 false */
    private boolean curAlive() {
        try {
            if (!curUrl.startsWith("http://")) return false;
            // Strips /player.html so alive appends /status to the server base; a URL without it is
            // probed as is.
            int i = curUrl.indexOf("/player.html");
            return alive(i > 0 ? curUrl.substring(0, i) : curUrl);
        } catch (Throwable e) { return false; }
    }

    private boolean alive(String base) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(base + "/status").openConnection();
            c.setConnectTimeout(1200); c.setReadTimeout(1200);
            // Reads one byte to confirm the body is readable; any other status, timeout or
            // exception counts as down.
            if (c.getResponseCode() == HttpURLConnection.HTTP_OK) { InputStream in = c.getInputStream(); in.read(); in.close(); return true; }
            return false;
        } catch (Throwable e) { return false; }
        finally { if (c != null) c.disconnect(); }
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == KeyEvent.KEYCODE_BACK && web != null && web.canGoBack()) { web.goBack(); return true; }
        return super.onKeyDown(keyCode, e);
    }

    @Override protected void onPause() {
        super.onPause();   // 切后台/熄屏时不暂停 WebView：直播照播
    }
    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
        // Acquiring an already held non-counted lock keeps it held, and the single release in
        // onDestroy still frees it.
        if (wake != null) wake.acquire();
    }
    @Override protected void onDestroy() {
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignore) {}
        if (web != null) try { web.destroy(); } catch (Throwable ignore) {}
        try { stopService(new Intent(this, LiveAudioService.class)); } catch (Throwable ignore) {}   // 页面关了就停保活服务，不再常驻通知、持锁
        super.onDestroy();
    }

    /** 启动时用的地址：固定为公网地址。 */
    private String pickUrl() {
        return CLOUD;
    }
}
