/*
 * Gson fills the three annotated fields from the server. isCalledIn is transient, so Gson skips it
 * and it stays false until local code sets it.
 */
package dk.caldetor.android.data;

import com.google.gson.annotations.SerializedName;

/**
 * A call-in group from the server. Dialling registerInNumber joins it and registerOutNumber leaves
 * it; isCalledIn is local state.
 */
public class Group {
    @SerializedName("title")
    public String groupTitle;
    @SerializedName("register_in")
    public String registerInNumber;
    @SerializedName("register_out")
    public String registerOutNumber;
    public transient boolean isCalledIn;
}
