/*
 * Reports a dialog's outcome: either a confirmed value of type T or a cancellation.
 */
package com.briritia.neotreksgrid.tsmarkups;

public interface TSDialogCallBack<T> {
	void onCancel();
	void onOk(T obj);
}
