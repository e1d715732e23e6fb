/*
 * Adapts an icon type request's markup icon hook to the shared SymbolHelper, which turns a raw
 * icon into its markup bitmap; a null icon yields null without calling the helper.
 */
package com.galrotra.xgps.markupsshare;

import android.content.Context;
import android.graphics.Bitmap;

import com.briritia.neotreksgrid.tsmarkups.SymbolHelper;
import com.galrotra.coredata.icontypes.ONXIconTypesRequest;

public class RoamSymbolMarkupGenerator implements ONXIconTypesRequest.MarkupIconGenerator {

    @Override
    public Bitmap generateIconMarkupForIconImage(Bitmap icon, Context context) {

        if (icon == null) return null;

        return SymbolHelper.getInstance().getIconBitmap(icon, context);
    }

}
