/*
 * Shows a phone dial pad whose digit, star and hash keys build up a number that can then be
 * dialled. onCreate inflates the layout, looks up every key, and routes all clicks through one
 * shared listener into onButtonPressed, which switches on the view id. Typed characters are
 * appended to mSavedPhoneNumber and copied into the mPhoneNumber display after every change, so
 * the two always match. The delete key is shown after the first character and hidden again
 * whenever the number becomes empty. Its long press clears everything. Key backgrounds, text
 * colours and the delete icon are chosen once, at creation, from the colour stored in
 * PreferenceDataManager.
 */
package dk.caldetor.android.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.callmanagement.CallUtility;

/**
 * A class responsible for showing the Call form which has the buttons
 * and call function
 */

public class CallActivity extends BroadcastDialogActivity {

    /**
     * Read-only display of the number typed so far; the call key dials whatever text this view
     * holds.
     */
    private TextView mPhoneNumber;

    /**
     * The number typed so far, built one character per key press. Each change is made here first
     * and then pushed to mPhoneNumber with setText. Starts empty and is reset to empty after a
     * call and after a long press on delete.
     */
    private String mSavedPhoneNumber = "";

    /**
     * Delete key container. It is a field because both the long-click listener created in onCreate
     * and onButtonPressed show and hide it to track whether there is anything left to delete.
     */
    FrameLayout b_delete;

