/*
 * Starts the app through its launcher intent and starts the service that launch asked for. It then
 * prints the service's foreground notification title and text, and each new URL the WebView is
 * asked to load over about 20 seconds.
 */
package com.ralrovex.livewatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as a phone's launcher does, in Robolectric, and prints what it shows (README: mvn test -Dtest=Launch). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        MainActivityTest app = new MainActivityTest();
        Intent svc = shadowOf(app.launch().getApplication()).getNextStartedService();
        Notification n = shadowOf(Robolectric.buildService(LiveAudioService.class, svc).create().startCommand(0, 1).get())
                .getLastForegroundNotification();
        System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
        String shown = null;
        // Each round runs one second of main-looper time and then sleeps 100 ms of real time, so
        // the app's background threads get wall-clock time too. That makes 200 rounds about 20
        // seconds of real time.
        for (int t = 0; t < 200; t++) {   // about 20 s, a few router rounds
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String url = shadowOf(app.web).getLastLoadedUrl();
            // A URL is printed only when it differs from the one printed before, so loading the
            // same page again gives no new line.
            if (url != null && !url.equals(shown)) System.out.println("WebView loads: " + (shown = url));
            Thread.sleep(100);
        }
    }
}
