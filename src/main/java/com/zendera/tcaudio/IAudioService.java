/*
 * Defines a binder interface for driving a playback service from another process, written in the
 * form of an AIDL stub and proxy. A caller turns an IBinder into an IAudioService with
 * Stub.asInterface. Inside the service's own process this yields the Stub object itself, so calls
 * run directly. Anywhere else it yields a Proxy that packs each call into a Parcel headed by the
 * DESCRIPTOR token and sends it under a numeric code. Stub.onTransact on the service side unpacks
 * that Parcel by code, calls the abstract method a subclass supplies, and writes a status and any
 * result back. Proxy and onTransact must agree on each code and on the order and types of every
 * value written and read, while the declaration order of the interface methods plays no part.
 */
package com.zendera.tcaudio;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.zendera.tcaudio.model.Track;

import java.util.List;

/**
 * IInterface adds only asBinder, which both Stub and Proxy implement to hand out the binder that
 * carries the calls; every other member is part of the playback contract and has its own
 * transaction code from 1 to 42.
 */
public interface IAudioService extends IInterface {

    /**
     * A subclass supplies the playback methods. Stub, being a Binder, can be passed to other
     * processes and turns each incoming transaction into a call on those methods.
     */
    public static abstract class Stub extends Binder implements IAudioService {

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it, so callers in the same process skip parceling and call the subclass directly.
         */
        public Stub(){ attachInterface( this,DESCRIPTOR ); }

        /**
         * Returns the object Proxy falls back on when the remote side reports a code as not
         * handled; it stays null until some code assigns Proxy.defaultImpl.
         */
        public static IAudioService getDefaultImpl(){
            return Proxy.defaultImpl;
        }

        /**
         * Chooses between the local object and a Proxy. A binder from this process whose interface
         * is registered under DESCRIPTOR is returned cast, with no Parcel involved. Any other
         * binder gets a new Proxy, so two calls with the same remote binder give two Proxy objects
         * that share that binder.
         */
        public static IAudioService asInterface( IBinder binder ){
            // A null binder maps to null rather than to a Proxy, so callers must check the result
            // before use.
            if( binder==null ) return null;

            // queryLocalInterface returns non-null only when the binder object lives in this
            // process and attached an interface under the same descriptor string; a binder from
            // another process yields null here.
            IInterface	iif=binder.queryLocalInterface( DESCRIPTOR );
            // The type check keeps a local object registered under the same string but of another
            // type from being cast; such a binder falls through to the Proxy branch.
            if( iif!=null && iif instanceof IAudioService ) return (IAudioService)iif;

            // Nothing is sent yet; each later method call on the returned Proxy is a separate
            // blocking transaction.
            return new Proxy( binder );
        }

        /**
         * Handing out this Binder lets other processes receive it and build their own Proxy around
         * it.
         */
        public IBinder	asBinder(){ return this; }

