/*
 * Wraps a JDBC ResultSet so that nearly every call goes straight to the wrapped cursor. The
 * wrapper itself owns three things: the statement it reports as its parent, a marker recording
 * that it was closed, and a process-wide count of open wrappers. Building a wrapper adds one to
 * Statistics.active and a close whose underlying call succeeds removes one, so the count returns
 * to its earlier value only if each wrapper is closed once and successfully. The closed marker is
 * an SQLException built inside close, which lets a repeated close report the new call and chain
 * the marker from the earlier one. The message text for those exceptions comes from a Localizer
 * resolved once during class initialization through the classForName helper. Updates that take
 * Ref, Blob, Clob or Array objects, getURL, and several Statement-shaped methods throw
 * UnsupportedOperationException instead of forwarding.
 */
package kodo.jdbc.migration.kodo2.datasource;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

import serp.util.Localizer;

/**
 * The class is package-private, so only code in this package constructs it, and callers elsewhere
 * see it only as a java.sql.ResultSet. Most of the ResultSet methods in the upper part are final
 * and pass straight through. Column numbering, type conversion, scrolling rules and closed-state
 * errors are therefore whatever the wrapped driver result set provides.
 */
class ResultSetWrapper
        implements ResultSet {

    /**
     * This is the delegate that receives every forwarded call, and nothing checks it for null.
     * Constructing a wrapper with null makes hashCode, equals against another wrapper, and every
     * forwarding method fail with NullPointerException.
     */
    private final ResultSet _rs;
    /**
     * This field is null while the wrapper is open. close() replaces it with a new SQLException,
     * whose stack trace is captured when the object is built and so records where close ran.
     * isClosed tests only this field, so a delegate closed by some other route still counts as
     * open here.
     */
    private SQLException _closed = null;
    /**
     * getStatement returns this object instead of asking _rs, so callers get back the object
     * passed to the constructor rather than the driver's own statement.
     */
    private final StatementWrapper _stmnt;

    /**
     * This field is resolved during class initialization. The conditional fills
     * resultSetWrapperClass through classForName, using the class's own fully qualified name.
     * Static fields initialize in textual order, and resultSetWrapperClass is declared later with
     * no initializer of its own, so the value assigned here survives. Giving that field an
     * explicit initializer, even "= null", would overwrite the cached Class once initialization
     * reached it.
     */
    private static final Localizer _loc = Localizer.forPackage(
            ResultSetWrapper.resultSetWrapperClass == null
                    ? (ResultSetWrapper.resultSetWrapperClass = classForName("kodo.jdbc.migration.kodo2.datasource.ResultSetWrapper"))
                    : ResultSetWrapper.resultSetWrapperClass);

    /**
     * Neither argument is checked. The wrapper counts as open from construction onward, so one
     * that is dropped without close() keeps Statistics.active raised for the rest of the process.
     */
    public ResultSetWrapper(ResultSet rs, StatementWrapper stmnt) {
        _rs = rs;
        _stmnt = stmnt;
        // This counter is a plain static int shared by every instance. It is only ever incremented
        // here and decremented in close().
        ResultSetWrapper.Statistics.active++;
    }

    /**
     * This becomes true as soon as close() has run at least once, even if that call failed,
     * because _closed is assigned in a finally block. It says nothing about the state of the
     * wrapped result set.
     */
    public boolean isClosed() {
        return _closed != null;
    }

    /**
     * Hash and equality both defer to the wrapped result set, so the two stay consistent. Two
     * wrappers around the same ResultSet are equal and hash alike, even with different statements
     * or with one of them closed.
     */
    @Override
    public int hashCode() {
        return _rs.hashCode();
    }

    /**
     * Any argument that is not a wrapper returns false, including null and the bare _rs this
     * wrapper holds. Neither _stmnt nor _closed takes part in the comparison.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ResultSetWrapper))
            return false;

        return _rs.equals(((ResultSetWrapper) other)._rs);
    }

    /**
     * next, like the other getters, cursor methods and updates, never consults _closed. After
     * close() they still call _rs, and the caller sees whatever that delegate does when it is
     * closed.
     */
    @Override
    public final boolean next() throws SQLException {
        return _rs.next();
    }

    /**
     * A repeated call throws an "rs-closed" exception and chains the marker from the previous
     * close through setNextException, so the caller can inspect where the earlier close happened.
     * Otherwise _rs is closed and the open count drops by one. The finally block runs on every
     * path, so a new marker replaces the old one on each call, including calls that throw.
     */
    @Override
    public final void close() throws SQLException {
        try {
            if (isClosed()) {
                // Example: with one wrapper open, the first close moves active from 1 to 0 and
                // stores marker A. A second close lands here, throws an exception whose next
                // exception is A, and leaves active at 0.
                SQLException ex = new SQLException(_loc.get("rs-closed"));
                ex.setNextException(_closed);
                throw ex;
            }

            _rs.close();
            // This check runs before the finally block assigns _closed, so it passes whenever
            // _rs.close() returns normally. If _rs.close() throws, control skips this line, the
            // count is never decremented, and the marker is still set.
            if (!isClosed())
                ResultSetWrapper.Statistics.active--;
        } finally {
            // This also runs after the throw above. A third close therefore chains the marker
            // built by the second close rather than the one from the first.
            _closed = new SQLException(_loc.get("rs-cp"));
        }
    }

    /**
     * This reports on the last column read through _rs. Every getter that reads a column goes
     * through the same delegate, so the answer matches the last such getter called on this
     * wrapper.
     */
    @Override
    public final boolean wasNull() throws SQLException {
        return _rs.wasNull();
    }

    @Override
    public final String getString(int columnIndex) throws SQLException {
        return _rs.getString(columnIndex);
    }

    @Override
    public final boolean getBoolean(int columnIndex) throws SQLException {
        return _rs.getBoolean(columnIndex);
    }

    @Override
    public final byte getByte(int columnIndex) throws SQLException {
        return _rs.getByte(columnIndex);
    }

    @Override
    public final short getShort(int columnIndex) throws SQLException {
        return _rs.getShort(columnIndex);
    }

    @Override
    public final int getInt(int columnIndex) throws SQLException {
        return _rs.getInt(columnIndex);
    }

    @Override
    public final long getLong(int columnIndex) throws SQLException {
        return _rs.getLong(columnIndex);
    }

    @Override
    public final float getFloat(int columnIndex) throws SQLException {
        return _rs.getFloat(columnIndex);
    }

    @Override
    public final double getDouble(int columnIndex) throws SQLException {
        return _rs.getDouble(columnIndex);
    }

    /**
     * The scale overload is deprecated in java.sql.ResultSet. The caller's scale is handed to the
     * driver unchanged, and any rounding to that scale happens there.
     */
    @Override
    public final BigDecimal getBigDecimal(int columnIndex, int scale)
            throws SQLException {
        return _rs.getBigDecimal(columnIndex, scale);
    }

    @Override
    public final byte[] getBytes(int columnIndex) throws SQLException {
        return _rs.getBytes(columnIndex);
    }

    @Override
    public final Date getDate(int columnIndex) throws SQLException {
        return _rs.getDate(columnIndex);
    }

    @Override
    public final Time getTime(int columnIndex) throws SQLException {
        return _rs.getTime(columnIndex);
    }

    @Override
    public final Timestamp getTimestamp(int columnIndex) throws SQLException {
        return _rs.getTimestamp(columnIndex);
    }

    @Override
    public final InputStream getAsciiStream(int columnIndex)
            throws SQLException {
        return _rs.getAsciiStream(columnIndex);
    }

    /**
     * This is also deprecated in java.sql.ResultSet and is forwarded as is, with no fallback to
     * getCharacterStream.
     */
    @Override
    public final InputStream getUnicodeStream(int columnIndex)
            throws SQLException {
        return _rs.getUnicodeStream(columnIndex);
    }

    @Override
    public final InputStream getBinaryStream(int columnIndex)
            throws SQLException {
        return _rs.getBinaryStream(columnIndex);
    }

    /**
     * The name-based getters mirror the index-based ones above. Matching a name to a column,
     * including case handling and which column wins on duplicate labels, is left to the driver.
     */
    @Override
    public final String getString(String columnName)
            throws SQLException {
        return _rs.getString(columnName);
    }

    @Override
    public final boolean getBoolean(String columnName)
            throws SQLException {
        return _rs.getBoolean(columnName);
    }

    @Override
    public final byte getByte(String columnName)
            throws SQLException {
        return _rs.getByte(columnName);
    }

    @Override
    public final short getShort(String columnName)
            throws SQLException {
        return _rs.getShort(columnName);
    }

    @Override
    public final int getInt(String columnName)
            throws SQLException {
        return _rs.getInt(columnName);
    }

    @Override
    public final long getLong(String columnName)
            throws SQLException {
        return _rs.getLong(columnName);
    }

    @Override
    public final float getFloat(String columnName)
            throws SQLException {
        return _rs.getFloat(columnName);
    }

    @Override
    public final double getDouble(String columnName)
            throws SQLException {
        return _rs.getDouble(columnName);
    }

    @Override
    public final BigDecimal getBigDecimal(String columnName, int scale)
            throws SQLException {
        return _rs.getBigDecimal(columnName, scale);
    }

    @Override
    public final byte[] getBytes(String columnName)
            throws SQLException {
        return _rs.getBytes(columnName);
    }

    @Override
    public final Date getDate(String columnName)
            throws SQLException {
        return _rs.getDate(columnName);
    }

    @Override
    public final Time getTime(String columnName)
            throws SQLException {
        return _rs.getTime(columnName);
    }

    @Override
    public final Timestamp getTimestamp(String columnName)
            throws SQLException {
        return _rs.getTimestamp(columnName);
    }

    @Override
    public final InputStream getAsciiStream(String columnName)
            throws SQLException {
        return _rs.getAsciiStream(columnName);
    }

    @Override
    public final InputStream getUnicodeStream(String columnName)
            throws SQLException {
        return _rs.getUnicodeStream(columnName);
    }

    @Override
    public final InputStream getBinaryStream(String columnName)
            throws SQLException {
        return _rs.getBinaryStream(columnName);
    }

    /**
     * Warnings belong to the wrapped result set, and the wrapper keeps no chain of its own.
     * clearWarnings therefore clears them on the driver object.
     */
    @Override
    public final SQLWarning getWarnings()
            throws SQLException {
        return _rs.getWarnings();
    }

    @Override
    public final void clearWarnings()
            throws SQLException {
        _rs.clearWarnings();
    }

    @Override
    public final String getCursorName()
            throws SQLException {
        return _rs.getCursorName();
    }

    /**
     * The metadata object comes straight from the driver and is not wrapped, so its column counts
     * and types describe _rs.
     */
    @Override
    public final ResultSetMetaData getMetaData()
            throws SQLException {
        return _rs.getMetaData();
    }

    @Override
    public final Object getObject(int columnIndex)
            throws SQLException {
        return _rs.getObject(columnIndex);
    }

    @Override
    public final Object getObject(String columnName)
            throws SQLException {
        return _rs.getObject(columnName);
    }

    /**
     * This turns a name into the index that the index-based methods here accept, using the
     * driver's own lookup.
     */
    @Override
    public final int findColumn(String columnName)
            throws SQLException {
        return _rs.findColumn(columnName);
    }

    @Override
    public final Reader getCharacterStream(int columnIndex)
            throws SQLException {
        return _rs.getCharacterStream(columnIndex);
    }

    @Override
    public final Reader getCharacterStream(String columnName)
            throws SQLException {
        return _rs.getCharacterStream(columnName);
    }

    @Override
    public final BigDecimal getBigDecimal(int columnIndex)
            throws SQLException {
        return _rs.getBigDecimal(columnIndex);
    }

    @Override
    public final BigDecimal getBigDecimal(String columnName)
            throws SQLException {
        return _rs.getBigDecimal(columnName);
    }

    /**
     * The position queries and cursor moves need a scrollable result set from the driver. Nothing
     * here checks getType first, so on a forward-only set the driver decides whether they throw.
     */
    @Override
    public final boolean isBeforeFirst()
            throws SQLException {
        return _rs.isBeforeFirst();
    }

    @Override
    public final boolean isAfterLast()
            throws SQLException {
        return _rs.isAfterLast();
    }

    @Override
    public final boolean isFirst()
            throws SQLException {
        return _rs.isFirst();
    }

    @Override
    public final boolean isLast()
            throws SQLException {
        return _rs.isLast();
    }

    @Override
    public final void beforeFirst()
            throws SQLException {
        _rs.beforeFirst();
    }

    @Override
    public final void afterLast()
            throws SQLException {
        _rs.afterLast();
    }

    @Override
    public final boolean first()
            throws SQLException {
        return _rs.first();
    }

    @Override
    public final boolean last()
            throws SQLException {
        return _rs.last();
    }

    @Override
    public final int getRow()
            throws SQLException {
        return _rs.getRow();
    }

    /**
     * absolute and relative use JDBC numbering as implemented by the driver: absolute(1) is the
     * first row, absolute(-1) the last, and relative(0) keeps the current row.
     */
    @Override
    public final boolean absolute(int row)
            throws SQLException {
        return _rs.absolute(row);
    }

    @Override
    public final boolean relative(int rows)
            throws SQLException {
        return _rs.relative(rows);
    }

    @Override
    public final boolean previous()
            throws SQLException {
        return _rs.previous();
    }

    /**
     * Fetch direction and size are hints stored on the delegate. The wrapper keeps no copy, so the
     * getters below report the driver's values, including any adjustment it made.
     */
    @Override
    public final void setFetchDirection(int direction)
            throws SQLException {
        _rs.setFetchDirection(direction);
    }

    @Override
    public final int getFetchDirection()
            throws SQLException {
        return _rs.getFetchDirection();
    }

    @Override
    public final void setFetchSize(int rows)
            throws SQLException {
        _rs.setFetchSize(rows);
    }

    @Override
    public final int getFetchSize()
            throws SQLException {
        return _rs.getFetchSize();
    }

    /**
     * Type and concurrency are fixed by the statement that produced _rs. They decide whether the
     * scrolling methods above and the update methods below are allowed at all.
     */
    @Override
    public final int getType()
            throws SQLException {
        return _rs.getType();
    }

    @Override
    public final int getConcurrency()
            throws SQLException {
        return _rs.getConcurrency();
    }

    /**
     * These row-state flags are read from the driver. Drivers that cannot detect changes to
     * visible rows report false, and the wrapper does not track changes it forwarded.
     */
    @Override
    public final boolean rowUpdated()
            throws SQLException {
        return _rs.rowUpdated();
    }

    @Override
    public final boolean rowInserted()
            throws SQLException {
        return _rs.rowInserted();
    }

    @Override
    public final boolean rowDeleted()
            throws SQLException {
        return _rs.rowDeleted();
    }

    /**
     * The update methods only change the delegate's current-row or insert-row buffer. Nothing
     * reaches the database until updateRow or insertRow further down is called, as JDBC defines.
     */
    @Override
    public final void updateNull(int columnIndex)
            throws SQLException {
        _rs.updateNull(columnIndex);
    }

    @Override
    public final void updateBoolean(int columnIndex, boolean boolValue)
            throws SQLException {
        _rs.updateBoolean(columnIndex, boolValue);
    }

    @Override
    public final void updateByte(int columnIndex, byte byteValue)
            throws SQLException {
        _rs.updateByte(columnIndex, byteValue);
    }

    @Override
    public final void updateShort(int columnIndex, short shortValue)
            throws SQLException {
        _rs.updateShort(columnIndex, shortValue);
    }

    @Override
    public final void updateInt(int columnIndex, int intValue)
            throws SQLException {
        _rs.updateInt(columnIndex, intValue);
    }

    @Override
    public final void updateLong(int columnIndex, long longValue)
            throws SQLException {
        _rs.updateLong(columnIndex, longValue);
    }

    @Override
    public final void updateFloat(int columnIndex, float floatValue)
            throws SQLException {
        _rs.updateFloat(columnIndex, floatValue);
    }

    @Override
    public final void updateDouble(int columnIndex, double doubleValue)
            throws SQLException {
        _rs.updateDouble(columnIndex, doubleValue);
    }

    @Override
    public final void updateBigDecimal(int columnIndex, BigDecimal bdValue)
            throws SQLException {
        _rs.updateBigDecimal(columnIndex, bdValue);
    }

    @Override
    public final void updateString(int columnIndex, String strValue)
            throws SQLException {
        _rs.updateString(columnIndex, strValue);
    }

    @Override
    public final void updateBytes(int columnIndex, byte[] byteValues)
            throws SQLException {
        _rs.updateBytes(columnIndex, byteValues);
    }

    @Override
    public final void updateDate(int columnIndex, Date dateValue)
            throws SQLException {
        _rs.updateDate(columnIndex, dateValue);
    }

    @Override
    public final void updateTime(int columnIndex, Time timeValue)
            throws SQLException {
        _rs.updateTime(columnIndex, timeValue);
    }

    @Override
    public final void updateTimestamp(int columnIndex, Timestamp tsValue)
            throws SQLException {
        _rs.updateTimestamp(columnIndex, tsValue);
    }

    /**
     * These int-length stream updates pass len unchanged. The long-length and length-less
     * overloads near the end are separate methods that forward in the same way.
     */
    @Override
    public final void updateAsciiStream(int columnIndex, InputStream in, int len)
            throws SQLException {
        _rs.updateAsciiStream(columnIndex, in, len);
    }

    @Override
    public final void updateBinaryStream(int columnIndex, InputStream in, int len)
            throws SQLException {
        _rs.updateBinaryStream(columnIndex, in, len);
    }

    @Override
    public final void updateCharacterStream(int columnIndex, Reader reader, int len)
            throws SQLException {
        _rs.updateCharacterStream(columnIndex, reader, len);
    }

    /**
     * For this overload the scale matters only to the driver's conversion of decimal or numeric
     * values; the two-argument overload below omits it.
     */
    @Override
    public final void updateObject(int columnIndex, Object obj, int scale)
            throws SQLException {
        _rs.updateObject(columnIndex, obj, scale);
    }

    @Override
    public final void updateObject(int columnIndex, Object obj)
            throws SQLException {
        _rs.updateObject(columnIndex, obj);
    }

    @Override
    public final void updateNull(String columnName)
            throws SQLException {
        _rs.updateNull(columnName);
    }

    @Override
    public final void updateBoolean(String columnName, boolean boolValue)
            throws SQLException {
        _rs.updateBoolean(columnName, boolValue);
    }

    @Override
    public final void updateByte(String columnName, byte byteValue)
            throws SQLException {
        _rs.updateByte(columnName, byteValue);
    }

    @Override
    public final void updateShort(String columnName, short shortValue)
            throws SQLException {
        _rs.updateShort(columnName, shortValue);
    }

    @Override
    public final void updateInt(String columnName, int intValue)
            throws SQLException {
        _rs.updateInt(columnName, intValue);
    }

    @Override
    public final void updateLong(String columnName, long longValue)
            throws SQLException {
        _rs.updateLong(columnName, longValue);
    }

    @Override
    public final void updateFloat(String columnName, float floatValue)
            throws SQLException {
        _rs.updateFloat(columnName, floatValue);
    }

    @Override
    public final void updateDouble(String columnName, double doubleValue)
            throws SQLException {
        _rs.updateDouble(columnName, doubleValue);
    }

    @Override
    public final void updateBigDecimal(String columnName, BigDecimal bdValue)
            throws SQLException {
        _rs.updateBigDecimal(columnName, bdValue);
    }

    @Override
    public final void updateString(String columnName, String strValue)
            throws SQLException {
        _rs.updateString(columnName, strValue);
    }

    @Override
    public final void updateBytes(String columnName, byte[] byteValues)
            throws SQLException {
        _rs.updateBytes(columnName, byteValues);
    }

    @Override
    public final void updateDate(String columnName, Date dateValue)
            throws SQLException {
        _rs.updateDate(columnName, dateValue);
    }

    @Override
    public final void updateTime(String columnName, Time timeValue)
            throws SQLException {
        _rs.updateTime(columnName, timeValue);
    }

    @Override
    public final void updateTimestamp(String columnName, Timestamp tsValue)
            throws SQLException {
        _rs.updateTimestamp(columnName, tsValue);
    }

    @Override
    public final void updateAsciiStream(String columnName, InputStream in, int len)
            throws SQLException {
        _rs.updateAsciiStream(columnName, in, len);
    }

    @Override
    public final void updateBinaryStream(String columnName, InputStream in, int len)
            throws SQLException {
        _rs.updateBinaryStream(columnName, in, len);
    }

    @Override
    public final void updateCharacterStream(String columnName, Reader reader, int len)
            throws SQLException {
        _rs.updateCharacterStream(columnName, reader, len);
    }

    @Override
    public final void updateObject(String columnName, Object obj, int scale)
            throws SQLException {
        _rs.updateObject(columnName, obj, scale);
    }

    @Override
    public final void updateObject(String columnName, Object obj)
            throws SQLException {
        _rs.updateObject(columnName, obj);
    }

    /**
     * Row-changing operations act on the wrapped set's current row or insert row. moveToInsertRow
     * must come before the updates that build a new row and the insertRow call, and
     * moveToCurrentRow returns the cursor afterwards.
     */
    @Override
    public final void insertRow()
            throws SQLException {
        _rs.insertRow();
    }

    @Override
    public final void updateRow()
            throws SQLException {
        _rs.updateRow();
    }

    @Override
    public final void deleteRow()
            throws SQLException {
        _rs.deleteRow();
    }

    @Override
    public final void refreshRow()
            throws SQLException {
        _rs.refreshRow();
    }

    @Override
    public final void cancelRowUpdates()
            throws SQLException {
        _rs.cancelRowUpdates();
    }

    @Override
    public final void moveToInsertRow()
            throws SQLException {
        _rs.moveToInsertRow();
    }

    @Override
    public final void moveToCurrentRow()
            throws SQLException {
        _rs.moveToCurrentRow();
    }

    /**
     * This returns the object supplied at construction, never _rs.getStatement(), so the statement
     * a caller navigates back to is the one that built this wrapper.
     */
    @Override
    public final Statement getStatement()
            throws SQLException {
        return _stmnt;
    }

    /**
     * The raw Map is the caller's SQL type mapping and is passed to the driver untouched. The
     * conversion to custom classes happens in the driver.
     */
    @Override
    public final Object getObject(int columnIndex,
                                  Map typeMap) throws SQLException {
        return _rs.getObject(columnIndex, typeMap);
    }

    /**
     * The Ref, Blob, Clob and Array getters forward, while their object-taking update counterparts
     * further down throw.
     */
    @Override
    public final Ref getRef(int columnIndex)
            throws SQLException {
        return _rs.getRef(columnIndex);
    }

    @Override
    public final Blob getBlob(int columnIndex)
            throws SQLException {
        return _rs.getBlob(columnIndex);
    }

    @Override
    public final Clob getClob(int columnIndex)
            throws SQLException {
        return _rs.getClob(columnIndex);
    }

    @Override
    public final Array getArray(int columnIndex)
            throws SQLException {
        return _rs.getArray(columnIndex);
    }

    @Override
    public final Object getObject(String columnName,
                                  Map typeMap) throws SQLException {
        return _rs.getObject(columnName, typeMap);
    }

    @Override
    public final Ref getRef(String columnName)
            throws SQLException {
        return _rs.getRef(columnName);
    }

    @Override
    public final Blob getBlob(String columnName)
            throws SQLException {
        return _rs.getBlob(columnName);
    }

    @Override
    public final Clob getClob(String columnName)
            throws SQLException {
        return _rs.getClob(columnName);
    }

    @Override
    public final Array getArray(String columnName)
            throws SQLException {
        return _rs.getArray(columnName);
    }

    /**
     * The Calendar supplies the time zone the driver uses when building the value from a column
     * without zone information. It is handed on untouched in each of these overloads.
     */
    @Override
    public final Date getDate(int columnIndex,
                              Calendar cal) throws SQLException {
        return _rs.getDate(columnIndex, cal);
    }

    @Override
    public final Date getDate(String columnName,
                              Calendar cal) throws SQLException {
        return _rs.getDate(columnName, cal);
    }

    @Override
    public final Time getTime(int columnIndex,
                              Calendar cal) throws SQLException {
        return _rs.getTime(columnIndex, cal);
    }

    @Override
    public final Time getTime(String columnName,
                              Calendar cal) throws SQLException {
        return _rs.getTime(columnName, cal);
    }

    @Override
    public final Timestamp getTimestamp(int columnIndex, Calendar cal)
            throws SQLException {
        return _rs.getTimestamp(columnIndex, cal);
    }

    @Override
    public final Timestamp getTimestamp(String columnName, Calendar cal)
            throws SQLException {
        return _rs.getTimestamp(columnName, cal);
    }

    public boolean getMoreResults(int current)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public ResultSet getGeneratedKeys()
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int executeUpdate(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int executeUpdate(String sql, int columnIndexes[])
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public int executeUpdate(String sql, String columnNames[])
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public boolean execute(String sql, int autoGeneratedKeys)
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public boolean execute(String sql, int columnIndexes[])
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    public boolean execute(String sql, String columnNames[])
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * This always throws, while getHoldability further down forwards to the driver. Reading
     * holdability works only through that method.
     */
    public int getResultSetHoldability()
            throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * UnsupportedOperationException is unchecked and is not an SQLException. Callers that catch
     * only SQLException around getURL or the object updates that follow will see it propagate.
     */
    @Override
    public URL getURL(int columnIndex) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public URL getURL(String columnName) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * Updates taking Ref, Blob, Clob or Array objects refuse outright. The InputStream and Reader
     * forms of updateBlob and updateClob near the end do delegate.
     */
    @Override
    public void updateRef(int columnIndex, Ref x) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateRef(String columnName, Ref x) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateBlob(int columnIndex, Blob x) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateBlob(String columnName, Blob x) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateClob(int columnIndex, Clob x) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateClob(String columnName, Clob x) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateArray(int columnIndex, Array x) throws SQLException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateArray(String columnName, Array x) throws SQLException {
        throw new UnsupportedOperationException();
    }

    /**
     * This caches this class's own Class object and is assigned by the _loc initializer during
     * static initialization. It must keep having no initializer of its own.
     */
    static Class resultSetWrapperClass;

    /**
     * The checked ClassNotFoundException becomes an Error so that the lookup can sit inside a
     * static field initializer, where checked exceptions are not allowed.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // shouldn't happen
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Result set statistics.
     */
    public static class Statistics {
        /**
         * Number of active, open result sets.
         */
        public static int active = 0;
    }

    /*
     * The methods added to the interface since JDBC 3 delegate to the
     * wrapped result set.
     */

    @Override
    public int getHoldability ()
        throws SQLException
    {
        // This forwards to the driver, unlike getResultSetHoldability above. The result is one of
        // the ResultSet holdability constants as the driver reports it.
        return _rs.getHoldability ();
    }

    /**
     * These read national character columns as JDBC defines them. Character conversion is the
     * driver's concern, and the wrapper adds none.
     */
    @Override
    public Reader getNCharacterStream (int col)
        throws SQLException
    {
        return _rs.getNCharacterStream (col);
    }

    @Override
    public Reader getNCharacterStream (String col)
        throws SQLException
    {
        return _rs.getNCharacterStream (col);
    }

    @Override
    public NClob getNClob (int col)
        throws SQLException
    {
        return _rs.getNClob (col);
    }

    @Override
    public NClob getNClob (String col)
        throws SQLException
    {
        return _rs.getNClob (col);
    }

    @Override
    public String getNString (int col)
        throws SQLException
    {
        return _rs.getNString (col);
    }

    @Override
    public String getNString (String col)
        throws SQLException
    {
        return _rs.getNString (col);
    }

    /**
     * Because the parameter is a raw Class, the result is typed only as Object, and callers cast
     * it themselves. The driver performs the conversion to the requested type and throws if it
     * cannot.
     */
    @Override
    public Object getObject (String col, Class type)
        throws SQLException
    {
        return _rs.getObject (col, type);
    }

    @Override
    public Object getObject (int col, Class type)
        throws SQLException
    {
        return _rs.getObject (col, type);
    }

    /**
     * RowId values come from the driver and depend on its database. The wrapper neither interprets
     * them nor checks that they are supported.
     */
    @Override
    public RowId getRowId (int col)
        throws SQLException
    {
        return _rs.getRowId (col);
    }

    @Override
    public RowId getRowId (String col)
        throws SQLException
    {
        return _rs.getRowId (col);
    }

    @Override
    public SQLXML getSQLXML (String col)
        throws SQLException
    {
        return _rs.getSQLXML (col);
    }

    @Override
    public SQLXML getSQLXML (int col)
        throws SQLException
    {
        return _rs.getSQLXML (col);
    }

    /**
     * This answers for the delegate chain only: it is true when _rs is an instance of iface or
     * reports wrapping one. The wrapper itself is not tested, but because _rs is a ResultSet,
     * isWrapperFor(ResultSet.class) is true through the first test anyway. A null iface throws
     * NullPointerException from isInstance.
     */
    @Override
    public boolean isWrapperFor (Class iface)
        throws SQLException
    {
        return iface.isInstance (_rs) || _rs.isWrapperFor (iface);
    }

    /**
     * This checks the wrapper first, so unwrap(ResultSet.class) and unwrap(Object.class) both
     * return this, not the driver's result set. Only a type the wrapper does not implement, such
     * as a driver-specific interface, is looked up through _rs.unwrap, which throws if the driver
     * cannot supply it.
     */
    @Override
    public Object unwrap (Class iface)
        throws SQLException
    {
        return (iface.isInstance (this)) ? this : _rs.unwrap (iface);
    }

    /**
     * In the length-less stream forms the driver reads the stream to its end. These and the
     * long-length forms below are plain forwards, unlike the object-typed updates earlier, which
     * throw.
     */
    @Override
    public void updateAsciiStream (String col, InputStream in)
        throws SQLException
    {
        _rs.updateAsciiStream (col, in);
    }

    @Override
    public void updateAsciiStream (int col, InputStream in)
        throws SQLException
    {
        _rs.updateAsciiStream (col, in);
    }

    @Override
    public void updateAsciiStream (int col, InputStream in, long length)
        throws SQLException
    {
        _rs.updateAsciiStream (col, in, length);
    }

    @Override
    public void updateAsciiStream (String col, InputStream in, long length)
        throws SQLException
    {
        _rs.updateAsciiStream (col, in, length);
    }

    @Override
    public void updateBinaryStream (int col, InputStream in)
        throws SQLException
    {
        _rs.updateBinaryStream (col, in);
    }

    @Override
    public void updateBinaryStream (String col, InputStream in)
        throws SQLException
    {
        _rs.updateBinaryStream (col, in);
    }

    @Override
    public void updateBinaryStream (String col, InputStream in, long length)
        throws SQLException
    {
        _rs.updateBinaryStream (col, in, length);
    }

    @Override
    public void updateBinaryStream (int col, InputStream in, long length)
        throws SQLException
    {
        _rs.updateBinaryStream (col, in, length);
    }

    /**
     * These stream-fed blob updates delegate. A Blob's contents can therefore be written by
     * passing its binary stream here, where updateBlob(column, Blob) refuses.
     */
    @Override
    public void updateBlob (String col, InputStream in)
        throws SQLException
    {
        _rs.updateBlob (col, in);
    }

    @Override
    public void updateBlob (int col, InputStream in)
        throws SQLException
    {
        _rs.updateBlob (col, in);
    }

    @Override
    public void updateBlob (int col, InputStream in, long length)
        throws SQLException
    {
        _rs.updateBlob (col, in, length);
    }

    @Override
    public void updateBlob (String col, InputStream in, long length)
        throws SQLException
    {
        _rs.updateBlob (col, in, length);
    }

    @Override
    public void updateCharacterStream (int col, Reader reader)
        throws SQLException
    {
        _rs.updateCharacterStream (col, reader);
    }

    @Override
    public void updateCharacterStream (String col, Reader reader)
        throws SQLException
    {
        _rs.updateCharacterStream (col, reader);
    }

    @Override
    public void updateCharacterStream (String col, Reader reader, long length)
        throws SQLException
    {
        _rs.updateCharacterStream (col, reader, length);
    }

    @Override
    public void updateCharacterStream (int col, Reader reader, long length)
        throws SQLException
    {
        _rs.updateCharacterStream (col, reader, length);
    }

    /**
     * Reader-fed clob updates forward to the driver even though updateClob(column, Clob) above
     * throws. The optional length tells the driver how many characters to take from the reader.
     */
    @Override
    public void updateClob (String col, Reader reader)
        throws SQLException
    {
        _rs.updateClob (col, reader);
    }

    @Override
    public void updateClob (int col, Reader reader)
        throws SQLException
    {
        _rs.updateClob (col, reader);
    }

    @Override
    public void updateClob (String col, Reader reader, long length)
        throws SQLException
    {
        _rs.updateClob (col, reader, length);
    }

    @Override
    public void updateClob (int col, Reader reader, long length)
        throws SQLException
    {
        _rs.updateClob (col, reader, length);
    }

    /**
     * National character stream updates forward unchanged, with the same length-or-read-to-end
     * choice as the ordinary character stream forms.
     */
    @Override
    public void updateNCharacterStream (int col, Reader reader)
        throws SQLException
    {
        _rs.updateNCharacterStream (col, reader);
    }

    @Override
    public void updateNCharacterStream (String col, Reader reader)
        throws SQLException
    {
        _rs.updateNCharacterStream (col, reader);
    }

    @Override
    public void updateNCharacterStream (String col, Reader reader, long length)
        throws SQLException
    {
        _rs.updateNCharacterStream (col, reader, length);
    }

    @Override
    public void updateNCharacterStream (int col, Reader reader, long length)
        throws SQLException
    {
        _rs.updateNCharacterStream (col, reader, length);
    }

    @Override
    public void updateNClob (int col, Reader reader)
        throws SQLException
    {
        _rs.updateNClob (col, reader);
    }

    @Override
    public void updateNClob (String col, Reader reader)
        throws SQLException
    {
        _rs.updateNClob (col, reader);
    }

    /**
     * The NClob-object overloads forward to the driver, unlike updateClob(column, Clob), which
     * throws.
     */
    @Override
    public void updateNClob (int col, NClob clob)
        throws SQLException
    {
        _rs.updateNClob (col, clob);
    }

    @Override
    public void updateNClob (String col, NClob clob)
        throws SQLException
    {
        _rs.updateNClob (col, clob);
    }

    @Override
    public void updateNClob (int col, Reader reader, long length)
        throws SQLException
    {
        _rs.updateNClob (col, reader, length);
    }

    @Override
    public void updateNClob (String col, Reader reader, long length)
        throws SQLException
    {
        _rs.updateNClob (col, reader, length);
    }

    @Override
    public void updateNString (int col, String str)
        throws SQLException
    {
        _rs.updateNString (col, str);
    }

    @Override
    public void updateNString (String col, String str)
        throws SQLException
    {
        _rs.updateNString (col, str);
    }

    /**
     * A RowId update is forwarded as is, and whether the driver accepts it for that column is
     * decided there.
     */
    @Override
    public void updateRowId (String col, RowId rowId)
        throws SQLException
    {
        _rs.updateRowId (col, rowId);
    }

    @Override
    public void updateRowId (int col, RowId rowId)
        throws SQLException
    {
        _rs.updateRowId (col, rowId);
    }

    /**
     * SQLXML updates are the last of the forwarding updates. Like the other row updates, the value
     * set here stays in the delegate's row buffer until updateRow or insertRow runs.
     */
    @Override
    public void updateSQLXML (String col, SQLXML xml)
        throws SQLException
    {
        _rs.updateSQLXML (col, xml);
    }

    @Override
    public void updateSQLXML (int col, SQLXML xml)
        throws SQLException
    {
        _rs.updateSQLXML (col, xml);
    }
}
