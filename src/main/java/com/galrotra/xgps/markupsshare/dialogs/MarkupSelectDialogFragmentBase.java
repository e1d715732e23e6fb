package com.galrotra.xgps.markupsshare.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.briritia.neotreksgrid.tsmarkups.MarkupSelectDialogItem;

/**
 * Shared selection logic for the markup choice dialogs.
 */
public abstract class MarkupSelectDialogFragmentBase extends DialogFragment {

  protected static final String SELECTED_VALUE_KEY = "SelectedValue";
  protected static final String SELECTED_POSITION = "SelectedPosition";
  protected static final int INVALID_SELECTION_POSITION = -1;


  protected MarkupElementSelectArrayAdapter itemsAdapter;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  /**
   * On a fresh start, the arguments must hold SELECTED_VALUE_KEY. A missing key reads as 0 and
   * matches an item whose value is 0. Returns -1 when no item matches. After recreation, returns -1
   * if no position was saved.
   */
  protected int getSelectedPosition(Bundle savedInstanceState, MarkupSelectDialogItem[] items) {
    if( savedInstanceState == null) {
      int selectedColor = getArguments().getInt(SELECTED_VALUE_KEY);
      for(int idx=0; idx<items.length ;idx++) {
        final MarkupSelectDialogItem colorItem = items[idx];
        if( colorItem.getValue() == selectedColor) {
          return idx;
        }
      }
      return INVALID_SELECTION_POSITION;
    }

    return savedInstanceState.getInt(SELECTED_POSITION, INVALID_SELECTION_POSITION);

  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Only a valid position is saved.
    if( itemsAdapter != null && itemsAdapter.getSelection() >=0 ) {
      savedInstanceState.putInt(SELECTED_POSITION, itemsAdapter.getSelection());
    }
  }
}
