/*
 * Holds the string keys for deep-link layer, page, URL and purchase values.
 */
package com.galrotra.xgps.deeplink;

public class DeepLinkKeys  {
    public static final String LAYER_KEY = "k_layers_identifier";
    public static final String PAGE_KEY = "k_page_identifier";
    public static final String URL_KEY = "k_url_identifier";
    public static final String PURCHASE_KEY = "k_purchase_identifier";

}
