/*
 * Shows the stored groups in a list and flags the ones the user has called in. The groups JSON and
 * a comma-separated string of called-in titles are read from PreferenceDataManager. Each group
 * whose title matches one of those titles is marked, and the list is passed to GroupsAdapter once,
 * when the view is created.
 */
package dk.caldetor.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;

import dk.caldetor.android.R;
import dk.caldetor.android.data.Group;
import dk.caldetor.android.ui.GroupsAdapter;
import dk.caldetor.android.utility.PreferenceDataManager;

import java.util.ArrayList;
import java.util.Arrays;

public class GroupFragment extends Fragment {

    private View mainView;
    private int savedColor;
    private GroupsAdapter adapter;
    private ArrayList<Group> groupsList;

    public static GroupFragment newInstance() {
        return new GroupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        savedColor = PreferenceDataManager.getColor(getActivity());

        mainView = inflater.inflate(R.layout.fragment_groups, container, false);

        groupsList = createGroupsArray();

        adapter = new GroupsAdapter(getContext(), R.layout.list_item_group);

        ListView listView = (ListView)mainView.findViewById(R.id.list);
        listView.setAdapter(adapter);
        adapter.updateData(groupsList);



        return mainView;
    }

    private ArrayList<Group> createGroupsArray(){

        String groupsJson = PreferenceDataManager.getGroups(getContext());
        Group[] groups = new Gson().fromJson(groupsJson, Group[].class);

        //check group's call_in
        String callInString = PreferenceDataManager.getGroupIns(getContext());
        // Titles are compared ignoring case: "Sales,Support" splits into two titles, and a group
        // titled "sales" is marked. Each title is checked against all groups, so duplicate titles
        // mark every match.
        String[] callInSplit = callInString.split(",");
        for (String calledInTitle : callInSplit){
            for (Group group : groups){
                if (group.groupTitle.equalsIgnoreCase(calledInTitle)){
                    group.isCalledIn = true;
                }
            }
        }

        return new ArrayList<>(Arrays.asList(groups));
    }


}
