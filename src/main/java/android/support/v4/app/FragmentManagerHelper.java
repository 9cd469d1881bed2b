package android.support.v4.app;

import java.util.List;

/**
 * Gives the fragments of a FragmentManager, which support-v4 r7 does not offer as getFragments().
 */
public class FragmentManagerHelper {

    /**
     * The manager's active fragments, as later support versions return them; the list may hold
     * nulls for removed fragments.
     */
    public static List<Fragment> getFragments(FragmentManager fragmentManager) {
        // Returns the manager's own active list, not a copy, so changing it changes the manager.
        return ((FragmentManagerImpl) fragmentManager).mActive;
    }
}
