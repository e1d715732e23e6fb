package com.galrotra.xgps.miscellaneous;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import galrotra.xgps.R;

/**
 * In App internal web browser (used to display in app web content)
 */
public class WebViewFragment extends Fragment {

    private static final String TITLE_KEY = "Title";
    private static final String URL_KEY = "URL";

    private OnWebViewFragmentInteractionListener interactionListener;

    private WebView browser;

    /**
     * Title and URL are stored in the arguments bundle so they survive re-creation of the
     * fragment. onCreateView reads them back from there.
     */
    public static WebViewFragment newInstance(String title, String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(TITLE_KEY, title);
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    public WebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnWebViewFragmentInteractionListener. If it
            // doesn't, attaching fails with a ClassCastException that names the activity.
            interactionListener = (OnWebViewFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnWebViewFragmentInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The back button handler uses this listener, so it is only valid while the fragment is
        // attached.
        interactionListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String title,url;
        // getArguments() is only set when the fragment is built through newInstance. With the bare
        // constructor it is null, and this line throws.
        title = getArguments().getString(TITLE_KEY);
        url = getArguments().getString(URL_KEY);

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_webview, container, false);

        ((TextView)v.findViewById(R.id.top_navigation_bar_title)).setText(title);

        //This is the whole web view
        browser = (WebView) v.findViewById(R.id.fragment_webview_webview);
        //Activate Java script
        browser.getSettings().setJavaScriptEnabled(true);
        //Set the web view background color
        browser.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.menu_background_color));
        //Loading page process indicator only appears when the page is loading
        final View loadingSpinner = v.findViewById(R.id.fragment_webview_page_loading);
        browser.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link in this same view and returning true keeps navigation inside
                // the fragment instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The spinner stays visible from page start until onPageFinished hides it.
                loadingSpinner.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingSpinner.setVisibility(View.GONE);
            }
        });
        //This loads the html content to the web view
        if (savedInstanceState == null) {
            // Only a fresh creation loads the URL. On re-creation the saved history below restores
            // the page instead.
            browser.loadUrl(url); // This is a URL
        } else {
            // Restore the web view state when resuming
            browser.restoreState(savedInstanceState);
        }

        //This sets the functionality of the back button
        View back = v.findViewById(R.id.top_navigation_bar_menu_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Go back to where we came from
                interactionListener.onGoBack();
            }
        });
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The browser is null if state is saved before onCreateView has run.
        if (browser != null) {
            browser.saveState(bundle);
        }
    }

    /**
     * This interface allows us to go back to whatever page we came from
     */
    public interface OnWebViewFragmentInteractionListener {

        /**
         * Called when the back button in the top bar is tapped.
         */
        void onGoBack();
    }
}
