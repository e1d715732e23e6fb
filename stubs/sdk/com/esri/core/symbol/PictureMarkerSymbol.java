// Stands in for the ArcGIS Runtime SDK for Android: an image drawn at a point (esriPMS).
package com.esri.core.symbol;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class PictureMarkerSymbol extends MarkerSymbol {

    private static final long serialVersionUID = 1L;

    /** The image as PNG: what the JSON carries; the drawable is made from it when needed. */
    private byte[] imageData;
    private transient Drawable drawable;

    public PictureMarkerSymbol() {
    }

    /** Sized by the drawable's own width and height, in pixels. */
    public PictureMarkerSymbol(Context context, Drawable drawable) {
        this.drawable = drawable;
        setSize(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    PictureMarkerSymbol(byte[] imageData) {
        this.imageData = imageData;
    }

    /** The image; after fromJson a BitmapDrawable decoded from the imageData. */
    public Drawable getDrawable() {
        if (drawable == null && imageData != null) {
            Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            drawable = bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
        }
        return drawable;
    }

    @Override
    Map<String, Object> json() {
        if (imageData == null && drawable != null) {
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) getWidth()), Math.max(1, (int) getHeight()),
                    Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            drawable.draw(new Canvas(bitmap));
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            imageData = png.toByteArray();
        }
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("type", "esriPMS");
        if (imageData != null) {
            json.put("imageData", Base64.getEncoder().encodeToString(imageData));
            json.put("contentType", "image/png");
        }
        json.put("width", getWidth());
        json.put("height", getHeight());
        return json;
    }
}
