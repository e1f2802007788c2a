/*
 * Static helpers that report on the device's media: free space on external storage, a comma-joined
 * list of external videos, and the raw pixels of an image file. getAllMedia also starts a
 * MyAsyncTask for each video. Those tasks write thumbnails named by display name into the app's
 * external files directory, where getThumbnail can later decode them by path.
 */
package com.example.unityplugin;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.nio.ByteBuffer;
import java.util.HashSet;

public class PluginClass {
    public static String GetTextFromPlugin (int number)
    {
        return "Number is " + number;
    }

    public static long getDriveRemaining()
    {
        return Environment.getExternalStorageDirectory().getFreeSpace();
    }

    public static String getAllMedia(Context ctx)
    {
        // The set drops duplicate path@duration entries, and its iteration order is unspecified,
        // so the output order need not follow the query order.
        HashSet<String> videoItemHashSet = new HashSet<>();
        String[] projection = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DURATION };
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = ctx.getContentResolver().query(uri, projection , null, null, null);

        try {
            cursor.moveToFirst();
            do{
                long fileid = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                // Each entry is the file path, then "@", then the duration in milliseconds, for
                // example "/sdcard/a.mp4@5000".
                videoItemHashSet.add(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) + "@" + cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns.DURATION)));
                MyAsyncTask myAsyncTask = new MyAsyncTask(ctx, cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)), fileid);
                // Tasks run in the background and can finish after this method returns, so a
                // listed video's thumbnail may not exist yet.
                myAsyncTask.execute();
            }while (cursor.moveToNext());

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        String media = "";
        for(String videoItem: videoItemHashSet)
        {
            // Each entry is followed by a comma, so the result ends with one, and it is an empty
            // string when nothing was added.
            media += videoItem + ",";
        }
        return media;
    }

    public static Object getThumbnail (String osPath)
    {
        final class Thumbnail {
            int width;
            int height;
            ByteBuffer pixelBuffer;

            boolean isLoaded() {
                // Width stays 0 when decoding fails, and then pixelBuffer is also left null.
                return width > 0;
            }
        }

        Thumbnail thumbnail = new Thumbnail();
        Bitmap bitmap = BitmapFactory.decodeFile(osPath);
        if (bitmap != null) {
            thumbnail.width = bitmap.getWidth();
            thumbnail.height = bitmap.getHeight();
            // The size is the bitmap's row bytes times its height; a 400x300 ARGB_8888 image needs
            // 480,000 bytes.
            thumbnail.pixelBuffer = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(thumbnail.pixelBuffer);
        }
        return thumbnail;
    }
}
