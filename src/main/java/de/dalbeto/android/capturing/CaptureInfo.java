/*
 * Base for a media capture control. It keeps an input ID, a status string and a temp file path
 * built from the capture folder, the ID and the subclass's extension.
 */
package de.dalbeto.android.capturing;

import android.app.Activity;

import de.dalbeto.android.cisrun.CISGlobal;

import java.io.Serializable;

import org.apache.commons.io.FilenameUtils;

public abstract class CaptureInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public abstract String GetExtension();

    public abstract void capture(Activity activity);

    private String _inputID = "";
    private String _tmpFilePath;
    private String _status = "";

    CaptureInfo(String inputID) {

        if (inputID == null || inputID.isEmpty()) {
            throw new IllegalArgumentException("InputID must be set");
        }

        _inputID = inputID;
        // GetExtension runs here, before the subclass constructor body, so overrides must not use
        // subclass fields. For example, the ID "a1" in AudioCaptureInfo gives a1.wav in the
        // capture folder.
        _tmpFilePath = FilenameUtils.concat(CISGlobal.MEDIA_CAPTURE_FOLDER, inputID + GetExtension());
    }

    public String GetInputID() {
        return _inputID;
    }

    public String GetTmpFilePath() {
        return _tmpFilePath;
    }

    public void SetTmpFilePath(String tmpFilePath) {
        _tmpFilePath = tmpFilePath;
    }

    public String GetStatus() {
        return _status;
    }

    public void SetStatus(String status) {
        _status = status;
    }
}
