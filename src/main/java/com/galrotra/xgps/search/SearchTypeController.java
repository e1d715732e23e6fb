/*
 * Ties one search-type button to the five most recent queries for that type. The queries are
 * stored as one string joined by "|" under a UserDefaults key. The constructor loads that string,
 * or a type-specific example string from resources when none is stored, and splits it into the
 * array. addPreviousSearch moves or inserts a term at the front, then writes the whole array back
 * under the same key. Button clicks hand this controller to the listener.
 */
package com.galrotra.xgps.search;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.briritia.neotreksgrid.UserDefaults;

import java.util.StringTokenizer;

import galrotra.xgps.R;

public class SearchTypeController {

    public interface SearchTypeControllerListener {

        void onButtonClicked(SearchTypeController controller);
    }

    /**
     * Separator in the stored string; terms have it removed before they are stored, so they never
     * split apart on reload.
     */
    private static final String delimiter = "|";
    private static final int PREVIOUS_SEARCH_LIMIT = 5;

    private Context context;
    private String userDefaultsKey;
    private String searchHint;
    private Button button;
    private SearchType searchType;
    private SearchTypeControllerListener interactionListener;

    /**
     * Most recent first; after construction it holds exactly PREVIOUS_SEARCH_LIMIT entries.
     */
    private String[] previousSearchesArray = new String[PREVIOUS_SEARCH_LIMIT];

    public  SearchTypeController(Context context, String userDefaultsKey, String searchHint, Button button, SearchType searchType, SearchTypeControllerListener listener){

        this.context = context;
        this.userDefaultsKey = userDefaultsKey;
        this.searchHint = searchHint;
        this.button = button;
        this.searchType = searchType;
        this.interactionListener = listener;

        init();

    }

    private void init(){

        UserDefaults userDefaults = UserDefaults.getInstance(context);
        String previousSearches = userDefaults.getString(userDefaultsKey);

        // An empty stored string counts as nothing saved, so the resource example is used.
        if (previousSearches == null || previousSearches.isEmpty()) {

            // Use default values
            Resources resources = context.getResources();

            switch (searchType) {

                case Place:
                    previousSearches = resources.getString(R.string.search_place_example);
                    break;
                case Address:
                    previousSearches = resources.getString(R.string.search_address_example);
                    break;
                case LongLat:
                    previousSearches = resources.getString(R.string.search_long_lat_example);
                    break;
                case Landowner:
                    previousSearches = resources.getString(R.string.search_landowner_example);
                    break;
                default:
                    previousSearches = resources.getString(R.string.search_place_example);
                    break;
            }
        }
        parsePreviousSearchesString(previousSearches);

        final SearchTypeController controller = this;
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                interactionListener.onButtonClicked(controller);
            }
        });
    }

    private void parsePreviousSearchesString(String previousSearches){

        // Exactly five tokens are read. The string must therefore hold at least five non-empty
        // entries: a sixth or later entry is ignored, and fewer make nextToken throw
        // NoSuchElementException.
        StringTokenizer stringTokenizer = new StringTokenizer(previousSearches, delimiter);

        for (int i = 0; i < PREVIOUS_SEARCH_LIMIT; i++) {
            previousSearchesArray[i] = stringTokenizer.nextToken();
        }

    }

    public void addPreviousSearch(String searchTerm){

        boolean alreadyExisted = false;
        int existedIndex = -1;

        // For example, "a|b" is stored as "ab".
        String searchTermWithNoDelimiters = searchTerm.replace(delimiter, "");

        // An empty term would leave an empty token that the tokenizer skips when parsing
        if (searchTermWithNoDelimiters.isEmpty()){
            return;
        }

        for (int i = 0; i < PREVIOUS_SEARCH_LIMIT; i++){

            // Matching ignores case, and the loop does not stop at a match, so if the array holds
            // duplicates the index of the last match is used.
            if (previousSearchesArray[i].equalsIgnoreCase(searchTermWithNoDelimiters)){
                alreadyExisted = true;
                existedIndex = i;
            }
        }

        if (alreadyExisted){
            // for example move existing 3 to the top:
            // before: 1,2,3,4,5
            // after: 3,1,2,4,5

            // Term is already at the top of the list - do nothing
            if (existedIndex == 0){
                return;
            }

            // Shifts entries 0 to existedIndex - 1 down by one, over the matched slot. With the
            // match at index 3, slots 3, 2 and 1 take the values from slots 2, 1 and 0.
            for (int i = existedIndex; i >= 1; i--){
                previousSearchesArray[i] = previousSearchesArray[i - 1];
            }
            previousSearchesArray[0] = searchTermWithNoDelimiters;

        } else {

            // for example insert XYZ:
            // before: 1,2,3,4,5
            // after: XYZ,1,2,3,4

            for (int i = PREVIOUS_SEARCH_LIMIT - 1; i > 0; i--){
                // The oldest entry, in the last slot, is dropped.
                previousSearchesArray[i] = previousSearchesArray[i - 1];
            }
            previousSearchesArray[0] = searchTermWithNoDelimiters;
        }

        StringBuilder stringBuilder = new StringBuilder();

        // Joins the five entries with the delimiter between them and none at the end, the same
        // format that init parses.
        for (int i = 0; i < PREVIOUS_SEARCH_LIMIT; i++){
            if (i == PREVIOUS_SEARCH_LIMIT - 1){
                stringBuilder.append(previousSearchesArray[i]);
            } else {
                stringBuilder.append(previousSearchesArray[i]).append(delimiter);
            }
        }

        UserDefaults userDefaults = UserDefaults.getInstance(context);
        userDefaults.setString(userDefaultsKey, stringBuilder.toString());

    }

    public String getSearchHint() {
        return searchHint;
    }

    public SearchType getSearchType() {
        return searchType;
    }

    /**
     * Returns the array itself, so callers see later reorderings made by addPreviousSearch.
     */
    public String[] getPreviousSearchesArray() {
        return previousSearchesArray;
    }

    public String getUserDefaultsKey() {
        return userDefaultsKey;
    }

    public Button getButton() {
        return button;
    }

}
