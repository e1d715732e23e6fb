/*
 * Tracks which of three GPS button modes is active, in one shared controller, and works out the
 * mode that follows the current one in the cycle Off, MyLocation, Compass, Off. Computing the next
 * mode and storing it are separate steps: toggleGPSState only returns the next mode, and the
 * stored mode changes only through setCurrentState.
 */
package com.galrotra.xgps.utils;

import android.content.Context;

public class GPSButtonController {

    private static GPSButtonController instance;

    private Context context;
    private GPSButtonState currentState;

    /**
     * Only the first call's context is kept; later arguments are ignored.
     */
    public static GPSButtonController getInstance(Context context) {
        if (instance == null) {
            instance = new GPSButtonController(context);
        }

        return instance;
    }

    private GPSButtonController(Context context) {
        this.context = context;
        currentState = GPSButtonState.Off;
    }

    /**
     * Example: from MyLocation this returns Compass, while getCurrentState still reports
     * MyLocation.
     */
    public GPSButtonState toggleGPSState() {
        GPSButtonState newState;

        switch (currentState) {
            case Off:
                newState = GPSButtonState.MyLocation;
                break;
            case MyLocation:
                newState = GPSButtonState.Compass;
                break;
            case Compass:
                newState = GPSButtonState.Off;
                break;
            default:
                newState = currentState;
                break;
        }

        return newState;
    }

    public GPSButtonState getCurrentState() {
        return currentState;
    }

    public void setCurrentState(GPSButtonState state) {
        this.currentState = state;
    }

    public enum GPSButtonState {
        Off(0),
        MyLocation(1),
        Compass(2);

        private final int id;

        GPSButtonState(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Any id outside 0 to 2, such as -1 or 7, maps to Off.
         */
        public static GPSButtonState fromValue(int id) {
            GPSButtonState state;

            switch (id) {
                case 0:
                    state = GPSButtonState.Off;
                    break;
                case 1:
                    state = GPSButtonState.MyLocation;
                    break;
                case 2:
                    state = GPSButtonState.Compass;
                    break;
                default:
                    state = GPSButtonState.Off;
                    break;
            }

            return state;
        }
    }
}
