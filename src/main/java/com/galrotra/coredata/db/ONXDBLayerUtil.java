/*
 * Converts lists of tag DTOs to and from JSON text for a database column, using a single Gson
 * instance built once.
 */
package com.galrotra.coredata.db;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.layer.ONXTagsDto;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ONXDBLayerUtil {

	private static Gson gson;
	private static Type listType;

	static {
		GsonBuilder gsonBuilder = new GsonBuilder();

		gson = gsonBuilder.create();
		// The TypeToken keeps the generic element type, so fromJson yields ONXTagsDto objects
		// rather than untyped maps.
		listType = new TypeToken<ArrayList<ONXTagsDto>>() {
		}.getType();
	}

	public static String convertTagsToDBString(List<ONXTagsDto> tagDtos) {
		return gson.toJson(tagDtos);
	}

	public static List<ONXTagsDto> getTagsFromDBString(String dbString) {
		return gson.fromJson(dbString, listType);
	}
}
