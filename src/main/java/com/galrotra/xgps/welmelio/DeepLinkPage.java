package com.galrotra.xgps.welmelio;

/**
 * Enumeration of deep link pages options
 */
public enum DeepLinkPage {
    /**
     * Ids are the numbers carried in push payloads and run consecutively from 100 to 111. Any new
     * constant also needs a matching case in fromValue, or it can never be resolved.
     */
    MyLayers(100),
    MyBasemaps(101),
    MyContent(102),
    QuickAccess(103),
    Settings(104),
    Track(105),
    Markups(106),
    PurchaseLayers(107),
    ParcelPage(108),
    PurchaseElite(109),
    PurchasePremium(110),
    FriendReferral(111);
    private final int id;

    /**
     * Constructor
     * @param id    Numeric id of the page
     */
    private DeepLinkPage(int id) {
        this.id = id;
    }

    /**
     * Get the id of the page
     * @return  Numeric id of the page
     */
    public int getId() {
        return this.id;
    }

    /**
     * Get the page based on given id value (the opposite of the getId)
     * @param id    Value from payload which corresponds to getId from some page
     * @return      Desired page, or null if the value is unknown
     */
    public static DeepLinkPage fromValue(int id) {
        // Any id outside 100–111 returns null, so callers must handle null. For example,
        // fromValue(106) gives Markups and fromValue(99) gives null.
        DeepLinkPage newValue = null;
        switch (id) {
            case 100: {
                newValue = MyLayers;
                break;
            }
            case 101: {
                newValue = MyBasemaps;
                break;
            }
            case 102: {
                newValue = MyContent;
                break;
            }
            case 103: {
                newValue = QuickAccess;
                break;
            }
            case 104: {
                newValue = Settings;
                break;
            }
            case 105: {
                newValue = Track;
                break;
            }
            case 106: {
                newValue = Markups;
                break;
            }
            case 107: {
                newValue = PurchaseLayers;
                break;
            }
            case 108: {
                newValue = ParcelPage;
                break;
            }
            case 109: {
                newValue = PurchaseElite;
                break;
            }
            case 110: {
                newValue = PurchasePremium;
                break;
            }
            case 111: {
                newValue = FriendReferral;
                break;
            }
        }
        return newValue;
    }
}
