/*
 * Turns accelerometer and magnetometer readings into a smoothed compass bearing in whole degrees
 * and pushes each new value to registered BearingListeners. start registers one sensor listener
 * for both sensors, each event stores the latest gravity or geomagnetic vector, and when a
 * rotation matrix can be built the azimuth is filtered and published. The companion hands out one
 * shared instance, and CompassManager is another name for the same class.
 */
package app.gnss

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

import np.com.softwel.nwash_cu.App

typealias CompassManager = LocationSource

class LocationSource {

    private var registered = false;
    /**
     * Last published bearing, from 0 to 359 degrees.
     */
    public var bearing = 0
    /**
     * Share of the previous filtered vector kept on each event, so each reading moves 30% of the
     * way toward the new azimuth's sine and cosine.
     */
    val smoothing = 0.7;
    /**
     * Filtered cosine and sine of the azimuth, kept between events. Both start at 0, so the first
     * bearing comes from the first reading alone.
     */
    public var northPosition = 0.0;
    public var eastPosition = 0.0
    private val accelerometer: Sensor?
    private val magnetometer: Sensor?
    private val sensorManager: SensorManager?
    private var gravity: FloatArray? = FloatArray(3)
    private var geomagnetic: FloatArray? = FloatArray(3)
    private val listeners = ArrayList<BearingListener>();

    /**
     * An exception in one listener is printed and does not stop the rest from being notified.
     */
    fun notifyBearingChanged(bearing: Int) {

        for(listener in listeners){
            try {
                listener.onBearingChanged(bearing)
            }catch (ex: Exception){
                ex.printStackTrace()
            }
        }

    }

    fun stop() {

        try{
            sensorManager?.unregisterListener(sensorListener, accelerometer);
            sensorManager?.unregisterListener(sensorListener, magnetometer);
            registered = false;
        }catch (ex: Exception){
        }

    }

    fun start() {

            // stop clears the flag when unregistering succeeds, so start re-registers both sensors
            // rather than stacking a second registration.
            stop();
            if(registered) return;
        try{
            sensorManager?.registerListener(
                sensorListener,  accelerometer, SensorManager.SENSOR_DELAY_NORMAL
            )
            sensorManager?.registerListener(
                sensorListener, magnetometer, SensorManager.SENSOR_DELAY_NORMAL
            )
            registered = true;
        }catch (ex: Exception){
        }

    }

    fun addBearingListener(listener: BearingListener){
        listeners.add(listener);
    }

    fun removeBearingListener(listener: BearingListener){
        listeners.remove(listener);
    }

    @SuppressLint("ServiceCast")
    constructor(){
        val context: Context = App.Companion.getContext();
        // Without a sensor service, sensorManager stays null and every sensor call does nothing.
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager?
        accelerometer = sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    }

    private val sensorListener: SensorEventListener =
        object: SensorEventListener{
            override fun onSensorChanged(event: SensorEvent?) {
                if(event == null){
                    return;
                }

                if(event.sensor.type == Sensor.TYPE_ACCELEROMETER){
                    gravity = event.values;
                }

                if(event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD){
                    geomagnetic = event.values;
                }

                if(gravity != null && geomagnetic != null){

                    val rotationMatrix = FloatArray(9);
                    val rot = FloatArray(9);

                    // getRotationMatrix returns false when no orientation can be derived, and then
                    // nothing is updated or published.
                    if(SensorManager.getRotationMatrix(rotationMatrix, rot, gravity, geomagnetic)){
                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(rotationMatrix, orientation);
                        val rads = orientation[0];
                        // Low-pass filter the azimuth as a unit vector to avoid wrap-around jumps
                        eastPosition = ((1 - smoothing) * Math.sin(rads.toDouble())) + (smoothing * eastPosition);
                        northPosition = ((1 - smoothing) * Math.cos(rads.toDouble())) + (smoothing * northPosition);
                        // Adding 360 before the modulo maps atan2's range of -180 to 180 onto 0 to
                        // 359. For example, azimuth -π/2 from the zero state gives east -0.3 and
                        // north 0, so atan2 gives -90 and the bearing is 270.
                        bearing = ((360 + Math.toDegrees(Math.atan2(eastPosition, northPosition))).toInt()) % 360;
                        registered = true;
                        notifyBearingChanged(bearing);
                    }

                }

            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {

            }
        }

    interface BearingListener{
        fun onBearingChanged(bearing: Int)
    }

    companion object {
        private var instance: LocationSource? = null

        /**
         * One compass for the whole app, created on first use.
         */
        fun getInstance(): LocationSource {
            return instance ?: LocationSource().also { instance = it }
        }
    }

}
