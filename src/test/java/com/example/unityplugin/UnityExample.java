/*
 * Runs the plugin in the order a Unity script would call it. It fills MediaStore from the system
 * property, stubs the thumbnail bitmap, then calls each entry point and prints the result. It
 * waits for the queued thumbnail tasks before listing the files dir, so it reads back the
 * thumbnails those tasks wrote.
 */
package com.example.unityplugin;

import android.app.Activity;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaStore;

import java.io.File;

/**
 * Does the Unity game's part, which can't run here: puts the videos of -Dvideos=name@durationMs,...
 * into the device's MediaStore and calls PluginClass with its activity, as a Unity script does.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An unset property splits into one empty piece, which is skipped. "a.mp4@5000" becomes
        // the name a.mp4 and the duration 5000.
        for (String video : System.getProperty("videos", "").split(",")) {
            if (!video.isEmpty()) {
                String[] nameAndDuration = video.split("@");
                PluginClassTest.addVideo(activity, nameAndDuration[0], Long.parseLong(nameAndDuration[1]));
            }
        }
        // Without this stub, no thumbnail bitmaps exist and no files get written.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));

        System.out.println(PluginClass.GetTextFromPlugin(7));
        System.out.println("free bytes: " + PluginClass.getDriveRemaining());
        System.out.println("media: " + PluginClass.getAllMedia(activity));
        // Must come before the file listing, because queued tasks write the thumbnails.
        PluginClassTest.awaitThumbnailTasks();
        for (File file : activity.getExternalFilesDir(null).listFiles()) {
            Object thumbnail = PluginClass.getThumbnail(file.getPath());
            System.out.println("thumbnail " + file.getName() + ": " + file.length() + " bytes, "
                    + PluginClassTest.field(thumbnail, "width") + "x" + PluginClassTest.field(thumbnail, "height"));
        }
    }
}
