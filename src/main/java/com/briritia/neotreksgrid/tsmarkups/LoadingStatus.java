/*
 * Load and save states, each carrying an integer id that fromInt maps back to a constant.
 */
package com.briritia.neotreksgrid.tsmarkups;

public enum LoadingStatus {
    NONE(0),
    LOADING(1),
    LOADED(2),
    CANCELED(3),
    SAVING(4),
    SAVED(5),
    LOAD_CANCELED(6);

    /**
     * Each id must match its case in fromInt, so add a case there when adding a state.
     */
    int id = 0;

    LoadingStatus(int id) {
        this.id = id;
    }


    /**
     * Values outside 0 to 6 fall back to NONE, so fromInt(9) or fromInt(-1) reads as no status.
     */
    public static LoadingStatus fromInt(int what) {
        LoadingStatus status;
        switch (what) {
            case 0: status = LoadingStatus.NONE; break;
            case 1: status = LoadingStatus.LOADING; break;
            case 2: status = LoadingStatus.LOADED; break;
            case 3: status = LoadingStatus.CANCELED; break;
            case 4: status = LoadingStatus.SAVING; break;
            case 5: status = LoadingStatus.SAVED; break;
            case 6: status = LoadingStatus.LOAD_CANCELED; break;
            default: status = LoadingStatus.NONE; break;
        }

        return status;
    }
}