        /**
         * Runs in the service process for each incoming call. The code picks the method. Every
         * numbered case checks the token, reads arguments in exactly the order the matching Proxy
         * method wrote them, calls the subclass, writes a no-exception status and then any result.
         * Calls from other processes arrive on binder pool threads, so implementations may be
         * entered from several threads at once. An exception thrown by the subclass leaves this
         * method before writeNoException is reached.
         */
        public boolean onTransact( int code,Parcel data,Parcel reply,int flags ) throws RemoteException{
            switch( code ){
            // Answers the framework's interface query with DESCRIPTOR so a peer can learn what
            // this binder implements; it is the only case that does not call enforceInterface.
            case INTERFACE_TRANSACTION:
                reply.writeString( DESCRIPTOR );
                return true;
            case 1:
                // enforceInterface reads the token the Proxy wrote first and throws if it differs
                // from DESCRIPTOR, which keeps a Parcel meant for another interface from being
                // read as this one's arguments.
                data.enforceInterface( DESCRIPTOR );
                // The six reads mirror the Proxy's writes: int index, long pos, an int for the
                // flag, float, double, string. Swapping two of them, say the float and the double,
                // would shift every later value and misread the string.
                int i0=data.readInt();
                long l0=data.readLong();
                // Booleans cross as ints; any non-zero value counts as true, matching the 1 or 0
                // the Proxy writes.
                boolean b0=data.readInt()!=0;
                float f1=data.readFloat();
                double d0=data.readDouble();
                // readString gives back null when the Proxy sent a null enc, so the subclass may
                // receive null here.
                String s0=data.readString();
                play( i0,l0,b0,f1,d0,s0 );
                // The status goes into the reply before any result, because the Proxy calls
                // readException first and only then reads a value.
                reply.writeNoException();
                return true;
            case 2:
                data.enforceInterface( DESCRIPTOR );
                // Calls without arguments still check the token, since the Proxy writes it into
                // every data Parcel.
                clearQueue();
                reply.writeNoException();
                return true;
            case 11:
                data.enforceInterface( DESCRIPTOR );
                resume();
                reply.writeNoException();
                return true;
            case 12:
                data.enforceInterface( DESCRIPTOR );
                stop();
                reply.writeNoException();
                return true;
            case 13:
                data.enforceInterface( DESCRIPTOR );
                skipToPrevious();
                reply.writeNoException();
                return true;
            case 14:
                data.enforceInterface( DESCRIPTOR );
                skipToNext();
                reply.writeNoException();
                return true;
            case 15:
                data.enforceInterface( DESCRIPTOR );
                // Locals declared in case 1 stay in scope through the rest of the switch body, so
                // later cases reuse l0, i0, b0 and f1; each of those cases assigns the variable
                // before reading it, which Java requires because case 1 may not have run.
                l0=data.readLong();
                seekTo( l0 );
                reply.writeNoException();
                return true;
            case 16:
                data.enforceInterface( DESCRIPTOR );
                l0=data.readLong();
                setLoopStart( l0 );
                reply.writeNoException();
                return true;
            case 17:
                data.enforceInterface( DESCRIPTOR );
                l0=data.readLong();
                setLoopEnd( l0 );
                reply.writeNoException();
                return true;
            case 18:
                data.enforceInterface( DESCRIPTOR );
                // For getters the subclass is called before anything is written, so an exception
                // from getLoopStart leaves the reply empty rather than half-filled.
                l0=getLoopStart();
                reply.writeNoException();
                // The long follows the status in the reply, the order in which the Proxy's
                // getLoopStart reads them.
                reply.writeLong( l0 );
                return true;
            case 19:
                data.enforceInterface( DESCRIPTOR );
                l0=getLoopEnd();
                reply.writeNoException();
                reply.writeLong( l0 );
                return true;
            case 20:
                data.enforceInterface( DESCRIPTOR );
                l0=data.readLong();
                // l0 holds the start read first and l1 the end read second, the order setLoopRange
                // on the Proxy writes them.
                long l1=data.readLong();
                setLoopRange( l0,l1 );
                reply.writeNoException();
                return true;
            case 21:
                data.enforceInterface( DESCRIPTOR );
                resetLoop();
                reply.writeNoException();
                return true;
            case 22:
                data.enforceInterface( DESCRIPTOR );
                b0=isPlaying();
                reply.writeNoException();
                // The result is encoded as 1 or 0, which the Proxy turns back into a boolean with
                // readInt()!=0.
                reply.writeInt( b0 ? 1 : 0 );
                return true;
            case 23:
                data.enforceInterface( DESCRIPTOR );
                b0=isPaused();
                reply.writeNoException();
                reply.writeInt( b0 ? 1 : 0 );
                return true;
            case 24:
                data.enforceInterface( DESCRIPTOR );
                b0=isLooping();
                reply.writeNoException();
                reply.writeInt( b0 ? 1 : 0 );
                return true;
            case 25:
                data.enforceInterface( DESCRIPTOR );
                tempoDown();
                reply.writeNoException();
                return true;
            case 26:
                data.enforceInterface( DESCRIPTOR );
                tempoUp();
                reply.writeNoException();
                return true;
            // Cases are not in numeric order; a switch dispatches by value, so their order here
            // means nothing, but each code must appear once and match the number its Proxy method
            // sends.
            case 9:
                data.enforceInterface( DESCRIPTOR );
                b0=play();
                reply.writeNoException();
                reply.writeInt( b0 ? 1 : 0 );
                return true;
            case 10:
                data.enforceInterface( DESCRIPTOR );
                pause();
                reply.writeNoException();
                return true;
            case 3:
                data.enforceInterface( DESCRIPTOR );
                // list0 is declared here and reused by case 4, which comes later in the same
                // switch body.
                List<Track> list0=getQueue();
                reply.writeNoException();
                // writeTypedList flattens each Track through its own writeToParcel; a null list is
                // written as a marker that the Proxy's createTypedArrayList reads back as null.
                reply.writeTypedList( list0 );
                return true;
            case 4:
                data.enforceInterface( DESCRIPTOR );
                // Builds a fresh list of Tracks through Track.CREATOR, so the subclass receives
                // copies rather than the caller's objects.
                list0=data.createTypedArrayList( Track.CREATOR );
                addToQueue( list0 );
                reply.writeNoException();
                return true;
            case 7:
                data.enforceInterface( DESCRIPTOR );
                // The index is passed to setQueueIndex exactly as received; a negative or
                // oversized value reaches the subclass unchanged.
                i0=data.readInt();
                setQueueIndex( i0 );
                reply.writeNoException();
                return true;
            case 6:
                data.enforceInterface( DESCRIPTOR );
                // The int result goes out after the status, matching the Proxy's getQueueIndex
                // reading status first.
                i0=getQueueIndex();
                reply.writeNoException();
                reply.writeInt( i0 );
                return true;
            case 8:
                data.enforceInterface( DESCRIPTOR );
                i0=data.readInt();
                // The index is read before the call and the boolean result written after the
                // status, true becoming 1.
                b0=prepareTrack( i0 );
                reply.writeNoException();
                reply.writeInt( b0 ? 1 : 0 );
                return true;
            case 5:
                data.enforceInterface( DESCRIPTOR );
                i0=data.readInt();
                setPlayIndex( i0 );
                reply.writeNoException();
                return true;
            case 27:
                data.enforceInterface( DESCRIPTOR );
                // Float results go out with writeFloat and come back through readFloat on the
                // Proxy, four bytes each way with no conversion.
                f1=getTempo();
                reply.writeNoException();
                reply.writeFloat( f1 );
                return true;
            case 28:
                data.enforceInterface( DESCRIPTOR );
                // Read as a float because setTempo on the Proxy wrote it with writeFloat; reading
                // it as a double would consume eight bytes instead of four.
                f1=data.readFloat();
                setTempo( f1 );
                reply.writeNoException();
                return true;
            case 29:
                data.enforceInterface( DESCRIPTOR );
                pitchDown();
                reply.writeNoException();
                return true;
            case 30:
                data.enforceInterface( DESCRIPTOR );
                pitchUp();
                reply.writeNoException();
                return true;
            case 31:
                data.enforceInterface( DESCRIPTOR );
                f1=getPitch();
                reply.writeNoException();
                reply.writeFloat( f1 );
                return true;
            case 32:
                data.enforceInterface( DESCRIPTOR );
                f1=data.readFloat();
                setPitch( f1 );
                reply.writeNoException();
                return true;
            case 33:
                data.enforceInterface( DESCRIPTOR );
                l0=getDuration();
                reply.writeNoException();
                reply.writeLong( l0 );
                return true;
            case 34:
                data.enforceInterface( DESCRIPTOR );
                l0=getPosition();
                reply.writeNoException();
                reply.writeLong( l0 );
                return true;
            case 35:
                data.enforceInterface( DESCRIPTOR );
                i0=getRepeatMode();
                reply.writeNoException();
                reply.writeInt( i0 );
                return true;
            case 36:
                data.enforceInterface( DESCRIPTOR );
                i0=data.readInt();
                setRepeatMode( i0 );
                reply.writeNoException();
                return true;
            case 37:
                data.enforceInterface( DESCRIPTOR );
                cycleRepeatMode();
                reply.writeNoException();
                return true;
            case 38:
                data.enforceInterface( DESCRIPTOR );
                // Same int-to-boolean rule as in case 1: any non-zero value turns random mode on.
                b0=data.readInt()!=0;
                setRandomMode( b0 );
                reply.writeNoException();
                return true;
            case 39:
                data.enforceInterface( DESCRIPTOR );
                b0=isRandomMode();
                reply.writeNoException();
                reply.writeInt( b0 ? 1 : 0 );
                return true;
            case 40:
                data.enforceInterface( DESCRIPTOR );
                i0=getAudioSessionId();
                reply.writeNoException();
                reply.writeInt( i0 );
                return true;
            case 41:
                data.enforceInterface( DESCRIPTOR );
                b0=data.readInt()!=0;
                setBassBoostEnabled( b0 );
                reply.writeNoException();
                return true;
            case 42:
                data.enforceInterface( DESCRIPTOR );
                b0=isBassBoostEnabled();
                reply.writeNoException();
                reply.writeInt( b0 ? 1 : 0 );
                return true;
            }
            // Any code not listed, including anything outside 1 to 42, goes to Binder.onTransact,
            // which handles the framework's own codes and otherwise returns false; the Proxy sees
            // that false as an unhandled call.
            return super.onTransact( code,data,reply,flags );
        }

