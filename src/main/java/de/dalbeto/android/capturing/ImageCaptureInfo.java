/*
 * Lets the user take or choose a photo for an input once camera permission is granted. It creates
 * an empty temp file and offers a camera capture that writes into it, plus a gallery pick for any
 * image. Both go through a chooser started with request code REQUEST_IMAGE. The status becomes
 * active while the chooser is open, and error on denial or on failure. The preview and button IDs
 * are only stored for callers.
 */
package de.dalbeto.android.capturing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import de.dalbeto.android.utils.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageCaptureInfo extends CaptureInfo {

    /**
     * Request code passed to startActivityForResult so the activity can match the result to this
     * capture.
     */
    public static final int REQUEST_IMAGE = 1;

    private String _previewID;
    private String _buttonID;

    public ImageCaptureInfo(String inputID, String buttonID, String previewID) {
        super(inputID);
        _previewID = previewID;
        _buttonID = buttonID;
    }

    @Override
    public String GetExtension() {
        return ".jpg";
    }

    @Override
    public void capture(final Activity activity) {
        PermissionHelper.requestCameraPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                proceedWithCapture(activity);
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(activity, "Camera permission is required to take photos", Toast.LENGTH_SHORT).show();
                SetStatus(MediaCaptureListener.STATUS_ERROR);
            }
        });
    }

    private void proceedWithCapture(Activity activity) {
        File imageTemp = new File(GetTmpFilePath());
        try {
            // The file is created before its URI is handed to the camera; an IOException here
            // skips the chooser and marks an error.
            imageTemp.createNewFile();
            List<Intent> intents = new ArrayList<Intent>();
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageTemp));
            // Each intent is offered only when some installed activity can handle it.
            if (captureIntent.resolveActivity(activity.getPackageManager()) != null) {
                intents.add(captureIntent);
            }
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
            if (pickIntent.resolveActivity(activity.getPackageManager()) != null) {
                intents.add(pickIntent);
            }
            // The last available intent becomes the chooser's main one and the rest are added as
            // extra choices; if neither intent resolves, there is nothing to offer.
            if (intents.isEmpty()) {
                this.SetStatus(MediaCaptureListener.STATUS_ERROR);
                return;
            }
            // With both intents available, the pick intent is the main choice and the camera
            // capture is the one extra; with only one available, the extras array is empty.
            Intent chooserIntent = Intent.createChooser(intents.remove(intents.size() - 1), "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toArray(new Parcelable[]{}));
            this.SetStatus(MediaCaptureListener.STATUS_ACTIVE);
            activity.startActivityForResult(chooserIntent, ImageCaptureInfo.REQUEST_IMAGE);

        } catch (IOException e) {
            e.printStackTrace();
            this.SetStatus(MediaCaptureListener.STATUS_ERROR);
        }
    }

    public String GetPreviewID() {
        return _previewID;
    }

    public String GetButtonID() {
        return _buttonID;
    }
}
