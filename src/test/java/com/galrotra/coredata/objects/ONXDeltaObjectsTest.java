/*
 * Feeds hand-written JSON replies to the tags, basemaps and tutorials request classes through
 * handleApiResult, then reads the core database back through the ONXDB helpers to see what each
 * delta left behind. Each test builds one request and gives it a requestDelegate lambda that
 * appends every response to the shared responses list. It then applies a first reply and a second
 * delta to that same request. The tests read index 0 after the first call and index 1 after the
 * second, so they count on one delegate call per reply. The json and date helpers turn
 * single-quoted literals and ISO strings into the arguments handleApiResult takes.
 */
package com.galrotra.coredata.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXVideoPlayerType;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBLayer;
import com.galrotra.coredata.db.ONXDBTag;
import com.galrotra.coredata.db.ONXDBTutorial;
import com.galrotra.coredata.layer.ONXBasemapsRequest;
import com.galrotra.coredata.layer.ONXLayer;
import com.galrotra.coredata.layer.ONXTagUID;
import com.galrotra.coredata.tag.ONXTag;
import com.galrotra.coredata.tag.ONXTagsRequest;
import com.galrotra.coredata.tutorials.ONXTutorial;
import com.galrotra.coredata.tutorials.ONXTutorialsRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Delta replies as the service sends them, parsed by the app's request classes and applied to the
 * core database: UpdateType 1 and 2 upsert, 3 deletes, and the *IDs list prunes what it omits.
 */
@RunWith(RobolectricTestRunner.class)
public class ONXDeltaObjectsTest {

    private Context context;
    /**
     * Collects every response a request hands its delegate, in call order; JUnit makes a new test
     * instance per method, so the list starts empty in each test.
     */
    private final List<ONXResponse> responses = new ArrayList<>();

    @Before
    public void setUp() {
        // Must run before any ONXDBHelper.getInstance call in a test, so that lookups reach this
        // test's database.
        context = RuntimeEnvironment.getApplication();
        // A new application context drops the helpers of earlier tests, so each test gets a new database.
        DatabaseHelper.setContext(context);
    }

    @Test
    public void tagDeltasCreateUpdateDeleteAndPruneToTagIDs() {
        ONXTagsRequest request = new ONXTagsRequest();
        // Without a delegate the responses list stays empty and the responses.get calls below
        // throw.
        request.requestDelegate = (r, response) -> responses.add(response);

        // First sync: all three tags carry UpdateType 1. The date argument is the reply's response
        // date, which is kept apart from each tag's own DateUpdated.
        request.handleApiResult(json("{'TagsResponse': {'TagIDs': [1, 2, 3], 'Tags': ["
                + "{'TagID': 1, 'Name': 'Elk', 'GroupID': 1, 'DateUpdated': '2020-01-02T03:04:05Z', 'UpdateType': 1},"
                + "{'TagID': 2, 'Name': 'Deer', 'GroupID': 1, 'DateUpdated': '2020-01-02T03:04:05Z', 'UpdateType': 1},"
                + "{'TagID': 3, 'Name': 'Roads', 'GroupID': 2, 'DateUpdated': '2020-01-02T03:04:05Z', 'UpdateType': 1}]}}"),
                date("2020-01-03T00:00:00Z"), null, context);

        // Rebuilt from the database after each reply, so the checks see stored rows rather than
        // the parsed reply.
        Map<Integer, ONXTag> stored = tagsById();
        assertEquals(3, stored.size());
        assertEquals("Elk", stored.get(1).getName());
        assertEquals(1, stored.get(1).getGroupId());
        assertEquals(2, stored.get(3).getGroupId());
        // The stored date comes from the tag's DateUpdated field, not from the response date
        // passed with the reply.
        assertEquals(date("2020-01-02T03:04:05Z"), stored.get(1).getDateUpdated());
        assertEquals(ONXResponseStatus.ONXResponseStatusSuccess, responses.get(0).getStatusCode());
        // The first result holds one entry per tag in the reply: three here.
        assertEquals(3, ((List<?>) responses.get(0).getResult()).size());

        // Tag 1 is updated, tag 2 deleted, tag 4 created; tag 3 is missing from TagIDs and goes too.
        request.handleApiResult(json("{'TagsResponse': {'TagIDs': [1, 4], 'Tags': ["
                + "{'TagID': 1, 'Name': 'Elk Hunting', 'GroupID': 1, 'DateUpdated': '2020-02-01T00:00:00Z', 'UpdateType': 2},"
                + "{'TagID': 2, 'Name': 'Deer', 'GroupID': 1, 'DateUpdated': '2020-02-01T00:00:00Z', 'UpdateType': 3},"
                + "{'TagID': 4, 'Name': 'Trails', 'GroupID': 2, 'DateUpdated': '2020-02-01T00:00:00Z', 'UpdateType': 1}]}}"),
                date("2020-02-02T00:00:00Z"), null, context);

        // Worked case: the stored set starts as {1, 2, 3}. Tag 2 is deleted by UpdateType 3, tag 3
        // is pruned because TagIDs is [1, 4], and tag 4 is created, which leaves {1, 4}.
        stored = tagsById();
        assertEquals(2, stored.size());
        assertEquals("Trails", stored.get(4).getName());
        assertEquals(2, stored.get(4).getGroupId());
        assertEquals("Elk Hunting", stored.get(1).getName());
        // Reads the raw row, so it shows that the update rewrote both the Name and the DateUpdated
        // columns, with the date stored as ISO text.
        assertEquals("Elk Hunting|2020-02-01T00:00:00Z", storedTagRow(1));
        // A deleted tag leaves no row at all; it is not merely hidden from getTags.
        assertNull(storedTagRow(2));
        // Pruning also removes the row, even though no entry in the reply named tag 3.
        assertNull(storedTagRow(3));
        assertEquals(ONXResponseStatus.ONXResponseStatusSuccess, responses.get(1).getStatusCode());
    }

