/*
 * Shows an embedded YouTube or Vimeo video in a WebView, titled with the video's name. newInstance
 * stores the video id, player type id and name in the arguments Bundle, and onCreateView reads
 * them back. It picks the embed link by player type and loads an iframe HTML snippet with
 * loadData. A progress bar shows while pages load, the back button goes through the host's
 * OnVimeoFragmentInteractionListener, and onDestroyView unloads the page.
 */
package com.galrotra.xgps.help;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrotra.coredata.ONXVideoPlayerType;

import galrotra.xgps.R;

/**
 * Web view that plays an embedded YouTube or Vimeo video
 *
 */
public class VideoPlayerFragment extends Fragment {

    //region Private Constants
    private static final String VIDEO_ID_KEY = "VideoId";
    /**
     * Argument Bundle keys; newInstance writes them and onCreateView reads them back.
     */
    private static final String VIDEO_PLAYER_TYPE_ID = "VideoPlayerTypeId";
    private static final String VIDEO_NAME_KEY = "VideoName";
    //endregion

    // view
    private WebView webView;

    // non-view user interface
    private OnVimeoFragmentInteractionListener interactionListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment video player fragment.
     */
    public static VideoPlayerFragment newInstance(String videoId, String videoPlayerTypeId, String videoName) {
        // Passing values through setArguments lets them survive the fragment being recreated by
        // the system, unlike constructor parameters.
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        Bundle args = new Bundle();
        args.putString(VIDEO_ID_KEY, videoId);
        args.putString(VIDEO_PLAYER_TYPE_ID, videoPlayerTypeId);
        args.putString(VIDEO_NAME_KEY, videoName);
        fragment.setArguments(args);
        return fragment;
    }

    public VideoPlayerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_video_player, container, false);

        // web view
        webView = (WebView) rootLayout.findViewById(R.id.fragment_video_player_webview);

        // Wide viewport plus overview mode fits the page to the view width, and built-in zoom lets
        // the user scale it.
        WebSettings settings = webView.getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);
        // JavaScript and DOM storage are enabled for the page loaded inside the iframe.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        WebChromeClient webChromeClient = new WebChromeClient();
        webView.setWebChromeClient(webChromeClient);

        final ProgressBar progress = (ProgressBar) rootLayout.findViewById(R.id.video_player_page_loading);

        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Loads every navigated URL in this same WebView and returns true, so links never
                // leave the app for an external browser.
                webView.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                // getResources() throws if the fragment is not attached, so the tint is applied
                // only while isAdded() is true.
                if (isAdded()) {
                    progress.setVisibility(View.VISIBLE);
                    progress.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.app_theme_color), PorterDuff.Mode.SRC_ATOP);
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                // Needs no attachment check because it touches only the captured view, not
                // resources.
                progress.setVisibility(View.GONE);
            }
        };

        webView.setWebViewClient(webViewClient);
        String embedLink;
        String videoPlayerTypeId = getArguments().getString(VIDEO_PLAYER_TYPE_ID);
        // Only the YouTube type id selects the YouTube link; any other id falls through to the
        // Vimeo link.
        if (ONXVideoPlayerType.ONXYoutubePlayer.equalsById(videoPlayerTypeId)) {
            embedLink = getResources().getString(R.string.youtube_embed_link);
        } else {
            embedLink = getResources().getString(R.string.vimeo_embed_link);
        }
        // The id is appended directly to the embed link, so the link resource must already end
        // with any separator the id needs.
        String videoLink = getArguments().getString(VIDEO_ID_KEY);
        // The iframe fills the full width and 99% of the height; loadData declares the snippet as
        // text/html in utf-8.
        webView.loadData("<iframe src=\"" + embedLink + videoLink + "\" width=\"100%\" height=\"99%\" frameborder=\"0\" webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>", "text/html", "utf-8");

        // navigation bar
        View back = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Calls the listener from onAttach; after onDetach it is null.
                interactionListener.onGoBack();
            }
        });

        TextView title = (TextView) rootLayout.findViewById(R.id.top_navigation_bar_title);
        // The title shows the name passed to newInstance, taken from the arguments.
        String videoName = getArguments().getString(VIDEO_NAME_KEY);
        title.setText(videoName);

        return rootLayout;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that lacks the listener fails at attach time, not on the first back press.
            interactionListener = (OnVimeoFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnVimeoFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        // Replaces the page with an empty URL and stops loading before the view is destroyed, so
        // the embedded player's page does not keep running off screen. It assumes onCreateView has
        // set webView.
        webView.loadUrl("");
        webView.stopLoading();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after detach.
        interactionListener = null;
    }

    public interface OnVimeoFragmentInteractionListener {

        void onGoBack();
    }

}