        /**
         * Caller-side half of the interface. For each method it writes the token and arguments
         * into a pooled data Parcel, sends it synchronously under the method's code, checks the
         * reply status and reads any result. Some methods catch and pass failures through rethrow
         * without a throws clause, the rest declare RemoteException and let it propagate; both
         * deliver the same exception object to the caller.
         */
        private static class Proxy implements IAudioService {

            /**
             * Shared by every Proxy in the process; when set, a call whose transaction the remote
             * side reports as not handled is repeated on this object instead of reading the reply.
             */
            static public IAudioService defaultImpl;
            /**
             * The remote binder; every transaction goes through it, and asBinder hands it back so
             * the Proxy's target can be passed on or compared.
             */
            private IBinder _binder;

            Proxy( IBinder binder ){ _binder = binder; }

            /**
             * Returns the remote binder, not this Proxy, so asInterface on the result builds a
             * fresh Proxy around the same binder.
             */
            public IBinder	asBinder(){ return _binder; }

            /**
             * Code 1. The order of writes here fixes the read order in case 1; the boolean goes as
             * 1 or 0, and enc may be null since writeString accepts null.
             */
            public void play( int index, long pos, boolean loop, float speed, double pitch, String enc ){
                try{
                    // Parcels come from a shared pool and must be returned with recycle; the
                    // finally block below does that on every path, including when transact throws.
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        // The token must come first, because enforceInterface on the service side
                        // reads it before any argument.
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeInt( index );
                        _dat.writeLong( pos );
                        _dat.writeInt( loop ? 1 : 0 );
                        _dat.writeFloat( speed );
                        _dat.writeDouble( pitch );
                        _dat.writeString( enc );
                        // Flag 0 makes this a two-way call: the thread blocks until the service
                        // has run the method and filled the reply. handled is false only when the
                        // service's onTransact returned false for this code.
                        boolean handled=_binder.transact( 1/*call*/, _dat, _reply, 0 );
                        // When the code went unhandled and defaultImpl is set, the call is
                        // repeated on it with the same arguments and the reply is never read; in
                        // every other case readException rethrows any exception the service wrote
                        // into the reply.
                        if( !handled && defaultImpl!=null ) defaultImpl.play( index,pos,loop,speed,pitch,enc );
                        else _reply.readException();
                    }finally{
                        // Both Parcels are recycled only after any result has been read, so
                        // nothing reads a recycled Parcel.
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    // rethrow hands back the same throwable, so a RemoteException from transact or
                    // an exception written by the service reaches the caller unchanged even though
                    // play declares no throws clause.
                    throw rethrow( permission );
                }
            }

