/*
 * Wraps one database transaction on an ObserveRegistry and runs the observation store's reads and
 * writes inside it. The constructor opens the transaction and records this instance as the
 * registry's session. Each data method first checks that it is still that session. endTransaction
 * closes the transaction and clears the session, so calls belong between construction and
 * endTransaction, with setTransactionSuccessful before endTransaction for the work to be
 * committed. Observation rows live in p2m_obs_observation and are addressed by obsId, which
 * callers hold in the observation's timestamp field. Queued notification payloads sit in per-kind
 * item tables, and their counts are mirrored in the notiCount column and the observation's flags
 * field.
 */
package com.dallenia.p2m.sdk.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.dallenia.p2m.core.data.P2MResourceNotificationItem;
import com.dallenia.p2m.core.def.P2MUri;
import com.dallenia.p2m.sdk.core.P2MObserveRegistry.VisitorResult;
import com.dallenia.p2m.sdk.optional.Option;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.sqlite.database.SQLException;

final class ScopedTransaction implements ObserveStore {
    /**
     * Shared registry: supplies the db handle and the single session slot that marks which
     * transaction is current.
     */
    final ObserveRegistry registry;
    
    /**
     * Throws before touching the database if the registry already has a session, so transactions
     * never nest. Otherwise it begins the db transaction first and claims the session only
     * afterwards, so a failing beginTransaction leaves the slot empty.
     */
    public ScopedTransaction( ObserveRegistry registry ) {
        this.registry = registry;
        if ( registry.session != null )
            throw new IllegalStateException( "No need for nested transactions" );
        registry.db.beginTransaction();
        registry.session = this;
    }
    /**
     * Called first in every data method, so a transaction that has been ended by
     * endTransaction can no longer read or write.
     */
    private void checkActive() {
        if ( this != this.registry.session )
            throw new IllegalStateException( "Transaction not valid" );
    }
    /**
     * True once this instance is no longer the registry's current session, for example after
     * endTransaction.
     */
    @Override
    public boolean hasPendingTransaction() {
        return this != this.registry.session;
    }

    /**
     * Only marks the database transaction successful; the transaction itself was opened in the
     * constructor and stays open until endTransaction ends it.
     */
    @Override
    public void setTransactionSuccessful() {
        this.registry.db.setTransactionSuccessful();
    }
    @Override
    public void endTransaction() {
        // The db transaction is ended before the session is cleared. Once it is cleared,
        // checkActive rejects this instance and a new ScopedTransaction may be built on the same
        // registry.
        this.registry.db.endTransaction();
        this.registry.session = null;
    }   
    @Override
    public void flushStore() {
        // Delegates to the registry without checkActive, so it also runs after this transaction
        // has ended.
        this.registry.createTables();
    }
    
    @Override
    public long getNextAlarmTime() {
        checkActive();
        // Reads the first row of p2m_obs_cache. An empty table is reported as SQLException rather
        // than as a default time.
        try ( Cursor c = registry.db.query( 
                "p2m_obs_cache", new String[]{ "alarmTime" }, null, null, null, null, null ) ) {
            if ( !c.moveToFirst() )
                throw new SQLException( "Failed to read alarmTime" );
            return c.getLong( 0 );
        }
    }
    @Override
    public void scheduleAlarm( long alarmTime ) {
        checkActive();
        ContentValues row = new ContentValues();
        row.put( "alarmTime", alarmTime );
        // There is no where clause, so every row of p2m_obs_cache gets the new time. Nothing is
        // inserted, so an empty table still holds no alarm afterwards.
        this.registry.db.update( "p2m_obs_cache", row, null, null );
    }

