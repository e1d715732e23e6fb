package com.briritia.neotreksgrid.tsofflinelayer;

/**
 * Defines the statuses of a cached tile
 */
public enum TSTileStatus {

    /**
     * Tile status is unknown
     */
    NTTileStatusUnknown (0),

    /**
     * Tile is 256x256px and saved into a Cache
     */
    NTTileStatus256Converted (1),

    /**
     * Tile is 256x256px but not saved into a Cache. It waits for finishing the conversion
     */
    NTTileStatus256WaitingForConversion (2),

    /**
     * Tile is 1024x1024px and needs to be converted to 256x256
     */
    NTTileStatus1024NeedToConvert (3);

    /**
     * Numeric identifier of the status. fromValue maps it back, so a new constant needs a matching
     * case there.
     */
    int id;

    TSTileStatus(int id) {
        this.id = id;
    }

    /**
     * Maps an identifier to a TSTileStatus
     * @param id identifier
     * @return if id exists returns the TSTileStatus otherwise TSTileStatus::NTTileStatusUnknown
     */
    public static TSTileStatus fromValue(int id) {

        TSTileStatus status ;
        
        switch (id) {
        case 1:
            status = NTTileStatus256Converted;
            break;
        case 2:
            status = NTTileStatus256WaitingForConversion;
            break;
        case 3:
            status = NTTileStatus1024NeedToConvert;
            break;
        // Any identifier outside 1..3, including negatives, falls back to Unknown rather than
        // throwing.
        case 0:
        default:
            status = NTTileStatusUnknown;
        }

        return status;
        
    }

    /**
     * returns the identifier of the status
     * @return the identifier of the status
     */
    public int getId() {
        return this.id;
    }

}
