/*
 * Holds the state of one audio capture control: position, length and maximum length in seconds,
 * plus the saved data file. It forwards record, play, reset and stop to the shared AudioRecorder,
 * which reads and updates these fields from its worker threads. Recording through capture, or
 * through the overload that takes an activity, first asks for microphone permission. On denial the
 * status is set to error and nothing is recorded.
 */
package de.dalbeto.android.capturing;

import android.app.Activity;
import android.widget.Toast;

import de.dalbeto.android.utils.PermissionHelper;

import java.io.File;

public class AudioCaptureInfo extends CaptureInfo {

    private final String _ctrlId;
    private int _length;
    /**
     * Maximum recording length in seconds; 0 means no limit, and the encoder stops the recording
     * once the length reaches this value.
     */
    private int _maxLength;
    /**
     * Second at which playback starts or recording resumes; the recorder advances it while audio
     * is written or played.
     */
    private int _position;
    private final File _dataFile;

    public AudioCaptureInfo(String ctrlId, String inputID, File dataFile) {
        super(inputID);
        _ctrlId = ctrlId;
        this._dataFile = dataFile;
    }

    public int GetPosition() {
        return _position;
    }

    public void SetPosition(int position) {
        this._position = position;
    }

    public int GetLength() {
        return _length;
    }

    public void SetLength(int length) {
        this._length = length;
    }

    public int GetMaxLength() {
        return _maxLength;
    }

    public void SetMaxLength(int maxLength) {
        this._maxLength = maxLength;
    }

    public String GetCtrlId() {
        return _ctrlId;
    }

    public File GetDataFile() {
        return _dataFile;
    }

    @Override
    public void capture(Activity activity) {
        // Uses the position and maximum length already stored on this object, so set them before
        // calling capture.
        PermissionHelper.requestAudioPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                AudioRecorder.instance().record(AudioCaptureInfo.this);
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(activity, "Microphone permission is required to record audio", Toast.LENGTH_SHORT).show();
                SetStatus(MediaCaptureListener.STATUS_ERROR);
            }
        });
    }

    @Override
    public String GetExtension() {
        return ".wav";
    }

    /**
     * Skips the permission request that the overload below makes and starts recording immediately.
     */
    public void record(int position, int maxLength) {
        _maxLength = maxLength;
        _position = position;
        AudioRecorder.instance().record(this);
    }

    public void record(final Activity activity, int position, int maxLength) {
        _maxLength = maxLength;
        _position = position;
        PermissionHelper.requestAudioPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                AudioRecorder.instance().record(AudioCaptureInfo.this);
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(activity, "Microphone permission is required to record audio", Toast.LENGTH_SHORT).show();
                SetStatus(MediaCaptureListener.STATUS_ERROR);
            }
        });
    }

    /**
     * Playback starts at the given second; a position at or past the end leaves the capture idle
     * without playing.
     */
    public void play(int position) {
        _position = position;
        AudioRecorder.instance().play(this);
    }

    public void reset() {
        AudioRecorder.instance().reset(this);
    }

    public void stop() {
        AudioRecorder.instance().stop();
    }
}
