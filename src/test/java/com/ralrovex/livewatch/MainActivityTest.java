/*
 * Robolectric tests for MainActivity and LiveAudioService. launch() fills the controller and web
 * fields that loads() and most tests rely on, so it must run first in each test. The LAN tests
 * start real servers on the loopback address. One test runs a separate JVM with stubs/LanPc.java;
 * another uses in-process HttpServers and a UDP responder on port 8099. Each checks that the
 * WebView switches between the LAN page and CLOUD as those servers come and go.
 */
package com.ralrovex.livewatch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The page the WebView is expected to load whenever no LAN PC is in use.
     */
    static final String CLOUD = "https://live.example/tongxun/apk/player.php";

    /**
     * Both fields are set by launch() and stay null until it runs.
     */
    ActivityController<MainActivity> controller;
    WebView web;

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity. */
    @SuppressWarnings("unchecked")
    MainActivity launch() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ralrovex.livewatch");
        // The activity class is read from the manifest's launcher component, so this fails if that
        // entry names another class.
        Class<MainActivity> c = (Class<MainActivity>) Class.forName(i.getComponent().getClassName());
        controller = Robolectric.buildActivity(c, i).setup();
        // Assumes the WebView is the first child of the content view; any other layout makes this
        // cast throw.
        web = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        return controller.get();
    }

    /** Lets the main looper and the router run until the WebView was last asked to load url. */
    boolean loads(String url, int seconds) throws Exception {
        // Runs seconds * 10 rounds, for example 100 rounds for 10, each being 1 s of looper time
        // plus 100 ms of real sleep. Only the latest loaded URL is compared, so a page that was
        // loaded and then replaced does not count.
        for (int i = 0; i < seconds * 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            if (url.equals(shadowOf(web).getLastLoadedUrl())) return true;
            Thread.sleep(100);
        }
        return false;
    }

    @Test public void launchOpensCloudPageWithItsSettingsAndStartsService() throws Exception {
        MainActivity a = launch();
        WebSettings s = web.getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled() && s.getDatabaseEnabled());
        assertFalse(s.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, s.getMixedContentMode());
        assertEquals(WebSettings.LOAD_NO_CACHE, s.getCacheMode());
        assertNotEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals("ralrovex:live", shadowOf(wake).getTag());
        assertTrue(wake.isHeld());
        assertTrue(loads(CLOUD, 1));
        assertEquals(LiveAudioService.class.getName(),
                shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test public void switchesToLanPcWhileItLivesAndBackToCloudAfter() throws Exception {
        // Runs the stub as a single-file source program with the test JVM's own java, using a path
        // relative to the working directory.
        Process pc = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LanPc.java").start();
        try {
            // The stub's first output line is "LanPc: " followed by the page URL. substring(7)
            // drops those seven characters and leaves just the URL.
            String page = new BufferedReader(new InputStreamReader(pc.getInputStream())).readLine().substring(7);
            launch();
            assertTrue(loads(page, 10));
            // While the stub is alive, the last load must not turn back into CLOUD for five
            // seconds.
            assertFalse(loads(CLOUD, 5));
            pc.destroy();
            // Waiting for the process to exit frees its ports before the fallback to CLOUD is
            // expected.
            pc.waitFor();
            assertTrue(loads(CLOUD, 10));
        } finally { pc.destroy(); }
    }

    @Test public void skipsForeignMalformedAndDeadRepliesAndKeepsLivePcWhenDiscoveryIsSilent() throws Exception {
        InetAddress host = InetAddress.getByName("127.0.0.1");
        HttpServer dead = HttpServer.create(new InetSocketAddress(host, 0), 0);
        HttpServer live = HttpServer.create(new InetSocketAddress(host, 0), 0);
        // Status 204 with length -1 sends no body, so this server is reachable but never reports
        // 200.
        dead.createContext("/status", x -> { x.sendResponseHeaders(204, -1); x.close(); });   // up, but not 200
        live.createContext("/status", x -> { x.sendResponseHeaders(200, 2); x.getResponseBody().write("ok".getBytes()); x.close(); });
        dead.start();
        live.start();
        // The test itself answers discovery on port 8099, so this bind fails if another process
        // holds that port.
        DatagramSocket udp = new DatagramSocket(8099, host);
        // In order, the replies have a foreign prefix, no port, an empty port, a port whose
        // /status gives 204, and a live port. Only the last one should be chosen.
        String[] replies = { "HELLO", "RALROVEX_LAN:127.0.0.1", "RALROVEX_LAN:127.0.0.1:",
                "RALROVEX_LAN:127.0.0.1:" + dead.getAddress().getPort(), "RALROVEX_LAN:127.0.0.1:" + live.getAddress().getPort() };
        new Thread(() -> { try { while (true) {
            DatagramPacket in = new DatagramPacket(new byte[96], 96);
            udp.receive(in);
            // Every datagram received gets all five replies, whatever its content.
            for (String r : replies) udp.send(new DatagramPacket(r.getBytes(), r.length(), in.getSocketAddress()));
        } } catch (Exception closed) {} }).start();
        try {
            launch();
            assertTrue(loads("http://127.0.0.1:" + live.getAddress().getPort() + "/player.html", 10));
            // With discovery now silent, the app must keep the live PC for six seconds instead of
            // falling back.
            udp.close();
            assertFalse(loads(CLOUD, 6));
            live.stop(0);
            assertTrue(loads(CLOUD, 10));
        } finally { udp.close(); dead.stop(0); live.stop(0); }
    }

    @Test public void serviceRunsInForegroundWithItsWakeLock() throws Exception {
        Intent svc = shadowOf(launch().getApplication()).getNextStartedService();
        LiveAudioService s = Robolectric.buildService(LiveAudioService.class, svc).create().get();
        // onStartCommand is called directly here, so its return value and foreground notification
        // can be checked.
        assertEquals(Service.START_STICKY, s.onStartCommand(svc, 0, 1));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals(101, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("ralrovex_live_audio", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                s.getSystemService(NotificationManager.class).getNotificationChannel("ralrovex_live_audio").getImportance());
        assertEquals("伊浩直播", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("直播保活中（最小化、锁屏都不断）", n.extras.getString(Notification.EXTRA_TEXT));
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals("ralrovex:keep", shadowOf(wake).getTag());
        assertTrue(wake.isHeld());
        s.onDestroy();
        assertFalse(wake.isHeld());
    }

    @Test public void backKeyStepsBackInWebViewThenFallsToActivity() throws Exception {
        MainActivity a = launch();
        assertTrue(loads(CLOUD, 3));
        // Two history entries give the WebView a page to go back to.
        shadowOf(web).pushEntryToHistory(CLOUD);
        shadowOf(web).pushEntryToHistory("https://live.example/other");
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        // The second back press goes through dispatchKeyEvent as a down/up pair. goBack stays at
        // one call, and the activity finishes instead.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertTrue(a.isFinishing());
    }

    @Test public void resumeTakesWakeLockAgainAndDestroyReleasesItAndStopsService() throws Exception {
        launch();
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        // Releasing the lock by hand first proves that resume itself acquires it again.
        wake.release();
        controller.pause().resume();
        assertTrue(wake.isHeld());
        assertTrue(shadowOf(web).wasOnResumeCalled());
        // Full teardown: destroy must release the lock, destroy the WebView and stop
        // LiveAudioService.
        controller.pause().stop().destroy();
        assertFalse(wake.isHeld());
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertEquals(LiveAudioService.class.getName(),   // closing the app stops the keep-alive service
                shadowOf(controller.get().getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
