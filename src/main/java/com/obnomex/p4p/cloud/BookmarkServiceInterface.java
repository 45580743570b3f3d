/*
 * Defines a Binder contract for a bookmark service with ten operations: page bookmarks, Av
 * bookmarks carrying a text, the last-read page, adding a bookmark from a JSON string, and
 * synchronize. The nested stub runs on the service side: it checks the interface token, reads
 * arguments in a fixed order, calls the abstract method and writes the result. The proxy runs on
 * the caller side and does the reverse. asInterface chooses between them. Both sides must agree on
 * the descriptor string, each transaction code (1 to 10) and the order of arguments, or calls fail
 * the token check or misread their data.
 */
package com.obnomex.p4p.cloud;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface BookmarkServiceInterface extends IInterface {

    /**
     * Sent as transaction 7; the proxy names the second argument type, and the stub passes it
     * through unchanged.
     */
    void setLastReadPage(int book, int flags) throws RemoteException;

    void setAvBookmark(int book, int page, String text) throws RemoteException;

    boolean hasBookmark(int book, int page) throws RemoteException;

    void synchronize() throws RemoteException;

    void unsetBookmark(int book, int page) throws RemoteException;

    /**
     * Transaction 8; the int written by the service is returned to the caller as is.
     */
    int getLastReadRawPageIdx(int book) throws RemoteException;

    boolean hasAvBookmark(int book, int page, String bookmark) throws RemoteException;

    void unsetAvBookmark(int book, int page, String text) throws RemoteException;

    /**
     * Transaction 9, string in and string out; either may be null, since Parcel strings allow
     * null.
     */
    String addBookmarkFromJson(String bookmark) throws RemoteException;

    /**
     * Transaction 1, sent as int, int, long, int; for example setBookmark(3, 12, 99L, 5) is
     * written in that order and read back in the stub as book1=3, page1=12, id1=99, pos1=5.
     */
    void setBookmark(int book, int page, long id, int position) throws RemoteException;

    /**
     * The service extends this and implements the ten methods; onTransact decodes each incoming
     * code and dispatches to the matching method.
     */
    abstract class BookmarkServiceStub extends Binder implements BookmarkServiceInterface {

        /**
         * A flags value of 0 (FLAG_ONEWAY not set) makes transact a two-way call, so the caller
         * waits for the reply parcel.
         */
        public static final int NO_FLAGS = 0;

        public BookmarkServiceStub() {
            // Registering this object under the descriptor lets queryLocalInterface find it in the
            // same process, so asInterface can skip the proxy.
            attachInterface(this, "com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws
            RemoteException {
            // The framework's descriptor query is answered before the switch and without a token
            // check.
            if(code == IBinder.INTERFACE_TRANSACTION) {
                reply.writeString("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                return true;
            }
            switch(code) {
                case 1:
                    // Reads the token the proxy wrote first and throws SecurityException if it is
                    // a different descriptor; it has to come before the argument reads because the
                    // token sits at the front of the parcel.
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    // Reads must follow the proxy's write order exactly; reading the long before
                    // an int would take the wrong bytes for every later value.
                    int book1 = data.readInt();
                    int page1 = data.readInt();
                    long id1 = data.readLong();
                    int pos1 = data.readInt();
                    setBookmark(book1, page1, id1, pos1);
                    // The status header goes first in the reply because the proxy calls
                    // readException before reading any result.
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    int book2 = data.readInt();
                    int page2 = data.readInt();
                    unsetBookmark(book2, page2);
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    int book3 = data.readInt();
                    int page3 = data.readInt();
                    boolean result1 = this.hasBookmark(book3, page3);
                    reply.writeNoException();
                    // Booleans travel as an int, 1 or 0; the proxy treats any nonzero value as
                    // true.
                    reply.writeInt((result1 ? 1 : 0));
                    return true;
                case 4:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    int book4 = data.readInt();
                    int page4 = data.readInt();
                    // May be null when the caller passed null.
                    String text4 = data.readString();
                    setAvBookmark(book4, page4, text4);
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    int book5 = data.readInt();
                    int page5 = data.readInt();
                    String text5 = data.readString();
                    unsetAvBookmark(book5, page5, text5);
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    int book6 = data.readInt();
                    int page6 = data.readInt();
                    String text6 = data.readString();
                    boolean result6 = this.hasAvBookmark(book6, page6, text6);
                    reply.writeNoException();
                    reply.writeInt((result6 ? 1 : 0));
                    return true;
                case 7:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    int book7 = data.readInt();
                    int flags7 = data.readInt();
                    setLastReadPage(book7, flags7);
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    int book8 = data.readInt();
                    int result8 = getLastReadRawPageIdx(book8);
                    reply.writeNoException();
                    // Written after the status header, matching the proxy's readException followed
                    // by readInt.
                    reply.writeInt(result8);
                    return true;
                case 9:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    String bookmark9 = data.readString();
                    String result9 = addBookmarkFromJson(bookmark9);
                    reply.writeNoException();
                    reply.writeString(result9);
                    return true;
                case 10:
                    data.enforceInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    // Only the token is carried; there are no arguments to read.
                    synchronize();
                    reply.writeNoException();
                    return true;
            }
            // Codes outside 1 to 10 fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
            // The stub is itself the Binder, so it returns itself.
            return this;
        }

        /** The local implementation when the binder lives in this process, else a proxy to it. */
        public static BookmarkServiceInterface asInterface(IBinder binder) {
            // A null binder gives null, not a proxy.
            if (binder == null) return null;
            // Uses the same descriptor as attachInterface; a match means the binder is in this
            // process, so calls go straight to the object with no parceling.
            IInterface local = binder.queryLocalInterface("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
            if (local instanceof BookmarkServiceInterface) return (BookmarkServiceInterface) local;
            return new BookmarkServiceProxy(binder);
        }

        /**
         * Each method takes two pooled parcels, writes the token and arguments, calls transact
         * with the stub's code, reads the status header and then any result, and recycles both
         * parcels in finally.
         */
        private static class BookmarkServiceProxy implements BookmarkServiceInterface {

            /**
             * The binder handle for the service; every call goes through it.
             */
            private IBinder remote;

            BookmarkServiceProxy(IBinder remote) {
                this.remote = remote;
            }


            @Override
            public void setLastReadPage(int book, int type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // Token first, since the stub's enforceInterface reads it before anything
                    // else.
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeInt(book);
                    data.writeInt(type);
                    boolean status = this.remote.transact(7, data, reply,
                        NO_FLAGS);
                    // Rethrows an exception the service side wrote into the reply; on success it
                    // only consumes the status header.
                    reply.readException();
                }
                finally {
                    // The finally block returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setAvBookmark(int book, int page, String note) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeInt(book);
                    data.writeInt(page);
                    data.writeString(note);
                    // Code 4 must stay paired with case 4 in the stub, which reads int, int,
                    // string.
                    boolean status = this.remote.transact(4, data,
                        reply, NO_FLAGS);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasBookmark(int book, int page) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeInt(book);
                    data.writeInt(page);
                    boolean status = this.remote.transact(3, data, reply,
                        NO_FLAGS);
                    reply.readException();
                    // Reads the 1 or 0 the stub wrote; any nonzero value means true.
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void synchronize() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    boolean status = this.remote.transact(10, data, reply,
                        NO_FLAGS);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote handle, not this proxy, so the interface can be passed on
                // through another Binder call.
                return remote;
            }

            @Override
            public void unsetBookmark(int book, int page) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeInt(book);
                    data.writeInt(page);
                    boolean status = this.remote.transact(2, data, reply,
                        NO_FLAGS);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int getLastReadRawPageIdx(int book) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeInt(book);
                    boolean status = this.remote.transact(8, data, reply,
                        NO_FLAGS);
                    reply.readException();
                    // The raw int from the service is returned unchanged, with no mapping.
                    return reply.readInt();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean hasAvBookmark(int book, int page, String bookmark)
                throws
                RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeInt(book);
                    data.writeInt(page);
                    data.writeString(bookmark);
                    // Code 6 pairs with the stub's hasAvBookmark case; the text goes after the two
                    // ints.
                    boolean status = this.remote.transact(6, data,
                        reply, NO_FLAGS);
                    reply.readException();
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unsetAvBookmark(int book, int page, String note) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeInt(book);
                    data.writeInt(page);
                    data.writeString(note);
                    // Code 5 must not be swapped with 4: both carry int, int, string, so a swap
                    // would still parse and call the wrong method.
                    boolean status = this.remote.transact(5, data, reply,
                        NO_FLAGS);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String addBookmarkFromJson(String bookmark) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeString(bookmark);
                    boolean status = this.remote.transact(9, data, reply,
                        NO_FLAGS);
                    reply.readException();
                    // May be null if the service returned null.
                    return reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setBookmark(int book, int page, long id, int position)
                throws
                RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.obnomex.p4p.cloud.ICloudBookmarksServiceInterface");
                    data.writeInt(book);
                    data.writeInt(page);
                    // The long goes third, matching the stub's readLong between the second and
                    // third int reads.
                    data.writeLong(id);
                    data.writeInt(position);
                    boolean status = this.remote.transact(1, data, reply,
                        NO_FLAGS);
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
