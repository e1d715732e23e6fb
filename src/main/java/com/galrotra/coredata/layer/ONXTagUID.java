package com.galrotra.coredata.layer;

import com.galrotra.coredata.ONXTagGroup;

/**
 * ONXTags we want to attach to a ONXLayer
 */
@SuppressWarnings("unused")
public class ONXTagUID {

    /**
     * Name of the tag.
     */
    private String tag;

    /**
     * Tag group it belongs to.
     */
    private ONXTagGroup tagGroup;

    /* *************************************
         Static creation for Tag
    ************************************** */
    public static ONXTagUID create(String tag, ONXTagGroup tagGroup) {
        // The constructor is private, so instances come only from these factories. A null tag or
        // group is accepted.
        return new ONXTagUID(tag, tagGroup);
    }

    public static ONXTagUID createActivityTag(String tag) {
        return new ONXTagUID(tag, ONXTagGroup.ONXTagGroupActivity);
    }

    public static ONXTagUID createDataTypeTag(String tag) {
        return new ONXTagUID(tag, ONXTagGroup.ONXTagGroupDataType);
    }

    /* *************************************
                 Constructor
    ************************************** */

    /**
     * Basic constructor for creating the ONXTagUID object.
     *
     * @param tag Name for the tag.
     * @param tagGroup ONXTagGroup the tag is associated with.
     */
    private ONXTagUID(String tag, ONXTagGroup tagGroup) {
        this.tag = tag;
        this.tagGroup = tagGroup;
    }

    /* *************************************
                 Getters
    ************************************** */

    /**
     * Returns the name of the ONXTagUID object.
     *
     * @return Returns the name of this instance.
     */
    public String getTag() {
        return this.tag;
    }

    /**
     * Returns this ONXTagGroup this instance belongs to.
     *
     * @return ONXTagGroup for the instance.
     */
    public ONXTagGroup getTagGroup() {
        return this.tagGroup;
    }


    @Override
    public String toString() {
        // Produces, for example, ONXTagUID{tag='elk', tagGroup=...}. A null tag prints as 'null'.
        final StringBuilder sb = new StringBuilder("ONXTagUID{");
        sb.append("tag='").append(this.tag).append('\'');
        sb.append(", tagGroup=").append(this.tagGroup);
        sb.append('}');

        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if ((o == null) || (this.getClass() != o.getClass())) return false;

        final ONXTagUID onxTagUID = (ONXTagUID) o;

        // Equal when the tag texts match (two nulls count as equal) and the group is the same enum
        // constant. hashCode below uses the same two fields.
        return ((this.tag != null) ? this.tag.equals(onxTagUID.tag) : onxTagUID.tag == null) &&
                (this.tagGroup == onxTagUID.tagGroup);
    }

    @Override
    public int hashCode() {
        // The hash is 31 * tag hash + group hash, and nulls count as 0, so a null tag with a null
        // group hashes to 0. Enum hashCodes can differ between runs, so the result should not be
        // persisted.
        final int result = (this.tag != null ? this.tag.hashCode() : 0);

        return 31 * result + (this.tagGroup != null ? this.tagGroup.hashCode() : 0);
    }
}
