package com.galrotra.xgps.referral;

/**
 * A device contact with a mobile number. Contacts sort by name, ignoring case, then by number, so
 * the same person listed twice with the same number appears once in a sorted set.
 */
public class Contact implements Comparable<Contact> {

    private final String id;
    private final String name;
    private final String phoneNumber;
    private final String email;

    public Contact(String id, String name, String phoneNumber, String email) {
        this.id = id;
        this.name = name;
        this.phoneNumber = phoneNumber;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public int compareTo(Contact other) {
        // LoadContactsTask only builds contacts with a name and a number.
        int result = name.compareToIgnoreCase(other.name);
        if (result == 0) {
            result = phoneNumber.compareTo(other.phoneNumber);
        }
        return result;
    }
}
