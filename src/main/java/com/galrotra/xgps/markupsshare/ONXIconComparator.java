/*
 * Orders icons by name, placing icons with a null name first.
 */
package com.galrotra.xgps.markupsshare;

import com.galrotra.coredata.icontypes.ONXIcon;

import java.util.Comparator;

public class ONXIconComparator implements Comparator<ONXIcon> {

    public int compare(ONXIcon i1, ONXIcon i2) {
        String i1Name = i1.getName();
        String i2Name =  i2.getName();

        // The reference check treats two null names as equal; otherwise a null name sorts first
        // and two names compare lexically.
        return (i1Name == i2Name ? 0
                : (i1Name == null ? -1
                : (i2Name == null ? 1
                : i1Name.compareTo(i2Name))));
    }
}
