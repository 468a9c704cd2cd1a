/*
 * Shows one row per Group with its title and a switch, recycling row views through a ViewHolder
 * kept in the view's tag. Turning the switch on records the group as in through
 * PreferenceDataManager and dials registerInNumber with ACTION_CALL. Turning it off records it as
 * out and dials registerOutNumber. updateData replaces the adapter's contents with a new list.
 */
package dk.caldetor.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import dk.caldetor.android.R;
import dk.caldetor.android.data.Group;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;

public class GroupsAdapter extends ArrayAdapter<Group>
{
    public GroupsAdapter(@NonNull Context context, int resource)
    {
        // The resource id goes to ArrayAdapter, but getView inflates list_item_group itself, so it
        // does not decide the row layout.
        super(context, resource);
    }

    static class ViewHolder
    {
        TextView title;
        SwitchCompat registerInSwitch;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final int savedColor = PreferenceDataManager.getColor(getContext());

        final Group group = getItem(position);
        final ViewHolder viewHolder;

        if (convertView == null)
        {
            // If there's no view to re-use, inflate a brand new view for row
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_item_group, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.title = (TextView) convertView.findViewById(R.id.groups_direct_header);
            // The title colour is set only when a row is first inflated; recycled rows keep the
            // colour they were created with.
            viewHolder.title.setTextColor(ContextCompat.getColor(getContext(), savedColor));
            viewHolder.registerInSwitch = (SwitchCompat) convertView.findViewById(R.id.groups_direct_switch);

            convertView.setTag(viewHolder);
        }
        else
        {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.title.setText(group.groupTitle);
        // Detach the listener so that showing the stored state does not place a call
        viewHolder.registerInSwitch.setOnCheckedChangeListener(null);
        viewHolder.registerInSwitch.setChecked(group.isCalledIn);

        // A new listener is attached on each bind so it captures this position's group, not the
        // one the recycled view last showed.
        viewHolder.registerInSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            @SuppressLint("MissingPermission")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (group != null)
                {
                    // Writing back to the model keeps the switch correct when this row is recycled
                    // and bound again.
                    group.isCalledIn = isChecked;

                    if (isChecked == true)
                    {
                        PreferenceDataManager.saveGroupIn(getContext(), group.groupTitle);
                        // Uri.encode leaves + unescaped so an international prefix survives, while
                        // spaces are percent-encoded, e.g. "+12 34" becomes tel:+12%2034.
                        String uri = "tel:"+ Uri.encode(group.registerInNumber, "+");
                        Intent intent = new Intent(Intent.ACTION_CALL);

                        intent.setData(Uri.parse(uri));
                        getContext().startActivity(intent);
                    }
                    else
                    {
                        PreferenceDataManager.saveGroupOut(getContext(), group.groupTitle);
                        String uri = "tel:"+ Uri.encode(group.registerOutNumber, "+");
                        Intent intent = new Intent(Intent.ACTION_CALL);

                        intent.setData(Uri.parse(uri));
                        getContext().startActivity(intent);
                    }
                }
            }
        });

        // Return the completed view to render on screen
        return convertView;
    }

    public void updateData(ArrayList<Group> groups)
    {
        // Clears before adding so the adapter ends up holding exactly the given list, in its
        // order.
        this.clear();

        for (Group group : groups)
        {
            this.add(group);
        }

        this.notifyDataSetChanged();
    }
}
