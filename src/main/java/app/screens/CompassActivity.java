/*
 * Tracks the device heading and keeps azimuth as a whole number of degrees from 0 to 359.
 * registerSensors prefers the rotation vector sensor and falls back to the accelerometer and
 * magnetometer pair. If neither is available, it shows a dialog that closes the activity.
 * Listeners are removed on every pause and registered again on resume, but only after a first
 * registration has succeeded.
 */
package app.screens;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

public class CompassActivity extends FusedLocationActivity implements SensorEventListener
{
   public int azimuth;
   /**
    * Latest raw readings are kept so a heading can be computed whenever either of the two sensors
    * reports.
    */
   public final float[] accelerometerReading = new float[3];
   public final float[] magnetometerReading = new float[3];
   public final float[] rotationMatrix = new float[9];
   public final float[] orientationAngles = new float[3];
   /**
    * Both flags must be set before the fallback pair yields a heading, so no azimuth is computed
    * from a zero-filled reading.
    */
   public boolean hasAccelerometer;
   public boolean hasMagnetometer;
   /**
    * Only a successful registerSensors sets this, so onResume does nothing until that method has
    * been called once.
    */
   public boolean sensorsRegistered;
   public SensorManager sensorManager;

   public CompassActivity()
   {
      this.hasAccelerometer = false;
      this.hasMagnetometer = false;
      this.sensorsRegistered = false;
   }

   @Override
   public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      this.sensorManager = (SensorManager)this.getSystemService("sensor");
   }

   @Override
   public final void onPause()
   {
      super.onPause();
      this.sensorManager.unregisterListener(this);
   }

   @Override
   public final void onResume()
   {
      super.onResume();
      if(this.sensorsRegistered)
      {
         this.registerSensors();
      }

   }

   @Override
   public final void onSensorChanged(SensorEvent event)
   {
      if(event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)
      {
         float[] angles = this.orientationAngles;
         float[] rotation = this.rotationMatrix;
         SensorManager.getRotationMatrixFromVector(rotation, event.values);
         // Orientation angle 0 is in radians from -pi to pi. Adding 360 degrees and taking the
         // remainder maps it to 0..359, so -90 degrees becomes 270 and -0.4 becomes 359 after
         // truncation.
         this.azimuth = (int)(Math.toDegrees(SensorManager.getOrientation(rotation, angles)[0]) + 360.0) % 360;
      }

      float[] angles = this.orientationAngles;
      float[] rotation = this.rotationMatrix;
      if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
      {
         System.arraycopy(event.values, 0, this.accelerometerReading, 0, this.accelerometerReading.length);
         this.hasAccelerometer = true;
      }
      else if(event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
      {
         System.arraycopy(event.values, 0, this.magnetometerReading, 0, this.magnetometerReading.length);
         this.hasMagnetometer = true;
      }

      if(this.hasAccelerometer && this.hasMagnetometer)
      {
         // Null is passed for the inclination matrix, which the heading does not need.
         SensorManager.getRotationMatrix(rotation, (float[])null, this.accelerometerReading, this.magnetometerReading);
         this.azimuth = (int)(Math.toDegrees(SensorManager.getOrientation(rotation, angles)[0]) + 360.0) % 360;
      }

   }

   public final void registerSensors()
   {
      Sensor rotationSensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
      if(rotationSensor != null)
      {
         // 3 is the value of SENSOR_DELAY_NORMAL, which is accepted here in place of a period in
         // microseconds.
         this.sensorManager.registerListener(this, rotationSensor, 3, 2);
      }
      else
      {
         Sensor accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
         Sensor magnetometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
         if(accelerometer != null && magnetometer != null)
         {
            this.sensorManager.registerListener(this, accelerometer, 3, 2);
            this.sensorManager.registerListener(this, magnetometer, 3, 2);
         }
         else
         {
            // Without a usable sensor the dialog can only be left through Close, which finishes
            // the activity, and sensorsRegistered stays false.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Your device doesn't support the Compass.");
            builder.setCancelable(false);
            FinishOnClickListener closeListener = new FinishOnClickListener(this);
            builder.setPositiveButton("Close", closeListener);
            builder.create().show();
            return;
         }
      }

      this.sensorsRegistered = true;
   }
}
