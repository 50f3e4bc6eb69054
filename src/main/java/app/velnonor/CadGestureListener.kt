/*
 * Turns touch gestures into view changes on a ViewControl. Taps and long presses are passed on as
 * points, double taps zoom in, pinches zoom about their focus, drags pan the transform, and flings
 * keep panning at decaying speed. The scale callbacks set isScaling on the ViewControl, and
 * onScroll reads it so that a pinch does not also pan.
 */
package app.velnonor

import android.app.Activity
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import geo.Vec2
import np.com.softwel.nwash_cu.cad.ViewControl
import java.util.Timer
import java.util.TimerTask

class CadGestureListener(var vc: ViewControl):
    GestureDetector.OnGestureListener,
    ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnDoubleTapListener {


    override fun onDoubleTap(e: MotionEvent): Boolean {
        vc.zoomInAt(e.x.toDouble(), e.y.toDouble())
        return false
    }

    override fun onDoubleTapEvent(event: MotionEvent): Boolean {
        return false
    }

    override fun onFling(p0: MotionEvent?, p1: MotionEvent, velx: Float, vely: Float): Boolean {
        var velocity = Vec2(velx, vely)
        // The timer ticks every millisecond on its own thread, but each tick posts its work to the
        // UI thread; the timer is cancelled from there once speed falls below 1.
        val timer = Timer()  //At this line a new Thread will be created
        timer.schedule(object : TimerTask() {
            override fun run() {
                (vc.getContext() as Activity).runOnUiThread {
                    if(velocity.length() < 1)
                        timer.cancel()
                    else {
                        // Velocity is in pixels per second, so dividing by 1000 gives the step for
                        // one 1 ms tick; a 2000 px/s fling moves 2 px first and, shrinking by 0.99
                        // per tick, drops below 1 after about 757 ticks.
                        val offset = velocity.div(1000.0)
                        velocity = velocity.multiply(0.99)
                        vc.transform = AffineTransform.translate(offset.getDoubleX(), offset.getDoubleY()).concat(vc.transform)
                        vc.invalidate()
                    }
                }
            }
        }, 0, 1)
        return true
    }

    override fun onDown(p0: MotionEvent): Boolean {
        return false
    }

    override fun onLongPress(e: MotionEvent) {
        val point = Vec2(e.x, e.y)
        vc.onLongPress(point)
    }

    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val point = Vec2(detector.focusX.toDouble(), detector.focusY.toDouble())
        vc.zoomAtPoint(point, detector.scaleFactor.toDouble())
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        vc.isScaling = true
        return true
    }
    override fun onScaleEnd(detector: ScaleGestureDetector) {
        vc.isScaling = false
    }

    /**
     * dx and dy are the distance since the previous scroll event, so translating by their negation
     * makes the content follow the finger.
     */
    override fun onScroll(motionEvent: MotionEvent?, motionEvent2: MotionEvent, dx: Float, dy: Float): Boolean {
        if (!vc.isScaling) {
            vc.transform = AffineTransform.translate(-dx.toDouble(), -dy.toDouble()).concat(vc.transform)
        } else {
            vc.isScaling = true
        }
        vc.invalidate()
        return true
    }


    override fun onShowPress(p0: MotionEvent) {
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        val point = Vec2(e.x, e.y)
        return vc.onSingleTap(point)
    }

    override fun onSingleTapUp(p0: MotionEvent): Boolean {
        return false
    }
}