    @Override
    public AttributeRange getObservationParams( int serverId, P2MUri uri ) {
        checkActive();
        // Both the key arguments and the where clause come from the registry helpers that
        // updateObservationParams also uses for the same (serverId, uri) pair.
        final String args[] = ObserveRegistry.getKeyArgs( serverId, uri );
        try( Cursor c = registry.db.query( "p2m_obs_attributes", 
                null, ObserveRegistry.getKeyWhereClause(), args, null, null, null ) ) {
            if ( c.moveToFirst() )
                return ObserveRegistry.readAttributes( c );
        }
        // Null means no attributes row exists for this key.
        return null;
    }
    @Override
    public void updateObservationParams( 
            int serverId, P2MUri uri, AttributeRange attribute ) {
        checkActive();
        final String args[] = ObserveRegistry.getKeyArgs( serverId, uri );
        // An empty attribute set is stored as no row at all, so getObservationParams returns null
        // for that key afterwards.
        if ( ObserveFilterUtil.isEmpty( attribute ) ) {
            this.registry.db.delete( "p2m_obs_attributes", ObserveRegistry.getKeyWhereClause(), args );
        } else {
            ContentValues row = new ContentValues();
            row.put( "pmin", attribute.minPeriod );
            row.put( "pmax", attribute.maxPeriod );
            row.put( "gt", attribute.greaterThan );
            row.put( "lt", attribute.lessThan );
            row.put( "step", attribute.step );
            this.registry.db.update( "p2m_obs_attributes", row , ObserveRegistry.getKeyWhereClause(), args );
            // nothing updated: the attributes row does not exist yet
            if ( registry.getChangeCount() == 0 ) {
                // The row already carries the five attribute values, and adding the key columns
                // makes it a complete insert. An unset instance or resource is stored as -1, so
                // uri /3 gives instId -1 and resId -1.
                row.put( "serverId", serverId );
                row.put( "objId", uri.getObjectId() );
                row.put( "instId", ( uri.isInstanceSet() ? uri.getInstanceId() : -1 ) );
                row.put( "resId", ( uri.isResourceSet() ? uri.getResourceId() : -1 ) );
                this.registry.db.insertOrThrow( "p2m_obs_attributes", null, row );
            }
        }
    }

    @Override
    public void removeInstanceObservable( IntegerObservation obs ) {
        checkActive();
        // Inserts a new instance-level observation row. resId is fixed at -1, the instance comes
        // from unboxId(obs.value), both counters start at 0 and lastValue is null.
        ContentValues row = new ContentValues();
        row.put( "serverId", obs.count );
        row.put( "token", obs.token );
        row.put( "objId", obs.index );
        row.put( "instId", ObserveRegistry.unboxId( obs.value ) );
        row.put( "resId", -1 );
        row.put( "notiCount", 0 );
        row.put( "sendingCount", 0 );
        row.put( "priority", obs.lastSeen );
        row.put( "pmin", obs.version );
        row.put( "pmax", obs.sequence );
        row.put( "lastNotification", obs.sentTime );
        row.put( "lastSent", obs.expireTime );
        row.putNull( "lastValue" );
        // The row id returned by the insert is kept in obs.timestamp, and every later method finds
        // this row through obsId=obs.timestamp.
        obs.timestamp = this.registry.db.insertOrThrow( "p2m_obs_observation", null, row );
        // Resets the in-memory counters to the zeros just written: flags mirrors notiCount (see
        // addInstanceNotifications) and state mirrors sendingCount (see setInstanceNotified).
        obs.flags = 0;
        obs.state = 0;
    }   
    @Override
    public void removeResourceObservable( DoubleObservation obs ) {
        checkActive();
        // Same insert as removeInstanceObservable, but for a resource-level row. It also stores an
        // explicit resId, a last value and the gt/lt/step attribute columns.
        ContentValues row = new ContentValues();
        row.put( "serverId", obs.count );
        row.put( "token", obs.token );
        row.put( "objId", obs.objectId );
        row.put( "instId", obs.instanceId );
        row.put( "resId", obs.resourceId );
        row.put( "notiCount", 0 );
        row.put( "sendingCount", 0 );
        row.put( "priority", obs.lastSeen );
        row.put( "pmin", obs.version );
        row.put( "pmax", obs.sequence );
        row.put( "lastNotification", obs.sentTime );
        row.put( "lastSent", obs.expireTime );
        row.put( "lastValue", obs.lowerLimit );
        row.put( "attrGt", obs.upperLimit );
        row.put( "attrLt", obs.stepValue );
        row.put( "attrStep", obs.periodValue );
        obs.timestamp = this.registry.db.insertOrThrow( "p2m_obs_observation", null, row );
        obs.flags = 0;
        obs.state = 0;
    }

