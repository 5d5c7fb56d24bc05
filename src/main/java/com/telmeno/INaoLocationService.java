/*
 * Binder contract for the location service, used within one process only. The Stub attaches itself
 * under DESCRIPTOR, so looking up that descriptor on the binder yields the Stub itself, and
 * asInterface simply casts the result; there is no proxy for another process.
 */
package com.telmeno;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of NaoLocationService. The service runs in the app's process, so asInterface
 * hands out the service's own Stub.
 */
public interface INaoLocationService extends IInterface {

   public static abstract class Stub extends Binder
      implements INaoLocationService
   {
      public static final String DESCRIPTOR = "com.telmeno.INaoLocationService";

      public Stub()
      {
         // Registers this object, so queryLocalInterface(DESCRIPTOR) on this binder returns it.
         this.attachInterface(this, DESCRIPTOR);
      }

      /**
       * Null gives null, as does a binder that holds no local INaoLocationService.
       */
      public static INaoLocationService asInterface(IBinder binder)
      {
         if (binder == null)
            return null;
         // A binder that returns an object of another type here makes the cast throw
         // ClassCastException.
         return (INaoLocationService) binder.queryLocalInterface(DESCRIPTOR);
      }

      @Override
      public IBinder asBinder()
      {
         return this;
      }
   }

   public void registerClient(INaoLocationListener listener, String apiKey) throws RemoteException;
   public void unregisterClient(INaoLocationListener listener) throws RemoteException;
   public String getSoftwareVersion() throws RemoteException;
   public boolean isDeviceCompatible() throws RemoteException;
   public void setPowerRequirement(int powerRequirement) throws RemoteException;
   public int getLastErrorCode() throws RemoteException;
}
