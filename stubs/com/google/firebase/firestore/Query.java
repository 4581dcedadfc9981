// Stand-in for Cloud Firestore (Firebase Android SDK, not served): a query over one collection's
// documents, with Firestore's rule that an inequality filter's field comes first in the ordering.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Unlike the SDK's Query, this stub defines no equals or hashCode, so two equal queries built
 * separately compare unequal.
 */
public class Query
{
    public enum Direction
    {
        ASCENDING, DESCENDING
    }

    private record Filter( String field, String operator, Object value ) {}

    private record Order( String field, Direction direction ) {}

    final FirebaseFirestore _firestore;
    final String _path;
    private final List<Filter> _filters = new ArrayList<>();
    private final List<Order> _orders = new ArrayList<>();
    private long _limit = -1;
    private Object[] _start, _end;
    private boolean _startInclusive, _endInclusive;

    Query( FirebaseFirestore firestore, String path )
    {
        _firestore = firestore;
        _path = path;
    }

    public Query whereEqualTo( String field, Object value )
    {
        return where( field, "==", value );
    }

    public Query whereGreaterThan( String field, Object value )
    {
        return where( field, ">", value );
    }

    public Query whereGreaterThanOrEqualTo( String field, Object value )
    {
        return where( field, ">=", value );
    }

    public Query whereLessThan( String field, Object value )
    {
        return where( field, "<", value );
    }

    public Query whereLessThanOrEqualTo( String field, Object value )
    {
        return where( field, "<=", value );
    }

    public Query orderBy( String field, Direction direction )
    {
        String inequality = inequality();
        if (_orders.isEmpty() && inequality != null && !inequality.equals( field ))
        {
            throw new IllegalArgumentException( "Invalid query: the inequality filter on '" + inequality + "' needs it as the first orderBy field, not '" + field + "'" );
        }
        Query query = copy();
        query._orders.add( new Order( field, direction ) );
        return query;
    }

    public Query limit( long limit )
    {
        if (limit <= 0) throw new IllegalArgumentException( "Invalid query: limit " + limit + " is not positive" );
        Query query = copy();
        query._limit = limit;
        return query;
    }

    public Query startAt( Object... values )
    {
        return cursor( values, true, true );
    }

    public Query startAfter( Object... values )
    {
        return cursor( values, true, false );
    }

    public Query endAt( Object... values )
    {
        return cursor( values, false, true );
    }

    public Query endBefore( Object... values )
    {
        return cursor( values, false, false );
    }

    public Task<QuerySnapshot> get( Source source )
    {
        return _firestore.read( source, this::run );
    }

    /**
     * The changes argument is ignored, so INCLUDE brings no metadata-only events, unlike the SDK.
     */
    public ListenerRegistration addSnapshotListener( MetadataChanges changes, EventListener<QuerySnapshot> listener )
    {
        return _firestore.watch( this::run, listener );
    }

    /**
     * Unlike the SDK, which refuses a range filter against null, this never checks the value.
     */
    private Query where( String field, String operator, Object value )
    {
        String inequality = inequality();
        if (!operator.equals( "==" ) && (inequality != null && !inequality.equals( field ) || !_orders.isEmpty() && !_orders.get( 0 ).field().equals( field )))
        {
            throw new IllegalArgumentException( "Invalid query: an inequality filter on '" + field + "' needs every inequality on that field and it as the first orderBy field" );
        }
        Query query = copy();
        query._filters.add( new Filter( field, operator, value ) );
        return query;
    }

    private Query cursor( Object[] values, boolean start, boolean inclusive )
    {
        if (values.length > _orders.size())
        {
            throw new IllegalArgumentException( "Invalid query: " + values.length + " cursor values for " + _orders.size() + " orderBy fields" );
        }
        Query query = copy();
        if (start)
        {
            query._start = values;
            query._startInclusive = inclusive;
        }
        else
        {
            query._end = values;
            query._endInclusive = inclusive;
        }
        return query;
    }

    private Query copy()
    {
        Query query = new Query( _firestore, _path );
        query._filters.addAll( _filters );
        query._orders.addAll( _orders );
        query._limit = _limit;
        query._start = _start;
        query._end = _end;
        query._startInclusive = _startInclusive;
        query._endInclusive = _endInclusive;
        return query;
    }

    private String inequality()
    {
        for (Filter filter : _filters)
        {
            if (!filter.operator().equals( "==" )) return filter.field();
        }
        return null;
    }

    /** Filters, orders (by document id last), applies the cursors and the limit. */
    private QuerySnapshot run()
    {
        final List<Order> orders = new ArrayList<>( _orders );
        if (orders.isEmpty() && inequality() != null) orders.add( new Order( inequality(), Direction.ASCENDING ) );
        List<DocumentSnapshot> documents = new ArrayList<>();
        for (DocumentSnapshot document : _firestore.documents( _path ))
        {
            if (matches( document, orders ) && (_start == null || position( document, _start ) >= (_startInclusive ? 0 : 1))
                    && (_end == null || position( document, _end ) <= (_endInclusive ? 0 : -1)))
            {
                documents.add( document );
            }
        }
        // Ties fall to ascending document id even after a DESCENDING orderBy, while the SDK breaks
        // them in the direction of the last orderBy.
        Comparator<DocumentSnapshot> order = Comparator.comparing( DocumentSnapshot::getId );
        for (int i = orders.size() - 1; i >= 0; i--)
        {
            final Order o = orders.get( i );
            Comparator<DocumentSnapshot> byField = (a, b) -> Fields.compare( a.get( o.field() ), b.get( o.field() ) );
            order = (o.direction() == Direction.ASCENDING ? byField : byField.reversed()).thenComparing( order );
        }
        documents.sort( order );
        return new QuerySnapshot( _limit < 0 ? documents : documents.subList( 0, (int)Math.min( _limit, documents.size() ) ) );
    }

    private boolean matches( DocumentSnapshot document, List<Order> orders )
    {
        for (Order order : orders)
        {
            if (document.get( order.field() ) == Fields.MISSING) return false;
        }
        for (Filter filter : _filters)
        {
            Object value = document.get( filter.field() );
            if (value == Fields.MISSING || Fields.rank( value ) != Fields.rank( filter.value() )) return false;
            int c = Fields.compare( value, filter.value() );
            boolean match = switch (filter.operator())
            {
                case "==" -> c == 0;
                case "<" -> c < 0;
                case "<=" -> c <= 0;
                case ">" -> c > 0;
                default -> c >= 0;
            };
            if (!match) return false;
        }
        return true;
    }

    /** Where a document stands against cursor values: below 0 before, 0 at, above 0 after. */
    private int position( DocumentSnapshot document, Object[] values )
    {
        for (int i = 0; i < values.length; i++)
        {
            int c = Fields.compare( document.get( _orders.get( i ).field() ), values[i] );
            if (c != 0) return _orders.get( i ).direction() == Direction.ASCENDING ? c : -c;
        }
        return 0;
    }
}
