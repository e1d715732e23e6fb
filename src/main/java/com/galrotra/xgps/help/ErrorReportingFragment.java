/*
 * Shows a help screen of five instruction lines about reporting a map error. Each line comes from
 * a string resource, gets its first character in bold, and the second line gets an inline
 * map-error icon. The back and map buttons pass clicks to the hosting activity, which must
 * implement OnErrorReportingFragmentInteractionListener. The listener is set in onAttach and
 * cleared in onDetach, so the click handlers depend on the fragment being attached.
 */
package com.galrotra.xgps.help;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrotra.xgps.menumap.MenuItem;

import galrotra.xgps.R;

/**
 * This fragment is the report error map screen
 *
 */
public class ErrorReportingFragment extends Fragment {

    // non-view user interface
    private OnErrorReportingFragmentInteractionListener interactionListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment error reporting map fragment.
     */
    public static ErrorReportingFragment newInstance() {
        // Takes no arguments and sets no Bundle, so all content comes from resources in
        // onCreateView.
        ErrorReportingFragment fragment = new ErrorReportingFragment();
        return fragment;
    }

    public ErrorReportingFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_error_reporting, container, false);

        // navigation bar
        View back = rootLayout.findViewById(R.id.report_error_top_navigation_bar_menu_button);

        // Calls the listener from onAttach; a click after onDetach would find it null.
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                interactionListener.onGoBack();
            }
        });

        View map = rootLayout.findViewById(R.id.report_error_top_navigation_bar_map_button);
        map.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host to open the Map menu item instead of simply going back.
                interactionListener.onMenuItemClicked(MenuItem.Map);
            }
        });

        // get text views
        TextView line1TextView = (TextView) rootLayout.findViewById(R.id.report_error_text_1);
        TextView line2TextView = (TextView) rootLayout.findViewById(R.id.report_error_text_2);
        TextView line3TextView = (TextView) rootLayout.findViewById(R.id.report_error_text_3);
        TextView line4TextView = (TextView) rootLayout.findViewById(R.id.report_error_text_4);
        TextView line5TextView = (TextView) rootLayout.findViewById(R.id.report_error_text_5);

        // get raw text
        String line1RawText = getString(R.string.report_error_help_menu_line_1);
        String line2RawText = getString(R.string.report_error_help_menu_line_2);
        String line3RawText = getString(R.string.report_error_help_menu_line_3);
        String line4RawText = getString(R.string.report_error_help_menu_line_4);
        String line5RawText = getString(R.string.report_error_help_menu_line_5);

        // One StyleSpan instance is reused for all five lines; it only carries the BOLD style.
        final StyleSpan boldSpan = new android.text.style.StyleSpan(android.graphics.Typeface.BOLD);

        // set bold text
        SpannableString line1 = new SpannableString(line1RawText);
        // Bolds only the character at index 0; for "1. Tap here", only "1" is bold. Each string
        // must be at least one character long, or setSpan throws IndexOutOfBoundsException. Flag 0
        // passes no explicit SPAN_ flag.
        line1.setSpan(boldSpan, 0, 1, 0);

        // set bold text
        SpannableString line2 = new SpannableString(line2RawText);
        line2.setSpan(boldSpan, 0, 1, 0);

        // set bold text
        SpannableString line3 = new SpannableString(line3RawText);
        line3.setSpan(boldSpan, 0, 1, 0);

        // set bold text
        SpannableString line4 = new SpannableString(line4RawText);
        line4.setSpan(boldSpan, 0, 1, 0);

        // set bold text
        SpannableString line5 = new SpannableString(line5RawText);
        line5.setSpan(boldSpan, 0, 1, 0);

        // set inline icon
        int start = line2RawText.indexOf("[icon]");
        // The image span covers only the marker. In "Tap [icon] here", the span covers "[icon]".
        int end = start + "[icon]".length();

        // getActivity() must be non-null here, which holds during onCreateView while the fragment
        // is attached.
        Drawable drawable = ContextCompat.getDrawable(getActivity(), R.drawable.ic_icon_map_error);
        // Makes the icon a square whose side equals the text view's line height, so it scales with
        // the text size instead of using the drawable's own size.
        drawable.setBounds(0, 0, line2TextView.getLineHeight(), line2TextView.getLineHeight());

        // ALIGN_BOTTOM lines the icon up with the bottom of the text line, not its baseline.
        ImageSpan imageSpan = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);

        line2.setSpan(imageSpan, start, end, 0);

        line1TextView.setText(line1);
        line2TextView.setText(line2);
        line3TextView.setText(line3);
        line4TextView.setText(line4);
        line5TextView.setText(line5);

        return rootLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails at attach time with a clear
            // message, rather than later on the first click.
            interactionListener = (OnErrorReportingFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnErrorReportingFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference lets the activity be collected after detach.
        interactionListener = null;
    }

    public interface OnErrorReportingFragmentInteractionListener {

        void onGoBack();

        void onMenuItemClicked(MenuItem menuItem);
    }

}
