/*
 * Runs ArcGIS find queries in the background, one per layer parameter set, and passes the combined
 * SearchResultModel list to a delegate on the UI thread. Each query matches the search text as a
 * substring in the given fields and returns geometry in the map's spatial reference. Results
 * accumulate across all parameter sets until maxResultCount is reached. A failed query is printed
 * and skipped, so the delegate gets whatever the other queries produced, possibly an empty list.
 */
package com.galrotra.xgps.search;

import android.os.AsyncTask;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.tasks.ags.find.FindParameters;
import com.esri.core.tasks.ags.find.FindResult;
import com.esri.core.tasks.ags.find.FindTask;

import java.util.ArrayList;
import java.util.List;

public class LandOwnerSearchTask extends AsyncTask<TSSearchTaskLayersParam, Void, List<SearchResultModel>> {

    private TSSearchTaskDelegate delegate;
    private SpatialReference mapRef;
    private int maxResultCount;

    public LandOwnerSearchTask(TSSearchTaskDelegate delegate, SpatialReference ref, int maxResultCount) {

        this.delegate = delegate;
        mapRef = ref;
        this.maxResultCount = maxResultCount;
    }

    public interface TSSearchTaskDelegate
    {
        public void onTaskPostExecute(List<SearchResultModel> result);
    }


    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(List<SearchResultModel> result){

        // Runs on the UI thread after doInBackground and gets a non-null list, which may be empty.
        delegate.onTaskPostExecute(result);
    }

    @Override
    protected List<SearchResultModel> doInBackground(TSSearchTaskLayersParam... params) {
        ArrayList<SearchResultModel> retval  = new ArrayList<>();
        // sum counts results across every parameter set: the inner break stops the current set and
        // the check after the try stops further sets; with a maximum of 10 and sets returning 7
        // and 5 results, all 7 and then 3 more are added.
        int sum = 0;
        for(TSSearchTaskLayersParam param : params) {

            FindParameters currparam = new FindParameters();
            currparam.setSearchText(param.getSearchString());
            currparam.setContainsSearchText(true);
            currparam.setSearchFields(param.getColumns());
            currparam.setReturnGeometry(true);
            currparam.setLayerIds(param.getLayerIds());
            currparam.setMaxAllowableOffset(param.getOffset());
            currparam.setOutputSpatialRef(mapRef);

            try {
                FindTask rt = new FindTask(param.getUrl(), param.getCredentials());
                List<FindResult> results = rt.execute(currparam);
                // A set with no matches adds nothing and the loop moves on to the next set.
                if(results == null || results.size() == 0)
                    continue;

                for (FindResult res : results) {
                    sum++;
                    retval.add(new SearchResultModel(res, mapRef));

                    if(sum >= maxResultCount)
                        break;
                }
            } catch (EsriSecurityException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(sum >= maxResultCount)
                break;
        }
        return retval;
    }

}
