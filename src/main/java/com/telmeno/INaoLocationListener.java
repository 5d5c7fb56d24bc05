package com.telmeno;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for location callbacks. Stub receives calls in the implementing process, and
 * Proxy sends them from a client holding an IBinder. Both sides must agree on the descriptor, the
 * transaction codes and the argument order.
 */
public interface INaoLocationListener extends IInterface {
   /**
    * Subclass this and implement the callbacks. Construction registers the object so the Binder
    * can dispatch into it.
    */
   public static abstract class Stub extends Binder
      implements INaoLocationListener
   {
      /**
       * Client-side forwarder. Each method packs its arguments into a Parcel and sends them under
       * a fixed transaction code, which onTransact maps back to the same method.
       */
      static final class Proxy
         implements INaoLocationListener
      {
         
         Proxy(IBinder remote)
         {
            mRemote = remote;
         }

         public final IBinder asBinder()
         {
            return mRemote;
         }

         @Override
         public final void onLocationServiceRestarted() throws RemoteException
         {
            // Parcels come from a shared pool. They are recycled in finally, so they go back to
            // the pool even when transact or readException throws.
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               // The interface token must come first, because the receiving side checks it with
               // enforceInterface before reading any argument.
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               // Flags 0 makes the call synchronous: it blocks until the remote side has run the
               // method and written a reply.
               mRemote.transact(6, _data, _reply, 0);
               // Rethrows an exception the remote side wrote into the reply in place of
               // writeNoException.
               _reply.readException();
            }
            finally
            {
               _reply.recycle();
               _data.recycle();
            }
         }

         /**
          * The remote binder that every call is sent through. asBinder also returns it.
          */
         private IBinder mRemote;

         @Override
         public final void onAccuracyChanged(int in0) throws RemoteException
         {
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               // Case 10 reads this int back.
               _data.writeInt(in0);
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
         public final void onSatelliteInfo(int in0, int in1, int in2, int in3) throws RemoteException
         {
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               // Case 9 reads these four ints back in this order. Reordering either side swaps the
               // values without any error.
               _data.writeInt(in0);
               _data.writeInt(in1);
               _data.writeInt(in2);
               _data.writeInt(in3);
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
         public final void onNmeaSentence(byte[] in0) throws RemoteException
         {
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               // The array carries its own length, so no separate size field is written. Case 12
               // rebuilds it with createByteArray.
               _data.writeByteArray(in0);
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
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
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
         public final void onFixStatusChanged(int in0) throws RemoteException
         {
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeInt(in0);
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
         public final void onRawDataReceived(byte[] in0) throws RemoteException
         {
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeByteArray(in0);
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
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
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
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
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
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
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
         public final void onLocationChanged(Location in0) throws RemoteException
         {
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               // A presence flag precedes the Location: 1 followed by the parcelled object, or 0
               // alone for null. Case 2 reads the flag first and passes null for 0.
               if ((in0 != null))
               {
                  _data.writeInt(1);
                  in0.writeToParcel(_data, 0);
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
         public final void onLocationServiceFailed(String in0) throws RemoteException
         {
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               // Case 8 reads this back with readString.
               _data.writeString(in0);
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
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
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
         public final void onStatusChanged(int in0) throws RemoteException
         {
            android.os.Parcel _data = Parcel.obtain();
            android.os.Parcel _reply = Parcel.obtain();
            try
            {
               _data.writeInterfaceToken("com.telmeno.INaoLocationListener");
               _data.writeInt(in0);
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
       * Registers this object under the descriptor, so asInterface in the same process finds it
       * without a Proxy.
       */
      public Stub()
      {
         this.attachInterface( (IInterface) this, "com.telmeno.INaoLocationListener");
      }

      @Override
      public boolean onTransact(int in0, android.os.Parcel in1, android.os.Parcel in2, int in3) throws RemoteException
      {
         boolean result = false;
         switch (in0)
         {
            // Descriptor query: the reply carries only the interface name, with no token check and
            // no callback.
            case 1598968902:
            {
               in2.writeString("com.telmeno.INaoLocationListener");
               result = true;
               break;
            }

            case 1:
            {
               // Rejects a call whose Parcel does not start with this descriptor, before any
               // argument is read.
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               int res0 = in1.readInt();
               this.onStatusChanged(res0);
               // Marks the reply as successful, so the Proxy's readException returns normally.
               in2.writeNoException();
               result = true;
               break;
            }

            case 2:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               // Mirrors the presence flag written by the Proxy: 0 yields a null Location.
               Location res0 = ((in1.readInt() != 0) ? Location.CREATOR.createFromParcel(in1) : null);
               this.onLocationChanged(res0);
               in2.writeNoException();
               result = true;
               break;
            }

            case 3:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               this.onLocOsOff();
               in2.writeNoException();
               result = true;
               break;
            }

            case 4:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               this.onGpsOff();
               in2.writeNoException();
               result = true;
               break;
            }

            case 5:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               this.onDisplayHeadingCalibration();
               in2.writeNoException();
               result = true;
               break;
            }

            case 6:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               this.onLocationServiceRestarted();
               in2.writeNoException();
               result = true;
               break;
            }

            case 7:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               this.onLocationServiceStarted();
               in2.writeNoException();
               result = true;
               break;
            }

            case 8:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               String res0 = in1.readString();
               this.onLocationServiceFailed(res0);
               in2.writeNoException();
               result = true;
               break;
            }

            case 9:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               int res0 = in1.readInt();
               int res1 = in1.readInt();
               int res2 = in1.readInt();
               int res3 = in1.readInt();
               this.onSatelliteInfo(res0, res1, res2, res3);
               in2.writeNoException();
               result = true;
               break;
            }

            case 10:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               int res0 = in1.readInt();
               this.onAccuracyChanged(res0);
               in2.writeNoException();
               result = true;
               break;
            }

            case 11:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               int res0 = in1.readInt();
               this.onFixStatusChanged(res0);
               in2.writeNoException();
               result = true;
               break;
            }

            case 12:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               byte[] res0 = in1.createByteArray();
               this.onNmeaSentence(res0);
               in2.writeNoException();
               result = true;
               break;
            }

            case 13:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               byte[] res0 = in1.createByteArray();
               this.onRawDataReceived(res0);
               in2.writeNoException();
               result = true;
               break;
            }

            case 14:
            {
               in1.enforceInterface("com.telmeno.INaoLocationListener");
               this.onLocationServiceStopped();
               in2.writeNoException();
               result = true;
               break;
            }

            default:
               // Unknown codes go to Binder, which handles its own system codes and returns false
               // for the rest.
               result = super.onTransact(in0, in1, in2, in3);
               break;
         }

