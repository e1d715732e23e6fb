/*
 * Callbacks for markup changes: element list updates, insertions, the before and after of a
 * revert, and element updates, plus access to a delegate that sets the current view controller's
 * title.
 */
package com.briritia.neotreksgrid.tsmarkups;

public interface TSMarkupDelegate {

    interface TSMarkupsViewControllerDelegate {
        void setTitleForCurrentViewController(String title);
    }

    TSMarkupsViewControllerDelegate markupsViewControllerDelegate();

    void markupElementsUpdated();
    void markupInserted(TSMarkup markup);
    void markupWillRevert(TSMarkup markup);

    void markupDidRevert(TSMarkup markup);
    void markupUpdated(TSMarkup markup);
}
