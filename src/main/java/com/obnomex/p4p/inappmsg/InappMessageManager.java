/*
 * Wraps an InappController whose store is an encrypted file under external storage, and gates the
 * message calls on a static enabled flag. initialize must run first with both URLs set. It builds
 * the controller, creates the messages directory, marks the feature enabled and runs a first load.
 * Until then, the list getters return empty lists and the other message calls return without
 * effect.
 */
package com.obnomex.p4p.inappmsg;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.AppSession;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class InappMessageManager {

    private static InappMessageManager instance;
    private static boolean enabled;

    private InappController store;
    private File messagesDir;

    private InappMessageManager(){}

    public static InappMessageManager getInstance() {
        if( instance == null ){
            instance = new InappMessageManager();
        }
        return instance;
    }
    /**
     * Returns false and changes nothing when either URL is empty or null. The store file's name is
     * an MD5 of the hashed device id plus a suffix, and its key comes from that same id through
     * AppConfig. Whether that file already exists is passed to the controller.
     */
    public static boolean initialize( String fetchUrl, String confirmUrl, int capacity ){

        if( !TextUtils.isEmpty( fetchUrl ) && !TextUtils.isEmpty( confirmUrl ) ){

            String filename = AppSession.md5( AppSession.getInstance().getHashedAndroidId()+".iamsg" );
            File file = new File( App.getInstance().getExternalStorageDir(), filename );

            InappController controller = new InappController(
                    file.getAbsolutePath(),
                    AppConfig.current.encodeWithKeyC( AppSession.getInstance().getHashedAndroidId() ),
                    fetchUrl,
                    confirmUrl,
                    file.exists(),
                    capacity );

            // Replaces any instance made by getInstance, which has no controller.
            instance = new InappMessageManager();
            instance.store = controller;
            instance.messagesDir = new File( App.getInstance().getExternalStorageDir(), ".inappmsgs" );
            if( !instance.messagesDir.isDirectory() ){
                instance.messagesDir.mkdirs();
            }
            enabled = true;

            //load messages
            instance.load( null );
            return true;
        }
        return false;
    }

    public static boolean isEnabled(){
        return enabled;
    }

    /**
     * Runs load first, then returns the controller's pending messages.
     */
    public List<InappMessage> getMessages(){
        if( !enabled ){ return new ArrayList<>(1); }
        load( null );
        return store.getPendingMessages();
    }

    public File getMessagesDir(){
        return messagesDir;
    }

    public List<InappMessage> getNewMessages(){
        if( !enabled ){ return new ArrayList<>(1); }
        return store.getResendMessages();
    }

    public void display( final InappCallback callback, final InappMessage message ){

        if( enabled ){

            final String hash = AppSession.getInstance().getHashedAndroidId();
            String account = AppConfig.current.getEffectiveName();
            store.confirm(callback, account, hash, message, false );
        }
    }

    /**
     * Called by initialize and by getMessages before they read messages.
     */
    public void load( final InappCallback callback ){
        if( !enabled ){ return; }

        final String hash = AppSession.getInstance().getHashedAndroidId();
        String account = AppConfig.current.getEffectiveName();
        store.confirmAll( null, account, hash );
    }

    /**
     * Asks the controller to fetch with the account name and hashed device id; the last flag is
     * true here, while display passes false to confirm.
     */
    public void sync(){
        if( !enabled ){ return; }
        if( enabled ){
            final String hash = AppSession.getInstance().getHashedAndroidId();
            String account = AppConfig.current.getEffectiveName();
            store.fetch( null, account, hash, true);
        }
    }

    /** The name the message dialogs use for display(). */
    public void onMessageShown( final InappCallback callback, final InappMessage message ){
        display( callback, message );
    }
}
