/*
 * AlertDialog subclass with a protected constructor and no added behaviour.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.app.AlertDialog;
import android.content.Context;

public class MarkupSymbolDialog extends AlertDialog{

    protected MarkupSymbolDialog(Context context) {
        super(context);
    }

}
