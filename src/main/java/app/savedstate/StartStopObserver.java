/*
 * Lifecycle observer that sets the helper's restoreAllowed to true on ON_START and to false on
 * ON_STOP. Other events leave it unchanged, so it stays false from a stop until the next start.
 */
package app.savedstate;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

public final class StartStopObserver implements LifecycleEventObserver {
    public final CompoundButtonHelper owner;

    public StartStopObserver(CompoundButtonHelper compoundButtonHelper) {
        this.owner = compoundButtonHelper;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        CompoundButtonHelper compoundButtonHelper = this.owner;
        if (event == Lifecycle.Event.ON_START) {
            compoundButtonHelper.restoreAllowed = true;
        } else if (event == Lifecycle.Event.ON_STOP) {
            compoundButtonHelper.restoreAllowed = false;
        }
    }
}
