/*
 * Shows the device's contacts as a letter-grouped, checkable list and reports the chosen ones to
 * the hosting activity. onCreateView reads the arguments packed by newInstance, shows a loading
 * view and starts a LoadContactsTask. When the task finishes, contactsListener hides the loading
 * view and configureListView builds header and contact rows into a HeaderListAdapter. The adapter
 * calls back through adapterListener as the checked count crosses the minimum, which shows or
 * hides the done button. A press on that button passes the source tag and the checked rows to the
 * host, which must implement OnContactsFragmentInteractionListener, as checked in onAttach.
 */
package com.galrotra.xgps.referral;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galrotra.xgps.adapters.HeaderListAdapter;
import com.galrotra.xgps.adapters.HeaderListItem;
import com.galrotra.xgps.adapters.IHeaderListAdapterListener;
import com.galrotra.xgps.googleanalytics.GoogleAnalyticsTrackers;
import com.galrotra.xgps.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import galrotra.xgps.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.galrotra.xgps.referral.ContactsFragment.OnContactsFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link ContactsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContactsFragment extends Fragment {

    /**
     * Argument and saved-state keys; the first four are written by newInstance and read back in
     * onCreateView and readySendButton.
     */
    private static final String TITLE_TAG = "Title";
    private static final String BUTTON_TAG = "Button";
    private static final String MIN_CONTACTS_TAG = "MinContacts";
    private static final String SOURCE_TAG = "SourceTag";
    private static final String CHECKED_ITEMS_KEY = "CheckedItems";
    private static final String HEADER_LIST_ITEM_KEY = "HeaderListItems";

    /**
     * Set from the host activity in onAttach and cleared in onDetach; the back and done click
     * handlers call into it.
     */
    private OnContactsFragmentInteractionListener interactionListener;
    /**
     * Built by configureListView as one header row per first letter followed by that letter's
     * contact rows; null until loading finishes.
     */
    private List<HeaderListItem> items;
    private HeaderListAdapter adapter;
    /**
     * Stays 0 unless the arguments supply a value, and is passed to the adapter as the checked
     * count that reveals the done button.
     */
    private int minimumContacts = 0;
    private Button doneButton;
    private View loading;
    private ListView contactsList;

    /**
     * Held strongly here because LoadContactsTask keeps only a weak reference to it; the loading
     * view is hidden even when there is no list view to fill.
     */
    private ILoadContactsListener contactsListener = new ILoadContactsListener() {
        @Override
        public void onFinishedLoadingContacts(Map<Character, TreeSet<Contact>> contacts) {
            loadingStopAnimating();
            if (contactsList != null) {
                configureListView(contacts);
            }
        }
    };

    /**
     * Called back by HeaderListAdapter, which receives minimumContacts in configureListView;
     * dropping below the minimum clears the click handler as well as hiding the done button.
     */
    private IHeaderListAdapterListener adapterListener = new IHeaderListAdapterListener() {
        @Override
        public void minimumCountReached() {
            readySendButton();
        }

        @Override
        public void droppedBelowMinimum() {
            doneButton.setOnClickListener(null);
            doneButton.setVisibility(View.GONE);
        }
    };

    public ContactsFragment() {
        // Required empty public constructor
    }

    /**
     * sourceTag is not displayed; readySendButton returns it unchanged in onSelectedContacts.
     */
    public static ContactsFragment newInstance(int sourceTag, String title, String doneButtonText, int minimumContacts) {
        ContactsFragment fragment = new ContactsFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_TAG, title);
        args.putString(BUTTON_TAG, doneButtonText);
        args.putInt(MIN_CONTACTS_TAG, minimumContacts);
        args.putInt(SOURCE_TAG, sourceTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootLayout = inflater.inflate(R.layout.fragment_contacts, container, false);

        // These defaults apply only when no arguments were set; with arguments present, their
        // values replace both defaults.
        String title = Utils.getCurrentApp().name();
        String doneButtonText = "Done";
        Bundle args = getArguments();
        if (args != null) {
            title = args.getString(TITLE_TAG);
            doneButtonText = args.getString(BUTTON_TAG);
            minimumContacts = args.getInt(MIN_CONTACTS_TAG);
        }

        TextView titleView = (TextView) rootLayout.findViewById(R.id.fragment_contacts_top_navigation_bar_title);
        titleView.setText(title);

        doneButton = (Button) rootLayout.findViewById(R.id.fragment_contacts_done);
        doneButton.setText(doneButtonText);

        // The views are looked up before loadingStartAnimating and the task start, because the
        // loading helpers and the load callback check these fields for null.
        loading = rootLayout.findViewById(R.id.fragment_contacts_loading);
        contactsList = (ListView) rootLayout.findViewById(R.id.fragment_contacts_listview);

        View backView = rootLayout.findViewById(R.id.fragment_contacts_back_button);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                interactionListener.onBackPressed();
            }
        });

        loadingStartAnimating();
        // A new load starts every time the view is created, and its result arrives later on the
        // main thread through contactsListener.
        LoadContactsTask loadContacts = new LoadContactsTask(getActivity(), contactsListener);
        loadContacts.execute();

        return rootLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the checked rows (an empty list before loading finishes) and the full row list as
        // parcelable lists.
        ArrayList<HeaderListItem> arrayList = new ArrayList<>();
        // The adapter only exists once the contacts have finished loading
        if (adapter != null) {
            Set<HeaderListItem> checkedItems = adapter.getCheckedItems();
            arrayList.addAll(checkedItems);
        }
        savedInstanceState.putParcelableArrayList(CHECKED_ITEMS_KEY, arrayList);
        savedInstanceState.putParcelableArrayList(HEADER_LIST_ITEM_KEY, (ArrayList<HeaderListItem>) items);
    }

    private void loadingStartAnimating() {

        // loading is only assigned in onCreateView, so the check skips calls made before a view
        // exists.
        if (loading != null) {
            loading.setVisibility(View.VISIBLE);
        }
    }

    private void loadingStopAnimating() {
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    private void configureListView(Map<Character, TreeSet<Contact>> contacts) {

        // Walks the map in its key order (alphabetical for the TreeMap the loader returns), adding
        // a header row per letter and then a row for each contact with a non-empty name and phone
        // number; for {A:[Ann], B:[Bob]} the rows are A, Ann, B, Bob.
        items = new ArrayList<>();
        for (Character key : contacts.keySet()) {

            items.add(new HeaderListItem(String.valueOf(key), true));

            for (Contact contact : contacts.get(key)) {
                if(contact.getName() != null && !contact.getName().isEmpty() && contact.getPhoneNumber() != null && !contact.getPhoneNumber().isEmpty())
                    items.add(new HeaderListItem(contact.getName(), contact.getPhoneNumber(), false));
            }
        }

        // The adapter gets the full row list and the minimum checked count it watches before
        // calling back through adapterListener.
        adapter = new HeaderListAdapter(getActivity(), items, adapterListener, minimumContacts);
        contactsList.setAdapter(adapter);
    }

    private void readySendButton() {
        // Shows the done button and attaches the send handler; the tracker is fetched once here
        // and reused by every click.
        final Tracker tracker = GoogleAnalyticsTrackers.getTracker(getContext());
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("event")
                        .setAction("Pressed Send Invite")
                        .setLabel("Send Invite Activated")
                        .build());

                // -1 is sent when there are no arguments; otherwise the tag given to newInstance
                // goes along with the adapter's currently checked rows.
                int sourceTag = -1;
                if (getArguments() != null) {
                    sourceTag = getArguments().getInt(SOURCE_TAG);
                }
                interactionListener.onSelectedContacts(sourceTag, adapter.getCheckedItems());
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails here at attach time rather than on its first click.
        if (context instanceof OnContactsFragmentInteractionListener) {
            interactionListener = (OnContactsFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnContactsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * Implemented by the host activity: onBackPressed answers the back view and onSelectedContacts
     * the done button.
     */
    public interface OnContactsFragmentInteractionListener {
        void onBackPressed();

        void onSelectedContacts(int sourceTag, Set<HeaderListItem> contacts);
    }
}