    @Override
    public void setInstanceNotified( IntegerObservation obs, boolean writeAttributes ) {
        checkActive();
        // Updates by obsId, so obs must already have been inserted and carry its row id in
        // timestamp.
        final String args[] = new String[]{ Long.toString( obs.timestamp ) };
        ContentValues row = new ContentValues();
        row.put( "sendingCount", obs.state );
        row.put( "priority", obs.lastSeen );
        row.put( "lastNotification", obs.sentTime );
        row.put( "lastSent", obs.expireTime );
        // pmin and pmax are rewritten only on request; otherwise the stored periods stay as they
        // are.
        if ( writeAttributes ) {
            row.put( "pmin", obs.version );
            row.put( "pmax", obs.sequence );
        }
        this.registry.db.update( "p2m_obs_observation", row, "obsId=?", args );
    }
    @Override
    public void setResourceNotified( DoubleObservation obs, boolean writeAttributes ) {
        checkActive();
        final String args[] = new String[]{ Long.toString( obs.timestamp ) };
        ContentValues row = new ContentValues();
        row.put( "sendingCount", obs.state );
        row.put( "priority", obs.lastSeen );
        row.put( "lastNotification", obs.sentTime );
        row.put( "lastSent", obs.expireTime );
        // lastValue is always rewritten, unlike the period and threshold columns guarded below.
        row.put( "lastValue", obs.lowerLimit );
        if ( writeAttributes ) {
            row.put( "pmin", obs.version );
            row.put( "pmax", obs.sequence );
            row.put( "attrGt", obs.upperLimit );
            row.put( "attrLt", obs.stepValue );
            row.put( "attrStep", obs.periodValue );
        }
        this.registry.db.update( "p2m_obs_observation", row, "obsId=?", args );
    }

    @Override
    public void removeObservablesByToken( int serverId, String token ) {
        checkActive();
        // Deletes every row matching both serverId and token. If nothing matches, nothing is
        // deleted.
        final String args[] = new String[]{ Integer.toString( serverId ), token };
        this.registry.db.delete( "p2m_obs_observation", "serverId=? AND token=?", args );
    }
    @Override
    public void removeObservable( ObservationBase o ) {
        checkActive();
        final String args[] = new String[]{ Long.toString( o.timestamp ) };
        this.registry.db.delete( "p2m_obs_observation", "obsId=?", args );
    }

    @Override
    public ObservationBase findObservableByToken( int serverId, String token ) {
        checkActive();
        final String args[] = new String[]{ Integer.toString( serverId ), token };
        try( Cursor c = registry.db.query( "p2m_obs_observation", 
                null, "serverId=? AND token=?", args, null, null, null ) ) {
            // Only the first matching row is read. The method returns null when the pair is
            // unknown.
            if ( c.moveToFirst() )
                return ObserveRegistry.readObservation( c );
        }
        return null;
    }
    @Override
    public List<IntegerObservation> listResources( int objectId, int instanceId ) {
        checkActive();
        // Selects instance-level rows (resId -1) of the object that either name this instance or
        // cover the whole object (instId -1). For example, objectId 3 with instanceId 0 returns
        // rows for /3/0 and for /3.
        final String args[] = new String[]{ Integer.toString( objectId ), Integer.toString( instanceId ) };
        try( Cursor cursor = this.registry.db.query( 
                "p2m_obs_observation", null, 
                "objId=? AND (instId=? OR instId=-1) AND resId=-1",
                args, null, null, null ) ) {
            List<IntegerObservation> result = new ArrayList<>();
            if ( cursor.moveToFirst() ) {
                do {
                    result.add( (IntegerObservation)ObserveRegistry.readObservation( cursor ) );
                } while ( cursor.moveToNext() );
            }
            return result;
        }
    }
    @Override
    public List<DoubleObservation> listInstanceResources( int objectId, int instanceId, Set<Integer> resources ) {
        checkActive();
        List<DoubleObservation> result = new ArrayList<>();
        // An empty set returns an empty list without querying, which also keeps an empty IN () out
        // of the SQL.
        if ( !resources.isEmpty() ) {
            // The ids are Integers, so joining them yields plain numbers: the set {2,5} becomes
            // resId IN (2,5).
            try( Cursor cursor = this.registry.db.query( 
                    "p2m_obs_observation", null, 
                    "objId=? AND instId=? AND resId IN (" + TextUtils.join( ",", resources ) + ")",     
                    new String[]{ Integer.toString( objectId ), Integer.toString( instanceId ) }, 
                    null, null, null ) ) {
                if ( cursor.moveToFirst() ) {
                    do {
                        result.add( (DoubleObservation)ObserveRegistry.readObservation( cursor ) );
                    } while ( cursor.moveToNext() );
                }
            }
        }
        return result;
    } 
    
