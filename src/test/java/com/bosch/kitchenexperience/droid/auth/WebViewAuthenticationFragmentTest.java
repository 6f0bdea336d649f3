package com.bosch.kitchenexperience.droid.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.webkit.WebView;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.R;
import com.bosch.kitchenexperience.droid.entitlement.EntitlementService;
import com.bosch.kitchenexperience.droid.library.settings.SettingsActivity;
import com.bosch.kitchenexperience.droid.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Web sign-in (auth v3): with the stand-in's integrator set to version 3, the dialog loads the
 * integrator's sign-in page; its aemm://auth redirect shows the web error or, on success, signs in
 * through the refreshed project info.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewAuthenticationFragmentTest {

    /**
     * TemporaryFolder makes a new folder for each test and deletes it afterwards, so edits never
     * reach the stub data.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Before
    public void startServer() throws Exception {
        Path source = new File("stubs/server/data").getAbsoluteFile().toPath();
        Path target = _folder.getRoot().toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Files.walk lists each directory before its contents, so folders exist before the
            // files inside them are copied.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // The relative path is resolved as a string because source and target may belong
                // to different file systems.
                Path copy = target.resolve(source.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Path project = target.resolve("entitlement/project.json");
        String text = new String(Files.readAllBytes(project), StandardCharsets.UTF_8);
        // Only this exact text is replaced; if project.json were formatted differently, nothing
        // would change and the assertion in the test would fail.
        Files.write(project, text.replace("\"recommendedVersion\": \"2\"", "\"recommendedVersion\": \"3\"").getBytes(StandardCharsets.UTF_8));
        // The server serves the edited copy instead of the stub data.
        StandInServer.start(StandInServer.DEFAULT_PORT, target.toFile());
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    @Test
    public void signsInThroughTheIntegratorsPage() throws Exception {
        Activity activity = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)).get();
        final EntitlementService entitlementService = MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class);
        entitlementService.refreshProjectInfo();
        // The refreshed project info must select the web-view flow, or the rest of the test would
        // drive the wrong dialog.
        assertTrue(entitlementService.isAuthenticationUsingWebView());

        finishOnPage(activity, "wrong");
        // Gives the redirect handling 500 ms to show its error before the latest dialog is read.
        AppDriver.run(500);
        assertTrue(AppDriver.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.authenticationWebError)));
        assertFalse(entitlementService.isAuthenticated());

        // A second pass on a new dialog with the right password.
        finishOnPage(activity, "sous-vide-42");
        assertTrue(AppDriver.runUntil(60000, () -> entitlementService.isAuthenticated()));
    }

    /** Opens the dialog, posts the page's form as the browser would and hands the redirect back. */
    private static void finishOnPage(Activity activity, String password) throws Exception {
        WebViewAuthenticationFragment.showAuthenticationDialog(activity);
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment");
        WebView webView = (WebView) dialog.getDialog().findViewById(R.id.authentication_view);
        String page = shadowOf(webView).getLastLoadedUrl();
        assertTrue(page, page.startsWith(StandInServer.get().getBaseUrl() + "/webauth/signin?"));

        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            // The e-mail address is URL-encoded but the password is not; the passwords used here
            // contain no characters that need encoding.
            out.write(("emailAddress=" + URLEncoder.encode("chef@kitchen.example", "UTF-8") + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // Reading a header sends the request and waits for the response.
        String redirect = connection.getHeaderField("Location");
        connection.disconnect();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        // Lets the app handle the redirect for 200 ms before the caller checks the result.
        AppDriver.run(200);
    }
}
