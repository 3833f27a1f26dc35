/*
 * Runs as a foreground service that turns step-counter readings into a live step count shown in
 * its own ongoing notification. onCreate creates the channel and goes foreground with "0 steps"
 * before it looks up the sensor, then either registers itself as the sensor listener or stops
 * itself when the device has no step counter. Each sensor event replaces that same notification,
 * and onDestroy removes the listener. Callers start it through the companion start method.
 */
package com.pelletix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.IBinder

/** Foreground service that counts steps with the device's step counter and shows them in its notification. */
class StepService : Service(), SensorEventListener {

    /**
     * Assigned in onCreate before the step-counter lookup, so it is already set when onDestroy
     * unregisters.
     */
    private lateinit var sensors: SensorManager
    private lateinit var notifications: NotificationManager
    // The step counter counts since boot: its first reading is the base.
    private var base = -1f

    override fun onCreate() {
        super.onCreate()
        notifications = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notifications.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW))
        // A service launched with startForegroundService must call startForeground promptly, so
        // this happens before the sensor work.
        startForeground(NOTIFICATION_ID, notification(0))
        sensors = getSystemService(SENSOR_SERVICE) as SensorManager
        val counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // With no step counter there is nothing to listen to, so the service stops at once.
        if (counter == null) stopSelf()
        else sensors.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // Readings are never negative, so -1 marks "no base yet". The first event becomes the
        // base: readings 1000 then 1042 show 0 and then 42. onCreate runs only once per instance,
        // so later start commands keep the same base.
        if (base < 0) base = event.values[0]
        // Reusing NOTIFICATION_ID updates the foreground notification rather than adding a new
        // one.
        notifications.notify(NOTIFICATION_ID, notification((event.values[0] - base).toInt()))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        sensors.unregisterListener(this)
        super.onDestroy()
    }

    /**
     * Tapping the notification opens MainActivity. Recent Android versions require the mutability
     * flag.
     */
    private fun notification(steps: Int): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat)
            .setColor(getColor(R.color.noza_bg))
            .setContentTitle(getString(R.string.app_name))
            .setContentText("$steps steps")
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE))
            .build()

    companion object {
        private const val CHANNEL = "steps"
        private const val NOTIFICATION_ID = 1

        // startForegroundService obliges the service to call startForeground, which onCreate does.
        fun start(context: Context) {
            context.startForegroundService(Intent(context, StepService::class.java))
        }
    }
}
