/*
 * Covers the settings screen end to end. The test first builds an edited copy of the stub server's
 * sample data in which the app version is 1.1 (code 2) and starts the server on that copy. It
 * signs in as fan_amy and lets the home screen run its update check. On the settings screen it
 * checks the new-version label and the cache size. It turns the vibrate switch off, clears the
 * cache, and requests the update, whose download service intent it finds among the started
 * services. A fresh settings screen must show the stored switch state. Logging out must return the
 * app to the splash screen, with the last account emptied.
 */
package rc.letshow.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import rc.letshow.AppCacheDir;
import rc.letshow.Configure;
import rc.letshow.TestServers;
import rc.letshow.UpdateDownloader;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.RCShowService;

/**
 * The settings: message switches are stored, the cache is cleared, a newer version the update
 * check found is offered for download, and logging out starts the app again at its first screen.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsActivityTest {

    @Test
    public void switchesAreStoredCacheClearedNewVersionFetchedAndLogoutRestarts() throws Exception {
        // The property is set before the server starts, and the assertions below expect the
        // version label and download URL of the edited copy, so the server must read its sample
        // data from this folder.
        System.setProperty("stub.server.sample", serverSampleWithVersion(2, "1.1").toString());
        TestServers.start();
        SignIn.as("fan_amy", "123456");
        // Building the main screen is only needed for its side effect of running the update check;
        // the activity itself is not kept.
        Robolectric.buildActivity(MainActivity.class).setup(); // the home tab checks for a new version
        TestServers.waitFor("the update check", () -> !UpdateDownloader.inst().isNewVersion());
        // A 20000-byte file in the avatar cache gives the settings screen a non-empty cache to
        // report and then clear.
        File cached = new File(AppCacheDir.getAvatarCacheDir(), "10001.png");
        Files.write(cached.toPath(), new byte[20000]);

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView version = (TextView) settings.findViewById(R.id.text_version);
        // The label joins the have-new-version string with "V" and the version name, here "1.1".
        assertEquals(settings.getString(R.string.have_new_version) + "V1.1", version.getText().toString());
        TextView cacheSize = (TextView) settings.findViewById(R.id.cache_size);
        assertNotEquals("0M", cacheSize.getText().toString());

        settings.findViewById(R.id.msg_vibrate).performClick();
        settings.findViewById(R.id.clear_cache).performClick();
        // Idling the main looper lets the clear-cache work and the switch change reach the views
        // and the stored settings before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Configure.ins().getSettingMsgShake());
        assertFalse(cached.exists());
        assertEquals("0M", cacheSize.getText().toString());

        settings.findViewById(R.id.update_version).performClick();
        Application app = RuntimeEnvironment.getApplication();
        Intent download;
        // Started services are drained one by one until one carries the download flag. Other
        // services the app started come first, and a null ends the loop so that the assertion
        // below fails instead of looping forever.
        do {
            download = shadowOf(app).getNextStartedService();
        } while (download != null && !download.getBooleanExtra(RCShowService.DOWNLOAD_FLAG, false));
        assertNotNull(download);
        // The URL is the one the helper wrote into app.json for version name "1.1".
        assertEquals("http://update.example/apk/letshow-1.1.apk", download.getStringExtra(RCShowService.DOWNLOAD_URL));

        // A second settings activity reads the switch from storage, so an unchecked switch here
        // shows the change was saved, not just left on the old view.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(((CompoundButton) again.findViewById(R.id.msg_vibrate)).isChecked());

        again.findViewById(R.id.quit_account).performClick();
        TestServers.waitFor("the first screen", () -> LoginActivityTest.startedNext(Splash.class));
        assertEquals("", Configure.ins().getLastAccount());
        // The test only requires that the login state is no longer 5, the value the sign-in helper
        // waits for.
        assertNotEquals(5, WidgetApp.getInstance().getApiCore().getLoginApi().getLoginState());
    }

    /** A copy of the server's sample folder whose current app version is the given one. */
    private static Path serverSampleWithVersion(int code, String name) throws Exception {
        // Copies the sample tree into a fresh temp directory. Files.walk visits a directory before
        // its contents, so each directory is created before any file in it is copied.
        Path from = Paths.get("stubs/server/data");
        Path to = Files.createTempDirectory("stub-sample");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // Resolving the relative path as a string rebuilds the same layout under the temp
                // directory, for example data/app.json to tmp/app.json.
                Path q = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(q);
                } else {
                    Files.copy(p, q);
                }
            }
        }
        Path appJson = to.resolve("app.json");
        JSONObject app = new JSONObject(new String(Files.readAllBytes(appJson), StandardCharsets.UTF_8));
        app.getJSONObject("version").put("versionCode", code).put("version", name)
                .put("url", "http://update.example/apk/letshow-" + name + ".apk");
        Files.write(appJson, app.toString().getBytes(StandardCharsets.UTF_8));
        return to;
    }
}
