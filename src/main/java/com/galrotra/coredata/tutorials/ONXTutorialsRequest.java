/*
 * Fetches tutorials from the service and keeps them in the local database. getRequestJson sends
 * the last stored response date for this request type and the platform, wrapped under
 * TutorialsRequest. handleApiResult then parses the TutorialsResponse and passes the tutorials and
 * the tutorial ID list to ONXDBTutorial.updateTutorials. It records the new response date and
 * reports the outcome once through callDelegateCoreDataRequestFinished. A parse failure or a
 * failed database update is reported as an error status and leaves the stored response date
 * unchanged. getAllFromDB and getFromDB read only the local database.
 */
package com.galrotra.coredata.tutorials;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBTutorial;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXTutorialsRequest extends ONXRequest {

	// region Public Methods

	@Override
	public String getApiMethodName() {
		return "GetTutorials";
	}

	@Override
	public ONXRequestType getRequestType() {
		// This request type is also the key under which the last response date is stored and read.
		return ONXRequestType.ONXRequestTypeGetTutorials;
	}

	@Override
	protected String getRequestJson(Context context) {
		// Get UpdateDate from CoreDB for this request type
		Date updateDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(getRequestType());

		// UpdateDate may be null; handleApiResult treats a null stored date as the first sync.
		Map<String, Object> tutorialsRequestData = new HashMap<>();
		tutorialsRequestData.put("UpdateDate", updateDate);
		tutorialsRequestData.put("Platform", "Android");

		// Produces JSON of the form {"TutorialsRequest":{"UpdateDate":...,"Platform":"Android"}};
		// the text form of the date depends on ONXServiceJsonParser.
		Map<String, Map<String, Object>> requestObject = new HashMap<>();
		requestObject.put("TutorialsRequest", tutorialsRequestData);

		// Convert the object into JSON
		Type requestType = new TypeToken<Map<String, Map<String, Object>>>() {}.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject resultData, Date lastResponseUpdateDate, String encryptionKey, Context context) {

		// If TutorialsResponse is absent this is null, and Gson's fromJson then returns null, so
		// the parser-error branch below handles it.
		JsonObject responseJson = resultData.getAsJsonObject("TutorialsResponse");

		// Parse JSON response
		ONXTutorialsResponse tutorialsResponse = ONXServiceJsonParser.getGson().fromJson(responseJson, ONXTutorialsResponse.class);

		if(tutorialsResponse == null) {
			// Something went wrong with parsing. Report error.
			callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing TutorialsResponse.", lastResponseUpdateDate));
		} else {
			// Update CoreDB and call the delegate.
			ONXDBHelper coreDB = ONXDBHelper.getInstance();

			// On failure the stored response date is not advanced, so the next request sends the
			// old UpdateDate again.
			if(!ONXDBTutorial.updateTutorials(tutorialsResponse.tutorials, tutorialsResponse.tutorialIDs, coreDB)) {
				// Something went wrong with updating DB. Report error.
				callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, null, lastResponseUpdateDate));
			} else {

				List<ONXTutorial> result;
				// This check must run before updateResponseDateForRequestType below; moved after
				// it, the check would always find a date and always read from the database.
				if(coreDB.getLastResponseDateForRequestType(getRequestType()) != null) {
					// Data was synced before, get all from DB
					result = ONXDBTutorial.getTutorials(ONXDBHelper.getInstance());
				} else {
					// First sync, use the tutorials from the response
					result = tutorialsResponse.tutorials;
				}

				// Update date in CoreDB
				coreDB.updateResponseDateForRequestType(getRequestType(), lastResponseUpdateDate);

				// Success carries the tutorial list and the response date that was just stored.
				callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, result, null, lastResponseUpdateDate));
			}
		}
	}

	/**
	 * Reads the stored tutorials without contacting the service.
	 */
	public List<ONXTutorial> getAllFromDB(Context context) {
		return ONXDBTutorial.getTutorials(ONXDBHelper.getInstance());
	}

	public ONXTutorial getFromDB(int tutorialID, Context context) {
		return ONXDBTutorial.getTutorialWithTutorialID(tutorialID, ONXDBHelper.getInstance());
	}

	// endregion Public Methods

	private static class ONXTutorialsResponse {
		/**
		 * Gson fills these fields from the capitalized keys; a missing key leaves its field null.
		 */
		@SerializedName("Tutorials")
		public List<ONXTutorial> tutorials;

		@SerializedName("TutorialIDs")
		public List<Integer> tutorialIDs;
	}
}
