/*
 * Lists the kinds of search, each with a fixed integer id.
 */
package com.galrotra.xgps.search;

public enum SearchType {
    Place(0),
    Address(1),
    LongLat(2),
    Landowner(3);

    private final int id;

    SearchType(int id) { this.id = id; }

    public int getId() { return id; }

    /**
     * Ids 0 to 3 map to the constants in declaration order; any other id falls back to Place.
     */
    public static SearchType fromValue(int id){

        SearchType searchType;

        switch (id){

            case 0 :
                searchType = Place;
                break;
            case 1 :
                searchType = Address;
                break;
            case 2 :
                searchType = LongLat;
                break;
            case 3 :
                searchType = Landowner;
                break;
            default:
                searchType = Place;
                break;
        }

        return searchType;
    }
}
