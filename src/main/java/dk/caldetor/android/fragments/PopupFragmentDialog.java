/*
 * Shows a list dialog that can't be closed by the back key or a touch outside, so the user must
 * pick an item or press the negative button. Each item records a pending-popup flag through
 * PreferenceDataManager, dismisses the dialog and starts a direct call to a short number. Only the
 * second item leaves the flag true, and it starts RestartService before dialling. Any cancel path
 * clears the flag.
 */
package dk.caldetor.android.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import dk.caldetor.android.R;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.callmanagement.RestartService;

public class PopupFragmentDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new MaterialDialog.Builder(getActivity()).title(R.string.popup_title)
				.titleColorRes(PreferenceDataManager.getColor(getActivity()))
				.negativeText(android.R.string.cancel).onNegative(
				new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						// Cancelling from the button only clears the pending flag and places no
						// call.
						PreferenceDataManager.savePopupPending(getActivity(), false);
					}
				}
		).items(R.array.popup_list).itemsCallback(
				new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

						// which is the zero-based position in R.array.popup_list, so item order in
						// that array decides the number dialled; positions above 2 do nothing.
						switch (which) {
							case 0:
								PreferenceDataManager.savePopupPending(getActivity(), false);
								dismiss();
								Intent voicemailIntent = new Intent(Intent.ACTION_CALL);
								voicemailIntent.setData(Uri.parse("tel:4"));
								// The call starts in a fresh task with any existing activities of
								// that task cleared.
								voicemailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(voicemailIntent);
								break;
							case 1:
								// Only this choice keeps the popup marked as pending, and the
								// service is started before the call intent.
								PreferenceDataManager.savePopupPending(getActivity(), true);
								dismiss();
								Intent restartIntent = new Intent(getActivity(), RestartService.class);
								getActivity().startService(restartIntent);
								Intent transferIntent = new Intent(Intent.ACTION_CALL);
								transferIntent.setData(Uri.parse("tel:2"));
								transferIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(transferIntent);
								break;
							case 2:
								PreferenceDataManager.savePopupPending(getActivity(), false);
								dismiss();
								Intent takeCallIntent = new Intent(Intent.ACTION_CALL);
								takeCallIntent.setData(Uri.parse("tel:1"));
								takeCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								startActivity(takeCallIntent);
								break;
							default:
								break;
						}

					}
				}
		).build();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true consumes the back key.
				return (keyCode == KeyEvent.KEYCODE_BACK);
			}
		});
		return dialog;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The flag is cleared before the framework's own cancel handling runs.
		PreferenceDataManager.savePopupPending(getActivity(), false);
		super.onCancel(dialog);
	}
}
