/*
 * Shows a list of video tutorials. If the last successful load was within a day, the list comes
 * from the local tutorial database; otherwise a network request is sent. onCreateView inflates the
 * layout, binds the back button and calls loadTutorials. A fresh cache fills the list at once; a
 * request instead shows the loading view, and coreDataRequestFinished later moves to the UI
 * thread, builds the adapter and saves the load time under "LastTutorialLoad". The host activity
 * must implement the listener interface, which onAttach checks, and onDetach cancels the current
 * request and drops the listener.
 */
package com.galrotra.xgps.help;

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
import com.briritia.utils.Log;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXVideoPlayerType;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBTutorial;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXRequestDelegate;
import com.galrotra.coredata.objects.ONXResponse;
import com.galrotra.coredata.tutorials.ONXTutorial;
import com.galrotra.coredata.tutorials.ONXTutorialsRequest;
import com.galrotra.xgps.dialogs.EditableRetryDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import galrotra.xgps.R;

public class VideoTutorialsFragment extends ListFragment implements ONXRequestDelegate{
    /**
     * Tag for logger
     */
    private static final String TAG = "VideoTutorialsFragment";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; loadTutorials uses it as the cache freshness
     * window.
     */
    private final long MILLIS_IN_A_DAY = 86400000L;
    /**
     * Interface to implement for interaction with the host
     */
    private OnVideoTutorialsFragmentInteractionListener interactionListener;

    /**
     * Loading indicator
     */
    private View loading;

    /**
     * List of tutorials to display
     */
    private List<VideoTutorialModel> tutorialModels;

    /**
     * Current tutorials request
     */
    private ONXTutorialsRequest request;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment VideoTutorialsFragment.
     */
    public static VideoTutorialsFragment newInstance() {
        // No arguments bundle is set because the fragment reads no arguments.
        VideoTutorialsFragment fragment = new VideoTutorialsFragment();
        return fragment;
    }


    /**
     * Default constructor
     */
    public VideoTutorialsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootLayout = inflater.inflate(R.layout.fragment_video_tutorials, container, false);

