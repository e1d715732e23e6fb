/*
 * Keeps the app's left and right navigation drawers in static fields so any code can open, close,
 * query or lock them without holding a reference. Each operation does nothing, or returns false,
 * while the matching drawer is unset. The state is shared process-wide, so setting a drawer
 * replaces it for every caller. A default listener can be built once and fetched later to attach
 * to a drawer.
 */
package com.galrotra.xgps.utils;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.mikepenz.materialdrawer.Drawer;

public class DrawerManager {
    /**
     * Callback fired by the default listener when the drawer it is attached to finishes closing.
     */
    public interface IDrawerListener {
        void onRightDrawerClosed();
    }
    private static Drawer leftDrawer;
    private static Drawer rightDrawer;
    private static Drawer.OnDrawerListener defaultListener;

    public static void setLeftDrawer(Drawer lDrawer) {
        leftDrawer = lDrawer;
    }

    /**
     * Only builds and stores the listener; it is attached nowhere here. Open and slide events are
     * dropped, and the given listener must be non-null because the close handler calls it without
     * a check.
     */
    public static void setDefaultListener(final IDrawerListener listener) {
        defaultListener = new Drawer.OnDrawerListener() {

            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                listener.onRightDrawerClosed();
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        };
    }

    /**
     * Null until setDefaultListener has run.
     */
    public static Drawer.OnDrawerListener getDefaultListener() {
        return defaultListener;
    }

    public static void setRightDrawer(Drawer rDrawer) {
        // The outgoing right drawer is closed first so it is not left open once it stops being
        // tracked.
        if (rightDrawer != null) {
            rightDrawer.closeDrawer();
        }
        rightDrawer = rDrawer;
    }

    public static void openLeftDrawer() {
        if (leftDrawer != null && !leftDrawer.isDrawerOpen()) {
            leftDrawer.openDrawer();
        }
    }

    public static void closeLeftDrawer() {
        if (leftDrawer != null && leftDrawer.isDrawerOpen()) {
            leftDrawer.closeDrawer();
        }
    }

    public static void closeRightDrawer() {
        if (rightDrawer != null && rightDrawer.isDrawerOpen()) {
            rightDrawer.closeDrawer();
        }
    }

    public static void closeAllDrawers() {
        closeLeftDrawer();
        closeRightDrawer();
    }

    public static boolean isLeftDrawerOpen() {
        return leftDrawer == null ? false : leftDrawer.isDrawerOpen();
    }

    public static boolean isRightDrawerOpen() {
        return rightDrawer == null ? false : rightDrawer.isDrawerOpen();
    }

    /**
     * Unlike openLeftDrawer, no open-state check is made; the call goes straight to the drawer.
     */
    public static void openRightDrawer() {
        if (rightDrawer != null) {
            rightDrawer.openDrawer();
        }
    }

    /**
     * LOCKED_CLOSED keeps the left drawer shut and ignores swipe gestures until enableLeftDrawer
     * unlocks it.
     */
    public static void disableLeftDrawer() {
        if (leftDrawer != null) {
            leftDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    public static void enableLeftDrawer() {
        if (leftDrawer != null) {
            leftDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }
}
