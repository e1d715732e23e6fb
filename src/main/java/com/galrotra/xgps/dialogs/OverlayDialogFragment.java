/*
 * Shows a full-screen overlay with no title bar that lists help text, taken either from a list of
 * strings or from a map of item-to-example pairs, and reports its dismissal back to the host. Each
 * factory stores the tag and one of the two sources in the fragment arguments. onCreateView reads
 * them back, adds one styled TextView per entry to the layout's text container, and wires the
 * confirm button. Pressing that button dismisses the overlay. It then passes the original tag to a
 * listener found on the parent fragment or, failing that, on the activity.
 */
package com.galrotra.xgps.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import galrotra.xgps.R;

/**
 * A simple {@link Fragment} subclass.
 * * Use the {@link OverlayDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class OverlayDialogFragment extends DialogFragment {

    /**
     * onCreateView checks the list key first, so when no list is stored it reads the map instead.
     */
    private final static String LIST_ITEM_KEY = "ListItems";
    private final static String MAP_ITEM_KEY = "MapItems";
    private final static String DIALOG_TAG_KEY = "DialogTag";


    /**
     * putInt unboxes dialogTag, so a null tag throws here. The tag is passed back unchanged in
     * onOverlayDismissed.
     */
    public static OverlayDialogFragment newInstance(Integer dialogTag, ArrayList<String> listItems) {
        OverlayDialogFragment fragment = new OverlayDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TAG_KEY, dialogTag);
        args.putStringArrayList(LIST_ITEM_KEY, listItems);
        fragment.setArguments(args);
        return fragment;
    }

    public static OverlayDialogFragment newInstance(Integer dialogTag, Map<String, String> mapItems) {
        OverlayDialogFragment fragment = new OverlayDialogFragment();
        Bundle args = new Bundle();
        args.putInt(DIALOG_TAG_KEY, dialogTag);
        // The map is stored through a Serializable cast and later read back as a HashMap, so
        // callers should pass a HashMap or one of its subclasses; a map of another class would
        // fail that cast.
        args.putSerializable(MAP_ITEM_KEY, (Serializable) mapItems);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before the dialog is built. The translucent theme
        // without a title bar lets the overlay layout be drawn over the host without a title bar.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_overlay_dialog, container, false);
        // One LayoutParams instance, given a 50-pixel bottom margin below, is shared by every
        // TextView added, so all entries get the same spacing.
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);


        // The tag is read once and kept final so the click listener can report it; it is 0 if the
        // key is missing.
        final int dialogTag = getArguments().getInt(DIALOG_TAG_KEY, 0);

        layoutParams.setMargins(0,0,0,50);
        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.overlay_text_container);
        // Views created with this wrapped context take the OverlayTextItem style's attributes as
        // their defaults.
        ContextThemeWrapper textItemContextWrapper = new ContextThemeWrapper(getActivity(), R.style.OverlayTextItem);

        List<String> listItems = getArguments().getStringArrayList(LIST_ITEM_KEY);

        // An empty list adds no views at all.
        if (listItems != null){
            // With two or more items, each line is numbered from 1, e.g. ["Tap", "Drag"] becomes
            // "1) Tap" and "2) Drag". Locale.US keeps the digits ASCII.
            if (listItems.size() > 1) {
                for (int i = 0; i < listItems.size(); i++) {
                    TextView textItem = new TextView(textItemContextWrapper);
                    textItem.setLayoutParams(layoutParams);
                    textItem.setText(String.format(Locale.US, "%d) %s", i + 1, listItems.get(i)));
                    layout.addView(textItem);
                }
            } else if (listItems.size() == 1) {
                TextView textItem = new TextView(textItemContextWrapper);
                textItem.setLayoutParams(layoutParams);
                textItem.setText(listItems.get(0));
                layout.addView(textItem);
            }
        } else {
            // This branch runs only when no list was stored, so the map factory must have been
            // used; a null map here would throw at keySet.
            Map<String, String> mapItems = (HashMap<String, String>) getArguments().getSerializable(MAP_ITEM_KEY);
            ContextThemeWrapper exampleItemContextWrapper = new ContextThemeWrapper(getActivity(), R.style.OverlayExampleItem);

            // Each key is followed directly by its value in the example style, so each pair stays
            // adjacent. The pairs appear in the map's iteration order.
            for (String key : mapItems.keySet()) {
                TextView textItem = new TextView(textItemContextWrapper);
                textItem.setText(key);
                textItem.setLayoutParams(layoutParams);
                layout.addView(textItem);

                TextView exampleItem = new TextView(exampleItemContextWrapper);
                exampleItem.setText(mapItems.get(key));
                exampleItem.setLayoutParams(layoutParams);
                layout.addView(exampleItem);
            }
        }

        View gotItButton = rootView.findViewById(R.id.overlay_got_it_button);

        gotItButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                OverlayDialogInteractionListener listener = getOverlayDialogInteractionListener();
                // The listener receives the tag given to newInstance, which lets one host tell
                // several overlays apart. Nothing is called when no host implements the interface.
                if (listener != null) listener.onOverlayDismissed(dialogTag);
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * A parent fragment that implements the interface takes priority over the activity. The method
     * returns null when neither implements it.
     */
    private OverlayDialogInteractionListener getOverlayDialogInteractionListener(){

        OverlayDialogInteractionListener listener = null;

        Fragment parentFrag = getParentFragment();

        if ( (parentFrag != null) && (parentFrag instanceof OverlayDialogInteractionListener) )
        {
            listener = (OverlayDialogInteractionListener)parentFrag;
        } else {
            Activity activity = getActivity();
            if ( (activity != null) && (activity instanceof  OverlayDialogInteractionListener) ){
                listener = (OverlayDialogInteractionListener)activity;
            }
        }

        return listener;
    }

    public interface OverlayDialogInteractionListener {
        void onOverlayDismissed(Integer dialogTag);
    }

}
