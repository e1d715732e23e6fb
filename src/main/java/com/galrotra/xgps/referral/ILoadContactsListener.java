/*
 * Receives LoadContactsTask's contacts map, grouped by upper-case first letter.
 */
package com.galrotra.xgps.referral;

import java.util.Map;
import java.util.TreeSet;

public interface ILoadContactsListener {
    void onFinishedLoadingContacts(Map<Character, TreeSet<Contact>> contacts);
}
