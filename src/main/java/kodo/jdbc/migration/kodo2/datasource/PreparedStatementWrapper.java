/*
 * Wraps a JDBC PreparedStatement and forwards each call to the statement returned by
 * getPreparedStatement, adding closed-state checks, parameter logging and a use counter. When the
 * data source has logging on at construction, the older typed setters store a short tagged text of
 * each value at its parameter position in _loggingParams. Statistics turns that list and the
 * counter into a log line written on execute, executeQuery, executeUpdate and addBatch. Execution
 * errors go to the connection wrapper's addError and are then rethrown. The setters added after
 * JDBC 3 forward directly with no check or logging, and setURL and getParameterMetaData throw
 * UnsupportedOperationException.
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
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of a SQL PreparedStatement wrapper, including
 * ensuring the closure, providing the parameter logging
 * and execution statistics.
 */
public class PreparedStatementWrapper
    extends StatementWrapper
    implements PreparedStatement
{
    /**
     * Holds the use counter and builds the log lines; it is an inner class because it reads
     * _loggingParams, _sql and _ds of this wrapper.
     */
    private final Statistics _stats          = new Statistics();
    /**
     * Stays null unless logging was on when the wrapper was built; every setter tests for null
     * first, so no parameter text is built at all in that case. Entry i holds the text for
     * parameter i+1, and positions never set hold null and print as "null".
     */
    private List             _loggingParams  = null;
    /**
     * US symbols fix the decimal separator to '.' whatever the default locale is.
     */
    private final NumberFormat _format       = new DecimalFormat(
              "#",new DecimalFormatSymbols(Locale.US));

    /**
     * Only read for trace-level log lines; until setSql is called it is null and the log shows
     * "(null)".
     */
    private String _sql;

    public PreparedStatementWrapper(DataSourceImpl ds,
            ConnectionWrapper connectionWrapper, PreparedStatement stmnt)
        throws SQLException
    {
        super (ds, connectionWrapper, stmnt);

        // The "#" pattern alone allows no fraction digits, so 2.5 would log as "2"; raising the
        // maximum keeps "2.5". Turning grouping off keeps large numbers as one run of digits.
        _format.setMaximumFractionDigits(Integer.MAX_VALUE);
        _format.setGroupingUsed(false);

        // The capture decision is made once here: if logging is switched on later, executions are
        // still logged by Statistics, but their params list stays "{}".
        if (ds.isLogging(true))
            _loggingParams = Collections.synchronizedList(new ArrayList());
    }

    /**
     * Casts the inherited getStatement result; every delegating method below goes through this
     * cast.
     */
    public PreparedStatement getPreparedStatement() {
        return (PreparedStatement) getStatement();
    }

    /**
     * Same cast applied to the inherited getBaseStatement result.
     */
    public PreparedStatement getBasePreparedStatement() {
        return (PreparedStatement) getBaseStatement();
    }

    public void setSql(final String val) { _sql = val; }
    public String getSql() { return _sql; }

    @Override
    public ResultSet executeQuery()
        throws SQLException
    {
        checkClosed();
        checkResultSetClosed();

        // Counting and logging happen before the driver runs, so a failing execution still shows
        // up in the log and in the counter.
        _stats.execute();

        try {
            // The driver's result is wrapped with this statement as owner and kept in the
            // inherited _rs field, which checkResultSetClosed is called on before the next query.
            return _rs = new ResultSetWrapper
                    (getPreparedStatement().executeQuery(), this);
        } catch (SQLException e) {
            // On a driver error, whatever checkExecuteQueryBugs returns becomes both the result
            // and _rs; if it throws, that exception reaches the caller.
            return _rs = checkExecuteQueryBugs(e);
        }
    }

    @Override
    public int executeUpdate ()
        throws SQLException
    {
        checkClosed();

        _stats.execute();

        try {
            return getPreparedStatement().executeUpdate();
        } catch (SQLException e) {
            // The error is handed to the connection wrapper before the same exception is rethrown
            // to the caller unchanged.
            _connectionWrapper.addError(e);
            throw e;
        }
    }

    @Override
    public void setNull(int parameterIndex, int sqlType)
        throws SQLException
    {
        checkClosed();

        // Logged as plain "null" with no type tag, so the sqlType does not appear in the log.
        if (_loggingParams != null) setReportParameter(parameterIndex, "null");
        getPreparedStatement().setNull(parameterIndex, sqlType);
    }

    @Override
    public void setBoolean(int parameterIndex, boolean value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(boolean)" + value);
        getPreparedStatement().setBoolean(parameterIndex, value);
    }

    @Override
    public void setByte(int parameterIndex, byte value)
        throws SQLException
    {
        checkClosed();

        // The byte is widened to long for NumberFormat, so a value of -5 logs as "(byte)-5".
        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(byte)" +
                        _format.format(value));
        getPreparedStatement().setByte(parameterIndex, value);
    }

    @Override
    public void setShort(int parameterIndex, short value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(short)" +
                        _format.format(value));
        getPreparedStatement().setShort(parameterIndex, value);
    }

    @Override
    public void setInt(int parameterIndex, int value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(int)" +
                    _format.format(value));
        getPreparedStatement().setInt(parameterIndex, value);
    }

    @Override
    public void setLong(int parameterIndex, long value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(long)" +
                        _format.format(value));
        getPreparedStatement().setLong(parameterIndex, value);
    }

    @Override
    public void setFloat(int parameterIndex, float value)
        throws SQLException
    {
        checkClosed();

        // The float is widened to double before formatting, so the logged digits are those of the
        // widened double.
        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(float)" +
                        _format.format(value));
        getPreparedStatement().setFloat(parameterIndex, value);
    }

    @Override
    public void setDouble(int parameterIndex, double value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(double)" +
                        _format.format(value));
        getPreparedStatement().setDouble(parameterIndex, value);
    }

    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal value)
        throws SQLException
    {
        checkClosed();

        // NumberFormat formats the BigDecimal itself, so with unlimited fraction digits its
        // decimal places are kept in the log.
        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(BigDecimal)" +
                        _format.format(value));
        getPreparedStatement().setBigDecimal(parameterIndex, value);
    }

    @Override
    public void setString(int parameterIndex, String value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(String)" + value);
        getPreparedStatement().setString(parameterIndex, value);
    }

    @Override
    public void setBytes(int parameterIndex, byte[] value)
        throws SQLException
    {
        checkClosed();

        // String concatenation gives the array's default toString (type and hash), not its bytes,
        // so large arrays cost nothing to log.
        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(byte[])" + value);
        getPreparedStatement().setBytes(parameterIndex, value);
    }

    @Override
    public void setDate(int parameterIndex, Date value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Date)" + value);
        getPreparedStatement().setDate(parameterIndex, value);
    }

    @Override
    public void setTime(int parameterIndex, Time value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Time)" + value);
        getPreparedStatement().setTime(parameterIndex, value);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Timestamp)" + value);
        getPreparedStatement().setTimestamp(parameterIndex, value);
    }

    @Override
    public void setAsciiStream(int parameterIndex, InputStream inputStream,
                               int length)
        throws SQLException
    {
        checkClosed();

        // Only the stream's toString is logged; its content is never read, so the stream reaches
        // the driver at its original position.
        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(InputStream)" + inputStream);
        getPreparedStatement().setAsciiStream(parameterIndex, inputStream,
                length);
    }

    @Override
    public void setUnicodeStream(int parameterIndex, InputStream inputStream,
                                 int length)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(InputStream)" + inputStream);
        getPreparedStatement().setUnicodeStream(parameterIndex, inputStream,
                length);
    }

    @Override
    public void setBinaryStream(int parameterIndex, InputStream inputStream,
                                int length)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(InputStream)" + inputStream);
        getPreparedStatement().setBinaryStream(parameterIndex, inputStream,
                length);
    }

    @Override
    public void clearParameters()
        throws SQLException
    {
        checkClosed();

        // The log list is emptied together with the driver's parameters, so values from an earlier
        // binding don't leak into later log lines.
        if (_loggingParams != null)
            _loggingParams.clear();
        getPreparedStatement().clearParameters();
    }

    @Override
    public void setObject(int parameterIndex, Object value, int targetSqlType,
                          int scale)    
        throws SQLException
    {
        checkClosed();

        // The targetSqlType and scale are not logged; only the value's toString with an "(Object)"
        // tag.
        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Object)" + value);
        getPreparedStatement().setObject(parameterIndex, value, targetSqlType,
                scale);
    }

    @Override
    public void setObject(int parameterIndex, Object value, int targetSqlType)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Object)" + value);
        getPreparedStatement().setObject(parameterIndex, value, targetSqlType);
    }

    @Override
    public void setObject(int parameterIndex, Object value)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Object)" + value);
        getPreparedStatement().setObject(parameterIndex, value);
    }

    @Override
    public boolean execute()
        throws SQLException
    {
        checkClosed();

        _stats.execute();

        try {
            return getPreparedStatement().execute();
        } catch (SQLException e) {
            _connectionWrapper.addError(e);
            throw e;
        }
    }

    @Override
    public void addBatch()
        throws SQLException
    {
        checkClosed();

        // Adding a batch counts as a use just like an execution; the counter is bumped directly
        // here rather than through _stats.execute, so the message below says "batching".
        _stats.reused++;

        // Checked at call time, independent of whether parameter capture was enabled at
        // construction.
        if (_ds.isLogging(true)) {
            StringBuffer msg = new StringBuffer(255);
            msg.append("batching statement <");
            msg.append(hc());
            msg.append(">: ");
            // The SQL text is added only when tracing is on, between the hash label and the
            // statistics.
            if (_ds.isTraceEnabled(true))
                msg.append("(").append(_sql).append("): ");

            // toString(StringBuffer) appends to the given buffer and returns that same buffer.
            msg = _stats.toString(msg);
            _ds.log(msg.toString(),getConnection(),true);
        }

        getPreparedStatement().addBatch();
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader reader,
                                   int length)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Reader)" + reader);
        getPreparedStatement().setCharacterStream(parameterIndex, reader,
                length);
    }

    @Override
    public void setRef(int parameterIndex, Ref ref)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Ref)" + ref);
        getPreparedStatement().setRef(parameterIndex, ref);
    }

    @Override
    public void setBlob(int parameterIndex, Blob blob)
        throws SQLException
    {
        checkClosed();

        // The Blob is logged with its length in brackets, for example "[2048]"; 0 means null and
        // -1 means the length could not be read.
        if (_loggingParams != null)
            setReportParameter(parameterIndex,
                    "(Blob)" + blob + "[" + blobSize(blob) + "]" );
        getPreparedStatement().setBlob(parameterIndex, blob);
    }

    /**
     * Returns 0 for null and -1 when length() throws, so logging a Blob never stops it from being
     * bound.
     */
    private long blobSize(Blob blob) {
        if (blob == null) return 0;
        try {
            return blob.length();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void setClob(int parameterIndex, Clob clob)
        throws SQLException
    {
        checkClosed();

        // Same pattern as setBlob, with the bracketed value being the Clob's character length.
        if (_loggingParams != null)
            setReportParameter(parameterIndex,
                    "(Clob)" + clob + "[" + clobSize(clob) + "]" );
        getPreparedStatement().setClob(parameterIndex, clob);
    }

    /**
     * Returns 0 for null and -1 when length() throws, so measuring a Clob for the log never fails
     * the set call.
     */
    private long clobSize(Clob clob) {
        if (clob == null) return 0;
        try {
            return clob.length();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void setArray(int parameterIndex, Array array)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Array)" + array);
        getPreparedStatement().setArray(parameterIndex, array);
    }

    @Override
    public ResultSetMetaData getMetaData()
        throws SQLException
    {
        // Only the closed check is added; metadata requests are neither counted nor logged.
        checkClosed();

        return getPreparedStatement().getMetaData();
    }

    @Override
    public void setDate(int parameterIndex, Date value, Calendar calendar)
        throws SQLException
    {
        checkClosed();

        // Only the date is logged; the Calendar is passed to the driver but left out of the log
        // text.
        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Date)" + value);
        getPreparedStatement().setDate(parameterIndex, value, calendar);
    }

    @Override
    public void setTime(int parameterIndex, Time value, Calendar calendar)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Time)" + value);
        getPreparedStatement().setTime(parameterIndex, value, calendar);
    }

    @Override
    public void setTimestamp(int parameterIndex, Timestamp value, Calendar calendar)
        throws SQLException
    {
        checkClosed();

        if (_loggingParams != null)
            setReportParameter(parameterIndex, "(Timestamp)" + value);
        getPreparedStatement().setTimestamp(parameterIndex, value, calendar);
    }

    @Override
    public void setNull(int parameterIndex, int sqlType, String typeName)
        throws SQLException
    {
        checkClosed();

        // Logs the same plain "null" as the two-argument setNull; sqlType and typeName are not
        // recorded.
        if (_loggingParams != null)
            setReportParameter(parameterIndex, "null");
        getPreparedStatement().setNull(parameterIndex, sqlType, typeName);
    }

    /**
     * Stores val at 1-based position index, growing the list with null gaps as needed. For index 3
     * on an empty list, three nulls are added and entry 2 is then set, leaving positions 1 and 2
     * as "null".
     */
    private void setReportParameter(int index, String val) {
        if (_loggingParams == null) return;
        // Padding to size index makes set(index - 1) valid; a later call for a lower index just
        // overwrites its existing slot.
        while (_loggingParams.size() < index) {
            _loggingParams.add(null);
        }
        // Long values are cut to keep log lines short: a 100-character text becomes its first 80
        // characters followed by "[... 100 ...]", the number being the full length.
        if (val.length() > 80)
            val = val.substring(0,80) + "[... " + val.length() + " ...]";
        _loggingParams.set(index - 1, val);
    }

    @Override
    public void setURL(int parameterIndex, URL url)
        throws SQLException
    {
        // Throws without calling checkClosed or the driver, so URL parameters cannot be set
        // through this wrapper.
        throw new UnsupportedOperationException();
    }

    @Override
    public ParameterMetaData getParameterMetaData()
        throws SQLException
    {
        // Like setURL, this never reaches the driver.
        throw new UnsupportedOperationException();
    }

    //--------------------------------------------------------------------------
    // HELPER METHODS
    //--------------------------------------------------------------------------

    private int hc () {
        // Labels the statement in log lines as "<hash>", so lines for the same wrapper can be
        // matched up.
        return this.hashCode();
    }

    private class Statistics {
        /**
         * Counts executions and batch additions together; the shown code only ever increments it.
         */
        private int reused = 0;

        @Override
        public String toString() {
            return toString(new StringBuffer(255)).toString();
        }

        /**
         * Appends "[reused=N;params={...}]" with logged values joined by commas. After setInt(1,
         * 5), setString(2, "x") and one execute, it gives "[reused=1;params={(int)5,(String)x}]";
         * with no capture the braces stay empty.
         */
        public StringBuffer toString(StringBuffer buffer) {
            buffer.append("[reused=");
            buffer.append(reused);
            buffer.append(';');
            buffer.append("params=");
            buffer.append('{');
            if (_loggingParams != null) {
                for (Iterator i = _loggingParams.iterator(); i.hasNext(); ) {
                    buffer.append(i.next());
                    if (i.hasNext()) buffer.append(',');
                }
            }
            buffer.append('}');
            buffer.append(']');

            return buffer;
        }

        /**
         * Increments the counter before checking logging, so the count rises even when nothing is
         * logged; the log line then shows the new count.
         */
        private void execute()
            throws SQLException
        {
            reused++;

            if (_ds.isLogging(true)) {
                StringBuffer msg = new StringBuffer(255);
                msg.append("executing statement <");
                msg.append(hc());
                msg.append(">: ");
                if (_ds.isTraceEnabled(true))
                    msg.append("(").append(_sql).append("): ");

                // The shared toString(StringBuffer) adds the counter and parameters after the
                // "executing statement" prefix.
                msg = toString(msg);
                _ds.log(msg.toString(),getConnection(),true);
            }
        }
    }

    /*
     * The methods added to the interface since JDBC 3 delegate to the
     * wrapped statement.
     */

    @Override
    public void setAsciiStream (int index, InputStream in)
        throws SQLException
    {
        // This and the following setters call getPreparedStatement directly, skipping checkClosed
        // and setReportParameter, so their values never appear in the logged params.
        getPreparedStatement ().setAsciiStream (index, in);
    }

    @Override
    public void setAsciiStream (int index, InputStream in, long length)
        throws SQLException
    {
        getPreparedStatement ().setAsciiStream (index, in, length);
    }

    @Override
    public void setBinaryStream (int index, InputStream in)
        throws SQLException
    {
        getPreparedStatement ().setBinaryStream (index, in);
    }

    @Override
    public void setBinaryStream (int index, InputStream in, long length)
        throws SQLException
    {
        getPreparedStatement ().setBinaryStream (index, in, length);
    }

    @Override
    public void setBlob (int index, InputStream in)
        throws SQLException
    {
        getPreparedStatement ().setBlob (index, in);
    }

    @Override
    public void setBlob (int index, InputStream in, long length)
        throws SQLException
    {
        getPreparedStatement ().setBlob (index, in, length);
    }

    @Override
    public void setCharacterStream (int index, Reader reader)
        throws SQLException
    {
        getPreparedStatement ().setCharacterStream (index, reader);
    }

    @Override
    public void setCharacterStream (int index, Reader reader, long length)
        throws SQLException
    {
        getPreparedStatement ().setCharacterStream (index, reader, length);
    }

    @Override
    public void setClob (int index, Reader reader)
        throws SQLException
    {
        getPreparedStatement ().setClob (index, reader);
    }

    @Override
    public void setClob (int index, Reader reader, long length)
        throws SQLException
    {
        getPreparedStatement ().setClob (index, reader, length);
    }

    @Override
    public void setNCharacterStream (int index, Reader reader)
        throws SQLException
    {
        getPreparedStatement ().setNCharacterStream (index, reader);
    }

    @Override
    public void setNCharacterStream (int index, Reader reader, long length)
        throws SQLException
    {
        getPreparedStatement ().setNCharacterStream (index, reader, length);
    }

    @Override
    public void setNClob (int index, Reader reader)
        throws SQLException
    {
        getPreparedStatement ().setNClob (index, reader);
    }

    @Override
    public void setNClob (int index, NClob clob)
        throws SQLException
    {
        getPreparedStatement ().setNClob (index, clob);
    }

    @Override
    public void setNClob (int index, Reader reader, long length)
        throws SQLException
    {
        getPreparedStatement ().setNClob (index, reader, length);
    }

    @Override
    public void setNString (int index, String str)
        throws SQLException
    {
        getPreparedStatement ().setNString (index, str);
    }

    @Override
    public void setRowId (int index, RowId rowId)
        throws SQLException
    {
        getPreparedStatement ().setRowId (index, rowId);
    }

    @Override
    public void setSQLXML (int index, SQLXML xml)
        throws SQLException
    {
        getPreparedStatement ().setSQLXML (index, xml);
    }
}
