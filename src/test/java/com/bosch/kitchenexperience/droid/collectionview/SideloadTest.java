/*
 * Writes a minimal article into a JUnit temporary folder, a manifest.xml naming index.html as its
 * index and only resource plus that page, and passes the folder's absolute path as the
 * sideload_dir extra of a launcher intent. No server is started at all. The test waits until the
 * CollectionFragment's context has an element in focus, then checks that this element's content is
 * a DynamicContent rooted at exactly that folder. collectionFragment finds the fragment among the
 * activity's support fragments.
 */
package com.bosch.kitchenexperience.droid.collectionview;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bosch.kitchenexperience.droid.AppDriver;
import com.bosch.kitchenexperience.droid.model.DynamicContent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sideloading: the sideload_dir extra names a folder holding an article, which the collection
 * screen opens with no server running.
 */
@RunWith(RobolectricTestRunner.class)
public class SideloadTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void sideloadDirExtraOpensTheArticleWithoutAServer() throws Exception {
        File article = _folder.newFolder("sideloaded-recipe");
        write(new File(article, "manifest.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<manifest version=\"3.0.0\" targetViewerVersion=\"32.0.0\" dateModified=\"2026-12-01T09:00:00Z\">\n"
                + "  <index type=\"text/html\" href=\"index.html\"/>\n"
                + "  <resources><resource href=\"index.html\" type=\"text/html\"/></resources>\n"
                + "</manifest>\n");
        write(new File(article, "index.html"), "<html><body><h1>Sideloaded recipe</h1></body></html>");

        Intent intent = AppDriver.launcherIntent();
        intent.putExtra("sideload_dir", article.getAbsolutePath());
        final FragmentActivity activity = (FragmentActivity) AppDriver.launch(intent).get();
        // Both the context and its focused element may still be null while the fragment loads, so
        // both are checked before the content is read.
        assertTrue(AppDriver.runUntil(60000, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                CollectionContext context = collectionFragment(activity).getCollectionContext();
                return context != null && context.getCollectionElementInFocus() != null;
            }
        }));
        // The cast throws ClassCastException if the focused content is of any other type.
        DynamicContent opened = (DynamicContent) collectionFragment(activity).getCollectionContext()
                .getCollectionElementInFocus().getContentElement();
        // The root must be the very folder named in the extra, compared by absolute path.
        assertEquals(article.getAbsolutePath(), opened.getRoot().getAbsolutePath());
    }

    private static CollectionFragment collectionFragment(FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CollectionFragment) {
                return (CollectionFragment) fragment;
            }
        }
        // Throwing AssertionError instead of returning null makes a missing fragment fail with a
        // clear message rather than a NullPointerException in the caller.
        throw new AssertionError("No collection fragment");
    }

    private static void write(File file, String text) throws java.io.IOException {
        // Encodes as UTF-8, the encoding the manifest's XML declaration names.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }
}
