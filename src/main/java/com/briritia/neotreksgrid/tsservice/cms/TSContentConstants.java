/*
 * Enumerations with fixed numeric ids for user content types and user content import statuses.
 * TSUserContentType maps between constants and ids in both directions; TSUserContentStatus maps
 * its id to a display label.
 */
package com.briritia.neotreksgrid.tsservice.cms;

public class TSContentConstants {

	/**
	 * User content types
	 *
	 */
	public static enum TSUserContentType {

		TSUserContentAny(-1),           // Any type
		TSUserContentMarkup(1),			// Additional markup layer
		TSUserContentLayer(2),			// Contributed layer
		TSUserContentMarkupExport(3),	// Exported markup layer
		TSUserContentMainMarkup(4),     // Main markup layer
        TSUserContentTrack(5);          // A stored track

		private int id;

		TSUserContentType(int i) {
			this.id = i;
		}

		public int GetId() {
			return this.id;
		}

		/**
		 * Ids other than -1 to 5 match no case and return null, so 0 or 6 yields null and callers
		 * must check for it.
		 */
		public static TSUserContentType fromInt(int value) {
			TSUserContentType result = null;
			switch (value) {
				case - 1:
					result = TSUserContentAny;
					break;
				case 1:
					result = TSUserContentMarkup;
					break;
				case 2:
					result = TSUserContentLayer;
					break;
				case 3:
					result = TSUserContentMarkupExport;
					break;
				case 4:
					result = TSUserContentMainMarkup;
					break;
				case 5:
					result = TSUserContentTrack;
					break;
				default:
					break;
			}

			return result;
		}
	}

	/**
	 * User content status
	 *
	 */
	public static enum TSUserContentStatus {

		TSUSerContentStatusImported(1),
		TSUSerContentStatusNotImported(2),
		TSUSerContentStatusImporting(3),
		TSUSerContentStatusFailed(4);

		private int id;

		TSUserContentStatus(int i) {
			this.id = i;
		}

		/**
		 * Each of the four ids has a label, so every constant returns a non-null name.
		 */
		public String getName() {
			String name = null;
			switch (this.id) {
				case 1:
					name = "Imported";
					break;
				case 2:
					name = "Not imported";
					break;
				case 3:
					name = "Importing";
					break;
				case 4:
					name = "Failed";
					break;
			}

			return name;
		}

	}
}
