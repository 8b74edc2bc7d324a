/*
 * Checks PermissionUtils.requestPermission from an activity and from a support fragment, with and
 * without a rationale, in its snackbar form (given a view) and its toast form, plus
 * needsPermission and shouldRequestPermission. Each test starts from a HostActivity that already
 * holds CAMERA, so of PERMISSIONS only MISSING should ever be requested. Robolectric's
 * ShadowActivity records what was asked for and with which request code. Rationale cases mark
 * READ_CONTACTS through the shadow package manager.
 */
package com.ralnenor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PermissionUtilsTest {

    public static class HostActivity extends FragmentActivity {
        View view;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The AppCompat theme is set before super.onCreate because the design library's
            // snackbar needs an AppCompat theme to inflate.
            setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
            super.onCreate(savedInstanceState);
            // The anchor view passed to requestPermission for the snackbar.
            view = new View(this);
            FrameLayout content = new FrameLayout(this);
            // Id 1 is the container the fragment test adds its fragment to.
            content.setId(1);
            content.addView(view);
            setContentView(content);
        }
    }

    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};
    /**
     * PERMISSIONS without CAMERA, in the same order, because setUp grants CAMERA.
     */
    private static final String[] MISSING = {Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS};

    private HostActivity activity;
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // setup drives the activity through create, start and resume, so onCreate has built the
        // view tree before any test runs.
        activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        shadow = shadowOf(activity);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @Test
    public void activityRequestsOnlyMissingPermissions() {
        PermissionUtils.requestPermission(activity, activity, activity.view, PERMISSIONS, "why", 7);

        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(MISSING, request.requestedPermissions);
        // Code 7 comes back unchanged when the activity itself asks.
        assertEquals(7, request.requestCode);
    }

    @Test
    public void fragmentRequestsOnlyMissingPermissions() {
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, before it asks.
        activity.getSupportFragmentManager().beginTransaction().add(1, fragment).commitNow();

        PermissionUtils.requestPermission(activity, fragment, activity.view, PERMISSIONS, "why", 7);

        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(MISSING, request.requestedPermissions);
        // A support fragment's request goes through its activity with the fragment's index packed
        // into the upper 16 bits, so only the low 16 bits equal 7.
        assertEquals(7, request.requestCode & 0xffff);
    }

    @Test
    public void rationaleShowsSnackbarAndRequestsOnOkay() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);

        PermissionUtils.requestPermission(activity, activity, activity.view, PERMISSIONS, "why", 7);
        // Idling lets the snackbar show. Until its action is clicked nothing is requested, hence
        // the null.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadow.getLastRequestedPermission());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The action requests every missing permission, including READ_CONTACTS, which needed the
        // rationale.
        assertArrayEquals(MISSING, shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void toastFormLeavesOutPermissionsThatNeedRationale() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);

        // Without a view the rationale text goes to a toast, and the permission needing a
        // rationale is left out, so only RECORD_AUDIO is requested.
        PermissionUtils.requestPermission(activity, activity, PERMISSIONS, "why", 7);

        assertEquals("why", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void needsAndShouldRequestPermission() {
        assertFalse(PermissionUtils.needsPermission(activity, Manifest.permission.CAMERA));
        assertTrue(PermissionUtils.needsPermission(activity, Manifest.permission.READ_CONTACTS));
        // shouldRequestPermission follows the rationale flag: false until the package manager says
        // to show a rationale, true after.
        assertFalse(PermissionUtils.shouldRequestPermission(activity, activity, Manifest.permission.READ_CONTACTS));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        assertTrue(PermissionUtils.shouldRequestPermission(activity, activity, Manifest.permission.READ_CONTACTS));
    }
}
