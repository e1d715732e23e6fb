/*
 * Shows a text entry dialog with a title and template text and reports the result through a
 * callback.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.content.Context;

public interface ITSSketchTextDialogDelegate {
    void showDialog(Context context, String title, String templateText, TSDialogCallBack<TSTextDialogCallback> callBack);
}
