/*
 * Callbacks the markup menu uses to show image and icon dialogs, switch menus by sketch type,
 * reload, refresh content and get the user id.
 */
package com.briritia.neotreksgrid.tsmarkups;

public interface MarkupMenuDelegate {
    public void showImageDialog(String path);

    public void showMenuBySketchType(TSMarkupElementType type);

    public void Reload();

    public void showIconDialog(String markupLibraryPath, TSDialogCallBack<TSSymbolDialogCallBack> callBack);

    public void rootMenu();
    public void updateContentAdapter();
    int getUserId();
}
