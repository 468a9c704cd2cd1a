package dk.caldetor.android.ui;

/**
 * Callbacks from the navigation drawer to its host.
 */
public interface OnDrawerActionListener
{
    // Method called when selecting different fragments.
    void onDrawerAction(int drawerItem);
    void onDrawerSortChanged(boolean value);
}
