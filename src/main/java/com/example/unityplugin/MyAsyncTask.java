/*
 * Writes a small JPEG thumbnail for one video into the app's external files directory, named after
 * the video's display name, on an AsyncTask background thread. If that file already exists it does
 * nothing. Otherwise it finds the video's media-store id by display name and asks the media store
 * for a mini thumbnail. It scales that thumbnail to 400x300, compresses it as JPEG at quality 20
 * and writes the bytes out. PluginClass.getAllMedia creates and starts one task for each video row
 * it reads.
 */
package com.example.unityplugin;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MyAsyncTask extends AsyncTask<Void, Integer, Void> {

    long fileid;
    String fileName;
    Context context;

    public MyAsyncTask(Context context, String fileName, long fileid) {
        this.context = context;
        this.fileName = fileName;
        this.fileid = fileid;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String externalFilesPath = context.getExternalFilesDir(null).getAbsolutePath();
        String thumbnailFileName = externalFilesPath + "/" + fileName;
        File file = new File(thumbnailFileName);
        // An existing file is reused, so repeated scans skip finished videos, but a replaced video
        // with the same display name keeps its old thumbnail.
        if (file.exists()) {
            return null;
        }

        ContentResolver crThumb = context.getContentResolver();
        String[] proj = {MediaStore.Video.Media._ID, MediaStore.Video.VideoColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA};
        // Matching is by DISPLAY_NAME only, so when two videos in different folders share a name,
        // the first row returned decides which one is used.
        Cursor cursor = crThumb.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, MediaStore.Video.VideoColumns.DISPLAY_NAME + "=?", new String[]{fileName}, null);
        // No matching row, for example a video removed since it was listed, leaves nothing to write.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        long fileid = cursor.getLong(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
        cursor.close();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        Bitmap imageBitmap = MediaStore.Video.Thumbnails.getThumbnail(crThumb, fileid, MediaStore.Video.Thumbnails.MINI_KIND, options);
        if (imageBitmap == null)
            return null;
        // The fixed 400x300 size ignores aspect ratio, so a 16:9 frame is stretched to 4:3; false
        // turns off filtering while scaling.
        imageBitmap = Bitmap.createScaledBitmap(imageBitmap, 400, 300, false);
        // The 100 KB figure only sets the starting buffer size, and the stream grows if the JPEG
        // is larger.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 * 100);
        imageBitmap.compress(Bitmap.CompressFormat.JPEG, 20, baos);
        byte[] imageData = baos.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(thumbnailFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        try {
            fos.write(imageData);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
