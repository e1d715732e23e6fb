/*
 * Fetches the product catalogue with the GetProducts call and syncs it into the local database.
 * getRequestJson sends the date of the last recorded GetProducts response as UpdateDate.
 * handleApiResult parses the ProductResponse, passes the products and IDs to
 * ONXDBProduct.updateProducts, picks which list to return, records the new response date and
 * reports to the delegate. getAllFromDB and getFromDB read the stored products without a network
 * call.
 */
package com.galrotra.coredata.products;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.galrotra.coredata.ONXRequestType;
import com.galrotra.coredata.ONXResponseStatus;
import com.galrotra.coredata.ONXServiceJsonParser;
import com.galrotra.coredata.db.ONXDBHelper;
import com.galrotra.coredata.db.ONXDBProduct;
import com.galrotra.coredata.objects.ONXRequest;
import com.galrotra.coredata.objects.ONXResponse;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ONXProductsRequest extends ONXRequest {

	@Override
	public String getApiMethodName() {
		return "GetProducts";
    }

	@Override
	public ONXRequestType getRequestType() {
		return ONXRequestType.ONXRequestTypeGetProducts;
	}

	@Override
	protected String getRequestJson(Context context) {
		// Null on the first run, before any response date has been stored for this request type.
		Date lastUpdateDate = ONXDBHelper.getInstance().getLastResponseDateForRequestType(getRequestType());

		Map<String, Object> requestCommonData = new HashMap<>();
		requestCommonData.put("UpdateDate", lastUpdateDate);

		Map<String, Map<String, Object>> requestObject = new HashMap<>();
		requestObject.put("ProductsRequest", requestCommonData);

		Type requestType = new TypeToken<Map<String, Map<String, Object>>>() {
        }.getType();
		return ONXServiceJsonParser.Parse(requestObject, requestType);
	}

	@Override
	public void handleApiResult(JsonObject jsonResult, Date lastResponseUpdateDate, String accessToken, Context context) {

		//Parse JSON string
		JsonObject productsResponseJSON = jsonResult.getAsJsonObject("ProductResponse");
        // Gson returns null when ProductResponse is missing, and the check below reports that as a
        // parser error.
        ONXProductsResponse productsResponse = ONXServiceJsonParser.getGson().fromJson(productsResponseJSON, ONXProductsResponse.class);

        if (productsResponse == null) {
			callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusParserError, null, "Error parsing ProductsResponse.", lastResponseUpdateDate));
			return;
		}

		ONXDBHelper coreDB = ONXDBHelper.getInstance();

		//Update Products
		if (!ONXDBProduct.updateProducts(productsResponse.products, productsResponse.productIDs, coreDB)) {
			// On failure this returns before the response date is recorded, so the next request
			// sends the old UpdateDate again.
			callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusInternalError, null, null, lastResponseUpdateDate));
			return;
		}

		List<ONXProduct> result;

		//Check if this was an already updated DB
		Date lastEnumUpdateResponseDate = coreDB.getLastResponseDateForRequestType(getRequestType());
		if (lastEnumUpdateResponseDate != null) {
			//We have an already updated DB, so lets get the Products from it for the response
			result = ONXDBProduct.getProducts(ONXDBHelper.getInstance());
		} else {
			//We had no preexisting Products in the DB, so use the products from the response
			result = productsResponse.products;
		}

		// Stored only after both the parse and the database update have succeeded.
		coreDB.updateResponseDateForRequestType(getRequestType(), lastResponseUpdateDate);

		callDelegateCoreDataRequestFinished(this, new ONXResponse(ONXResponseStatus.ONXResponseStatusSuccess, result, null, lastResponseUpdateDate));
	}

	public List<ONXProduct> getAllFromDB(Context context) {
		return ONXDBProduct.getProducts(ONXDBHelper.getInstance());
	}

	public ONXProduct getFromDB(int productID, Context context) {
		return ONXDBProduct.getProductWithProductID(productID, ONXDBHelper.getInstance());
	}

	/**
	 * Gson target for the ProductResponse object. Both lists go unchanged to updateProducts and
	 * are null if the JSON lacks them.
	 */
	private static class ONXProductsResponse {

		@SerializedName("Products")
		public List<ONXProduct> products;

		@SerializedName("ProductIDs")
		public List<Integer> productIDs;
	}
}
