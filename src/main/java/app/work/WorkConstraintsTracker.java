package app.work;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import k0.k_2;

import q0.c_2;
import q0.e_2;
import q0.f_2;
import q0.g_2;
import q0.h_2;

/**
 * Work is eligible only when none of the seven trackers reports it. Updates and callbacks all
 * share one lock.
 */
public class WorkConstraintsTracker implements c_2.a_2 {
    public static final String TAG = k_2.f("WorkConstraintsTracker");

    public final ConstraintsListener listener;
    public final c_2[] trackers;
    public final Object lock;

    public WorkConstraintsTracker(Context context, w0.a_2 taskExecutor,
                                  ConstraintsListener listener) {
        // The trackers get the application context, not the caller's, so none of them holds a
        // shorter-lived context.
        context = context.getApplicationContext();
        this.listener = listener;
        trackers =
                new c_2[]{
                        new q0.a_2(context, taskExecutor),
                        new q0.b_2(context, taskExecutor),
                        new h_2(context, taskExecutor),
                        new q0.d_2(context, taskExecutor),
                        new g_2(context, taskExecutor),
                        new f_2(context, taskExecutor),
                        new e_2(context, taskExecutor)
                };
        lock = new Object();
    }

    // Forwards only the work that no controller still constrains.
    @Override
    public void a(List workSpecIds) {
        synchronized (lock) {
            List<String> constraintsMetWorkSpecIds = new ArrayList<>();
            for (String workSpecId : (List<String>) workSpecIds) {
                if (isEligible(workSpecId)) {
                    k_2.c().a(TAG, String.format("Constraints met for %s", workSpecId));
                    constraintsMetWorkSpecIds.add(workSpecId);
                }
            }

            if (listener != null) {
                // This is called even when no ID qualified, in which case the list is empty.
                listener.onConstraintsMet(constraintsMetWorkSpecIds);
            }
        }
    }

    @Override
    public void b(List workSpecIds) {
        synchronized (lock) {
            if (listener != null) {
                // The IDs are forwarded unfiltered, unlike a, which drops IDs that are still
                // constrained.
                listener.onConstraintsNotMet(workSpecIds);
            }
        }
    }

    /**
     * `true` if no controller constrains the given work.
     */
    public boolean isEligible(String workSpecId) {
        synchronized (lock) {
            for (c_2 tracker : trackers) {
                // The first tracker in array order that answers true decides, and later trackers
                // are not asked.
                if (tracker.d(workSpecId)) {
                    k_2.c().a(TAG, String.format("Work %s constrained by %s", workSpecId,
                            tracker.getClass().getSimpleName()));
                    return false;
                }
            }

            return true;
        }
    }

    public void replaceWorkSpecs(Iterable allWorkSpecs) {
        synchronized (lock) {
            // There are three full passes under the lock. Calls to a and b from other threads wait
            // until every tracker has the new specs.
            for (c_2 tracker : trackers) {
                tracker.g(null);
            }

            for (c_2 tracker : trackers) {
                tracker.e(allWorkSpecs);
            }

            for (c_2 tracker : trackers) {
                tracker.g(this);
            }
        }
    }

    public void reset() {
        synchronized (lock) {
            for (c_2 controller : trackers) {
                controller.f();
            }
        }
    }
}
