/*
 * Receives a loaded markup. isCanceled is volatile, so the loading thread sees a cancel set on
 * another thread.
 */
package com.briritia.neotreksgrid.tsmarkups;

public abstract class TSMarkupLoadDelegate {
    public volatile boolean isCanceled;

    public abstract void MarkupLoaded(ITSMarkup markup);
}
