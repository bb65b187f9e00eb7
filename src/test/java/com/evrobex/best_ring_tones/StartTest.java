package com.evrobex.best_ring_tones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.evrobex.best_ring_tones.ui.MainSubscriptionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher does: the MAIN/LAUNCHER intent from the manifest. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensMainPaywallOnYearlyPlan() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();

        assertTrue(activity instanceof MainSubscriptionActivity);
        assertTrue(activity.findViewById(R.id.btn_sub_yearly).isSelected());
        assertFalse(activity.findViewById(R.id.btn_sub_monthly).isSelected());
        assertEquals(app.getString(R.string.yearly_charge_detail),
                ((TextView) activity.findViewById(R.id.tv_subscription_charge_detail)).getText().toString());
    }
}
