/*
 * An empty class that declares no keys, fields or methods.
 */
package com.galrotra.xgps.firebase;

public class FirebaseAnalyticsKeys {
}
