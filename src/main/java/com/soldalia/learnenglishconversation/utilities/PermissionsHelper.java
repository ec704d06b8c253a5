package com.soldalia.learnenglishconversation.utilities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

/**
 * Explains why storage must be written (downloaded lesson audio) and asks for the permission.
 */
public class PermissionsHelper {

    public static final int REQUEST_STORAGE = 101;

    private static final String DEFAULT_MESSAGE = "The app needs permission to write storage to save and play downloaded lesson audio.";

    /**
     * An empty message shows the default explanation. The request is made only from an Activity;
     * any other context just shows the message.
     */
    public static void show(final Context context, String message) {
        String text = (message == null || message.trim().isEmpty()) ? DEFAULT_MESSAGE : message;
        if (!(context instanceof Activity)) {
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle("Permission required")
                .setMessage(text)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions((Activity) context,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