        // Bind the back button
        View back = rootLayout.findViewById(R.id.top_navigation_bar_menu_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set in onAttach and cleared in onDetach, so this click is only
                // served while the fragment is attached.
                interactionListener.onGoBack();
            }
        });

        // Fill title
        TextView title = (TextView)rootLayout.findViewById(R.id.top_navigation_bar_title);
        title.setText("Video Tutorials");

        // This must be assigned before loadTutorials runs, because sendTutorialRequest calls
        // loadingStartAnimating, which dereferences this view.
        this.loading = rootLayout.findViewById(R.id.tutorial_list_loading);

        // Load tutorials
        this.loadTutorials();

        return rootLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View rootView = getView();
        if (rootView != null) {
            // The ListView shows this empty view whenever its adapter is unset or has no rows,
            // including while a request is still in flight.
            getListView().setEmptyView(rootView.findViewById(R.id.listview_empty));
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            interactionListener = (OnVideoTutorialsFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity named, so a host that lacks the interface fails at attach
            // time with a clear message rather than later at a click.
            throw new ClassCastException(activity.toString()
                    + " must implement OnVideoTutorialsFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (this.request != null) {
            // coreDataRequestFinished also checks getActivity for null, which covers a response
            // that still arrives after detach.
            this.request.cancel();
        }
        interactionListener = null;
    }

    private void loadingStartAnimating() {
        this.loading.setVisibility(View.VISIBLE);
    }

    private void loadingStopAnimating() {
        // GONE removes the indicator from the layout instead of just hiding it, so it takes no
        // space once loading ends.
        this.loading.setVisibility(View.GONE);
    }

    /**
     * A stored time of 0, the default when the app has never loaded tutorials, always forces a
     * request. For example, with a last load at time T and now at T + 86,400,000, the difference
     * equals one day, so the cache is used; one millisecond later a request is sent. An empty or
     * null database result also falls back to a request.
     */
    private void loadTutorials() {
        long lastTutorialRequest = UserDefaults.getInstance(this.getActivity()).getLong("LastTutorialLoad", 0);
        Date today = new Date();
        // Use the cached tutorials if they were loaded within the last day
        if (lastTutorialRequest != 0 && today.getTime() - lastTutorialRequest <= MILLIS_IN_A_DAY) {
            List<ONXTutorial> tutorials = ONXDBTutorial.getTutorials(ONXDBHelper.getInstance());
            if (tutorials != null && tutorials.size() > 0) {
                tutorialModels = new ArrayList<VideoTutorialModel>();
                for (ONXTutorial tutorial : tutorials) {
                    tutorialModels.add(new VideoTutorialModel(tutorial));
                }
                // A new adapter is built on each load instead of updating an existing one.
                setListAdapter(new VideoTutorialListAdapter(getActivity(), tutorialModels));
            } else {
                // send request
                sendTutorialRequest();
            }
        } else {
            // send request
            sendTutorialRequest();
        }
    }

    private void sendTutorialRequest() {
        loadingStartAnimating();


        // The request is kept in a field so that onDetach can cancel it; a new request replaces
        // the reference to the old one.
        this.request = new ONXTutorialsRequest();
        this.request.send(ONXConnector.getInstance(), this, getActivity());
    }

    @Override
    public void coreDataRequestFinished(ONXRequest onxRequest, final ONXResponse onxResponse) {

        final Activity activity = this.getActivity();
        if (activity != null) {
            // Handling is posted to the UI thread because it touches views and the adapter. If the
            // fragment has no activity when the callback arrives, the response is dropped.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The indicator is hidden before the switch, so it goes away on both success
                    // and failure.
                    loadingStopAnimating();

                    // Handle errors
                    switch (onxResponse.getStatusCode()) {
                        case ONXResponseStatusSuccess: {
                            // The activity is fetched again inside the Runnable because the
                            // fragment may have detached between posting and running.
                            Activity currentActivity = getActivity();
                            if (currentActivity != null) {
                                List<ONXTutorial> tutorials = (List<ONXTutorial>) onxResponse.getResult();
                                tutorialModels = new ArrayList<VideoTutorialModel>();
                                for (ONXTutorial tutorial : tutorials) {
                                    tutorialModels.add(new VideoTutorialModel(tutorial));
                                }
                                setListAdapter(new VideoTutorialListAdapter(currentActivity, tutorialModels));
                                // The time is recorded only on success, so a failed request leaves
                                // the earlier timestamp and the next cache decision in
                                // loadTutorials unchanged.
                                UserDefaults.getInstance(currentActivity).setLong("LastTutorialLoad", new Date().getTime());
                            }
                            break;
                        }
                        // Every status other than success is treated as a failure; the dialog is
                        // shown only while an activity is attached.
                        default: {
                            Log.e(TAG, "Logging error: " + onxResponse.getError());
                            if (getActivity() != null) {
                                showTutorialsFailedDialog(onxResponse.getError());
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows a retry dialog after the tutorials failed to load
     */
    private void showTutorialsFailedDialog(String error) {
        String title = getString(R.string.video_tutorials_failed_title);
        String message = getString(R.string.video_tutorials_failed_message);
        String retry = getString(R.string.retry);
        String cancel = getString(R.string.cancel);
        EditableRetryDialog retryDialog = EditableRetryDialog.newInstance(title, message, retry, cancel, 1);
        // The dialog is shown through the child fragment manager, so it belongs to this fragment,
        // under the tag "LoadTutorials".
        retryDialog.show(getChildFragmentManager(), "LoadTutorials");
    }

    /**
     * Interface which needs to be implemented by the host activity
     */
    public interface OnVideoTutorialsFragmentInteractionListener {
        /**
         * Called by the back button in the top navigation bar.
         */
        void onGoBack();
        /**
         * Called by a row click with the tutorial's link, player type and name, when
         * "kTSFieldModeEnabled" is false.
         */
        void onVideoSelected(String videoUrl, ONXVideoPlayerType videoType, String videoName);
        /**
         * Called by a row click instead of onVideoSelected when "kTSFieldModeEnabled" is true.
         */
        void showOfflineMapsModeOnDialog();
    }



    /**
     * Object which keeps the data relevant for given tutorial
     */
    private class VideoTutorialModel {
        private int tutorialId;
        private String name;
        private String link;
        private ONXVideoPlayerType playerType;

        /**
         * Copies the four values once at construction; the adapter reads only the name, link and
         * player type.
         */
        public VideoTutorialModel(ONXTutorial tutorial) {
            tutorialId = tutorial.getTutorialID();
            name = tutorial.getName();
            link = tutorial.getLink();
            playerType = tutorial.getPlayerType();
        }

        public int getTutorialId() {
            return tutorialId;
        }

        public String getName() {
            return name;
        }

        public String getLink() {
            return link;
        }

        public ONXVideoPlayerType getPlayerType() {
            return playerType;
        }
    }

    /**
     * Adapter for the list of tutorials
     */
    private class VideoTutorialListAdapter extends ArrayAdapter<VideoTutorialModel> {
        /**
         * Typed as Activity rather than Context because getView needs getLayoutInflater.
         */
        private final Activity context;

        public VideoTutorialListAdapter(Activity context, List<VideoTutorialModel> values) {
            super(context, R.layout.video_tutorial_list_item, values);
            this.context = context;
        }

        /**
         * The lint warning is suppressed because the row is inflated with a null parent.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            // reuse views
            if (rowView == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                // Inflating only when convertView is null lets the ListView recycle rows, and the
                // ViewHolder in the tag saves a findViewById on each bind.
                rowView = inflater.inflate(R.layout.video_tutorial_list_item, null);
                // configure view holder
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.name = (TextView) rowView.findViewById(R.id.video_tutorial_name);
                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();
            final VideoTutorialModel model = super.getItem(position);
            holder.name.setText(model.getName());

            // The listener is replaced on every bind because a recycled row may have shown another
            // tutorial; the closure captures the model for this position.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is read at click time, not bind time, so changing the setting takes
                    // effect without rebuilding the list; it defaults to false.
                    boolean offlineMapsMode = UserDefaults.getInstance(getActivity()).getBoolean("kTSFieldModeEnabled", false);
                    if (offlineMapsMode) {
                        interactionListener.showOfflineMapsModeOnDialog();
                    } else {
                        interactionListener.onVideoSelected(model.getLink(), model.getPlayerType(), model.getName());
                    }
                }
            });

            return rowView;
        }

        /**
         * Helper class to reuse views
         */
        private class ViewHolder {
            /**
             * The only view a row fills.
             */
            public TextView name;
        }
    }
}
