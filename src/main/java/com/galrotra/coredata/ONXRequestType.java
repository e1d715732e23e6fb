/*
 * Lists every request kind the client can issue, each paired with a fixed integer id, and converts
 * between the two. getId gives a constant's id and fromValue maps an id back, so requests stored
 * or exchanged as plain ints can be turned back into the enum.
 */
package com.galrotra.coredata;

public enum ONXRequestType {
	ONXRequestTypeLogin(0),
	ONXRequestTypeGetUser(1),
	ONXRequestTypeGetBasemaps(2),
	ONXRequestTypeGetBundles(3),
	ONXRequestTypeGetProducts(4),
	ONXRequestTypeCreateAccount(5),
	ONXRequestTypeChangePassword(6),
	ONXRequestTypeResetPassword(7),
	ONXRequestTypeDeviceLogin(8),
	ONXRequestTypeDeviceLogout(9),
	ONXRequestTypeAcquireProduct(10),
	ONXRequestTypeGetAccess(11),
	ONXRequestTypeGetICD(12),
	ONXRequestTypeGetMemberships(13),
	ONXRequestTypeUpdateUser(14),
	ONXRequestTypeGetIconTypes(15),
	ONXRequestTypeGetTutorials(16), 
	ONXRequestTypeGetUserContents(17),
	ONXRequestTypeGetUserContentData(18),
	ONXRequestTypeAcquireMembership(19),
	ONXRequestTypeSendUserContent(20),
	ONXRequestTypeSendUserContentAttachment(21),
	ONXRequestTypeGetICDSecureKey(22),
	ONXRequestTypeSortLists(23),
	ONXRequestTypeGetTags(24),
	ONXRequestTypeGetLayerStatistics(25),
	ONXRequestTypeExtendTrialSubscription(26),
	ONXRequestTypeGetUserTracks(27),
	ONXRequestTypeGetUserTracksData(28);

	/**
	 * The ids run from 0 to 28 in declaration order, so here they happen to equal ordinal(). getId
	 * and fromValue still go through this field and the switch, not through position.
	 */
	private int id;

	ONXRequestType(int id) {
		this.id = id;
	}

	/**
	 * Resolves the id through an explicit switch, so any new constant also needs its own case
	 * here, or no int can ever produce it.
	 */
	public static ONXRequestType fromValue(int id) {
		switch (id) {
		case 0: return ONXRequestTypeLogin;
		case 1: return ONXRequestTypeGetUser;
		case 2: return ONXRequestTypeGetBasemaps;
		case 3: return ONXRequestTypeGetBundles;
		case 4: return ONXRequestTypeGetProducts;
		case 5: return ONXRequestTypeCreateAccount;
		case 6: return ONXRequestTypeChangePassword;
		case 7: return ONXRequestTypeResetPassword;
		case 8: return ONXRequestTypeDeviceLogin;
		case 9: return ONXRequestTypeDeviceLogout;
		case 10: return ONXRequestTypeAcquireProduct;
		case 11: return ONXRequestTypeGetAccess;
		case 12: return ONXRequestTypeGetICD;
		case 13: return ONXRequestTypeGetMemberships;
		case 14: return ONXRequestTypeUpdateUser;
		case 15: return ONXRequestTypeGetIconTypes;
		case 16: return ONXRequestTypeGetTutorials;
		case 17: return ONXRequestTypeGetUserContents;
		case 18: return ONXRequestTypeGetUserContentData;
		case 19: return ONXRequestTypeAcquireMembership;
		case 20: return ONXRequestTypeSendUserContent;
		case 21: return ONXRequestTypeSendUserContentAttachment;
		case 22: return ONXRequestTypeGetICDSecureKey;
		case 23: return ONXRequestTypeSortLists;
		case 24: return ONXRequestTypeGetTags;
		case 25: return ONXRequestTypeGetLayerStatistics;
		case 26: return ONXRequestTypeExtendTrialSubscription;
		case 27: return  ONXRequestTypeGetUserTracks;
		case 28: return  ONXRequestTypeGetUserTracksData;
		// Any id outside 0..28 falls back to login. For example, fromValue(29) and fromValue(-1)
		// both return ONXRequestTypeLogin, just as fromValue(0) does, so callers cannot tell a bad
		// id from a real login request.
		default: return ONXRequestTypeLogin;
		} 
	}

	public int getId() {
		return this.id;
	}
}