            public void clearQueue(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 2/*call*/, _dat, _reply, 0 );
                        // Code 2 carries only the token; the reply holds just the status.
                        if( !handled && defaultImpl!=null ) defaultImpl.clearQueue();
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            public void resume(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 11/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.resume();
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 12. This form declares RemoteException instead of catching; transact's
             * RemoteException and anything readException throws propagate directly, after the
             * finally block recycles both Parcels.
             */
            public void stop() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 12/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.stop();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public void skipToPrevious() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 13/*call*/, _dat, _reply, 0 );
                    // Codes 13 and 14 follow the same shape: token only, then either the fallback
                    // or a status check.
                    if( !handled && defaultImpl!=null ) defaultImpl.skipToPrevious();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public void skipToNext() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 14/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.skipToNext();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            /**
             * Code 15; the position goes as one long, which case 15 reads into l0 before calling
             * seekTo.
             */
            public void seekTo( long pos ) throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    _dat.writeLong( pos );
                    boolean handled=_binder.transact( 15/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.seekTo( pos );
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public void setLoopStart( long pos ) throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    _dat.writeLong( pos );
                    boolean handled=_binder.transact( 16/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.setLoopStart( pos );
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public void setLoopEnd( long pos ) throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    _dat.writeLong( pos );
                    boolean handled=_binder.transact( 17/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.setLoopEnd( pos );
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public long getLoopStart() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 18/*call*/, _dat, _reply, 0 );
                    // A fallback result is returned straight away; the finally block still
                    // recycles both Parcels after that value is computed.
                    if( !handled && defaultImpl!=null ) return defaultImpl.getLoopStart();
                    _reply.readException();
                    // The return expression is evaluated before finally runs, so the long is read
                    // while the reply Parcel is still valid.
                    return _reply.readLong();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public long getLoopEnd() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 19/*call*/, _dat, _reply, 0 );
                    // Code 19, the same shape as getLoopStart on code 18: status first, then one
                    // long.
                    if( !handled && defaultImpl!=null ) return defaultImpl.getLoopEnd();
                    _reply.readException();
                    return _reply.readLong();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            /**
             * Code 20. startPos is written before endPos and case 20 reads l0 then l1 in that
             * order; swapping the writes would swap the range on the service side.
             */
            public void setLoopRange( long startPos, long endPos ){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeLong( startPos );
                        _dat.writeLong( endPos );
                        boolean handled=_binder.transact( 20/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.setLoopRange( startPos,endPos );
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            public void resetLoop() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 21/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.resetLoop();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public boolean isPlaying() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 22/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) return defaultImpl.isPlaying();
                    _reply.readException();
                    // A non-zero int means true, the mirror of case 22 writing 1 or 0.
                    return _reply.readInt()!=0;
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            /**
             * Unlike isPlaying and isLooping, this getter catches and passes failures through
             * rethrow; a caller holding the IAudioService type must still handle RemoteException,
             * since the interface declares it.
             */
            public boolean isPaused(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 23/*call*/, _dat, _reply, 0 );
                        // With a fallback, the boolean comes from defaultImpl and nothing is read
                        // from the reply.
                        if( !handled && defaultImpl!=null ) return defaultImpl.isPaused();
                        _reply.readException();
                        return _reply.readInt()!=0;
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            public boolean isLooping() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 24/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) return defaultImpl.isLooping();
                    _reply.readException();
                    return _reply.readInt()!=0;
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public void tempoDown() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 25/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.tempoDown();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public void tempoUp() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 26/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.tempoUp();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public float getTempo() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 27/*call*/, _dat, _reply, 0 );
                    // Code 27; a fallback tempo is returned as is, otherwise the float is read
                    // after the status.
                    if( !handled && defaultImpl!=null ) return defaultImpl.getTempo();
                    _reply.readException();
                    return _reply.readFloat();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            /**
             * Code 28; the float goes out with writeFloat and case 28 reads it back with
             * readFloat.
             */
            public void setTempo( float value ){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeFloat( value );
                        boolean handled=_binder.transact( 28/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.setTempo( value );
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            public void pitchDown() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 29/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.pitchDown();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public void pitchUp() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 30/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.pitchUp();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public float getPitch() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 31/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) return defaultImpl.getPitch();
                    _reply.readException();
                    return _reply.readFloat();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            /**
             * Code 32, carrying one float that case 32 reads and passes to setPitch.
             */
            public void setPitch( float speed ){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeFloat( speed );
                        boolean handled=_binder.transact( 32/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.setPitch( speed );
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            public long getDuration() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 33/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) return defaultImpl.getDuration();
                    _reply.readException();
                    return _reply.readLong();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public long getPosition() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 34/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) return defaultImpl.getPosition();
                    _reply.readException();
                    return _reply.readLong();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public int getRepeatMode() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 35/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) return defaultImpl.getRepeatMode();
                    _reply.readException();
                    return _reply.readInt();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            /**
             * Code 36; the int goes over unchanged, and nothing on this side limits its value.
             */
            public void setRepeatMode( int repeatMode ) throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    _dat.writeInt( repeatMode );
                    boolean handled=_binder.transact( 36/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.setRepeatMode( repeatMode );
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public void cycleRepeatMode(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        // Code 37 sends no value; whatever the next repeat mode is gets decided in
                        // the service's cycleRepeatMode.
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 37/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.cycleRepeatMode();
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 38; the boolean is sent as 1 or 0, and case 38 passes readInt()!=0 to
             * setRandomMode.
             */
            public void setRandomMode( boolean muted ){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeInt( muted ? 1 : 0 );
                        boolean handled=_binder.transact( 38/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.setRandomMode( muted );
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            public boolean isRandomMode(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 39/*call*/, _dat, _reply, 0 );
                        // Code 39; the service's 1 or 0 comes back as a boolean unless the
                        // fallback answers.
                        if( !handled && defaultImpl!=null ) return defaultImpl.isRandomMode();
                        _reply.readException();
                        return _reply.readInt()!=0;
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 40; returns the int the service's getAudioSessionId produced, read after the
             * status check.
             */
            public int getAudioSessionId(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 40/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) return defaultImpl.getAudioSessionId();
                        _reply.readException();
                        return _reply.readInt();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 41; the flag goes as 1 or 0 and case 41 turns it back into a boolean for
             * setBassBoostEnabled.
             */
            public void setBassBoostEnabled( boolean shuffle ) throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    _dat.writeInt( shuffle ? 1 : 0 );
                    boolean handled=_binder.transact( 41/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.setBassBoostEnabled( shuffle );
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            public boolean isBassBoostEnabled() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 42/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) return defaultImpl.isBassBoostEnabled();
                    _reply.readException();
                    return _reply.readInt()!=0;
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            /**
             * Code 9, the no-argument play. It shares its name with the six-argument play on code
             * 1 but is a separate transaction whose reply carries a boolean.
             */
            public boolean play(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 9/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) return defaultImpl.play();
                        _reply.readException();
                        return _reply.readInt()!=0;
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 10; sends only the token and reads back the status.
             */
            public void pause() throws RemoteException {
                Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                try{
                    _dat.writeInterfaceToken( DESCRIPTOR );
                    boolean handled=_binder.transact( 10/*call*/, _dat, _reply, 0 );
                    if( !handled && defaultImpl!=null ) defaultImpl.pause();
                    else _reply.readException();
                }finally{
                    _reply.recycle();
                    _dat.recycle();
                }
            }

            /**
             * Across processes this returns a new list built from the reply, so changes to it do
             * not reach the service's queue. Use clearQueue and addToQueue to send changes back.
             */
            public List<Track> getQueue(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 3/*call*/, _dat, _reply, 0 );
                        // With a fallback, the list comes from defaultImpl directly and is
                        // whatever object it returns.
                        if( !handled && defaultImpl!=null ) return defaultImpl.getQueue();

                        _reply.readException();
                        // createTypedArrayList builds a new ArrayList, calling Track.CREATOR once
                        // per element; a null list written by the service gives null here.
                        return _reply.createTypedArrayList( Track.CREATOR );
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 4. Every Track in queue is flattened into the data Parcel before the call, so
             * later changes to queue or its Tracks do not reach the service; across processes the
             * service works on copies built by Track.CREATOR.
             */
            public void addToQueue( List<Track> queue ){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeTypedList( queue );
                        boolean handled=_binder.transact( 4/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.addToQueue( queue );
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * The index is sent as is. Range checking, if any, is left to the service.
             * prepareTrack (code 8) prepares the track at an index.
             */
            public void setQueueIndex( int queueIndex ){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeInt( queueIndex );
                        // Code 7; case 7 reads this int back and passes it to setQueueIndex.
                        boolean handled=_binder.transact( 7/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.setQueueIndex( queueIndex );
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 6; the result is whatever int the service reports, with no check on this side.
             */
            public int getQueueIndex(){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        boolean handled=_binder.transact( 6/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) return defaultImpl.getQueueIndex();

                        _reply.readException();
                        return _reply.readInt();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 8; sends the index and reads back the boolean from the service's prepareTrack,
             * sent as 1 or 0.
             */
            public boolean prepareTrack( int queueIndex ){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeInt( queueIndex );
                        boolean handled=_binder.transact( 8/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) return defaultImpl.prepareTrack( queueIndex );
                        _reply.readException();
                        return _reply.readInt()!=0;
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            /**
             * Code 5; sends one int that case 5 passes to setPlayIndex, the same encoding as
             * setQueueIndex on code 7.
             */
            public void setPlayIndex( int volumeIndex ){
                try{
                    Parcel _dat=Parcel.obtain(), _reply=Parcel.obtain();
                    try{
                        _dat.writeInterfaceToken( DESCRIPTOR );
                        _dat.writeInt( volumeIndex );
                        boolean handled=_binder.transact( 5/*call*/, _dat, _reply, 0 );
                        if( !handled && defaultImpl!=null ) defaultImpl.setPlayIndex( volumeIndex );
                        else _reply.readException();
                    }finally{
                        _reply.recycle();
                        _dat.recycle();
                    }
                }catch( Throwable permission ){
                    throw rethrow( permission );
                }
            }

            // Rethrows any throwable, checked or not, without declaring it.
            @SuppressWarnings( "unchecked" )
            private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T {
                // T appears only in the throws clause, so at a call written as throw rethrow(e)
                // Java infers it as RuntimeException and asks for no handling. The cast is
                // unchecked and erased, so it never fails at run time and the original object is
                // thrown as is. The RuntimeException return type lets callers write throw
                // rethrow(...), which tells the compiler the method ends there in methods that
                // must return a value.
                throw (T) thrown;
            }

        }
    }

    /**
     * Token written at the head of every call and checked on receipt. It is not taken from the
     * interface's Java name, so renaming the type leaves the wire identity as it is, while
     * changing this string breaks every peer that still uses the old value.
     */
    static final String DESCRIPTOR="com.zendera.tcaudio.IAudioService";

    /**
     * Code 1; the six values travel in declaration order, the boolean as an int and enc as a
     * possibly null string.
     */
    void play( int index, long pos, boolean loop, float speed, double pitch, String enc ) throws RemoteException;
    /**
     * Code 2, with no arguments and no result.
     */
    void clearQueue() throws RemoteException;
    /**
     * Code 11, with no arguments and no result.
     */
    void resume() throws RemoteException;
    /**
     * Every method declares RemoteException, as AIDL does, so binder failures reach callers as
     * checked exceptions.
     */
    void stop() throws RemoteException;
    /**
     * Codes 13 and 14 each send only the token.
     */
    void skipToPrevious() throws RemoteException;
    void skipToNext() throws RemoteException;
    /**
     * Code 15; pos crosses as one long.
     */
    void seekTo( long pos ) throws RemoteException;
    /**
     * Codes 16 and 17 each send one long; codes 18 and 19 below read those values back.
     */
    void setLoopStart( long pos ) throws RemoteException;
    void setLoopEnd( long pos ) throws RemoteException;
    long getLoopStart() throws RemoteException;
    long getLoopEnd() throws RemoteException;
    /**
     * Code 20; startPos is sent before endPos.
     */
    void setLoopRange(long startPos, long endPos) throws RemoteException;
    /**
     * Code 21, with no arguments.
     */
    void resetLoop() throws RemoteException;
    /**
     * Codes 22 to 24 return booleans sent as 1 or 0.
     */
    boolean isPlaying() throws RemoteException;
    boolean isPaused() throws RemoteException;
    boolean isLooping() throws RemoteException;
    /**
     * Codes 25 and 26, with no arguments and no result.
     */
    void tempoDown() throws RemoteException;
    void tempoUp() throws RemoteException;

    /**
     * Code 9; separate from the six-argument play on code 1.
     */
    boolean play() throws RemoteException;
    void pause() throws RemoteException;

    /**
     * Code 3; across processes the result is a list rebuilt through Track.CREATOR.
     */
    List<Track> getQueue() throws RemoteException;
    void addToQueue( List<Track> queue ) throws RemoteException;
    /**
     * Code 7; codes 6 and 5 serve getQueueIndex and setPlayIndex, each with its own case.
     */
    void setQueueIndex( int index ) throws RemoteException;
    int getQueueIndex() throws RemoteException;
    /**
     * Code 8; the reply carries a boolean after the status.
     */
    boolean prepareTrack( int index ) throws RemoteException;
    /**
     * Code 5; one int argument, no result.
     */
    void setPlayIndex( int index ) throws RemoteException;

    /**
     * Codes 27 and 28 carry the tempo as a float in each direction.
     */
    float getTempo() throws RemoteException;
    void setTempo( float tempo ) throws RemoteException;
    /**
     * Codes 29 and 30, with no arguments.
     */
    void pitchDown() throws RemoteException;
    void pitchUp() throws RemoteException;
    /**
     * Codes 31 and 32 carry the pitch as a float in each direction.
     */
    float getPitch() throws RemoteException;
    void setPitch( float pitch ) throws RemoteException;
    /**
     * Codes 33 and 34 each return one long.
     */
    long getDuration() throws RemoteException;
    long getPosition() throws RemoteException;
    /**
     * Codes 35 and 36 carry the repeat mode as a plain int.
     */
    int getRepeatMode() throws RemoteException;
    void setRepeatMode( int repeatMode ) throws RemoteException;
    void cycleRepeatMode() throws RemoteException;
    /**
     * Code 38 sends the flag as 1 or 0; code 39 reads it back the same way.
     */
    void setRandomMode( boolean enabled ) throws RemoteException;
    boolean isRandomMode() throws RemoteException;
    /**
     * Code 40; the reply carries one int.
     */
    int getAudioSessionId() throws RemoteException;
    void setBassBoostEnabled( boolean enabled ) throws RemoteException;
    /**
     * Code 42, the highest in use; a new method needs an unused code added to both the Proxy and
     * onTransact, with matching argument order.
     */
    boolean isBassBoostEnabled() throws RemoteException;

}
