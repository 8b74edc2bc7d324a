/*
 * Requests Android runtime permissions on API 23 and above, for either an Activity or a support
 * Fragment. Each public requestPermission overload keeps only the names that needsPermission
 * reports as not granted. It then either asks at once through a private makeRequest overload or
 * shows a rationale first. The Snackbar variant holds back the whole batch until its action is
 * tapped, while the Toast variant shows the message and leaves out each permission that wants a
 * rationale. The system delivers the outcome to the caller's onRequestPermissionsResult under the
 * given requestCode.
 */
package com.ralnenor.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import java.util.Arrays;

public class PermissionUtils {

    /**
     * object must be an Activity or a support Fragment; for anything else neither a rationale nor
     * a request is made. Example: with three names where two are missing and one of those wants a
     * rationale, perms ends up holding the two missing names and the Snackbar is shown instead of
     * a request.
     */
    public static void requestPermission(Context context, final Object object, View view, final String[] permissions, String message, final int requestCode) {
        Logging.verbose("PermissionUtils: requestPermission(snackbar) called");

        // Below API 23 permissions are granted at install time, so there is nothing to ask for.
        if (Build.VERSION.SDK_INT < 23) {
            Logging.verbose("PermissionUtils: requestPermission(): not Android M");
            return;
        }

        boolean shouldShowRationale = false;
        int requestCount = 0;
        // Sized for the case where every permission is missing; requestCount counts the filled
        // slots, and the copy below trims the unused null tail.
        String[] perms = new String[permissions.length];

        for (String permission: permissions) {
            if (PermissionUtils.needsPermission(context, permission)) {
                Logging.verbose("PermissionUtils: requestPermission(): permission not granted");
                perms[requestCount++] = permission;

                // A single permission needing a rationale is enough to send the whole batch
                // through the Snackbar.
                if (object instanceof Activity && ActivityCompat.shouldShowRequestPermissionRationale((Activity)object, permission))
                    shouldShowRationale = true;

                else if (object instanceof Fragment && ((Fragment)object).shouldShowRequestPermissionRationale(permission))
                    shouldShowRationale = true;
            }
            else {
                Logging.verbose("PermissionUtils: requestPermission(): permission already granted");
            }
        }

        // Only request the permissions that are not granted yet
        perms = Arrays.copyOf(perms, requestCount);

        // If every permission is already granted, requestCount stays 0 and the method does
        // nothing.
        if (requestCount > 0 && shouldShowRationale) {
            showRationale(object, view, perms, message, requestCode);
        }
        else if (requestCount > 0) {
            if (object instanceof Activity)
                makeRequest((Activity)object, perms, requestCode);

            else if (object instanceof Fragment)
                makeRequest((Fragment)object, perms, requestCode);
        }
    }

    /**
     * The Snackbar is indefinite and the request is only made from the action's click, so
     * dismissing it without tapping leaves the permissions unrequested. The parameters are final
     * so the anonymous listeners can capture them.
     */
    private static void showRationale(final Object object, View view, final String[] permissions, String message, final int requestCode) {
        if (object instanceof Activity) {
            Logging.verbose("PermissionUtils: requestPermission(): needs rationale");
            Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).setAction("Okay", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makeRequest((Activity)object, permissions, requestCode);
                }
            }).show();
        }
        else if (object instanceof Fragment) {
            Logging.verbose("PermissionUtils: requestPermission(): needs rationale");
            Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE).setAction("Okay", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    makeRequest((Fragment)object, permissions, requestCode);
                }
            }).show();
        }
    }

    /**
     * A permission that wants a rationale is not requested here; a Toast is shown for it instead,
     * once per such permission, so two of them show the message twice.
     */
    public static void requestPermission(Context context, Activity activity, String[] permissions, String message, int requestCode) {
        Logging.verbose("PermissionUtils: requestPermission(toast) called");

        if (Build.VERSION.SDK_INT < 23) {
            Logging.verbose("PermissionUtils: requestPermission(): not Android M");
            return;
        }

        int requestCount = 0;
        String[] perms = new String[permissions.length];

        for (String permission: permissions) {
            if (PermissionUtils.needsPermission(context, permission)) {
                Logging.verbose("PermissionUtils: requestPermission(): permission not granted");
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    Logging.verbose("PermissionUtils: requestPermission(): needs rationale");
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }
                else {
                    Logging.verbose("PermissionUtils: requestPermission(): needs no rationale");
                    perms[requestCount++] = permission;
                }
            }
            else {
                Logging.verbose("PermissionUtils: requestPermission(): permission already granted");
            }
        }

        // Example: for {A, B}, where A is missing and wants a rationale and B is missing without
        // one, one Toast appears and the request holds only B.
        if (requestCount > 0) {
            makeRequest(activity, Arrays.copyOf(perms, requestCount), requestCode);
        }
    }

    private static void makeRequest(Activity activity, String[] permissions, int requestCode) {
        Logging.verbose("PermissionUtils: requestPermission(): requesting " + permissions.length + " permissions.");
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    private static void makeRequest(Fragment fragment, String[] permissions, int requestCode) {
        Logging.verbose("PermissionUtils: requestPermission(): requesting " + permissions.length + " permissions.");
        fragment.requestPermissions(permissions, requestCode);
    }

    /**
     * Wraps the single name in a one-element array so the same platform call serves both forms.
     */
    private static void makeRequest(Activity activity, String permission, int requestCode) {
        Logging.verbose("PermissionUtils: requestPermission(): requesting 1 permission.");
        ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
    }

    private static void makeRequest(Fragment fragment, String permission, int requestCode) {
        Logging.verbose("PermissionUtils: requestPermission(): requesting 1 permission.");
        fragment.requestPermissions(new String[] { permission }, requestCode);
    }

    /**
     * Any result other than PERMISSION_GRANTED counts as still needed.
     */
    public static boolean needsPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the permission is missing and the platform also asks for a rationale;
     * a granted permission always yields false.
     */
    public static boolean shouldRequestPermission(Context context, Activity activity, String permission) {
        boolean needsPermission = PermissionUtils.needsPermission(context, permission);
        boolean needsRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);

        Logging.verbose("PermissionUtils: needsPermission = " + needsPermission);
        Logging.verbose("PermissionUtils: needsRationale = " + needsRationale);

        if (needsPermission && needsRationale) return true;
        else return false;
    }

}