    @Test
    public void aLayerUpdateKeepsTheUsersOwnSettings() {
        ONXBasemapsRequest request = new ONXBasemapsRequest();
        request.requestDelegate = (r, response) -> responses.add(response);
        request.handleApiResult(json("{'BasemapResponse': {'BasemapIDs': [1], 'Basemaps': ["
                + "{'LayerID': 1, 'ServiceName': 'Topo', 'Type': 'tiled cache', 'MaxTransparency': 1, 'SubLayers': [],"
                + " 'DateUpdated': '2020-01-02T03:04:05Z', 'UpdateType': 1}]}}"),
                date("2020-01-03T00:00:00Z"), null, context);
        // The user's own transparency is set after the first sync and before the update arrives.
        ONXDBHelper db = ONXDBHelper.getInstance();
        ONXDBLayer.getLayerWithLayerID(1, db).setCustomTransparency(0.5, db, true);

        // Same layer ID, new service name, UpdateType 2.
        request.handleApiResult(json("{'BasemapResponse': {'BasemapIDs': [1], 'Basemaps': ["
                + "{'LayerID': 1, 'ServiceName': 'Topo 2', 'Type': 'tiled cache', 'MaxTransparency': 1, 'SubLayers': [],"
                + " 'DateUpdated': '2020-02-01T00:00:00Z', 'UpdateType': 2}]}}"),
                date("2020-02-02T00:00:00Z"), null, context);

        ONXLayer layer = ONXDBLayer.getLayerWithLayerID(1, db);
        assertEquals("Topo 2", layer.getServiceName());
        // The update replaced the service name but left the custom transparency at exactly 0.5.
        assertEquals(0.5, layer.getCustomTransparency(), 0);
    }

    @Test
    public void theTagLookupReturnsOnlyTheLayersThatCarryTheTag() {
        ONXBasemapsRequest request = new ONXBasemapsRequest();
        request.requestDelegate = (r, response) -> responses.add(response);
        // Both layers carry group 1 tags but with different names, so only the name tells them
        // apart.
        request.handleApiResult(json("{'BasemapResponse': {'BasemapIDs': [1, 2], 'Basemaps': ["
                + "{'LayerID': 1, 'ServiceName': 'Topo', 'Type': 'tiled cache', 'SubLayers': [], 'Tags': [{'GroupID': 1, 'Names': ['Elk']}],"
                + " 'DateUpdated': '2020-01-02T03:04:05Z', 'UpdateType': 1},"
                + "{'LayerID': 2, 'ServiceName': 'Roads', 'Type': 'tiled cache', 'SubLayers': [], 'Tags': [{'GroupID': 1, 'Names': ['Deer']}],"
                + " 'DateUpdated': '2020-01-02T03:04:05Z', 'UpdateType': 1}]}}"),
                date("2020-01-03T00:00:00Z"), null, context);

        // Set equality: the result must be a set holding only layer 1, since layer 2's "Deer" tag
        // does not match "Elk".
        assertEquals(Collections.singleton(1), ONXDBLayer.getLayerIDsForTags(
                Collections.singletonList(ONXTagUID.createActivityTag("Elk")), ONXDBHelper.getInstance()));
    }

    @Test
    public void tutorialDeltasApplyAndLaterRepliesReadTheStoredSet() {
        ONXTutorialsRequest request = new ONXTutorialsRequest();
        request.requestDelegate = (r, response) -> responses.add(response);
        ONXDBHelper db = ONXDBHelper.getInstance();
        // Nothing is stored for the tutorials request type until a reply is handled.
        assertNull(db.getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetTutorials));

