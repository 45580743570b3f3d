/*
 * Defines a Binder interface for cross-process queries on saved articles and lists, with a stub on
 * the serving side and a proxy for callers. asInterface returns the local object when caller and
 * service share a process, and otherwise wraps the binder in the proxy. Each proxy method writes
 * the interface token and its arguments into a Parcel in the exact order onTransact reads them,
 * sends a numbered transaction, and reads the boolean back as an int. The stub also answers three
 * read-state codes that no proxy method sends, serving them straight from ArticleManager.
 */
package com.obnomex.swmh.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface MerkzettelInterface extends IInterface
{
    public boolean isSaved (String merkzettelArticleIdString, int merkzettelId, int issueId, long merkzettelUnixTime) throws RemoteException;
    public boolean hasArticle (int merkzettelId, int articleIndex, int articleId) throws RemoteException;
    public boolean isListed (String listName, int listIndex) throws RemoteException;

    abstract class MerkzettelStub extends Binder implements MerkzettelInterface
    {
        /**
         * Flags value 0 requests a normal two-way call, so transact waits for the reply.
         */
        public static final int FALSE_FLAG = 0;

        /**
         * Written as the token by the proxy and checked by enforceInterface, so both sides must
         * use the same string.
         */
        static final String DESCRIPTOR = "com.obnomex.swmh.xmlfeatures.IMerkzettellInterface";

        /**
         * The stub's switch and the proxy's transact calls must agree on each of these numbers.
         */
        static final int TRANSACTION_isSaved = 1;
        static final int TRANSACTION_isListed = 2;
        static final int TRANSACTION_hasArticle = 3;
        static final int TRANSATION_isArticleRead = 4;
        static final int TRANSATION_markArticleRead = 5;
        static final int TRANSATION_markArticleUnread = 6;

        /**
         * Reads the arguments in the order the proxy wrote them, calls the matching method, and
         * replies with a no-exception marker followed by 1 or 0; returning true tells Binder the
         * code was handled.
         */
        @Override
        public boolean onTransact (int code, Parcel data, Parcel reply, int flag) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query with the interface name.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_isSaved:
                {
                    // Throws if the parcel does not start with the DESCRIPTOR token.
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    long _arg3 = data.readLong();
                    boolean _result = this.isSaved(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isListed:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    boolean _result = this.isListed(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_hasArticle:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    boolean _result = this.hasArticle(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                // Answered directly from ArticleManager rather than through a method of this
                // interface.
                case TRANSATION_isArticleRead:
                {
                    data.enforceInterface(DESCRIPTOR);
                    int articleId = data.readInt();
                    boolean result = ArticleManager.getInstance().isArticleRead(articleId);
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSATION_markArticleRead:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = false;
                    String issueKey = data.readString();
                    int articleId = data.readInt();
                    // Any Throwable while building or marking the article leaves result false, so
                    // the caller gets 0 instead of an exception.
                    try{

                        Article article = new Article(issueKey, articleId);

                        ArticleManager.getInstance().markArticleRead(article);
                        result = true;
                    }catch (Throwable t){}

                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSATION_markArticleUnread:
                {
                    data.enforceInterface(DESCRIPTOR);
                    boolean result = false;
                    String issueKey = data.readString();
                    int articleId = data.readInt();
                    try{

                        Article article = new Article(issueKey, articleId);

                        ArticleManager.getInstance().markArticleUnread(article);
                        result = true;
                    }catch (Throwable t){}

                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
            }

            // Codes not listed here go to Binder's default handling.
            return super.onTransact(code, data, reply, flag);
        }

        /**
         * Registers this stub under DESCRIPTOR so queryLocalInterface finds it in the same
         * process.
         */
        public MerkzettelStub ()
        {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the stub itself when it lives in this process, or else a
         * proxy that marshals each call.
         */
        public static MerkzettelInterface asInterface (IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }

            IInterface object = obj.queryLocalInterface(DESCRIPTOR);
            if (object != null && object instanceof MerkzettelInterface)
            {
                return (MerkzettelInterface) object;
            }
        return new MerkzettelProxy(obj);
        }

        @Override
        public IBinder asBinder ()
        {
            return this;
        }

        /**
         * Client-side implementation that turns each method call into a transaction on the remote
         * binder.
         */
        private static class MerkzettelProxy implements MerkzettelInterface
        {
            private IBinder remote;
            MerkzettelProxy (IBinder remote)
            {
                this.remote = remote;
            }

            @Override
            public boolean isSaved (String merkzettelArticleIdString, int merkzettelId, int issueId, long merkzettelUnixTime) throws RemoteException
            {
                // Parcels come from a pool and are returned in finally, even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(merkzettelArticleIdString);
                    _data.writeInt(merkzettelId);
                    _data.writeInt(issueId);
                    _data.writeLong(merkzettelUnixTime);
                    remote.transact(MerkzettelStub.TRANSACTION_isSaved, _data, _reply, FALSE_FLAG);
                    // Rethrows an exception the stub reported before the result int is read.
                    _reply.readException();
                    return (_reply.readInt() != 0);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            /**
             * Returns the wrapped remote binder rather than this proxy.
             */
            @Override
            public IBinder asBinder ()
            {
                return remote;
            }

            /**
             * Writes merkzettelId, articleIndex and articleId in that order, matching the reads
             * for TRANSACTION_hasArticle.
             */
            @Override
            public boolean hasArticle (int merkzettelId, int articleIndex, int articleId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(merkzettelId);
                    _data.writeInt(articleIndex);
                    _data.writeInt(articleId);
                    remote.transact(MerkzettelStub.TRANSACTION_hasArticle, _data, _reply, FALSE_FLAG);
                    _reply.readException();
                    return (_reply.readInt() != 0);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends listName, then listIndex, for TRANSACTION_isListed; any non-zero reply int
             * means true.
             */
            @Override
            public boolean isListed (String listName, int listIndex) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(listName);
                    _data.writeInt(listIndex);
                    remote.transact(MerkzettelStub.TRANSACTION_isListed, _data, _reply, FALSE_FLAG);
                    _reply.readException();
                    return (_reply.readInt() != 0);
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

    }

}
