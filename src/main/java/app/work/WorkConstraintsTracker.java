/*
 * Combines seven WorkManager constraint controllers, covering battery, storage and network state,
 * into one tracker. Each controller reports through the two callback methods here. Met reports are
 * passed on only for IDs that no controller still constrains, while not-met reports go straight to
 * the ConstraintsListener. replaceWorkSpecs hands the controllers their work and attaches this
 * object as their callback. reset clears the controllers. All public methods hold the same lock.
 */
package app.work;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import androidx.work.Logger;
import androidx.work.impl.constraints.controllers.BatteryChargingController;
import androidx.work.impl.constraints.controllers.BatteryNotLowController;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.controllers.NetworkConnectedController;
import androidx.work.impl.constraints.controllers.NetworkMeteredController;
import androidx.work.impl.constraints.controllers.NetworkNotRoamingController;
import androidx.work.impl.constraints.controllers.NetworkUnmeteredController;
import androidx.work.impl.constraints.controllers.StorageNotLowController;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public class WorkConstraintsTracker implements ConstraintController.OnConstraintUpdatedCallback {
    public static final String TAG = Logger.tagWithPrefix("WorkConstraintsTracker");

    /**
     * May be null; both callback methods check it before forwarding.
     */
    public final ConstraintsListener listener;
    public final ConstraintController[] trackers;
    /**
     * Every public method synchronizes on this, so reports, eligibility checks and spec
     * replacement never interleave.
     */
    public final Object lock;

    public WorkConstraintsTracker(Context context, TaskExecutor taskExecutor,
                                  ConstraintsListener listener) {
        // The controllers receive the application context rather than whatever context the caller
        // passed.
        context = context.getApplicationContext();
        this.listener = listener;
        trackers =
                new ConstraintController[]{
                        new BatteryChargingController(context, taskExecutor),
                        new BatteryNotLowController(context, taskExecutor),
                        new StorageNotLowController(context, taskExecutor),
                        new NetworkConnectedController(context, taskExecutor),
                        new NetworkUnmeteredController(context, taskExecutor),
                        new NetworkNotRoamingController(context, taskExecutor),
                        new NetworkMeteredController(context, taskExecutor)
                };
        lock = new Object();
    }

    // Forwards only the work that no controller still constrains.
    @Override
    public void onConstraintMet(List<String> workSpecIds) {
        synchronized (lock) {
            List<String> constraintsMetWorkSpecIds = new ArrayList<>();
            for (String workSpecId : workSpecIds) {
                // One controller reporting met does not make the work eligible. For example, if
                // charging becomes met while the network is down, NetworkConnectedController still
                // constrains the work and its ID is left out.
                if (isEligible(workSpecId)) {
                    Logger.get().debug(TAG, String.format("Constraints met for %s", workSpecId));
                    constraintsMetWorkSpecIds.add(workSpecId);
                }
            }

            // This is called even when no ID passed the filter, so the listener can receive an
            // empty list.
            if (listener != null) {
                listener.onConstraintsMet(constraintsMetWorkSpecIds);
            }
        }
    }

    @Override
    public void onConstraintNotMet(List<String> workSpecIds) {
        synchronized (lock) {
            if (listener != null) {
                // The IDs are forwarded unfiltered, unlike onConstraintMet, which drops IDs that are
                // still constrained.
                listener.onConstraintsNotMet(workSpecIds);
            }
        }
    }

    /**
     * `true` if no controller constrains the given work.
     */
    public boolean isEligible(String workSpecId) {
        synchronized (lock) {
            // The loop stops at the first controller that constrains the work, so only that
            // controller is logged.
            for (ConstraintController tracker : trackers) {
                if (tracker.isWorkSpecConstrained(workSpecId)) {
                    Logger.get().debug(TAG, String.format("Work %s constrained by %s", workSpecId,
                            tracker.getClass().getSimpleName()));
                    return false;
                }
            }

            return true;
        }
    }

    public void replaceWorkSpecs(Iterable allWorkSpecs) {
        synchronized (lock) {
            // There are three full passes under the lock. Calls to onConstraintMet/NotMet from other
            // threads wait until every tracker has the new specs.
            for (ConstraintController tracker : trackers) {
                // Detaching first keeps a controller from reporting while only some controllers
                // hold the new specs.
                tracker.setCallback(null);
            }

            for (ConstraintController tracker : trackers) {
                tracker.replace(allWorkSpecs);
            }

            for (ConstraintController tracker : trackers) {
                // This class attaches itself as the controllers' callback only here.
                tracker.setCallback(this);
            }
        }
    }

    /**
     * Passes reset to every controller under the lock, so it cannot interleave with
     * replaceWorkSpecs or a report.
     */
    public void reset() {
        synchronized (lock) {
            for (ConstraintController controller : trackers) {
                controller.reset();
            }
        }
    }
}
