/*
 * Callback that receives lists of work IDs whose constraints are now met or not met.
 */
package app.work;

import java.util.List;

public interface ConstraintsListener {

    void onConstraintsMet(List<String> workSpecIds);

    void onConstraintsNotMet(List<String> workSpecIds);
}
