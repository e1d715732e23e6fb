/*
 * Reads the device contacts on a background thread and groups the ones with a mobile number by the
 * upper-case first letter of their display name. doInBackground queries the contacts table, then
 * queries the phone rows of each contact that reports a phone number. It stores a Contact in a
 * TreeSet under its letter in a TreeMap, so letters come out in ascending order. onPostExecute
 * runs on the main thread and hands the map to the listener if that listener is still reachable.
 */
package com.galrotra.xgps.referral;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Patterns;

import com.briritia.utils.Log;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class LoadContactsTask extends AsyncTask<Context, Void, Map<Character, TreeSet<Contact>>> {

    /**
     * Weak so that a pending task does not keep the listener alive; the caller must hold its own
     * strong reference or the result may be discarded.
     */
    private final WeakReference<ILoadContactsListener> contactsListener;
    private Context context;

    public LoadContactsTask(Context context, ILoadContactsListener listener) {
        this.context = context;
        contactsListener = new WeakReference<>(listener);
    }

    @Override
    protected Map<Character, TreeSet<Contact>> doInBackground(Context... params) {

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        // Returned even when the query fails, so a failed query yields an empty map rather than
        // null.
        Map<Character, TreeSet<Contact>> contacts = new TreeMap<>();

        if (cursor == null) {
            Log.e("Test", "Failed to retrieve contacts");
        } else {
            String phoneNo = null;
            int count = cursor.getCount();

            if (count > 0) {
                int i = 1;
                while (cursor.moveToNext()) {
                    i++;
                    // Each contact starts without a mobile number of its own
                    phoneNo = null;
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String email = "";
                    // email is filled only when the display name itself matches the email pattern;
                    // otherwise it stays empty.
                    if (name != null) {
                        if (checkEmail(name))
                            email = name;
                    }

                    // Phone rows are queried only for contacts that report a phone number, with
                    // one query per such contact.
                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        if (pCur != null) {
                            while (pCur.moveToNext()) {
                                String phoneType = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                String phoneNumber = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                // "2" is the mobile phone type
                                if (phoneType.equalsIgnoreCase("2")) {
                                    // When a contact has several mobile numbers, the last one read
                                    // wins; numbers of other types are ignored.
                                    phoneNo = phoneNumber;
                                }
                            }

                            pCur.close();
                        }
                    }

                    // Contacts without a name or a mobile number are dropped, as are names
                    // starting with a non-letter such as a digit; "anna" and "Alex" both land
                    // under 'A'.
                    if (name != null && !name.isEmpty() && phoneNo != null) {
                        if (Character.isLetter(name.charAt(0))) {

                            if (!contacts.containsKey(Character.toUpperCase(name.charAt(0)))) {
                                contacts.put(Character.toUpperCase(name.charAt(0)), new TreeSet<Contact>());
                            }
                            // The set orders entries by Contact's own comparison and drops a
                            // contact that compares equal to one already present.
                            contacts.get(Character.toUpperCase(name.charAt(0))).add(new Contact(id, name, phoneNo, email));
                        }
                    }
                }
            }
            cursor.close();
        }

        return contacts;
    }

    /**
     * True only when the whole string matches Android's email address pattern.
     */
    private boolean checkEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    protected void onPostExecute(Map<Character, TreeSet<Contact>> contacts) {
        // The listener may have been garbage-collected while the task ran, in which case the
        // result is dropped.
        ILoadContactsListener loadListener = contactsListener.get();
        if (loadListener != null) {
            loadListener.onFinishedLoadingContacts(contacts);
        }
    }
}