         return result;
      }

      /**
       * Turns an IBinder into this interface. Null gives null. A local Stub in the same process is
       * returned directly, so its calls skip parceling. Anything else is wrapped in a Proxy.
       */
      public static INaoLocationListener asInterface(IBinder in0)
      {
         INaoLocationListener result;
         if ((in0 != null))
         {
            IInterface res1 = (in0.queryLocalInterface("com.telmeno.INaoLocationListener"));
            if (((res1 != null) && (res1 instanceof INaoLocationListener)))
               result = (INaoLocationListener) res1;
            else
               result = (new Proxy(in0));
         }
         else
            result = null;

         return result;
      }

      @Override
      public IBinder asBinder()
      {
         // The Stub is itself the Binder object.
         return (IBinder) this;
      }
   }

   /**
    * Transaction codes: onStatusChanged 1, onLocationChanged 2, onLocOsOff 3, onGpsOff 4,
    * onDisplayHeadingCalibration 5, onLocationServiceRestarted 6, onLocationServiceStarted 7,
    * onLocationServiceFailed 8, onSatelliteInfo 9, onAccuracyChanged 10, onFixStatusChanged 11,
    * onNmeaSentence 12, onRawDataReceived 13, onLocationServiceStopped 14.
    */
   public void onLocationServiceRestarted() throws RemoteException;
   public void onAccuracyChanged(int accuracy) throws RemoteException;
   public void onSatelliteInfo(int n, int e, int sin, int cos) throws RemoteException;
   public void onNmeaSentence(byte[] data) throws RemoteException;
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
