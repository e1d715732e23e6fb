/*
 * Abstract contract for a markup: its content id, sync details, selection, owning user, delegates
 * and list of elements, with save, delete and revert left to subclasses. A single concrete static
 * helper reads a markup's Selected flag straight from the main database by content id, without
 * loading the markup.
 */
package com.briritia.neotreksgrid.tsmarkups;

import android.database.Cursor;

import com.briritia.neotreksgrid.db.DatabaseHelper;

import java.util.Date;
import java.util.List;

public abstract class ITSMarkup {

    public abstract int getContentId();
    public abstract void setContentId(int contentId);
    public abstract String getLastSyncGuid();
    public abstract int getLastSyncStatus();
    public abstract String getName();
    public abstract void setName(String name);
    public abstract boolean isSelected();
    public abstract void setSelected(boolean isSelected);
    public abstract Date getLastSync();
    public abstract int getDbID();
    public abstract Date getLastUpdate();
    public abstract String getLastSyncResult();
    public abstract int getUserID();
    public abstract void setUserId(int id);
    public abstract TSMarkupDelegate getMarkupDelegate();
    public abstract void setMarkupDelegate(TSMarkupDelegate markupDelegate);
    public abstract void setMarkupElementDelegate(TSMarkupDelegate markupElementDelegate);
    public abstract void save(boolean revertPreviousSync, Date syncDate);
    public abstract void delete(TSMarkupsViewDelegate markupsViewDelegate);
    public abstract TSMarkupDelegate getMarkupElementDelegate();
    public abstract void save() ;
    public abstract void addMarkupElement(TSMarkupElement markupElement) ;
    public abstract void revertAllChanges();
    public abstract void updateContentId(int contentId, Date newCreatedDate);
    public abstract List<TSMarkupElement> getElements();
    public abstract void setElements(List<TSMarkupElement> elements);

    /**
     * Returns true only when a Markups row with this ContentId exists and its Selected column
     * equals 1; no row, or any other value, gives false.
     */
    public static boolean isMarkupSelected(int id)
    {
        // The id is passed as a bound query parameter in its decimal string form.
        boolean selected = DatabaseHelper.getMainDatabaseHelper().getCursor("select Selected from Markups where ContentId = ?", new String[]{Integer.toString(id)}, new DatabaseHelper.CursorFill<Boolean>() {
            @Override
            public Boolean FillByCursor(Cursor cur) {
                // moveToFirst is checked first so an empty result gives false instead of reading a
                // missing row; with several matching rows only the first counts.
                return (cur.moveToFirst() && cur.getInt(0) == 1);
            }
        });

        return selected;

    }
}