    @Override
    public List<ObservationBase> listObservables( 
            Option<Integer> serverId, P2MUri ref, boolean includeResources ) {
        checkActive();
        List<ObservationBase> result = new ArrayList<>();
        // Conditions are joined with AND. With serverId 1, uri /3/0 and includeResources false,
        // the filter is serverId=1 AND objId=3 AND instId=0 AND resId=-1. With an undefined
        // server, uri /3 and includeResources true, it is just objId=3, which returns every row of
        // the object.
        List<String> conditions = new ArrayList<>( 4 );
        if ( serverId.isDefined() ) {
            conditions.add( "serverId=" + serverId.get() );
        }
        conditions.add( "objId=" + ref.getObjectId() );
        if ( ref.isInstanceSet() ) {
            int instanceId = ref.getInstanceId();
            if ( ref.isResourceSet() ) {
                conditions.add( "instId=" + instanceId + " AND resId=" + ref.getResourceId() );
            } else {
                conditions.add( "instId=" + instanceId );
                if ( !includeResources )
                    conditions.add( "resId=-1" );
            }
        } else {
            // A resource id without an instance id cannot be addressed, so the uri is rejected
            // before querying.
            if ( ref.isResourceSet() )
                throw new IllegalArgumentException( "Invalid URI" );
            if ( !includeResources )
                conditions.add( "instId=-1 AND resId=-1" );
        }
        try( Cursor cursor = this.registry.db.query( 
                "p2m_obs_observation", null, 
                TextUtils.join( " AND ", conditions ),
                null, null, null, null ) ) {
            if ( cursor.moveToFirst() ) {
                do {
                    result.add( ObserveRegistry.readObservation( cursor ) );
                } while ( cursor.moveToNext() );
            }
        }
        return result;
    }
    
    /**
     * Ordering column for updateNotifyState, so rows are visited in ascending priority.
     */
    private static final String COLUMN_PRIORITY = "priority";

    @Override
    public void updateNotifyState( 
            final ObservationVisitor visitor, Option<Integer> serverId, final int selection ) {
        checkActive();
        // bit 2 excludes instance observations, bit 1 excludes resource observations;
        // bits 4/8 select on sendingCount, bits 0x10/0x20 select on notiCount
        boolean acceptsInstance = 0 == ( selection & 2 );
        boolean acceptsResource = 0 == ( selection & 1 );
        boolean sendingNone = 0 != ( selection & 4 );
        boolean sendingAny = 0 != ( selection & 8 );
        boolean notiPositive = 0 != ( selection & 0x10 );
        boolean notiZero = 0 != ( selection & 0x20 );
        // A selection that excludes both kinds, or that asks for two opposite counter filters, can
        // match nothing, so the method returns without querying or visiting.
        if ( !acceptsInstance && !acceptsResource )
            return;
        if ( sendingNone && sendingAny )
            return;
        if ( notiPositive && notiZero )
            return;
        List<String> conditions = new ArrayList<>();
        // Type filtering goes into the SQL only when exactly one kind is wanted; instance rows are
        // the ones stored with resId -1.
        if ( acceptsInstance && !acceptsResource ) {
            conditions.add( "resId=-1" );
        } else if ( !acceptsInstance && acceptsResource ) {
            conditions.add( "resId<>-1" );
        }
        if ( sendingNone )
            conditions.add( "sendingCount=0" );
        else if ( sendingAny )
            conditions.add( "sendingCount>0" );
        if ( notiPositive )
            conditions.add( "notiCount>0" );
        else if ( notiZero )
            conditions.add( "notiCount=0" );
        try( Cursor cursor = this.registry.db.query( 
                "p2m_obs_observation", null, 
                TextUtils.join( " AND ", conditions ),
                null, null, null, COLUMN_PRIORITY ) ) {
            if ( cursor.moveToFirst() ) {
                do {
                    ObservationBase item = ObserveRegistry.readObservation( cursor );
                    // Each row gets two visits, first the generic one and then the typed overload.
                    // DONE stops the whole walk. DONE_WITH_TYPE clears the accept flag for that
                    // kind, so later rows of that kind are skipped; if the generic visit returns
                    // it, the typed visit is skipped as well. Null or any other result carries on.
                    // Each continue jumps to moveToNext, so no row is visited twice.
                    if ( item instanceof IntegerObservation ) {
                        if ( !acceptsInstance )
                            continue;
                        VisitorResult result = visitor.visit( this, item );
                        if ( result != null ) {
                            if ( result == VisitorResult.DONE )
                                break;
                            if ( result == VisitorResult.DONE_WITH_TYPE ) {
                                acceptsInstance = false;
                                continue;
                            }
                        }
                        result = visitor.visit( this, (IntegerObservation)item );
                        if ( result != null ) {
                            if ( result == VisitorResult.DONE )
                                break;
                            if ( result == VisitorResult.DONE_WITH_TYPE ) {
                                acceptsInstance = false;
                            }
                        }
                    } else if ( item instanceof DoubleObservation ) {
                        if ( !acceptsResource )
                            continue;
                        VisitorResult result = visitor.visit( this, item );
                        if ( result != null ) {
                            if ( result == VisitorResult.DONE )
                                break;
                            if ( result == VisitorResult.DONE_WITH_TYPE ) {
                                acceptsResource = false;
                                continue;
                            }
                        }
                        result = visitor.visit( this, (DoubleObservation)item );
                        if ( result != null ) {
                            if ( result == VisitorResult.DONE )
                                break;
                            if ( result == VisitorResult.DONE_WITH_TYPE ) {
                                acceptsResource = false;
                            }
                        }
                    }
                } while ( cursor.moveToNext() );
            }
        }
    }

