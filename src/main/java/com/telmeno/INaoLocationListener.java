/*
 * Declares fourteen location callbacks that can be delivered to a listener in another process over
 * Binder. Stub.Proxy runs in the caller's process and turns each call into a Parcel that holds the
 * interface descriptor and then the arguments, sent under a fixed transaction code. On the
 * receiving side, Stub.onTransact checks the descriptor, reads the arguments back in the same
 * order and calls the matching method of the implementation. asInterface hands out either the
 * local object or a Proxy, and codes and argument order must stay identical in Proxy and
 * onTransact, or calls reach the wrong method or misread their arguments.
 */
package com.telmeno;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INaoLocationListener extends IInterface {
   /**
    * Base class for implementations. A subclass supplies the fourteen callbacks, and Binder
    * delivers incoming transactions to onTransact, which dispatches to them.
    */
   public static abstract class Stub extends Binder
      implements INaoLocationListener
   {
      static final class Proxy
         implements INaoLocationListener
      {
         
         Proxy(IBinder remote)
         {
            mRemote = remote;
         }

         /**
          * Returns the wrapped remote binder, so passing a Proxy on again sends the original
          * remote object rather than a new wrapper.
          */
         public final IBinder asBinder()
         {
            return mRemote;
         }

         @Override
         public final void onLocationServiceRestarted() throws RemoteException
         {
            // Both parcels come from the shared pool and are returned in the finally block, even
            // when transact or readException throws.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               // The descriptor must be written first, since onTransact calls enforceInterface
               // before reading any argument.
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               // Code 6 routes to case 6 in onTransact. Flags 0 make the call block until the
               // remote side replies.
               mRemote.transact(6, _data, _reply, 0);
               // Rethrows on this side any exception the remote side wrote into the reply. A reply
               // written with writeNoException passes silently.
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         /**
          * Remote binder received in the constructor; every method sends through it.
          */
         private IBinder mRemote;

         @Override
         public final void onAccuracyChanged(int accuracy) throws RemoteException
         {
            // Code 10 carries one int, which case 10 reads back.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeInt(accuracy);
               mRemote.transact(10, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onSatelliteInfo(int n, int e, int sin, int cos) throws RemoteException
         {
            // Code 9 carries four ints written as n, e, sin, cos, and case 9 must read them in
            // this same order.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeInt(n);
               _data.writeInt(e);
               _data.writeInt(sin);
               _data.writeInt(cos);
               mRemote.transact(9, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onNmeaSentence(byte[] sentence) throws RemoteException
         {
            // Code 12 sends the byte array together with its length. A null array arrives as null
            // through createByteArray.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeByteArray(sentence);
               mRemote.transact(12, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onLocationServiceStopped() throws RemoteException
         {
            // Code 14 carries nothing beyond the descriptor.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               mRemote.transact(14, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onFixStatusChanged(int changedFixInfo) throws RemoteException
         {
            // Code 11 carries one int.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeInt(changedFixInfo);
               mRemote.transact(11, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onRawDataReceived(byte[] rawData) throws RemoteException
         {
            // Code 13 sends the byte array the same way as onNmeaSentence.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeByteArray(rawData);
               mRemote.transact(13, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onDisplayHeadingCalibration() throws RemoteException
         {
            // Code 5, no arguments.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               mRemote.transact(5, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onGpsOff() throws RemoteException
         {
            // Code 4, no arguments.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               mRemote.transact(4, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onLocOsOff() throws RemoteException
         {
            // Code 3, no arguments.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               mRemote.transact(3, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onLocationChanged(Location location) throws RemoteException
         {
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               // A leading int of 1 or 0 marks whether a Location follows, so null survives the
               // trip. Case 2 reads this flag and builds the Location only when it is nonzero.
               if (location != null)
               {
                  _data.writeInt(1);
                  location.writeToParcel(_data, 0);
               }
               else
               {
                  _data.writeInt(0);
               }

               mRemote.transact(2, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onLocationServiceFailed(String reason) throws RemoteException
         {
            // Code 8 sends one string. readString in case 8 gives back null if null was written.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeString(reason);
               mRemote.transact(8, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onLocationServiceStarted() throws RemoteException
         {
            // Code 7, no arguments.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               mRemote.transact(7, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         @Override
         public final void onStatusChanged(int status) throws RemoteException
         {
            // Code 1 carries one int.
            Parcel _data = Parcel.obtain();
            Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeInt(status);
               mRemote.transact(1, _data, _reply, 0);
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }


      }

      /**
       * Registering this object under the descriptor makes queryLocalInterface return it.
       * asInterface in the same process then gets the object itself, and calls skip marshalling.
       */
      public Stub()
      {
         this.attachInterface(this, "com.telmeno.INaoLocationListener");
      }

      /**
       * Runs on the receiving side, and for remote callers it runs on a Binder thread. It returns
       * true for a handled code.
       */
      @Override
      public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
      {
         boolean result = false;
         switch (code)
         {
            // Lets a caller ask which interface this binder implements. It is answered with the
            // descriptor, without a token check.
            case IBinder.INTERFACE_TRANSACTION:
            {
               reply.writeString("com.telmeno.INaoLocationListener");
               result = true;
               break;
            }

            case 1:
            {
               // Throws SecurityException when the parcel's descriptor differs, before any
               // argument is read.
               data.enforceInterface("com.telmeno.INaoLocationListener");
               int status = data.readInt();
               this.onStatusChanged(status);
               reply.writeNoException();
               result = true;
               break;
            }

            case 2:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               // Mirrors onLocationChanged in Proxy: a zero flag means the caller passed null.
               Location location = (data.readInt() != 0) ? Location.CREATOR.createFromParcel(data) : null;
               this.onLocationChanged(location);
               reply.writeNoException();
               result = true;
               break;
            }

            case 3:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               this.onLocOsOff();
               reply.writeNoException();
               result = true;
               break;
            }

            case 4:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               this.onGpsOff();
               reply.writeNoException();
               result = true;
               break;
            }

            case 5:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               this.onDisplayHeadingCalibration();
               reply.writeNoException();
               result = true;
               break;
            }

            case 6:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               this.onLocationServiceRestarted();
               reply.writeNoException();
               result = true;
               break;
            }

            case 7:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               this.onLocationServiceStarted();
               reply.writeNoException();
               result = true;
               break;
            }

            case 8:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               String reason = data.readString();
               this.onLocationServiceFailed(reason);
               reply.writeNoException();
               result = true;
               break;
            }

            case 9:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               // The read order must match the Proxy's write order n, e, sin, cos.
               int n = data.readInt();
               int e = data.readInt();
               int sin = data.readInt();
               int cos = data.readInt();
               this.onSatelliteInfo(n, e, sin, cos);
               reply.writeNoException();
               result = true;
               break;
            }

            case 10:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               int accuracy = data.readInt();
               this.onAccuracyChanged(accuracy);
               reply.writeNoException();
               result = true;
               break;
            }

            case 11:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               int changedFixInfo = data.readInt();
               this.onFixStatusChanged(changedFixInfo);
               reply.writeNoException();
               result = true;
               break;
            }

            case 12:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               // createByteArray reads the length written by writeByteArray and returns null for a
               // null array.
               byte[] sentence = data.createByteArray();
               this.onNmeaSentence(sentence);
               reply.writeNoException();
               result = true;
               break;
            }

            case 13:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               byte[] rawData = data.createByteArray();
               this.onRawDataReceived(rawData);
               reply.writeNoException();
               result = true;
               break;
            }

            case 14:
            {
               data.enforceInterface("com.telmeno.INaoLocationListener");
               this.onLocationServiceStopped();
               reply.writeNoException();
               result = true;
               break;
            }

            // Codes this switch does not handle go to Binder.onTransact, which returns false for
            // codes it does not know.
            default:
               result = super.onTransact(code, data, reply, flags);
               break;
         }

         return result;
      }

      /**
       * Turns a binder into a listener. It returns the object itself when the object lives in this
       * process, a Proxy otherwise, and null for a null binder.
       */
      public static INaoLocationListener asInterface(IBinder binder)
      {
         INaoLocationListener result;
         if (binder != null)
         {
            IInterface localInterface = binder.queryLocalInterface("com.telmeno.INaoLocationListener");
            // queryLocalInterface returns null for a remote binder, so that case takes the Proxy
            // branch.
            if (localInterface instanceof INaoLocationListener)
               result = (INaoLocationListener) localInterface;
            else
               result = new Proxy(binder);
         }
         else
            result = null;

         return result;
      }

      /**
       * The Stub is its own binder, and it is what gets passed to other processes.
       */
      @Override
      public IBinder asBinder()
      {
         return this;
      }
   }

   /**
    * Each callback may throw RemoteException because a call through Proxy can fail in transport,
    * for example when the other process has died. Implementations receive the calls from
    * onTransact.
    */
   public void onLocationServiceRestarted() throws RemoteException;
   public void onAccuracyChanged(int accuracy) throws RemoteException;
   public void onSatelliteInfo(int n, int e, int sin, int cos) throws RemoteException;
   public void onNmeaSentence(byte[] sentence) throws RemoteException;
   public void onLocationServiceStopped() throws RemoteException;
   public void onFixStatusChanged(int changedFixInfo) throws RemoteException;
   public void onRawDataReceived(byte[] rawData) throws RemoteException;
   public void onDisplayHeadingCalibration() throws RemoteException;
   public void onGpsOff() throws RemoteException;
   public void onLocOsOff() throws RemoteException;
   public void onLocationChanged(Location location) throws RemoteException;
   public void onLocationServiceFailed(String reason) throws RemoteException;
   public void onLocationServiceStarted() throws RemoteException;
   public void onStatusChanged(int status) throws RemoteException;   
}
