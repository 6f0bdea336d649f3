/*
 * Checks how BitmapPool hands out bitmaps, how it takes them back and how it frees them. A pooled
 * bitmap goes back to the pool only when every holder has released it, whether that holder is a
 * RefCountedBitmap or the RefCountedPdfBitmap made from it. drain() recycles what is idle in the
 * pool and leaves bitmaps in use alone. The last test decodes a file through the application's
 * BitmapFactory without the pool.
 */
package com.bosch.kitchenexperience.droid.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.bosch.kitchenexperience.droid.MainApplication;
import com.bosch.kitchenexperience.droid.articlemodel.Dimension;
import com.bosch.kitchenexperience.droid.utils.BitmapUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest
{
    /**
     * JUnit builds a new test instance for each test method, so every test starts with an empty
     * pool.
     */
    private final BitmapPool _pool = new BitmapPool(new BitmapUtils());

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void releasedBitmapIsHandedOutAgainForTheSameSize()
    {
        RefCountedBitmap first = _pool.getBitmap(new Dimension(40, 30), Bitmap.Config.ARGB_8888, false);
        Bitmap bitmap = first.getBitmap();
        // This is the only holder, so release puts the bitmap back in the pool and clears the
        // handle, which the next assertion checks.
        first.release();

        assertNull(first.getBitmap());
        // 30x40 has the same pixel count as 40x30, yet the released bitmap is not handed out, so
        // the pool matches on width and height rather than on area.
        RefCountedBitmap other = _pool.getBitmap(new Dimension(30, 40), Bitmap.Config.ARGB_8888, false);
        assertNotSame(bitmap, other.getBitmap());
        // Same dimension and config give back the very same Bitmap object, and it is not recycled.
        RefCountedBitmap again = _pool.getBitmap(new Dimension(40, 30), Bitmap.Config.ARGB_8888, false);
        assertSame(bitmap, again.getBitmap());
        assertFalse(bitmap.isRecycled());
    }

    @Test
    public void bitmapSharedWithAPdfHandleReturnsOnlyAfterBothAreReleased()
    {
        RefCountedBitmap page = _pool.getBitmap(new Dimension(20, 20), Bitmap.Config.ARGB_8888, false);
        Bitmap bitmap = page.getBitmap();
        // toPdf adds a second holder of the same bitmap, so the release below alone does not
        // return it to the pool.
        RefCountedPdfBitmap pdfPage = page.toPdf();
        page.release();

        RefCountedBitmap whileShared = _pool.getBitmap(new Dimension(20, 20), Bitmap.Config.ARGB_8888, false);
        assertNotSame(bitmap, whileShared.getBitmap());
        assertSame(bitmap, pdfPage.getBitmap());

        // The PDF handle was the last holder, so only now does the next 20x20 request get the
        // original bitmap.
        pdfPage.release();
        assertSame(bitmap, _pool.getBitmap(new Dimension(20, 20), Bitmap.Config.ARGB_8888, false).getBitmap());
    }

    @Test
    public void drainRecyclesPooledBitmapsButNotOnesInUse()
    {
        RefCountedBitmap pooled = _pool.getBitmap(new Dimension(10, 10), Bitmap.Config.ARGB_8888, false);
        Bitmap pooledBitmap = pooled.getBitmap();
        // The first bitmap is still held, so this request gets a second bitmap, which stays in use
        // through the drain.
        RefCountedBitmap inUse = _pool.getBitmap(new Dimension(10, 10), Bitmap.Config.ARGB_8888, false);
        pooled.release();

        // Only the released bitmap sits in the pool, so only it is recycled, and the next 10x10
        // request has to allocate a fresh one.
        _pool.drain();

        assertTrue(pooledBitmap.isRecycled());
        assertFalse(inUse.getBitmap().isRecycled());
        assertNotSame(pooledBitmap, _pool.getBitmap(new Dimension(10, 10), Bitmap.Config.ARGB_8888, false).getBitmap());
    }

    @Test
    public void anImageAlreadyAtTheWantedSizeDecodesToABitmapThatIsNotRecycled() throws IOException
    {
        // The pin notification's large icon is decoded this way; a 64 px square thumbnail needs no scaling.
        File file = _folder.newFile("thumbnail.png");
        try (FileOutputStream out = new FileOutputStream(file))
        {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory factory = MainApplication.getApplication().getApplicationGraph().get(BitmapFactory.class);

        // The requested 64x64 equals the file's size, so the decoded bitmap keeps those dimensions
        // and must come back unrecycled.
        Bitmap icon = factory.decodeFileWithoutBitmapPool(file, 64, 64);

        assertEquals(64, icon.getWidth());
        assertEquals(64, icon.getHeight());
        assertFalse(icon.isRecycled());
    }
}