    @Override
    public void removeObservablesForServer( int serverId ) {
        checkActive();
        final String args[] = new String[]{ Integer.toString( serverId ) };
        this.registry.db.delete( "p2m_obs_observation", "serverId=?", args );
    }

    @Override
    public List<InstanceNotice> getPendingInstanceNotifications( IntegerObservation obs, int limit ) {
        checkActive();
        final String args[] = new String[]{ Long.toString( obs.timestamp ) };
        // Returns at most limit queued items in ascending notiId. That is the order
        // updateInstanceCount deletes in, so passing it the number just read removes those same
        // leading rows.
        try( Cursor cursor = this.registry.db.query( 
                "p2m_obs_instance_noti", null, "obsId=?", args, null, null, 
                "notiId", Integer.toString( limit ) ) ) {
            final List<InstanceNotice> result = new ArrayList<>();
            if ( cursor.moveToFirst() ) {
                do {
                    result.add( ObserveRegistry.readInstanceNotification( cursor ) );
                } while ( cursor.moveToNext() );
            }
            return result;
        }
    }
    @Override
    public int countNotifications() {
        checkActive();
        // Sums notiCount across all observations. A query that yields no result row is raised as
        // RuntimeException.
        try( Cursor c = registry.db.rawQuery( 
                "SELECT SUM(notiCount) FROM p2m_obs_observation", null ) ) {
            if ( !c.moveToFirst() )
                throw new RuntimeException( "Cannot get notification count" );
            return c.getInt( 0 );
        }
    }
    
    @Override
    public void addInstanceNotifications( IntegerObservation obs, List<InstanceNotice> notifications ) {
        checkActive();
        ContentValues row = new ContentValues();
        // The count starts from the in-memory value, so obs.flags must agree with the stored
        // notiCount. The single ContentValues is reused, and each pass overwrites its keys before
        // the insert.
        int count = obs.flags;
        for ( InstanceNotice notice : notifications ) {
            row.put( "obsId", obs.timestamp );
            row.put( "instId", notice.instanceId );
            row.put( "time", notice.notification.timestamp );
            row.put( "jsonValue", ObserveRegistry.serialize( notice.notification.instance ) );
            registry.db.insertOrThrow( "p2m_obs_instance_noti", null, row );
            ++count;
        }
        // Clearing leaves notiCount as the only column updated. With obs.flags 3 and two notices,
        // 5 is stored. An empty list rewrites the current count.
        row.clear();
        row.put( "notiCount", count );
        this.registry.db.update( "p2m_obs_observation", row, "obsId=?", 
                new String[]{ Long.toString( obs.timestamp ), } );
        obs.flags = count;
    }   

