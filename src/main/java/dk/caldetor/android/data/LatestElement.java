/*
 * Plain holder pairing a dialled number with the time of that call.
 */
package dk.caldetor.android.data;

/**
 * One entry of the stored call history.
 */
public class LatestElement {
    public long mCallTime;
    public String mLastCallNumber;
}
