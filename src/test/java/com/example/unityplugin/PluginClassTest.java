/*
 * Robolectric tests that drive PluginClass through a shadowed MediaStore. Each test inserts videos
 * as MediaStore rows, asks getAllMedia for the listing, and checks the thumbnails written by
 * AsyncTask work once that work has drained. UnityExample also calls the static helpers addVideo,
 * awaitThumbnailTasks and field, so changing their signatures affects both classes.
 */
package com.example.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PluginClassTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh activity. That
     * activity's context supplies the content resolver and the external files dir.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Only a display name and a duration are stored. The listing test expects the reported path to
     * lie under Movies, with extra text after the base name.
     */
    static void addVideo(Context ctx, String name, long durationMs) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Video.Media.DURATION, durationMs);
        ctx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * SERIAL_EXECUTOR runs one task at a time in queue order. The countdown therefore fires only
     * after every task queued before it, which lets a test wait for thumbnail work that was
     * started earlier.
     */
    static void awaitThumbnailTasks() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
        latch.await();
    }

    /**
     * getDeclaredField looks only at the runtime class of the thumbnail, not at its superclasses.
     */
    static Object field(Object thumbnail, String name) throws Exception {
        return thumbnail.getClass().getDeclaredField(name).get(thumbnail);
    }

    @Test
    public void getTextFromPlugin() {
        assertEquals("Number is 7", PluginClass.GetTextFromPlugin(7));
    }

    @Test
    public void getAllMediaListsEachVideoWithItsDuration() throws Exception {
        // With no rows, the listing is the empty string.
        assertEquals("", PluginClass.getAllMedia(activity));
        addVideo(activity, "a.mp4", 5000);
        addVideo(activity, "b.mp4", 1200);
        // The limit of -1 keeps empty pieces. With two videos there are three pieces, one of them
        // empty because a separator sits at one end of the string. Sorting puts the empty piece
        // first.
        String[] media = PluginClass.getAllMedia(activity).split(",", -1);
        Arrays.sort(media);
        assertEquals(3, media.length);
        assertEquals("", media[0]);
        // Each entry has the form path@durationMs, e.g. ending Movies/a-...mp4@5000.
        assertTrue(media[1], media[1].matches("/.*/Movies/a-.*\\.mp4@5000"));
        assertTrue(media[2], media[2].matches("/.*/Movies/b-.*\\.mp4@1200"));
        // Drains the queued thumbnail tasks so they don't spill into the next test.
        awaitThumbnailTasks();
    }

    @Test
    public void thumbnailTaskWritesEachMissingThumbnail() throws Exception {
        addVideo(activity, "a.mp4", 1);
        addVideo(activity, "b.mp4", 1);
        File a = new File(activity.getExternalFilesDir(null), "a.mp4");
        File b = new File(a.getParent(), "b.mp4");
        // b already holds one byte. The last check shows this file is left untouched.
        Files.write(b.toPath(), new byte[] {7});
        PluginClass.getAllMedia(activity);
        awaitThumbnailTasks();
        // Without a stub bitmap the shadowed MediaStore yields no thumbnail, so nothing is written
        // for a.
        assertFalse(a.exists());

        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
        PluginClass.getAllMedia(activity);
        awaitThumbnailTasks();
        byte[] jpeg = Files.readAllBytes(a.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Object thumbnail = PluginClass.getThumbnail(a.getPath());
        assertEquals(400, field(thumbnail, "width"));
        assertEquals(300, field(thumbnail, "height"));
        // 400 by 300 pixels at four bytes each gives 480000 bytes, whatever the 64x64 source.
        assertEquals(400 * 300 * 4, ((ByteBuffer) field(thumbnail, "pixelBuffer")).capacity());
        assertEquals(1, b.length());
        // A task for a name with no MediaStore row yields null.
        assertNull(new MyAsyncTask(activity, "gone.mp4", 1).execute().get());
    }

    @Test
    public void getDriveRemainingTellsFreeExternalBytes() {
        long free = PluginClass.getDriveRemaining();
        // Free space can never exceed the total space of the same volume.
        assertTrue(free > 0);
        assertTrue(free <= Environment.getExternalStorageDirectory().getTotalSpace());
    }
}
