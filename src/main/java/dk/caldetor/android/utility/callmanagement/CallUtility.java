/*
 * Places phone calls for the app. Each number is normalized, stored through saveCallInformation
 * and dialed with ACTION_CALL. startCallIntent also starts RestartService when a call-in number is
 * stored, so the app reopens shortly after the call is placed. startFavDialog takes a saved
 * favourite number or lets the user pick one of the contact's numbers.
 */
package dk.caldetor.android.utility.callmanagement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

import dk.caldetor.android.R;
import dk.caldetor.android.data.Contact;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;

public class CallUtility {

    /**
     * This path never starts RestartService. Reformatting a second time is harmless, because a
     * number that already starts with '+' or is shorter than 8 characters comes out unchanged.
     */
    public static void startUnprotectedCallIntent(Context context, String number) {

        //Normalize the number to international format
        number = reformatNumber(number);
        PreferenceDataManager.saveCallInformation(context, number);
        // Passing "+" as an allowed character keeps a leading plus literal while other characters
        // are escaped. Example: "+45 12" becomes "+45%2012".
        String uri = "tel:" + Uri.encode(number, "+");
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse(uri));
        context.startActivity(intent);
    }

    /**
     * Examples: " 12345678 " becomes "+4512345678", "0046123456" becomes "+46123456", and "1234"
     * stays "1234" because numbers shorter than 8 characters get no prefix.
     */
    private static String reformatNumber(String number) {
        String reformattedNumber = number.trim();
        if (reformattedNumber.startsWith("00")) {
            reformattedNumber = reformattedNumber.replaceFirst("00", "+");
        }
        // The length test comes first, so substring(0, 1) always has a character to read.
        if (reformattedNumber.length() >= 8 && !reformattedNumber.substring(0, 1).equalsIgnoreCase("+")) {
            reformattedNumber = "+45" + reformattedNumber;
        }
        return reformattedNumber;
    }

    public static void startCallIntent(final Context context, String number) {

        number = reformatNumber(number);

        // The call-in value is non-null only between a ringing state and the next idle state, as
        // recorded by CallReceiver or CallStateListener. The restart is therefore scheduled only
        // when dialing during an incoming call.
        if (PreferenceDataManager.getCallIn(context) != null) {
            //now we start the service which reopens the app shortly after the call is placed
            context.startService(new Intent(context, RestartService.class));
        }
        //now we start the call intent
        startUnprotectedCallIntent(context, number);
    }


    public static void startFavDialog(final Activity activity, final Contact contact) {
        // An empty preset means no favourite has been saved. The result must not be null, since
        // isEmpty is called on it.
        String preset = PreferenceDataManager.getFavouriteNumber(activity, contact);
        if (!preset.isEmpty()) {
            startCallIntent(activity, preset);
        } else {
            //generate dialog
            final ArrayList<String> choices = new ArrayList<>();
            final ArrayList<String> numbers = new ArrayList<>();
            if (contact.mMobile != null && !contact.mMobile.isEmpty()) {
                choices.add(activity.getString(R.string.dialog_call_mobil_1));
                numbers.add(contact.mMobile);
            }
            if (contact.mMobile2 != null && !contact.mMobile2.isEmpty()) {
                choices.add(activity.getString(R.string.dialog_call_mobil_2));
                numbers.add(contact.mMobile2);
            }
            if (contact.mPhone != null && !contact.mPhone.isEmpty()) {
                choices.add(activity.getString(R.string.dialog_call_phone));
                numbers.add(contact.mPhone);
            }

            //If only one option is allowed we can just dial this number
            if (choices.size() == 1) {
                startCallIntent(activity, numbers.get(0));
                return;
            }


            String[] items = new String[choices.size()];
            for (int i = 0; i < choices.size(); i++) {
                items[i] = choices.get(i);
            }
            new MaterialDialog.Builder(activity)
                    .title(R.string.dialog_call_title)
                    .negativeText(R.string.dialog_call_cancel)
                    .items(items)
                    .itemsCallback(new MaterialDialog.ListCallback() {
                        @Override
                        public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {

                            String chosenNumber = null;
                            switch (i) {
                                case 0:
                                    chosenNumber = numbers.get(0);
                                    break;
                                case 1:
                                    chosenNumber = numbers.get(1);
                                    break;
                                case 2:
                                    chosenNumber = numbers.get(2);
                                    break;
                            }
                            // The picked number goes through startCallIntent, so the restart check
                            // also applies to calls made from the dialog.
                            startCallIntent(activity, chosenNumber);
                        }
                    })
                    .show();
        }
    }
}
