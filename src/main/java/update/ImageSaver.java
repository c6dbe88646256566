/*
 * Runs an image save into shared storage on whichever thread executes it, then hands the outcome
 * back to the UI thread. The outcome is either a success marker or a Result.Failure holding the
 * thrown error. It is passed with showResult to ActivityResultUpdate, and the activity both writes
 * the bytes and receives the result.
 */
package update;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import app.cytebex.assistant.MainActivity;
import kotlin.Result;

public final class ImageSaver implements Runnable {
    public final MainActivity activity;
    public final String displayName;
    public final String mimeType;
    public final boolean showResult;

    public ImageSaver(MainActivity activity, boolean showResult, String displayName, String mimeType) {
        this.activity = activity;
        this.showResult = showResult;
        this.displayName = displayName;
        this.mimeType = mimeType;
    }

    // Inserts a pending MediaStore entry, writes the image and publishes it; the entry is removed on failure.
    @Override
    public final void run() {
        MainActivity activity = this.activity;
        boolean showResult = this.showResult;
        String displayName = this.displayName;
        String mimeType = this.mimeType;
        Object failure;
        Uri uri;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", displayName);
            contentValues.put("mime_type", mimeType);
            // The image lands under Pictures/CyteBex in shared storage.
            contentValues.put("relative_path", "Pictures/CyteBex");
            // A pending entry stays hidden from other apps until is_pending is reset to 0 below.
            contentValues.put("is_pending", 1);
            Uri insert = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            uri = insert != null ? insert : null;
            if (uri == null) {
                // A null insert result becomes an exception, so it takes the same failure path.
                // Because uri is still null, no delete is tried.
                throw new IllegalArgumentException("Required value was null.");
            }
            try {
                activity.writeImage(uri, showResult);
                ContentValues contentValues2 = new ContentValues();
                contentValues2.put("is_pending", 0);

                // Zero updated rows counts as a failure, which leads to the half-written entry
                // being deleted.
                if (activity.getContentResolver().update(uri, contentValues2, null, null) <= 0) {
                    throw new IllegalStateException("Check failed.");
                }

                failure = F.e_2.c;
            } catch (Throwable error) {
                failure = new Result.Failure(error);
            }
        } catch (Throwable error) {
            // Reached when building the values or inserting fails, so no entry exists yet to
            // delete.
            uri = null;
            failure = new Result.Failure(error);
        }
        if (failure instanceof Result.Failure && uri != null) {
            try {
                // Errors from the delete are ignored, so the original failure is the one reported.
                activity.getContentResolver().delete(uri, null, null);
            } catch (Throwable ignored) {
            }
        }
        // The UI callback runs whether the save succeeded or failed.
        activity.runOnUiThread(new ActivityResultUpdate(activity, failure, showResult));
    }
}
