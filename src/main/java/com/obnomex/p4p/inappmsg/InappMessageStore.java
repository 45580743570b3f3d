/*
 * Keeps in-app messages in an encrypted store, serialized into block 1 as a count followed by each
 * message, and sorted by descending id. Adding beyond capacity evicts the lowest ids and deletes
 * their directories. The filter getters return new lists, while getMessages returns the live list.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.util.EncryptedStore;
import com.obnomex.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class InappMessageStore extends EncryptedStore {

    /**
     * Highest id first: for ids 9 and 5, compare(5, 9) is 4, so 9 sorts ahead.
     */
    static final Comparator<InappMessage> PRIORITY_ORDER = new Comparator(){
        @Override
        public int compare( Object o, Object o2 ){
            return ( (InappMessage) o2 ).getId() - ( (InappMessage) o ).getId();
        }
    };

    private final int capacity;
    private List<InappMessage> messages = new ArrayList<>();

    /**
     * Example: with capacity 3 and ids 9, 5, 2, adding 7 evicts 2 and leaves 9, 7, 5. A new id
     * lower than all the others still goes in while the lowest stored id is evicted. Nothing is
     * saved here.
     */
    void addMessage( InappMessage message ){

        // evict the lowest ids until the new message fits
        while( messages.size() +1 > capacity ){

            InappMessage candidate = null;
            for( InappMessage m : messages ){

                if( candidate == null || candidate.getId() > m.getId() ){
                    candidate = m;
                }
            }
            if( candidate != null ){
                messages.remove( candidate );
                FileUtils.deleteDirectory( candidate.getDirectory(), true );
            }
        }

        messages.add( message );
        Collections.sort( messages, PRIORITY_ORDER );
    }

    /**
     * Evicts the lowest ids beyond capacity (deleting their directories) and saves the store.
     */
    synchronized boolean trimToCapacity(){
        while( messages.size() > capacity ){
            InappMessage candidate = null;
            for( InappMessage m : messages ){
                if( candidate == null || candidate.getId() > m.getId() ){
                    candidate = m;
                }
            }
            messages.remove( candidate );
            FileUtils.deleteDirectory( candidate.getDirectory(), true );
        }
        return save();
    }

    InappMessageStore( String path, byte[] secret, int capacity ){
        super( path, secret );
        // Encryption is switched on for every store built here, before any load or save.
        setEncrypted( true );
        this.capacity = capacity;
    }

    /**
     * Matching relies on InappMessage.equals, as does the lookup in bump.
     */
    boolean hasMessage( InappMessage message ){
        return messages.contains( message );
    }

    List<InappMessage> getMessages(){
        return messages;
    }

    List<InappMessage> getUnshownMessages(){

        final List<InappMessage> itemsMatched = new ArrayList<>();
        for( InappMessage item : messages ){
            if( !item.isConfirmed() ){
                itemsMatched.add( item );
            }
        }
        return itemsMatched;
    }

    /**
     * Keeps only messages that are confirmed and not flagged as sync.
     */
    List<InappMessage> getPendingMessages(){

        final List<InappMessage> itemsMatched = new ArrayList<>();
        for( InappMessage item : messages ){
            if( !item.isConfirmed() || item.isSync() ){ continue; }
            itemsMatched.add( item );
        }
        return itemsMatched;
    }

    /**
     * Only a stored message with resendAfterHours above 0 is replaced by the given instance and
     * moved to the end, out of id order until the next sort. Otherwise nothing changes and false
     * is returned.
     */
    boolean bump( InappMessage message ){
        int idx = messages.indexOf( message );
        if( idx < 0 ){ return false; }

        InappMessage m = messages.get( idx );
        if( m.getResendAfterHours() > 0 ) {
            messages.remove( idx );
            messages.add( message );
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean load(){

        // Cleared first, so a failed load leaves the list empty rather than stale.
        messages.clear();
        if( !super.load() ){ return false; }

        try{

            // A missing block 1 means an empty store. A truncated block throws, and load then
            // returns false with the messages read so far still in the list.
            byte[] data = getBlock( 1 );
            if( data != null ){

                DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
                int count = in.readInt();
                for( int i = 0; i < count; i++ ){
                    InappMessage message = new InappMessage( in );
                    messages.add( message );
                }
            }
            Collections.sort( messages, PRIORITY_ORDER );
            return true;

        }catch( Throwable ex ){
            return false;
        }
    }

    @Override
    public synchronized boolean save(){

        try{
            ByteArrayOutputStream bas = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bas );
            // The layout mirrors load: an int count, then each message's writeTo output.
            out.writeInt( messages.size() );
            for( InappMessage message : messages ){
                message.writeTo( out );
            }
            setBlock( 1, bas.toByteArray() );

            return super.save();

        }catch( Throwable ex ){
            return false;
        }
    }
}
