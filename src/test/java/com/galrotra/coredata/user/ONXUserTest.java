/*
 * Drives the login, GetUser and create-account requests through handleApiResult with one shared
 * user JSON. After each call it checks the stored user through ONXDBUser lookups, either by login
 * name plus password or by user ID. setUp hands each test's application to DatabaseHelper before
 * any ONXDBHelper.getInstance call.
 */
package com.galrotra.coredata.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSFormatHelper;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBUser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The user the service returns is stored through ONXDBUser and read back for offline login.
 */
@RunWith(RobolectricTestRunner.class)
public class ONXUserTest {

    /**
     * Shared reply body. The GetUser step edits it with string replace, so the name and the device
     * list must appear exactly as written here.
     */
    private static final String USER_JSON = "{'UserID': 42, 'DisplayName': 'Pat Doe', 'Email': 'pat@example.com',"
            + " 'LoginName': 'pat@example.com', 'Trial': true, 'LoggedDevices': ['dev-a', 'dev-b'],"
            + " 'UpdatedDate': '2020-03-04T05:06:07Z'}";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        DatabaseHelper.setContext(context);
    }

    @Test
    public void loggedInUserIsStoredAndFoundByLoginAndPasswordOrID() {
        // The reply carries no password. A later lookup that succeeds with "secret1" therefore
        // shows that the request stored the password it was built with.
        ONXLoginRequest login = new ONXLoginRequest("pat@example.com", "secret1");
        login.handleApiResult(json("{'UserResponse': " + USER_JSON + "}"), date("2020-03-05T00:00:00Z"), null, context);

        ONXUser user = login.getFromDB(context);
        assertEquals(42, user.getUserID());
        assertEquals("Pat Doe", user.getDisplayName());
        assertEquals("pat@example.com", user.getEmail());
        assertEquals("pat@example.com", user.getLoginName());
        assertTrue(user.isTrial());
        assertEquals(Arrays.asList("dev-a", "dev-b"), user.getLoggedDevices());
        assertEquals(date("2020-03-04T05:06:07Z"), user.getUpdatedDate());
        // A real user ID such as 42 is not anonymous; only -1 is.
        assertFalse(user.isAnonymous());

        // The right login name with the wrong password finds nothing.
        assertNull(ONXDBUser.getUserWithLoginName("pat@example.com", "wrong", ONXDBHelper.getInstance()));
        assertEquals("Pat Doe", ONXDBUser.getUserWithUserID(42, ONXDBHelper.getInstance()).getDisplayName());

        // GetUser refreshes the stored user and keeps the password.
        new ONXUserRequest(42).handleApiResult(json("{'UserResponse': "
                + USER_JSON.replace("Pat Doe", "Pat D.").replace("['dev-a', 'dev-b']", "['dev-b']") + "}"),
                date("2020-03-06T00:00:00Z"), null, context);
        // The GetUser reply carried no password, yet the original one still finds the user, so the
        // refresh kept it.
        user = ONXDBUser.getUserWithLoginName("pat@example.com", "secret1", ONXDBHelper.getInstance());
        assertEquals("Pat D.", user.getDisplayName());
        // The device list is replaced by the reply's list, not merged with it: two devices become
        // one.
        assertEquals(Arrays.asList("dev-b"), user.getLoggedDevices());
    }

    @Test
    public void createdAccountIsSentWithItsFieldsAndStoredForOfflineLogin() {
        ONXCreateAccountRequest request = new ONXCreateAccountRequest("Pat", "Doe", "pat@example.com", "secret1");
        // The fields sit inside a CreateAccountRequest object, not at the top level of the body.
        JsonObject body = new JsonParser().parse(request.getRequestJson(context)).getAsJsonObject()
                .getAsJsonObject("CreateAccountRequest");
        assertEquals("Pat", body.get("FirstName").getAsString());
        assertEquals("Doe", body.get("LastName").getAsString());
        assertEquals("pat@example.com", body.get("Email").getAsString());
        assertEquals("secret1", body.get("Password").getAsString());

        request.handleApiResult(json("{'UserResponse': " + USER_JSON + "}"), date("2020-03-05T00:00:00Z"), null, context);

        // Found by the password given to the constructor, which shows that the created account was
        // stored for offline login.
        ONXUser user = ONXDBUser.getUserWithLoginName("pat@example.com", "secret1", ONXDBHelper.getInstance());
        assertEquals(42, user.getUserID());
        assertEquals("Pat Doe", user.getDisplayName());
    }

    @Test
    public void userIDMinusOneIsTheAnonymousUser() {
        // No reply is handled in this test, yet ID -1 still yields an anonymous user, while an ID
        // with no stored row, such as 7, yields null.
        ONXUser anonymous = ONXDBUser.getUserWithUserID(-1, ONXDBHelper.getInstance());
        assertTrue(anonymous.isAnonymous());
        assertEquals(-1, anonymous.getUserID());
        assertNull(ONXDBUser.getUserWithUserID(7, ONXDBHelper.getInstance()));
    }

    private static JsonObject json(String singleQuoted) {
        return new JsonParser().parse(singleQuoted.replace('\'', '"')).getAsJsonObject();
    }

    private static Date date(String iso) {
        return TSFormatHelper.DateFormat.GetISO8601(iso);
    }
}
