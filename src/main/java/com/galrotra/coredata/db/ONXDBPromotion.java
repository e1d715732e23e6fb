/*
 * Reads the promotions of one promotion type from the Promotions table into ONXPromotion objects.
 */
package com.galrotra.coredata.db;

import android.database.Cursor;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.galrotra.coredata.promotions.ONXPromotion;
import com.galrotra.coredata.promotions.ONXPromotionType;

import java.util.ArrayList;
import java.util.List;

public class ONXDBPromotion {

    private static final String TAG = "ONXDBPromotion";

    /**
     * The type's id is the only query parameter. Each result is built with the promotionType
     * argument rather than from a Type column, which this SELECT does not fetch. Returns an empty
     * list when no row matches. The query runs through ONXDBHelper.getInstance().
     */
    public static List<ONXPromotion> getPromotionsForType(final ONXPromotionType promotionType, ONXDBHelper coreDataDB) {

        return ONXDBHelper.getInstance().getCursor("SELECT PromotionID, Name FROM Promotions WHERE Type = ?",
                new String[] { Integer.toString(promotionType.getId())
                }, new DatabaseHelper.CursorFill<List<ONXPromotion>>() {
                    @Override
                    public List<ONXPromotion> FillByCursor(Cursor cursor) {
                        List<ONXPromotion> promotions = new ArrayList<>();

                        if(cursor.moveToFirst()) {
                            do {
                                int promotionID = cursor.getInt(0);
                                String name = cursor.getString(1);

                                promotions.add(new ONXPromotion(promotionID, name, promotionType));
                            } while(cursor.moveToNext());
                        }

                        return promotions;
                    }
                });
    }

    private static ONXPromotion promotionFromCursor(Cursor cursor) {
        ONXPromotion promotion = new ONXPromotion();
        promotion.setPromotionID(cursor.getInt(0));
        promotion.setName(cursor.getString(1));
        promotion.setPromotionType(ONXPromotionType.fromValue(cursor.getInt(2)));
        return promotion;
    }
}
