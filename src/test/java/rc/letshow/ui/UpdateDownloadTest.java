/*
 * Publishes version 1.1 on the stub server and accepts the home screen's update prompt before the
 * package exists on the server. The test waits for the download handler's notification to show
 * "Update download failed". It then writes a small package where the server serves files and
 * starts the update again from settings. It waits for an ACTION_VIEW intent, checks the package
 * MIME type and that the file it points at holds the served bytes, and checks that the download
 * notification is gone.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.TestServers;
import stub.server.StubServer;

/**
 * "Update" has the app's service download the new version's package, with a notification: a package
 * the server lacks ends in the download-error notification; one it serves goes to the installer.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class UpdateDownloadTest {

    @Test
    public void theServedPackageGoesToTheInstallerAMissingOneIsAnError() throws Exception {
        StubServer server = TestServers.start();
        server.state().release(new JSONObject("{\"version\":\"1.1\",\"versionCode\":2,\"minVersion\":1,"
                + "\"title\":\"Version 1.1\",\"desc\":\"Faster rooms.\",\"url\":\"http://update.example/apk/letshow-1.1.apk\"}"));
        SignIn.as("fan_amy", "123456");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The prompt is found by its fragment tag "update"; waiting for it covers the sign-in and
        // the update check, which both happen in the background.
        TestServers.waitFor("the prompt", () -> home.getSupportFragmentManager().findFragmentByTag("update") != null);
        ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("update")).getDialog()
                .findViewById(R.id.btn_confirm).performClick();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestServers.waitFor("the download error", () -> {
            // The download notification is looked up by tag "FileDownloadHandler" with id 0. Its
            // RemoteViews are inflated with apply so the description text can be read.
            Notification n = shadowOf(nm).getNotification("FileDownloadHandler", 0);
            return n != null && ((TextView) n.contentView.apply(app, null).findViewById(R.id.file_download_desc))
                    .getText().toString().equals("Update download failed");
        });

        byte[] apk = "a package".getBytes(StandardCharsets.UTF_8);
        // The file goes under the server's data directory at apk/letshow-1.1.apk, the same path as
        // in the released URL, so the second download can succeed.
        File served = new File(server.state().dataDir, "apk/letshow-1.1.apk");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), apk);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.update_version).performClick();
        // A one-slot array holds the found intent, because the lambda can only capture effectively
        // final locals.
        Intent[] install = new Intent[1];
        TestServers.waitFor("the installer", () -> {
            // Started activities are drained one per check, keeping only an ACTION_VIEW intent,
            // since other activities may start first.
            Intent i = shadowOf(app).getNextStartedActivity();
            if (i != null && Intent.ACTION_VIEW.equals(i.getAction())) {
                install[0] = i;
            }
            return install[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The intent's data path points at the downloaded file; its bytes must equal the served
        // ones, which shows the whole package was saved.
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
        assertNull(shadowOf(nm).getNotification("FileDownloadHandler", 0));
    }
}
