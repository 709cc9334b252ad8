/*
 * Defines a Binder contract through which a plugin asks its host to manage packages and processes
 * (kill, force-stop, install, delete, start), to answer queries, and to hold an IHostCallback for
 * messages back. Stub.asInterface turns an IBinder into an IHostService: the Stub itself in the
 * host's process, otherwise a Proxy. A Proxy call writes the interface token and the arguments
 * into a Parcel, transacts with its code and reads the reply. Stub.onTransact checks the token,
 * reads the arguments in the same order, runs the host's method and writes an exception header and
 * the result, so codes, argument order and reply layout must match on both sides.
 */
package com.torrono.ott.base.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface of the host's HostService, which plugins bind to. Stub is the host's side and
 * Proxy is the plugin's side; IHostCallback carries the host's messages back.
 */
public interface IHostService extends IInterface {

    /**
     * The callback crosses as its binder; the host's side rebuilds it with
     * IHostCallback.Stub.asInterface.
     */
    public void registerPluginCallback(IHostCallback callback) throws RemoteException;

    public void unregisterPluginCallback(IHostCallback callback) throws RemoteException;

    public boolean isConnected() throws RemoteException;

    /**
     * These queries and the kill and stop calls each send the package name as one String.
     */
    public boolean isPluginPackage(String packageName) throws RemoteException;

    public boolean checkPluginExisted(String packageName) throws RemoteException;

    public void killBackgroundProcesses(String packageName) throws RemoteException;

    public void forceStopPackage(String packageName) throws RemoteException;

    public boolean killApplicationProcess(String packageName) throws RemoteException;

    /**
     * Returns the host's int unchanged; its meaning is set by the host's implementation.
     */
    public int installPackage(String filepath, int flags) throws RemoteException;

    /**
     * Both lookups send the process id as an int.
     */
    public List<String> getPackageNameByPid(int pid) throws RemoteException;

    public String getProcessNameByPid(int pid) throws RemoteException;

    public void deletePackage(String packageName, int flags) throws RemoteException;

    public void exitApk() throws RemoteException;

    public void startActivity(String packageName, String activityName, String action, String params) throws RemoteException;

    public void downloadAndInstallPackage(String pkgJson) throws RemoteException;

    public void startPackage(String packageAndActivity) throws RemoteException;

    public void startPackageWithExtras(String packageAndActivity, String extra) throws RemoteException;

    /**
     * The host extends Stub and implements the methods; Stub itself only decodes transactions and
     * dispatches them.
     */
    abstract class Stub extends Binder implements IHostService {

        /**
         * Written first into every request and checked by enforceInterface before any argument is
         * read; both processes must use the same string.
         */
        private static final String DESCRIPTOR = "com.torrono.ott.base.common.IHostService";
        /**
         * One code per method, in the order the methods are declared above. Both ends must agree.
         */
        static final int TRANSACTION_registerPluginCallback = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Register and unregister must keep the two lowest codes, and the rest must stay
         * consecutive, because onTransact's range test and Proxy.call's binder test rely on it;
         * with FIRST_CALL_TRANSACTION at 1, isConnected is code 3.
         */
        static final int TRANSACTION_unregisterPluginCallback = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isConnected = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isPluginPackage = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_checkPluginExisted = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_killBackgroundProcesses = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_forceStopPackage = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_killApplicationProcess = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_installPackage = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_getPackageNameByPid = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getProcessNameByPid = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_deletePackage = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_exitApk = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_startActivity = IBinder.FIRST_CALL_TRANSACTION + 13;
        static final int TRANSACTION_downloadAndInstallPackage = IBinder.FIRST_CALL_TRANSACTION + 14;
        static final int TRANSACTION_startPackage = IBinder.FIRST_CALL_TRANSACTION + 15;
        /**
         * The highest code: onTransact hands anything above it to Binder, so a new method needs
         * the next code and this bound moved up.
         */
        static final int TRANSACTION_startPackageWithExtras = IBinder.FIRST_CALL_TRANSACTION + 16;

