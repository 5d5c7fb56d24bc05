/*
 * Control contract a client calls on the bound service: register with an API key, read the alerts,
 * choose which ones to watch and list zones in a chosen order. NaoMicroService implements it with
 * an anonymous Stub. The Stub registers itself under DESCRIPTOR so asInterface can cast a binder
 * from the same process back to it.
 */
package com.telmeno.naomicroservice.lib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.telmeno.naomicroservice.models.NaoAlert;
import com.telmeno.naomicroservice.models.NaoZone;

import java.util.List;

/**
 * Binder interface of the micro service. The service runs in the app's process, so asInterface
 * hands back the local Stub and calls are direct.
 */
public interface INaoMicroService extends IInterface {

   public static abstract class Stub extends Binder implements INaoMicroService
   {
      public static final String DESCRIPTOR = "com.telmeno.naomicroservice.lib.INaoMicroService";

      public Stub()
      {
         this.attachInterface(this, DESCRIPTOR);
      }

      public static INaoMicroService asInterface(IBinder binder)
      {
         // A binder with a different descriptor gives null here rather than a ClassCastException.
         return binder == null ? null : (INaoMicroService) binder.queryLocalInterface(DESCRIPTOR);
      }

      @Override
      public IBinder asBinder()
      {
         return this;
      }
   }

   public void registerClient(INaoMicroListener listener, String apiKey) throws RemoteException;
   public void unregisterClient(INaoMicroListener listener) throws RemoteException;
   public List<NaoAlert> getAlerts() throws RemoteException;
   public void watchForAlerts(List<NaoAlert> alerts) throws RemoteException;
   public void watchforAllAlerts() throws RemoteException;
   public List<NaoAlert> getWatchingAlerts() throws RemoteException;
   public void stopWatchingForAlerts(List<NaoAlert> alerts) throws RemoteException;
   public void stopWatchingForAllAlerts() throws RemoteException;
   /**
    * The service compares field, ignoring case, with "name" and "id"; any other value leaves the
    * zones in load order.
    */
   public List<NaoZone> getNaoZonesOrderedBy(String field) throws RemoteException;
}
