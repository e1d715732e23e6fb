/*
 * Checks that SearchTypeController keeps its recent search terms in UserDefaults. The test seeds a
 * list, adds one term, then reads back both the stored string and what a new controller sees.
 */
package com.galrotra.xgps.search;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.Button;

import com.briritia.neotreksgrid.UserDefaults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Settings stored and read back through UserDefaults by SearchTypeController.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTypeControllerDefaultsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private SearchTypeController controller(String key) {
        return new SearchTypeController(context, key, "hint", new Button(context), SearchType.Place,
                new SearchTypeController.SearchTypeControllerListener() {
                    @Override
                    public void onButtonClicked(SearchTypeController controller) {
                    }
                });
    }

    @Test
    public void searchTermsAreStoredAndReadBackByANewController() {
        // Seeds five terms joined by '|' under the key that the controller is given.
        UserDefaults.getInstance(context).setString("SearchByPlace", "a|b|c|d|e");

        // The new term contains the separator itself.
        controller("SearchByPlace").addPreviousSearch("Elk|Creek");

        // Expected: 'Elk|Creek' loses its '|' to become ElkCreek and goes first; five entries are
        // kept, so the oldest, e, drops. The value is read from the raw preferences file named
        // UserDefaults.
        assertEquals("ElkCreek|a|b|c|d",
                context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE).getString("SearchByPlace", null));
        // A second controller reads the same five terms, so they persist beyond the instance that
        // wrote them.
        assertArrayEquals(new String[]{"ElkCreek", "a", "b", "c", "d"},
                controller("SearchByPlace").getPreviousSearchesArray());
    }
}
