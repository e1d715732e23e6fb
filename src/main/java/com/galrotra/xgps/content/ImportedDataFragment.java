/*
 * Lists the current user's imported contents as rows showing a name and a description, read from
 * the local database each time the view is created. The user id comes from UserDefaults under
 * "UserIDKey". Each TSUserContent for that id is copied into an ImportedDataModel, and
 * ImportedDataListAdapter binds those models to recycled rows. The back button forwards to the
 * hosting activity, which must implement OnImportedDataFragmentInteractionListener and is held
 * only between onAttach and onDetach.
 */
package com.galrotra.xgps.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briritia.neotreksgrid.UserDefaults;
import com.briritia.neotreksgrid.tsservice.cms.TSUserContent;

import java.util.ArrayList;
import java.util.List;

import galrotra.xgps.R;

/**
 * Lists basic info about imported data that is stored locally.
 *
 * Activities that contain this fragment must implement the
 * {@link OnImportedDataFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ImportedDataFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class ImportedDataFragment extends ListFragment {

    /**
     * Non-null only between onAttach and onDetach; the back button's click handler calls it
     * without a null check.
     */
    private ImportedDataFragment.OnImportedDataFragmentInteractionListener interactionListener;


    public ImportedDataFragment() {
        // Required empty public constructor
    }


    public static ImportedDataFragment newInstance() {
        return new ImportedDataFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ListFragment needs this layout to contain a ListView with the id android:id/list for
        // setListAdapter to attach to.
        View rootLayout = inflater.inflate(R.layout.fragment_imported_data, container, false);
        View back = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                interactionListener.onBackPressed();
            }
        });
        TextView title = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        title.setText(getResources().getString(R.string.content_my_imported_data));

        // Data is read synchronously on each view creation, so the rows reflect the database at
        // that moment; no stored content gives an empty list.
        ImportedDataFragment.ImportedDataListAdapter adapter = new ImportedDataFragment.ImportedDataListAdapter(getActivity(), getImportedData());
        setListAdapter(adapter);

        return rootLayout;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach time with a clearer
            // message, rather than later on the first back tap.
            interactionListener = (ImportedDataFragment.OnImportedDataFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnImportedDataFragmentInteractionListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }


    /**
     * Copies only name and description from each stored content, in the order the database query
     * returns them.
     */
    private List<ImportedDataFragment.ImportedDataModel> getImportedData() {
        List<ImportedDataFragment.ImportedDataModel> modelList = new ArrayList<>();

        int currentUserID = UserDefaults.getInstance(getActivity()).getInt("UserIDKey");
        List<TSUserContent> userContents = TSUserContent.getContentsFromDB(currentUserID);
        for(TSUserContent content : userContents) {
            modelList.add(new ImportedDataFragment.ImportedDataModel(content.getName(), content.getDescription()));
        }
        return modelList;
    }


    /**
     * Interface that must be implemented by the activity which uses this fragment
     * to receive the callbacks on user's actions.
     */
    public interface OnImportedDataFragmentInteractionListener {
        void onBackPressed();
    }

    /**
     * Inner class, so each adapter holds a reference to the fragment as well as the activity it
     * inflates with.
     */
    private class ImportedDataListAdapter extends ArrayAdapter<ImportedDataFragment.ImportedDataModel> {
        private final Activity context;

        public ImportedDataListAdapter(Activity context, List<ImportedDataFragment.ImportedDataModel> values) {
            super(context, R.layout.imported_data_list_item, values);
            this.context = context;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Views are inflated and looked up only for new rows; recycled rows reuse the
            // ViewHolder stored in their tag.
            if (convertView == null) {
                convertView = context.getLayoutInflater().inflate(R.layout.imported_data_list_item, null);
                // Setup view holder for more efficient view recycling
                ImportedDataFragment.ImportedDataListAdapter.ViewHolder viewHolder = new ImportedDataFragment.ImportedDataListAdapter.ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.imported_item_name);
                viewHolder.description = (TextView) convertView.findViewById(R.id.imported_item_description);
                convertView.setTag(viewHolder);
            }
            // Setup data for the row item
            ImportedDataFragment.ImportedDataListAdapter.ViewHolder holder = (ImportedDataFragment.ImportedDataListAdapter.ViewHolder) convertView.getTag();
            // Every field is set on each bind, so a recycled row never shows text from its
            // previous position.
            ImportedDataFragment.ImportedDataModel model = super.getItem(position);
            holder.name.setText(model.getName());
            holder.description.setText(model.getDescription());

            return convertView;
        }

        private class ViewHolder {

            public TextView name;
            public TextView description;
        }
    }

    /**
     * Immutable pair of strings, taken from TSUserContent when the list is built.
     */
    private class ImportedDataModel {

        private final String name;
        private final String description;

        public ImportedDataModel(String name, String description) {
            this.name = name;
            this.description = description;
        }

        public String getName() {
            return name;
        }
        public String getDescription() { return description; }
    }
}