        public Stub() {
            // Registering this object under DESCRIPTOR lets queryLocalInterface find it in its own
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IHostService asInterface(IBinder obj) {
            // A null binder gives null.
            if ((obj == null)) {
                return null;
            }
            // In the host's own process the Stub is returned as is, and calls run directly with no
            // parcels; in any other process queryLocalInterface gives null and a Proxy wraps the
            // binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IHostService))) {
                return ((IHostService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The Stub is its own binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                // Answered before the token check: this system code asks which interface the
                // binder serves.
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_registerPluginCallback || code > TRANSACTION_startPackageWithExtras) {
                // Codes outside this interface's range go to Binder's default handling.
                return super.onTransact(code, data, reply, flags);
            }
            // The reads follow the write order of the matching Proxy method.
            data.enforceInterface(DESCRIPTOR);
            // Each case runs the implementation, then writes the no-exception header that the
            // Proxy's readException expects, then any result.
            switch (code) {
                case TRANSACTION_registerPluginCallback:
                    this.registerPluginCallback(IHostCallback.Stub.asInterface(data.readStrongBinder()));
                    // Void methods write only the no-exception header.
                    reply.writeNoException();
                    break;
                case TRANSACTION_unregisterPluginCallback:
                    this.unregisterPluginCallback(IHostCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    break;
                case TRANSACTION_isConnected: {
                    boolean _result = this.isConnected();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0; the Proxy reads any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_isPluginPackage: {
                    boolean _result = this.isPluginPackage(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_checkPluginExisted: {
                    boolean _result = this.checkPluginExisted(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_killBackgroundProcesses:
                    this.killBackgroundProcesses(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_forceStopPackage:
                    this.forceStopPackage(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_killApplicationProcess: {
                    boolean _result = this.killApplicationProcess(data.readString());
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    break;
                }
                case TRANSACTION_installPackage: {
                    // The path is read into _arg0 first, so it comes off the parcel before the
                    // flags.
                    String _arg0 = data.readString();
                    int _result = this.installPackage(_arg0, data.readInt());
                    reply.writeNoException();
                    reply.writeInt(_result);
                    break;
                }
                case TRANSACTION_getPackageNameByPid: {
                    List<String> _result = this.getPackageNameByPid(data.readInt());
                    reply.writeNoException();
                    // Read back by createStringArrayList; a null list stays null.
                    reply.writeStringList(_result);
                    break;
                }
                case TRANSACTION_getProcessNameByPid: {
                    String _result = this.getProcessNameByPid(data.readInt());
                    reply.writeNoException();
                    // A null name crosses as null.
                    reply.writeString(_result);
                    break;
                }
                case TRANSACTION_deletePackage: {
                    String _arg0 = data.readString();
                    this.deletePackage(_arg0, data.readInt());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_exitApk:
                    this.exitApk();
                    reply.writeNoException();
                    break;
                case TRANSACTION_startActivity: {
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    String _arg2 = data.readString();
                    this.startActivity(_arg0, _arg1, _arg2, data.readString());
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_downloadAndInstallPackage:
                    this.downloadAndInstallPackage(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_startPackage:
                    this.startPackage(data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_startPackageWithExtras: {
                    String _arg0 = data.readString();
                    this.startPackageWithExtras(_arg0, data.readString());
                    reply.writeNoException();
                    break;
                }
            }
            // True tells the binder that the in-range code was handled here.
            return true;
        }

        /**
         * Used by asInterface when the service lives in another process; each method marshals its
         * arguments through call and blocks for the reply.
         */
        private static class Proxy implements IHostService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder, so passing this proxy on hands over the host's
                // binder, not a new one.
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /**
             * Writes the token and the arguments (the callback's binder, or Strings and Integers, in order), makes a
             * blocking two-way call and returns the reply, positioned after the exception header.
             * The caller reads the result and then recycles the reply.
             */
            private Parcel call(int code, Object... args) throws RemoteException {
                // Both parcels come from a pool: _data is always recycled below, _reply only on
                // failure, and otherwise by the caller after it reads its result.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    for (Object arg : args) {
                        // The two lowest codes carry an IHostCallback, written as its binder, with
                        // null written as a null binder.
                        if (code <= TRANSACTION_unregisterPluginCallback) {
                            _data.writeStrongBinder(arg != null ? ((IHostCallback) arg).asBinder() : null);
                        } else if (arg instanceof Integer) {
                            _data.writeInt((Integer) arg);
                        } else {
                            _data.writeString((String) arg);
                        }
                    }
                    // Flags 0 makes a two-way call that waits for the host's reply.
                    mRemote.transact(code, _data, _reply, 0);
                    // Rethrows an exception the host wrote into the reply, or steps past the
                    // no-exception header so the result is next.
                    _reply.readException();
                    return _reply;
                } catch (RemoteException | RuntimeException e) {
                    _reply.recycle();
                    throw e;
                } finally {
                    _data.recycle();
                }
            }

            private void callVoid(int code, Object... args) throws RemoteException {
                // Void methods still go through call, so an exception sent by the host is raised
                // here too.
                call(code, args).recycle();
            }

            private boolean callBoolean(int code, Object... args) throws RemoteException {
                // call has already read the exception header, so the first int is the result.
                Parcel _reply = call(code, args);
                try {
                    // Matches the Stub's 1 or 0 encoding.
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void registerPluginCallback(IHostCallback callback) throws RemoteException {
                callVoid(TRANSACTION_registerPluginCallback, callback);
            }

            @Override
            public void unregisterPluginCallback(IHostCallback callback) throws RemoteException {
                // Same path as register: the low code makes call write the callback as a binder.
                callVoid(TRANSACTION_unregisterPluginCallback, callback);
            }

            @Override
            public boolean isConnected() throws RemoteException {
                return callBoolean(TRANSACTION_isConnected);
            }

            @Override
            public boolean isPluginPackage(String packageName) throws RemoteException {
                return callBoolean(TRANSACTION_isPluginPackage, packageName);
            }

            @Override
            public boolean checkPluginExisted(String packageName) throws RemoteException {
                return callBoolean(TRANSACTION_checkPluginExisted, packageName);
            }

            @Override
            public void killBackgroundProcesses(String packageName) throws RemoteException {
                callVoid(TRANSACTION_killBackgroundProcesses, packageName);
            }

            @Override
            public void forceStopPackage(String packageName) throws RemoteException {
                callVoid(TRANSACTION_forceStopPackage, packageName);
            }

            @Override
            public boolean killApplicationProcess(String packageName) throws RemoteException {
                return callBoolean(TRANSACTION_killApplicationProcess, packageName);
            }

            @Override
            public int installPackage(String filepath, int flags) throws RemoteException {
                // flags is boxed to Integer, so it is written as an int after the path, in the
                // order the Stub reads.
                Parcel _reply = call(TRANSACTION_installPackage, filepath, flags);
                try {
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public List<String> getPackageNameByPid(int pid) throws RemoteException {
                // pid is boxed and written as an int, matching the Stub's readInt.
                Parcel _reply = call(TRANSACTION_getPackageNameByPid, pid);
                try {
                    return _reply.createStringArrayList();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public String getProcessNameByPid(int pid) throws RemoteException {
                Parcel _reply = call(TRANSACTION_getProcessNameByPid, pid);
                try {
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                }
            }

            @Override
            public void deletePackage(String packageName, int flags) throws RemoteException {
                callVoid(TRANSACTION_deletePackage, packageName, flags);
            }

            @Override
            public void exitApk() throws RemoteException {
                // No arguments: only the interface token is sent.
                callVoid(TRANSACTION_exitApk);
            }

            @Override
            public void startActivity(String packageName, String activityName, String action, String params) throws RemoteException {
                // Four strings, written in the order the Stub reads them.
                callVoid(TRANSACTION_startActivity, packageName, activityName, action, params);
            }

            @Override
            public void downloadAndInstallPackage(String pkgJson) throws RemoteException {
                callVoid(TRANSACTION_downloadAndInstallPackage, pkgJson);
            }

            @Override
            public void startPackage(String packageAndActivity) throws RemoteException {
                callVoid(TRANSACTION_startPackage, packageAndActivity);
            }

            @Override
            public void startPackageWithExtras(String packageAndActivity, String extra) throws RemoteException {
                // The extra string follows the package string.
                callVoid(TRANSACTION_startPackageWithExtras, packageAndActivity, extra);
            }

        }

    }

}
