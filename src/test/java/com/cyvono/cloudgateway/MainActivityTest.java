/*
 * Checks under Robolectric that the package's launch intent resolves to MainActivity. Built from
 * that intent with external storage reported mounted, the activity shows the email and password
 * EditTexts and four visible buttons.
 */
package com.cyvono.cloudgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsLoginFieldsAndButtons() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, so this also checks the manifest's
        // launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        for (int id : new int[] {R.id.loginEmailEditText, R.id.loginPasswordEditText}) {
            assertTrue(activity.findViewById(id) instanceof EditText);
        }
        for (int id : new int[] {R.id.mainLoginButton, R.id.mainOffLoginButton, R.id.loginListButton,
                R.id.loginNetworkConfigButton}) {
            View button = activity.findViewById(id);
            // isShown needs the view and all its ancestors visible, so a button hidden by its
            // layout fails here.
            assertTrue(button instanceof Button && button.isShown());
        }
    }
}