    /**
     * Wires every key to onButtonPressed, sets up the long-press clear on the delete key, and
     * applies the colour scheme that matches the stored colour preference.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class is handed null rather than savedInstanceState, so anything it would
        // restore from that bundle is skipped. mSavedPhoneNumber is a plain field, so the dial
        // starts empty whenever the activity is created again.
        super.onCreate(null);
        setContentView(R.layout.activity_call);
        ColorFlags.setTheme(this);

        // One listener instance serves every key. It forwards only the clicked view's id, so
        // onButtonPressed must have a case for each id registered below, or the click does
        // nothing.
        View.OnClickListener onButtonPressedListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonPressed(v.getId());
            }
        };

        // All views must exist in R.layout.activity_call. findViewById returns null for a missing
        // id, and the setOnClickListener calls below would then throw.
        mPhoneNumber = findViewById(R.id.phone_number);
        // For keys 1 to 9 the clickable element is the enclosing LinearLayout, not the digit text.
        // That is why onButtonPressed matches R.id.b1_layout through R.id.b9_layout for these
        // keys.
        LinearLayout b1_layout = (LinearLayout) findViewById(R.id.b1_layout);
        LinearLayout b2_layout = (LinearLayout) findViewById(R.id.b2_layout);
        LinearLayout b3_layout = (LinearLayout) findViewById(R.id.b3_layout);
        LinearLayout b4_layout = (LinearLayout) findViewById(R.id.b4_layout);
        LinearLayout b5_layout = (LinearLayout) findViewById(R.id.b5_layout);
        LinearLayout b6_layout = (LinearLayout) findViewById(R.id.b6_layout);
        LinearLayout b7_layout = (LinearLayout) findViewById(R.id.b7_layout);
        LinearLayout b8_layout = (LinearLayout) findViewById(R.id.b8_layout);
        LinearLayout b9_layout = (LinearLayout) findViewById(R.id.b9_layout);
        // The main digit labels of keys 1 to 9. They are looked up only so the colour branches can
        // recolour them; they get no listener of their own.
        TextView b1 = findViewById(R.id.b1);
        TextView b2 = findViewById(R.id.b2);
        TextView b3 = findViewById(R.id.b3);
        TextView b4 = findViewById(R.id.b4);
        TextView b5 = findViewById(R.id.b5);
        TextView b6 = findViewById(R.id.b6);
        TextView b7 = findViewById(R.id.b7);
        TextView b8 = findViewById(R.id.b8);
        TextView b9 = findViewById(R.id.b9);
        // Secondary labels under keys 2 to 9, recoloured together with their digits. Key 1 has no
        // such label, so there is no b1_text.
        TextView b2_text = findViewById(R.id.b2_t);
        TextView b3_text = findViewById(R.id.b3_t);
        TextView b4_text = findViewById(R.id.b4_t);
        TextView b5_text = findViewById(R.id.b5_t);
        TextView b6_text = findViewById(R.id.b6_t);
        TextView b7_text = findViewById(R.id.b7_t);
        TextView b8_text = findViewById(R.id.b8_t);
        TextView b9_text = findViewById(R.id.b9_t);
        // The hash, zero and star keys are plain TextViews, so each is both the click target and
        // the view that gets recoloured.
        TextView b_hastag = findViewById(R.id.b_hastag);
        TextView b0 = findViewById(R.id.b0);
        TextView b_star = findViewById(R.id.b_star);
        // Call key, a FrameLayout whose background is swapped per colour below.
        FrameLayout b_call = findViewById(R.id.b_call);
        // Stored in the field, not a local variable, because onButtonPressed needs it to toggle
        // visibility after each edit.
        b_delete= findViewById(R.id.delete_input);
        // The icon inside the delete key; each colour branch replaces its drawable with a tinted
        // copy of R.drawable.delete_entered.
        ImageView deleteInput = findViewById(R.id.delete_input_image);

        // A long press on delete clears the whole number at once, instead of removing only the
        // last character as a normal click does.
        b_delete.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The display and the backing string are both reset here, so the next digit starts
                // a fresh number rather than being appended to the old text.
                mPhoneNumber.setText("");
                mSavedPhoneNumber = "";
                // The key is hidden because there is nothing left to delete. The delete case in
                // onButtonPressed relies on this, since it cannot shorten an empty string.
                b_delete.setVisibility(View.GONE);
                // Returning true consumes the long press, so the ordinary click listener on the
                // same view does not also fire and try to remove a character from the now-empty
                // string.
                return true;
            }
        });

        // Key layouts 1 to 9 share the dispatching listener; their ids reach onButtonPressed as
        // R.id.bN_layout.
        b1_layout.setOnClickListener(onButtonPressedListener);
        b2_layout.setOnClickListener(onButtonPressedListener);
        b3_layout.setOnClickListener(onButtonPressedListener);
        b4_layout.setOnClickListener(onButtonPressedListener);
        b5_layout.setOnClickListener(onButtonPressedListener);
        b6_layout.setOnClickListener(onButtonPressedListener);
        b7_layout.setOnClickListener(onButtonPressedListener);
        b8_layout.setOnClickListener(onButtonPressedListener);
        b9_layout.setOnClickListener(onButtonPressedListener);
        // Zero, star and hash register their own TextViews, so their ids are R.id.b0, R.id.b_star
        // and R.id.b_hastag.
        b0.setOnClickListener(onButtonPressedListener);
        b_star.setOnClickListener(onButtonPressedListener);
        b_hastag.setOnClickListener(onButtonPressedListener);
        // The call and delete keys go through the same id switch as the digit keys. The delete
        // view carries both this click listener and the long-click listener above.
        b_call.setOnClickListener(onButtonPressedListener);
        b_delete.setOnClickListener(onButtonPressedListener);

        // The preference is compared below as a colour resource id, not as a resolved ARGB value.
        // The matching R.color id chooses which family of drawables and colour state lists to
        // apply.
        int selectedColor = PreferenceDataManager.getColor(this);
        // The display text gets the plain resolved colour. Each branch below instead gives the
        // keys a ColorStateList, so their text colour can change with the pressed state.
        mPhoneNumber.setTextColor(ContextCompat.getColor(this,selectedColor));
        // Purple uses the drawables and state list without a colour suffix. For example, if
        // getColor returns R.color.purple, every key gets selector_ripple_call_number_button and
        // R.color.text_color, and the call key gets selector_ripple_button_round.
        if(selectedColor == R.color.purple){
            b1_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b1.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b2_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b2.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));
            b2_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color));

            b3_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b3.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));
            b3_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b4_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b4.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));
            b4_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b5_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b5.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));
            b5_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b6_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b6.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));
            b6_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b7_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b7.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));
            b7_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b8_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b8.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));
            b8_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b9_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b9.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));
            b9_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b0.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b0.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b_star.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b_star.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            b_hastag.setBackgroundResource(R.drawable.selector_ripple_call_number_button);
            b_hastag.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color));

            // The delete icon is tinted with the same colour id that chose this branch, so it
            // matches the key text.
            deleteInput.setImageDrawable(ColorFlags.getTintedDrawable(this,R.drawable.delete_entered,R.color.purple));
            // The call key uses the round selector, not the number-key one, in every branch.
            b_call.setBackgroundResource(R.drawable.selector_ripple_button_round);
        }else if(selectedColor == R.color.green){
            b1_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b1.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b2_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b2.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));
            b2_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_green));

            b3_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b3.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));
            b3_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b4_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b4.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));
            b4_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b5_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b5.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));
            b5_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b6_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b6.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));
            b6_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b7_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b7.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));
            b7_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b8_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b8.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));
            b8_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b9_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b9.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));
            b9_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b0.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b0.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b_star.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b_star.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            b_hastag.setBackgroundResource(R.drawable.selector_ripple_call_number_button_green);
            b_hastag.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_green));

            deleteInput.setImageDrawable(ColorFlags.getTintedDrawable(this,R.drawable.delete_entered,R.color.green));
            b_call.setBackgroundResource(R.drawable.selector_ripple_button_round_green);
        }else if(selectedColor == R.color.orange){
            b1_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b1.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b2_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b2.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));
            b2_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b3_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b3.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));
            b3_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b4_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b4.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));
            b4_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b5_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b5.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));
            b5_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b6_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b6.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));
            b6_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b7_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b7.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));
            b7_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b8_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b8.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));
            b8_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b9_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b9.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));
            b9_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b0.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b0.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b_star.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b_star.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            b_hastag.setBackgroundResource(R.drawable.selector_ripple_call_number_button_orange);
            b_hastag.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_orange));

            deleteInput.setImageDrawable(ColorFlags.getTintedDrawable(this, R.drawable.delete_entered, R.color.orange));
            b_call.setBackgroundResource(R.drawable.selector_ripple_button_round_orange);
        }else if(selectedColor == R.color.blue){
            b1_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b1.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b2_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b2.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));
            b2_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_blue));

            b3_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b3.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));
            b3_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b4_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b4.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));
            b4_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b5_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b5.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));
            b5_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b6_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b6.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));
            b6_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b7_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b7.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));
            b7_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b8_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b8.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));
            b8_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b9_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b9.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));
            b9_text.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b0.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b0.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b_star.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b_star.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            b_hastag.setBackgroundResource(R.drawable.selector_ripple_call_number_button_blue);
            b_hastag.setTextColor(ContextCompat.getColorStateList(this,R.color.text_color_blue));

            deleteInput.setImageDrawable(ColorFlags.getTintedDrawable(this,R.drawable.delete_entered,R.color.blue));
            b_call.setBackgroundResource(R.drawable.selector_ripple_button_round_blue);
        }else if (selectedColor== R.color.blackish){
            b1_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b1.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b2_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b2.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));
            b2_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b3_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b3.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));
            b3_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b4_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b4.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));
            b4_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b5_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b5.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));
            b5_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b6_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b6.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));
            b6_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b7_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b7.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));
            b7_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b8_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b8.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));
            b8_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b9_layout.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b9.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));
            b9_text.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b0.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b0.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b_star.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b_star.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            b_hastag.setBackgroundResource(R.drawable.selector_ripple_call_number_button_black);
            b_hastag.setTextColor(ContextCompat.getColorStateList(this, R.color.text_color_black));

            // The tint still uses R.color.blackish, the same id that was tested, even though the
            // drawables use the _black names.
            deleteInput.setImageDrawable(ColorFlags.getTintedDrawable(this,R.drawable.delete_entered,R.color.blackish));
            b_call.setBackgroundResource(R.drawable.selector_ripple_button_round_black);
         }
    }

    /**
     * Handles a click on one of the dial pad buttons.
     *
     * @param id the view id of the pressed button
     */

