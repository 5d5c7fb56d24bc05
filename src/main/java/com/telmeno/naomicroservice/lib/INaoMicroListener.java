/*
 * Callback contract the service uses to push events to a client. Its Stub registers itself under
 * DESCRIPTOR, and asInterface casts a binder back to the Stub only when queryLocalInterface finds
 * it in this process.
 */
package com.telmeno.naomicroservice.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoZone;

/**
 * Binder interface for the micro service's callbacks to a client. The service runs in the app's
 * process, so asInterface hands back the local Stub and calls are direct.
 */
public interface INaoMicroListener extends IInterface {

   public static abstract class Stub extends Binder implements INaoMicroListener
   {
      public static final String DESCRIPTOR = "com.telmeno.naomicroservice.lib.INaoMicroListener";

      public Stub()
      {
         // attachInterface is what lets queryLocalInterface find this object under DESCRIPTOR.
         this.attachInterface(this, DESCRIPTOR);
      }

      public static INaoMicroListener asInterface(IBinder binder)
      {
         // queryLocalInterface returns null for a binder from another process or with another
         // descriptor, so the result can be null even when the binder is not.
         return binder == null ? null : (INaoMicroListener) binder.queryLocalInterface(DESCRIPTOR);
      }

      @Override
      public IBinder asBinder()
      {
         return this;
      }
   }

   public void onServiceStarted() throws RemoteException;
   public void onServiceStopped() throws RemoteException;
   public void onServiceFailed(String error) throws RemoteException;
   /**
    * Only the beacon's label and its last RSSI are passed, not the Beacon itself.
    */
   public void onRangeBeacon(String label, int rssi) throws RemoteException;
   public void onProximityChangeWithZone(NaoZone zone) throws RemoteException;
   public void onFireNaoAlert(NaoAlert alert) throws RemoteException;
}
