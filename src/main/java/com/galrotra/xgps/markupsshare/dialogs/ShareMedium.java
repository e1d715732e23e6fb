/*
 * Lists the share destinations, each tied to a fixed integer id from 0 to 6 that fromValue turns
 * back into the constant.
 */
package com.galrotra.xgps.markupsshare.dialogs;

/*
 * Enumeration for the share mediums
 */
public enum ShareMedium {
  Message(0),
  Mail(1),
  Twitter(2),
  Facebook(3),
  Flickr(4),
  YouTube(5),
  Vimeo(6);

  private final int id;

  ShareMedium(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  /**
   * Returns null for any value outside 0 to 6, e.g. 7 or -1; in range, the result's getId equals
   * the value.
   */
  public static ShareMedium fromValue(int value) {
    ShareMedium result = null;

    switch (value) {
      case 0:
        result = ShareMedium.Message;
        break;

      case 1:
        result = ShareMedium.Mail;
        break;

      case 2:
        result = ShareMedium.Twitter;
        break;

      case 3:
        result = ShareMedium.Facebook;
        break;

      case 4:
        result = ShareMedium.Flickr;
        break;

      case 5:
        result = ShareMedium.YouTube;
        break;

      case 6:
        result = ShareMedium.Vimeo;
        break;
    }

    return result;
  }
}
