/*
 * Wraps Android runtime permission requests for storage, camera, microphone and fine location so
 * callers get a single granted-or-denied callback. Each request method calls the callback at once
 * when the permission is already held. Otherwise it stores the callback in a static map keyed by
 * activity and request code, then starts the system request or an explanation dialog. The hosting
 * activity must forward onRequestPermissionsResult to handlePermissionResult and onActivityResult
 * to handleActivityResult. Those look up the stored callback, call it and remove it. The map holds
 * activities weakly and is guarded by synchronizing on itself.
 */
package de.dalbeto.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PermissionHelper {

    /**
     * Request codes handed to requestPermissions or startActivityForResult. The code 1005 is used
     * only for the all-files settings screen, and its callback is stored under
     * REQUEST_STORAGE_PERMISSIONS, not under 1005.
     */
    public static final int REQUEST_STORAGE_PERMISSIONS = 1001;
    public static final int REQUEST_CAMERA_PERMISSION = 1002;
    public static final int REQUEST_AUDIO_PERMISSION = 1003;
    public static final int REQUEST_LOCATION_PERMISSION = 1004;
    public static final int REQUEST_MANAGE_EXTERNAL_STORAGE = 1005;

    // Per-activity callback storage using WeakHashMap to prevent memory leaks
    private static final WeakHashMap<Activity, Map<Integer, PermissionCallback>> callbackMap = new WeakHashMap<>();

    // Permission callback interface
    public interface PermissionCallback {
        /**
         * May run synchronously inside the request method when nothing needs asking, before that
         * method returns.
         */
        void onPermissionGranted();
        /**
         * Runs on an explicit denial, on an empty result array, on the explanation dialog's Cancel
         * button, or when the settings screen returns without all-files access.
         */
        void onPermissionDenied();
    }

    /**
     * Request storage permissions (handles API level differences)
     */
    public static void requestStoragePermissions(Activity activity, PermissionCallback callback) {
        // On API 30+ this reads only the all-files access state, so the READ/WRITE checks further
        // down apply only below API 30.
        if (hasStoragePermissions(activity)) {
            callback.onPermissionGranted();
            return;
        }

        // Stored before any branch that returns early, so the later result handlers can find it.
        setCallback(activity, REQUEST_STORAGE_PERMISSIONS, callback);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Android 11+ - Request all files management permission
            if (!Environment.isExternalStorageManager()) {
                showPermissionExplanationDialog(activity,
                    "Storage Access Required",
                    "This app needs access to storage to manage project files and data. Please grant the permission in the next screen.",
                    () -> {
                        // Opens the system settings page for this app's package; the answer comes
                        // back through onActivityResult with code 1005, not through
                        // onRequestPermissionsResult.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:" + activity.getPackageName()));
                        activity.startActivityForResult(intent, REQUEST_MANAGE_EXTERNAL_STORAGE);
                    },
                    cancel(activity, REQUEST_STORAGE_PERMISSIONS, callback));
                // Returning here leaves the callback stored until handleActivityResult runs;
                // Cancel clears it and calls onPermissionDenied.
                return;
            }
        } else {
            // Android 10 and below - Request traditional storage permissions
            List<String> permissionsNeeded = new ArrayList<>();
            
            // Only missing permissions are requested; for example, with read granted and write
            // not, the array holds WRITE_EXTERNAL_STORAGE alone.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            
            if (!permissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(activity, 
                    permissionsNeeded.toArray(new String[0]), REQUEST_STORAGE_PERMISSIONS);
                return;
            }
        }
        
        // Check media permissions for Android 13+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Uses the storage request code, so the result reaches the same stored callback
            // through handlePermissionResult.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
                != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_MEDIA_IMAGES},
                    REQUEST_STORAGE_PERMISSIONS);
                return;
            }
        }
        
        // Reached only when no request was started; the callback fires at once, while its entry
        // stays in the map until a later storage request for this activity replaces it.
        callback.onPermissionGranted();
    }

    /**
     * Request camera permission
     */
    public static void requestCameraPermission(Activity activity, PermissionCallback callback) {
        // When the permission is already held, the callback is called without being stored.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted();
            return;
        }

        setCallback(activity, REQUEST_CAMERA_PERMISSION, callback);

        // True when the user has denied before without blocking further prompts. The dialog's
        // Grant button then issues the same request as the else branch, and Cancel clears the
        // stored callback and reports a denial.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            showPermissionExplanationDialog(activity,
                "Camera Permission Required",
                "This app needs camera access to take photos for your surveys.",
                () -> ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION),
                cancel(activity, REQUEST_CAMERA_PERMISSION, callback));
        } else {
            ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    /**
     * Request audio recording permission
     */
    public static void requestAudioPermission(Activity activity, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted();
            return;
        }

        setCallback(activity, REQUEST_AUDIO_PERMISSION, callback);

        // Same rationale flow as the camera request, with RECORD_AUDIO and its own request code.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) {
            showPermissionExplanationDialog(activity,
                "Microphone Permission Required",
                "This app needs microphone access to record audio for your surveys.",
                () -> ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION),
                cancel(activity, REQUEST_AUDIO_PERMISSION, callback));
        } else {
            ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_AUDIO_PERMISSION);
        }
    }

    /**
     * Request location permission
     */
    public static void requestLocationPermission(Activity activity, PermissionCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            callback.onPermissionGranted();
            return;
        }

        setCallback(activity, REQUEST_LOCATION_PERMISSION, callback);

        // Same rationale flow, asking only for ACCESS_FINE_LOCATION; coarse location alone does
        // not count as granted here.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showPermissionExplanationDialog(activity,
                "Location Permission Required",
                "This app needs location access to record geographic data for your surveys.",
                () -> ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION),
                cancel(activity, REQUEST_LOCATION_PERMISSION, callback));
        } else {
            ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
        }
    }

    /**
     * Check if storage permissions are granted
     */
    public static boolean hasStoragePermissions(Context context) {
        // On API 30+ only all-files access counts; the legacy read and write permissions are not
        // consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            boolean readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
            boolean writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
            // Both legacy permissions must be held; either one alone yields false.
            return readPermission && writePermission;
        }
    }

    /**
     * Handle permission request result - call from onRequestPermissionsResult
     */
    public static boolean handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // A null here means this activity stored no callback under that code. The false return
        // lets the caller handle its own request codes.
        PermissionCallback callback = getCallback(activity, requestCode);
        if (callback == null) {
            return false; // No callback registered for this request code
        }

        // An empty grantResults, as when the request is interrupted, grants nothing.
        boolean allGranted = grantResults.length > 0;
        // Any single non-granted entry denies the whole request; for example, {GRANTED, DENIED}
        // calls onPermissionDenied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        
        if (allGranted) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
        
        // Clean up callback
        clearCallback(activity, requestCode);
        // True tells the caller that this helper consumed the result.
        return true;
    }

    /**
     * Handle activity result from permission requests - call from onActivityResult
     */
    public static boolean handleActivityResult(Activity activity, int requestCode) {
        // The Intent result code is not passed in, so the outcome is read directly from the
        // current all-files access state.
        if (requestCode == REQUEST_MANAGE_EXTERNAL_STORAGE) {
            PermissionCallback callback = getCallback(activity, REQUEST_STORAGE_PERMISSIONS);
            if (callback != null) {
                // The SDK check guards the API 30 call; below API 30 this path always reports a
                // denial.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
                    callback.onPermissionGranted();
                } else {
                    callback.onPermissionDenied();
                }
                clearCallback(activity, REQUEST_STORAGE_PERMISSIONS);
                return true;
            }
        }
        return false;
    }

    /**
     * Show permission explanation dialog
     */
    private static void showPermissionExplanationDialog(Activity activity, String title, String message, 
                                                       Runnable onPositive, Runnable onNegative) {
        // setCancelable(false) blocks dismissal by back press or outside tap, so one of the two
        // buttons always runs. Either the request proceeds or the callback is cleared.
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("Grant Permission", (dialog, which) -> onPositive.run())
            .setNegativeButton("Cancel", (dialog, which) -> onNegative.run())
            .setCancelable(false)
            .show();
    }

    /**
     * Cancel in an explanation dialog: the stored callback is cleared, then told of the denial
     */
    private static Runnable cancel(Activity activity, int requestCode, PermissionCallback callback) {
        // Clears before notifying, so a callback that starts a new request with the same code
        // keeps its newly stored entry.
        return () -> {
            clearCallback(activity, requestCode);
            callback.onPermissionDenied();
        };
    }

    /**
     * Store callback for an activity thread-safely
     */
    private static void setCallback(Activity activity, int requestCode, PermissionCallback callback) {
        // WeakHashMap is not synchronized itself, so every access to the map and its inner maps
        // runs under this lock.
        synchronized (callbackMap) {
            Map<Integer, PermissionCallback> activityCallbacks = callbackMap.get(activity);
            // The inner map is created on first use for each activity.
            if (activityCallbacks == null) {
                activityCallbacks = new HashMap<>();
                callbackMap.put(activity, activityCallbacks);
            }
            // A second request with the same activity and code replaces the earlier callback,
            // which then is never called.
            activityCallbacks.put(requestCode, callback);
        }
    }

    /**
     * Get callback for an activity thread-safely
     */
    private static PermissionCallback getCallback(Activity activity, int requestCode) {
        synchronized (callbackMap) {
            Map<Integer, PermissionCallback> activityCallbacks = callbackMap.get(activity);
            // Returns null both when the activity has no entry and when the code is absent.
            return activityCallbacks != null ? activityCallbacks.get(requestCode) : null;
        }
    }

    /**
     * Clear callback for an activity thread-safely
     */
    private static void clearCallback(Activity activity, int requestCode) {
        synchronized (callbackMap) {
            Map<Integer, PermissionCallback> activityCallbacks = callbackMap.get(activity);
            if (activityCallbacks != null) {
                activityCallbacks.remove(requestCode);
                // Empty inner maps are removed so the activity key does not linger in the map.
                if (activityCallbacks.isEmpty()) {
                    callbackMap.remove(activity);
                }
            }
        }
    }
}
