/*
 * Checks that the tracker sorts work specs by whether their constraints hold under the current
 * battery state, reports each group to its listener, and sorts them again after a later battery
 * broadcast. A sticky broadcast sets the starting state before the tracker exists, and the
 * executor runs tasks inline. Idling the main looper before each assertion delivers pending
 * broadcasts and callbacks.
 */
package app.work;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.work.Constraints;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentWorkConstraintsTrackerTest {

    /**
     * Only the id and the constraints differ between specs, and the id is what the listener
     * receives.
     */
    private static WorkSpec spec(String id, Constraints constraints) {
        WorkSpec spec = new WorkSpec(id, "app.work.AnyWorker");
        spec.constraints = constraints;
        return spec;
    }

    @Test
    public void listenerHearsWhichWorkSpecsHaveTheirConstraintsMet() {
        Context context = RuntimeEnvironment.getApplication();
        // Charging, but the battery is low.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Each callback appends the whole id list it was given, so the assertions also check how
        // ids were grouped per call.
        List<List<String>> met = new ArrayList<>();
        List<List<String>> notMet = new ArrayList<>();
        // Runnable::run runs each task on the calling thread, so there is no background thread to
        // wait for.
        WorkConstraintsTracker tracker = new WorkConstraintsTracker(context, new WorkManagerTaskExecutor(Runnable::run),
                new ConstraintsListener() {
                    public void onConstraintsMet(List<String> ids) { met.add(ids); }
                    public void onConstraintsNotMet(List<String> ids) { notMet.add(ids); }
                });

        tracker.replaceWorkSpecs(List.of(
                spec("charging", new Constraints.Builder().setRequiresCharging(true).build()),
                spec("charging-not-low", new Constraints.Builder().setRequiresCharging(true)
                        .setRequiresBatteryNotLow(true).build())));
        ShadowLooper.idleMainLooper();
        // Both are charging, but the low battery still holds the second one back.
        assertEquals(List.of(List.of("charging")), met);
        assertEquals(List.of(List.of("charging-not-low")), notMet);

        // Battery okay lifts only the not-low condition, and the first spec is not reported again,
        // so met gains just the second spec's list.
        context.sendBroadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of(List.of("charging"), List.of("charging-not-low")), met);
    }
}
