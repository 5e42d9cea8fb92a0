package com.ralrovex.livewatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a phone's launcher does, in Robolectric, and prints what it shows (README: mvn test -Dtest=Launch). */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test @SuppressWarnings("unchecked")
    public void run() throws Exception {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.ralrovex.livewatch");
        MainActivity a = Robolectric.buildActivity((Class<MainActivity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
        Intent svc = shadowOf(a.getApplication()).getNextStartedService();
        Service s = Robolectric.buildService((Class<Service>) Class.forName(svc.getComponent().getClassName()), svc).create().startCommand(0, 1).get();
        Notification n = shadowOf(s).getLastForegroundNotification();
        System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + " / " + n.extras.get(Notification.EXTRA_TEXT));
        WebView web = (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        String shown = null;
        for (int t = 0; t < 200; t++) {   // about 20 s, a few router rounds
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            String url = shadowOf(web).getLastLoadedUrl();
            if (url != null && !url.equals(shown)) System.out.println("WebView loads: " + (shown = url));
            Thread.sleep(100);
        }
    }
}
