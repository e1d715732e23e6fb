// Stands in for the ArcGIS Runtime SDK for Android: the map's gestures, which pan and zoom it.
package com.esri.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.esri.core.geometry.Point;

/**
 * Turns the map view's touch events into map gestures: a GestureDetector reports confirmed single
 * taps, double taps, long presses and flings, while onTouch keeps its own drag and two-finger
 * pinch state (the down event, the last finger position, the start and last spans, the pinch start
 * time) across each event sequence. Drags, double taps and pinches move the map through
 * MapView.setPosition and report to the view's pan, zoom and pinch listeners. Once a second finger
 * goes down, pinched holds back drags, long presses and flings until the next ACTION_DOWN.
 */
public class MapOnTouchListener implements View.OnTouchListener {

    private final MapView map;
    private final GestureDetector detector;
    private final int slop;
    private MotionEvent down;
    private float lastX;
    private float lastY;
    private boolean dragging;
    /** Set by a second finger; no drag follows until all fingers are up. */
    private boolean pinched;
    private double startSpan;
    private double lastSpan;
    private long pinchStart;

    public MapOnTouchListener(Context context, MapView view) {
        this.map = view;
        this.slop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onSingleTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                return MapOnTouchListener.this.onDoubleTap(e);
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!pinched) {
                    MapOnTouchListener.this.onLongPress(e);
                }
            }

            @Override
            public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
                return !pinched && MapOnTouchListener.this.onFling(from, to, velocityX, velocityY);
            }
        });
    }

    /** Tells taps, long presses, drags, flings and two-finger pinches apart and calls their methods. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down = MotionEvent.obtain(event);
                lastX = event.getX();
                lastY = event.getY();
                dragging = false;
                pinched = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinched = true;
                    dragging = false;
                    startSpan = span(event);
                    lastSpan = startSpan;
                    pinchStart = event.getEventTime();
                    onPinchPointersDown(event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (pinched) {
                    if (event.getPointerCount() >= 2) {
                        onPinchPointersMove(event);
                    }
                } else if (down != null && (dragging || Math.hypot(event.getX() - down.getX(), event.getY() - down.getY()) > slop)) {
                    dragging = true;
                    onDragPointerMove(down, event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pinched && event.getPointerCount() == 2) {
                    onPinchPointersUp(event);
                    if (event.getEventTime() - pinchStart < ViewConfiguration.getTapTimeout()
                            && Math.abs(lastSpan - startSpan) < slop) {
                        onMultiPointersSingleTap(event);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging && down != null) {
                    onDragPointerUp(down, event);
                }
                dragging = false;
                break;
            default:
                break;
        }
        return true;
    }

    /** A tap not followed by a second one; nothing to do on the map itself. */
    public boolean onSingleTap(MotionEvent point) {
        return false;
    }

    /** Zooms in by 2 keeping the tapped point in place. */
    public boolean onDoubleTap(MotionEvent point) {
        zoom(point.getX(), point.getY(), 2);
        return true;
    }

    /** Reports the press to the map's OnLongPressListener. */
    public void onLongPress(MotionEvent point) {
        if (map.longPressListener != null) {
            map.longPressListener.onLongPress(point.getX(), point.getY());
        }
    }

    /** Pans the map with the finger; reports to the OnPanListener from the drag's start. */
    public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
        if (map.panListener != null) {
            map.panListener.prePointerMove(from.getX(), from.getY(), to.getX(), to.getY());
        }
        Point center = map.toMapPoint(map.getWidth() / 2f - (to.getX() - lastX), map.getHeight() / 2f - (to.getY() - lastY));
        if (center != null) {
            map.setPosition(center.getX(), center.getY(), map.getResolution());
        }
        lastX = to.getX();
        lastY = to.getY();
        if (map.panListener != null) {
            map.panListener.postPointerMove(from.getX(), from.getY(), to.getX(), to.getY());
        }
        return true;
    }

    public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
        if (map.panListener != null) {
            map.panListener.prePointerUp(from.getX(), from.getY(), to.getX(), to.getY());
            map.panListener.postPointerUp(from.getX(), from.getY(), to.getX(), to.getY());
        }
        return true;
    }

    /** The drag has already moved the map; a fling adds no glide. */
    public boolean onFling(MotionEvent from, MotionEvent to, float velocityX, float velocityY) {
        return true;
    }

    /** A two-finger tap zooms out by 2 around the centre. */
    public void onMultiPointersSingleTap(MotionEvent event) {
        zoom(map.getWidth() / 2f, map.getHeight() / 2f, 0.5);
    }

    public boolean onPinchPointersDown(MotionEvent event) {
        pinch(event, 1, 0);
        if (map.zoomListener != null) {
            map.zoomListener.preAction(midX(event), midY(event), 1);
        }
        return true;
    }

    /** Zooms by the change of the fingers' distance, keeping the point between them in place. */
    public boolean onPinchPointersMove(MotionEvent event) {
        double span = span(event);
        double factor = lastSpan > 0 && span > 0 ? span / lastSpan : 1;
        pinch(event, factor, 1);
        Point mid = map.toMapPoint(midX(event), midY(event));
        if (mid != null && factor != 1) {
            map.setPosition(mid.getX() + (map.getCenter().getX() - mid.getX()) / factor,
                    mid.getY() + (map.getCenter().getY() - mid.getY()) / factor, map.getResolution() / factor);
        }
        lastSpan = span;
        pinch(event, factor, 2);
        return true;
    }

    public boolean onPinchPointersUp(MotionEvent event) {
        double factor = startSpan > 0 ? lastSpan / startSpan : 1;
        pinch(event, factor, 3);
        if (map.zoomListener != null) {
            map.zoomListener.postAction(midX(event), midY(event), factor);
        }
        return true;
    }

    private void zoom(float x, float y, double factor) {
        Point pivot = map.toMapPoint(x, y);
        if (pivot == null) {
            return;
        }
        if (map.zoomListener != null) {
            map.zoomListener.preAction(x, y, factor);
        }
        map.setPosition(pivot.getX() + (map.getCenter().getX() - pivot.getX()) / factor,
                pivot.getY() + (map.getCenter().getY() - pivot.getY()) / factor, map.getResolution() / factor);
        if (map.zoomListener != null) {
            map.zoomListener.postAction(x, y, factor);
        }
    }

    /** Phase 0 down, 1 before a move, 2 after it, 3 up (pre and post at once). */
    private void pinch(MotionEvent e, double factor, int phase) {
        if (map.pinchListener == null || e.getPointerCount() < 2) {
            return;
        }
        float x1 = e.getX(0), y1 = e.getY(0), x2 = e.getX(1), y2 = e.getY(1);
        switch (phase) {
            case 0:
                map.pinchListener.prePointersDown(x1, y1, x2, y2, factor);
                map.pinchListener.postPointersDown(x1, y1, x2, y2, factor);
                break;
            case 1:
                map.pinchListener.prePointersMove(x1, y1, x2, y2, factor);
                break;
            case 2:
                map.pinchListener.postPointersMove(x1, y1, x2, y2, factor);
                break;
            default:
                map.pinchListener.prePointersUp(x1, y1, x2, y2, factor);
                map.pinchListener.postPointersUp(x1, y1, x2, y2, factor);
                break;
        }
    }

    private static double span(MotionEvent e) {
        return e.getPointerCount() < 2 ? 0 : Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
    }

    private static float midX(MotionEvent e) {
        return e.getPointerCount() < 2 ? e.getX() : (e.getX(0) + e.getX(1)) / 2;
    }

    private static float midY(MotionEvent e) {
        return e.getPointerCount() < 2 ? e.getY() : (e.getY(0) + e.getY(1)) / 2;
    }
}
