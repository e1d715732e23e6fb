/*
 * Two video player kinds, each keyed by the string in its constant, which getId returns.
 */
package com.galrotra.coredata;

public enum ONXVideoPlayerType {
    ONXVimeoPlayer("Vimeo"),
    ONXYoutubePlayer("Youtube");

    public static final String VALUE_VIMEO = "Vimeo";
    public static final String VALUE_YOUTUBE = "Youtube";
    private String id;

    private  ONXVideoPlayerType(String id) {
        this.id = id;
    }

    /**
     * Only an exact, case-sensitive "Vimeo" maps to ONXVimeoPlayer. Anything else, including
     * "vimeo", an empty string or null, yields ONXYoutubePlayer.
     */
    public static ONXVideoPlayerType fromValue(String id) {
        return (VALUE_VIMEO.equals(id) ? ONXVimeoPlayer : ONXYoutubePlayer);
    }

    public String getId() {
        return this.id;
    }

    /**
     * The comparison is case-sensitive, and a null argument gives false.
     */
    public boolean equalsById(String id) {
        return this.id.equals(id);
    }
}