        request.handleApiResult(json("{'TutorialsResponse': {'TutorialIDs': [1, 2], 'Tutorials': ["
                + "{'TutorialID': 1, 'Name': 'maps', 'Title': 'Maps', 'Link': 'v1', 'LinkType': 'Youtube', 'Position': 1,"
                + " 'DateUpdated': '2020-01-02T03:04:05Z', 'UpdateType': 1},"
                + "{'TutorialID': 2, 'Name': 'tracks', 'Title': 'Tracks', 'Link': 'v2', 'LinkType': 'Youtube', 'Position': 2,"
                + " 'DateUpdated': '2020-01-02T03:04:05Z', 'UpdateType': 1}]}}"),
                date("2020-01-03T00:00:00Z"), null, context);

        assertEquals(2, ONXDBTutorial.getTutorials(db).size());
        // The stored last-response date is the date passed into handleApiResult, not any
        // tutorial's DateUpdated.
        assertEquals(date("2020-01-03T00:00:00Z"), db.getLastResponseDateForRequestType(ONXRequestType.ONXRequestTypeGetTutorials));
        ONXTutorial maps = ONXDBTutorial.getTutorialWithTutorialID(1, db);
        assertEquals("Maps", maps.getTitle());
        // The LinkType text 'Youtube' selects the YouTube player type.
        assertEquals(ONXVideoPlayerType.ONXYoutubePlayer, maps.getPlayerType());

        // Tutorial 1 moves to Vimeo, 2 is deleted, 3 is new.
        request.handleApiResult(json("{'TutorialsResponse': {'TutorialIDs': [1, 3], 'Tutorials': ["
                + "{'TutorialID': 1, 'Name': 'maps', 'Title': 'Using maps', 'Link': 'm1', 'LinkType': 'Vimeo', 'Position': 1,"
                + " 'DateUpdated': '2020-02-01T00:00:00Z', 'UpdateType': 2},"
                + "{'TutorialID': 2, 'UpdateType': 3},"
                + "{'TutorialID': 3, 'Name': 'store', 'Title': 'Store', 'Link': 'v3', 'LinkType': 'Youtube', 'Position': 3,"
                + " 'DateUpdated': '2020-02-01T00:00:00Z', 'UpdateType': 1}]}}"),
                date("2020-02-02T00:00:00Z"), null, context);

        // A delete entry needs only TutorialID and UpdateType; its missing fields are not read.
        assertNull(ONXDBTutorial.getTutorialWithTutorialID(2, db));
        maps = ONXDBTutorial.getTutorialWithTutorialID(1, db);
        assertEquals("Using maps", maps.getTitle());
        assertEquals(ONXVideoPlayerType.ONXVimeoPlayer, maps.getPlayerType());
        // The updated tutorial takes its new DateUpdated from the entry.
        assertEquals(date("2020-02-01T00:00:00Z"), maps.getDateUpdated());
        assertEquals("Store", ONXDBTutorial.getTutorialWithTutorialID(3, db).getTitle());
        // After the first sync the delegate gets the whole stored set, not just the delta.
        List<?> result = (List<?>) responses.get(1).getResult();
        // Two, not three: the result matches the stored set {1, 3} after the delta rather than the
        // reply's three entries.
        assertEquals(2, result.size());
    }

    /**
     * A TreeMap keyed by tag ID, so the checks look tags up by ID; two stored tags with one ID
     * would leave only the later one.
     */
    private static Map<Integer, ONXTag> tagsById() {
        Map<Integer, ONXTag> tags = new TreeMap<>();
        for (ONXTag tag : ONXDBTag.getTags(ONXDBHelper.getInstance())) {
            tags.put(tag.getId(), tag);
        }
        return tags;
    }

    /**
     * Returns "Name|DateUpdated" for the tag's row, or null when the cursor has no first row, that
     * is, when no such tag is stored.
     */
    private static String storedTagRow(int tagID) {
        return ONXDBHelper.getInstance().getCursor("SELECT Name, DateUpdated FROM Tags WHERE TagID = ?",
                new String[]{Integer.toString(tagID)}, cursor -> cursor.moveToFirst()
                        ? cursor.getString(0) + "|" + cursor.getString(1) : null);
    }

    /**
     * Every single quote becomes a double quote, so the literals cannot hold an apostrophe inside
     * a value.
     */
    private static JsonObject json(String singleQuoted) {
        return new JsonParser().parse(singleQuoted.replace('\'', '"')).getAsJsonObject();
    }

    /**
     * Parses with the app's own ISO 8601 helper, so expected dates match what the request classes
     * store.
     */
    private static Date date(String iso) {
        return TSFormatHelper.DateFormat.GetISO8601(iso);
    }
}
