package dk.caldetor.android.ui;

// Interface for sending info if certain fragments is available,
// To know which navigation button is activated.
public interface OnFragmentVisibleChangedListener
{
    /**
     * Called with true when the about view becomes visible, otherwise false.
     */
    void onAboutVisibleChanged(boolean aboutVisible);
}