    public void onButtonPressed(int id) {
        // Every id registered in onCreate has a case here. Each character key follows the same
        // three steps: show the delete key, append one character to mSavedPhoneNumber, and copy
        // the whole string into the display.
        switch (id) {
            // Star appends a literal "*"; it counts like any digit for the delete key and for the
            // empty check on call.
            case R.id.b_star: {
                // Showing the delete key on the first character keeps it in step with the number.
                // It is visible exactly while there is something to remove, which the delete case
                // needs.
                if(b_delete.getVisibility() == View.GONE){
                    b_delete.setVisibility(View.VISIBLE);
                }
                // The string is appended first and then set on the view, so mSavedPhoneNumber
                // stays the source of truth. For example, "12" becomes "12*" and the display shows
                // "12*".
                mSavedPhoneNumber = mSavedPhoneNumber + "*";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Hash appends "#", with the same visibility handling as star.
            case R.id.b_hastag: {
                if(b_delete.getVisibility() == View.GONE){
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "#";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Call dials the current number, or shows a short toast when nothing has been typed.
            case R.id.b_call: {
                // The check reads the display text rather than mSavedPhoneNumber. The two are
                // equal because every case writes the string and then sets it on the view.
                if (mPhoneNumber.getText().toString().isEmpty()) {
                    Toast.makeText(this, getResources().getString(R.string.error_empty_phone_number), Toast.LENGTH_SHORT).show();
                } else {
                    // CallUtility receives the number exactly as typed, including any "*" or "#".
                    CallUtility.startCallIntent(this, mPhoneNumber.getText().toString());
                    // After the call starts, the display, the backing string and the delete key
                    // are reset. If the dial is opened again, it starts empty.
                    mPhoneNumber.setText("");
                    mSavedPhoneNumber = "";
                    b_delete.setVisibility(View.GONE);
                }
                break;
            }

            // Zero is matched by the TextView id R.id.b0, because that view carries the listener
            // directly.
            case R.id.b0: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "0";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Keys 1 to 9 are matched by their layout ids, since the listener sits on the
            // LinearLayout. For example, pressing 1, then 2, then 3 takes the number from "" to
            // "1", "12" and "123".
            case R.id.b1_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "1";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Key 2 appends "2", following the same pattern as key 1.
            case R.id.b2_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "2";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Key 3 appends "3".
            case R.id.b3_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "3";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Key 4 appends "4".
            case R.id.b4_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "4";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Key 5 appends "5".
            case R.id.b5_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "5";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Key 6 appends "6".
            case R.id.b6_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "6";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Key 7 appends "7".
            case R.id.b7_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "7";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Key 8 appends "8".
            case R.id.b8_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "8";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }

            // Key 9 appends "9".
            case R.id.b9_layout: {
                if (b_delete.getVisibility() == View.GONE) {
                    b_delete.setVisibility(View.VISIBLE);
                }
                mSavedPhoneNumber = mSavedPhoneNumber + "9";
                mPhoneNumber.setText(mSavedPhoneNumber);
                break;
            }
            // Delete removes the last character. It is the final case, so the missing break has no
            // effect.
            case R.id.delete_input:{
                // This requires a non-empty string, because substring(0, -1) throws
                // StringIndexOutOfBoundsException. The hiding at the end of this case, after a
                // call and after a long press keeps the key away whenever the number is empty. For
                // example, "12*" becomes "12".
                mSavedPhoneNumber = mSavedPhoneNumber.substring(0,mSavedPhoneNumber.length()-1);
                mPhoneNumber.setText(mSavedPhoneNumber);
                // Removing the last remaining character hides the key. For example, "1" becomes ""
                // and the key disappears until the next character is typed.
                if(mSavedPhoneNumber.isEmpty()){
                    b_delete.setVisibility(View.GONE);
                }
            }
        }
    }
}
