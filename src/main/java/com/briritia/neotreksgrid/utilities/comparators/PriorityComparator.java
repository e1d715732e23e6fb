/*
 * Orders IPriorityAble items by getPriority, treats null as lower than any item, and flips the
 * sign of every result when built as the descending variant.
 */
package com.briritia.neotreksgrid.utilities.comparators;

import com.briritia.neotreksgrid.utilities.IPriorityAble;

import java.util.Comparator;

public class PriorityComparator implements Comparator<IPriorityAble> {

    public static PriorityComparator ascendingInstance() {
        return new PriorityComparator(true);
    }

    public static PriorityComparator descendingInstance() {
        return new PriorityComparator(false);
    }

    private boolean ascending;

    private PriorityComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(IPriorityAble p1, IPriorityAble p2) {
        int result;
        if (p1 != null && p2 != null) {
            if (p1.getPriority() > p2.getPriority()) {
                result = 1;
            } else if (p1.getPriority() < p2.getPriority()) {
                result = -1;
            } else {
                result = 0;
            }
        } else if (p1 == null && p2 == null) {
            result = 0;
        } else {
            // Exactly one side is null here, and the null side counts as smaller, so compare(null,
            // x) gives -1 in ascending order.
            if (p1 == null) {
                result = -1;
            } else {
                result = 1;
            }
        }

        // Negating after the null handling means descending order puts nulls last instead of
        // first.
        if(!ascending) {
            result = result * -1;
        }

        return result;
    }
}
