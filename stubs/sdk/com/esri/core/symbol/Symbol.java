// Stands in for the ArcGIS Runtime SDK for Android: how a graphic is drawn, with its ArcGIS JSON form.
package com.esri.core.symbol;

import java.io.Serializable;

public interface Symbol extends Serializable {

    /** The symbol in ArcGIS REST JSON (esriSLS, esriSFS, esriSMS, esriPMS, esriTS). */
    String toJson() throws Exception;
}
