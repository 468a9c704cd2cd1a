/*
 * Lets the user pick a status option for himself or for the contact named by the "user_id" extra.
 * The options are read from preferences as a JSON array of id and text pairs. A pick hands the
 * chosen option id to ServerCommunicationService, then closes the screen without waiting for a
 * result. For the user's own status, an end date can be set with a date picker or cleared.
 * mEndDate carries that date from the intent, through the picker, into the request.
 */
package dk.caldetor.android.activities;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import dk.caldetor.android.R;
import dk.caldetor.android.data.ColorFlags;
import dk.caldetor.android.utility.PreferenceDataManager;
import dk.caldetor.android.utility.ServerCommunicationService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the company's status options with the current one checked. Picking one sends it, for the
 * user himself with the end date, for another contact without, and closes the screen.
 */
public class ChangeStatusActivity extends BroadcastDialogActivity {

    /**
     * Null or empty means no end date. It starts from the "init_end_date" extra and is sent
     * unchanged with the user's own status.
     */
    private String mEndDate;
    /**
     * Assigned only when editing the user's own status; for another contact it stays null.
     */
    private TextView mEndDateView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        ColorFlags.setTheme(this);
        setContentView(R.layout.activity_change_status);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, android.R.color.white));
        setTitle(R.string.toolbar_change_status);

        final String userId = getIntent().getStringExtra("user_id");
        // Compares ignoring case, so an id that differs only in letter case still counts as the
        // user himself.
        final boolean isSelf = userId.equalsIgnoreCase(PreferenceDataManager.getUserID(this));
        // Defaults to 0. When no option has this id, no row is checked.
        int initStatus = getIntent().getIntExtra("init_status", 0);
        mEndDate = getIntent().getStringExtra("init_end_date");

        // Final so the click listener can read it. ids[i] and texts[i] describe the same option,
        // and a row position indexes both.
        final int[] ids;
        String[] texts;
        try {
            JSONArray options = new JSONArray(PreferenceDataManager.getStatusOptions(this));
            ids = new int[options.length()];
            texts = new String[options.length()];
            for (int i = 0; i < options.length(); i++) {
                ids[i] = options.getJSONObject(i).getInt("id");
                texts[i] = options.getJSONObject(i).getString("text");
            }
        } catch (JSONException e) {
            // A malformed option list closes the screen before the list is built, because ids and
            // texts would be incomplete.
            e.printStackTrace();
            finish();
            return;
        }

        ListView list = (ListView) findViewById(R.id.list);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, R.layout.list_item_status, texts));
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == initStatus) {
                list.setItemChecked(i, true);
            }
        }
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getApplicationContext(), ServerCommunicationService.class);
                intent.putExtra(ServerCommunicationService.STATUS_KEY, ids[position]);
                if (isSelf) {
                    intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SAVE_STATUS_SELF);
                    // May be null when no end date was chosen or when it was removed.
                    intent.putExtra(ServerCommunicationService.DATA_KEY, mEndDate);
                } else {
                    intent.putExtra(ServerCommunicationService.SAVE_TYPE_KEY, ServerCommunicationService.SAVE_STATUS_OTHER);
                    intent.putExtra(ServerCommunicationService.USER_ID_KEY, userId);
                }
                startService(intent);
                finish();
            }
        });

        // Only the user's own status has an end date.
        if (!isSelf) {
            findViewById(R.id.status_end_date_container).setVisibility(View.GONE);
            // Returning here leaves mEndDateView unset, so showEndDate is only ever reached on the
            // self path.
            return;
        }
        mEndDateView = (TextView) findViewById(R.id.status_end_date);
        mEndDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        findViewById(R.id.status_end_date_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEndDate = null;
                showEndDate();
            }
        });
        showEndDate();
    }

    /**
     * Needs mEndDateView, so it may only run while editing the user's own status.
     */
    private void showEndDate() {
        if (mEndDate == null || mEndDate.isEmpty()) {
            mEndDateView.setText(R.string.status_end_date_none);
        } else {
            mEndDateView.setText(mEndDate);
        }
    }

    private void showDatePicker() {
        // The picker opens on today, not on the current end date.
        Calendar date = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar endDate = Calendar.getInstance();
                // DatePicker months are zero-based like Calendar's, so month passes through
                // unchanged. The formatter then prints month 0 as "01".
                endDate.set(year, month, day);
                // Locale.US keeps the digits ASCII whatever the device language, which gives the
                // "yyyy-MM-dd" form that is sent to the service.
                mEndDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(endDate.getTime());
                showEndDate();
            }
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }
}