    @Override
    public void updateInstanceCount( IntegerObservation obs, int count ) {
        checkActive();
        // Asking to drop more than the known count fails before anything is deleted. With flags 5
        // and count 2, the two rows with the lowest notiIds are deleted and notiCount becomes 3.
        if ( obs.flags < count )
            throw new IllegalArgumentException( "Invalid notification count" );
        registry.db.execSQL( 
                "DELETE FROM p2m_obs_instance_noti WHERE notiId IN (SELECT notiId from p2m_obs_instance_noti" + 
                " WHERE obsId=? ORDER BY notiId LIMIT ?)", new Object[] { 
                        obs.timestamp,
                        count, } );
        // If fewer rows existed than count, the change count differs, and the call throws after
        // the delete without updating notiCount or flags.
        if ( registry.getChangeCount() != count )
            throw new IllegalArgumentException( "Failed to delete rows from p2m_obs_instance_noti" );
        ContentValues row = new ContentValues();
        row.put( "notiCount", obs.flags - count );
        this.registry.db.update( "p2m_obs_observation", row, "obsId=?", 
                new String[]{ Long.toString( obs.timestamp ) } );
        obs.flags -= count;
    }
    
    @Override
    public List<P2MResourceNotificationItem> getPendingResourceNotifications( 
            DoubleObservation obs, int limit ) {
        checkActive();
        final String args[] = new String[]{ Long.toString( obs.timestamp ) };
        try( Cursor cursor = this.registry.db.query( 
                "p2m_obs_resource_noti_item", null, "obsId=?", args, null, null, 
                "notiId", Integer.toString( limit ) ) ) {
            final List<P2MResourceNotificationItem> result = new ArrayList<>();
            if ( cursor.moveToFirst() ) {
                do {
                    result.add( ObserveRegistry.readResourceNotification( cursor ) );
                } while ( cursor.moveToNext() );
            }
            return result;
        }
    }   
    @Override
    public void addResourceNotifications( DoubleObservation obs, List<P2MResourceNotificationItem> notifications ) {
        checkActive();
        ContentValues row = new ContentValues();
        // Same counting as addInstanceNotifications, with no instance column on the item rows.
        int count = obs.flags;
        for ( P2MResourceNotificationItem notice : notifications ) {
            row.put( "obsId", obs.timestamp );
            row.put( "time", notice.timestamp );
            row.put( "jsonValue", ObserveRegistry.serialize( notice.value ) );
            registry.db.insertOrThrow( "p2m_obs_resource_noti_item", null, row );
            ++count;
        }
        row.clear();
        row.put( "notiCount", count );
        this.registry.db.update( "p2m_obs_observation", row, "obsId=?", 
                new String[]{ Long.toString( obs.timestamp ) } );
        obs.flags = count;
    }   
    @Override
    public void updateResourceCount( DoubleObservation obs, int count ) {
        checkActive();
        // Mirrors updateInstanceCount on the resource item table, including the same bound check
        // and change-count check.
        if ( obs.flags < count )
            throw new IllegalArgumentException( "Invalid notification count" );
        registry.db.execSQL( 
                "DELETE FROM p2m_obs_resource_noti_item WHERE notiId IN (SELECT notiId from p2m_obs_resource_noti_item" + 
                " WHERE obsId=? ORDER BY notiId LIMIT ?)", new Object[] { 
                        obs.timestamp,
                        count, } );
        if ( registry.getChangeCount() != count )
            throw new IllegalArgumentException( "Failed to delete rows from p2m_obs_resource_noti_item" );
        ContentValues row = new ContentValues();
        row.put( "notiCount", obs.flags - count );
        this.registry.db.update( "p2m_obs_observation", row, "obsId=?", 
                new String[]{ Long.toString( obs.timestamp ) } );
        obs.flags -= count;
    }

    @Override
    public void refreshNotifications() {
        checkActive();
        ContentValues row = new ContentValues();
        // Resets sendingCount on every observation row at once. Observation objects already in
        // memory keep their old state value.
        row.put( "sendingCount", 0 );
        this.registry.db.update( "p2m_obs_observation", row, null, null );
    }
}
