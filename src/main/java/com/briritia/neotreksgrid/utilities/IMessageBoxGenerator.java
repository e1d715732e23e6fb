/*
 * Declares three overloads for showing a message dialog: one with a title, message and icon; one
 * that adds positive and negative buttons with their click listeners; and one that adds a tag
 * string as well. Icon and button-text arguments are boxed Integer values.
 */
package com.briritia.neotreksgrid.utilities;

import android.content.DialogInterface;

public interface IMessageBoxGenerator {

    public void displayMessageDialog( String title, String message , Integer iconRes );
    public void displayMessageDialog( String title, String message, Integer iconRes,
                                      Integer positiveButtonText, DialogInterface.OnClickListener onOKClickListener,
                                      Integer negativeButtonText, DialogInterface.OnClickListener onNoClickListener );
    public void displayMessageDialog( String title, String message, Integer iconRes,
                                      Integer positiveButtonText, DialogInterface.OnClickListener onOKClickListener,
                                      Integer negativeButtonText, DialogInterface.OnClickListener onNoClickListener, String tag );

}
