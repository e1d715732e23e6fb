/*
 * Checks the MD5 hex helpers in TSUtils against a known digest and against SecurityUtils. It
 * checks that ONXConnector takes its device id from ANDROID_ID and produces a fixed secret string.
 * It also checks that, without an ANDROID_ID, getDeviceUDID returns a 36-character id that stays
 * the same.
 */
package com.briritia.neotreksgrid;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.ONXConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import briritia.com.coredatasecuritylibrary.SecurityUtils;

/**
 * The device id and MD5 digest that go into the UUID and AppSecret headers.
 */
@RunWith(RobolectricTestRunner.class)
public class TSUtilsDigestTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void md5IsLowerCaseHexOfTheUtf8Bytes() {
        // The String and byte-array overloads must agree, and for ASCII text the UTF-8 and ASCII
        // bytes are the same.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", TSUtils.md5HexDigest("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", TSUtils.md5HexDigest("abc".getBytes(StandardCharsets.US_ASCII)));
        // The input is the server secret "s3cr3t" followed by the device id used in the next test,
        // so the two MD5 helpers are compared on that string.
        assertEquals(SecurityUtils.md5("s3cr3t0123456789abcdef"), TSUtils.md5HexDigest("s3cr3t0123456789abcdef"));
    }

    @Test
    public void connectorHashesTheSecretWithTheDeviceId() {
        // Robolectric's settings provider is writable, so the test fixes the id that the connector
        // reads.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        ONXConnector connector = ONXConnector.getInstance();
        connector.initialize("xGPS", "3.1", "https://server.example/CoreData", "s3cr3t", "key-1", "unused",
                null, false, context);

        assertEquals("0123456789abcdef", connector.getDeviceUuid());
        // The expected digest is pinned, so any change to what the connector hashes, or how, fails
        // here.
        assertEquals("126be86641d23e02b81278c8bc45c536", connector.getSecretString());
    }

    @Test
    public void withoutAPlatformIdTheGeneratedIdStays() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, null);

        String first = TSUtils.getDeviceUDID(context);
        assertEquals(36, first.length());
        // A second call must return the same id, so the generated value has to be kept and not
        // made again on each call.
        assertEquals(first, TSUtils.getDeviceUDID(context));
    }
}
