package com.galrotra.coredata.tracks;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.Symbol;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.briritia.utils.Log;

public class TrackGraphic extends Graphic  {

	/**
	 * Every TrackGraphic reports spatial reference 3857, whatever its geometry says.
	 */
	private static final SpatialReference SR_WKID_3857 = SpatialReference.create(3857);

	public TrackGraphic(Geometry geom, Symbol symbol) {
		super(geom, symbol);
	}

	@Override
	public SpatialReference getSpatialReference() {
		return SR_WKID_3857;
	}

	/**
	 * Never returns null. On any failure it logs the error and returns an empty string.
	 */
	public static String toJson(Graphic graphic) {
		String jsonString = "";

		try {
			// create our graphic
			TrackGraphic trackGraphic = new TrackGraphic(graphic.getGeometry(), graphic.getSymbol());

			JsonParser parser = new JsonParser();

			// use the parser to turn our strings into objects
			JsonObject tgJson = (JsonObject) parser.parse(Graphic.toJson(trackGraphic));

			// parse the symbol's json
			JsonElement sJson = parser.parse(graphic.getSymbol().toJson());

			// tack the symbol JSON onto our TrackGraphic
			tgJson.add("symbol", sJson);

			jsonString = tgJson.toString();
		} catch(Exception ex) {
			Log.e("TrackGraphic", ex.getMessage());
		}

		// return TrackGraphic as a JSON string
		return jsonString;
	}
}
