/*
 * Checks that SimulatorUtil.isSimulator first answers from the packages installed for the activity
 * handed to FenveVio. Once setSimulatorFlagByLua has been called, that flag decides the answer
 * instead.
 */
package com.torbenix.fenvevio.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.torbenix.fenvevio.FenveVio;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimulatorUtilTest {

    @Test
    public void installedEmulatorPackageDecidesUntilTheLuaFlagIsSet() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        FenveVio.getInstance().init(activity);
        // Robolectric's package manager for a fresh activity has no such package, so the first
        // check reads false.
        assertFalse(SimulatorUtil.isSimulator());

        PackageInfo info = new PackageInfo();
        info.packageName = "com.bignox.launcher";
        // shadowOf reaches the same Robolectric package manager the activity returns, so the
        // installed package is visible to the next check.
        shadowOf(activity.getPackageManager()).installPackage(info);
        assertTrue(SimulatorUtil.isSimulator());

        // The flag wins over detection, and a missing key reads as false.
        SimulatorUtil.setSimulatorFlagByLua(new JSONObject());
        assertFalse(SimulatorUtil.isSimulator());
        SimulatorUtil.setSimulatorFlagByLua(new JSONObject("{\"is_simulator\":true}"));
        assertTrue(SimulatorUtil.isSimulator());
    }
}
