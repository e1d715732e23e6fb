/*
 * An empty support-library Fragment subclass with no views or behavior.
 */
package com.galrotra.xgps.facebook;

import android.support.v4.app.Fragment;

public class FacebookNativeFragmentWrapper extends Fragment {}
