/*
 * Adds the result set type, fetch direction and large-result size mode to the general fetch
 * settings. These are seeded from the JDBC configuration and carried over by clone. clone builds a
 * bare instance through newInstance and fills it by copy, which copies the base settings and then
 * these three fields.
 */
package kodo.jdbc.runtime;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.runtime.FetchConfigurationImpl;

/**
 * Fetch configuration whose JDBC settings default from the configuration.
 */
public class JDBCFetchConfigurationImpl
    extends FetchConfigurationImpl
    implements JDBCFetchConfiguration
{
    private int _type;
    private int _direction;
    private int _lrsSize;

    public JDBCFetchConfigurationImpl (JDBCConfiguration conf)
    {
        super (conf);
        _type = conf.getResultSetTypeConstant ();
        _direction = conf.getFetchDirectionConstant ();
        _lrsSize = conf.getLRSSizeConstant ();
    }

    /**
     * Factory constructor; for internal use only.
     */
    protected JDBCFetchConfigurationImpl ()
    {
    }

    /**
     * A full copy, so that callers may cast the clone to a
     * {@link JDBCFetchConfiguration}.
     */
    public Object clone ()
    {
        JDBCFetchConfigurationImpl copy =
            (JDBCFetchConfigurationImpl) newInstance ();
        copy.copy (this);
        return copy;
    }

    /**
     * clone relies on this, so the JDBC fields of the new instance stay at zero until copy fills
     * them.
     */
    protected FetchConfigurationImpl newInstance ()
    {
        return new JDBCFetchConfigurationImpl ();
    }

    protected void copy (FetchConfigurationImpl fetch)
    {
        super.copy (fetch);
        // When the source is some other FetchConfigurationImpl, these three fields keep their
        // current values.
        if (fetch instanceof JDBCFetchConfigurationImpl)
        {
            JDBCFetchConfigurationImpl jfetch =
                (JDBCFetchConfigurationImpl) fetch;
            _type = jfetch._type;
            _direction = jfetch._direction;
            _lrsSize = jfetch._lrsSize;
        }
    }

    public int getResultSetType ()
    {
        return _type;
    }

    public void setResultSetType (int type)
    {
        _type = type;
    }

    public int getFetchDirection ()
    {
        return _direction;
    }

    public void setFetchDirection (int direction)
    {
        _direction = direction;
    }

    public int getLRSSize ()
    {
        return _lrsSize;
    }

    public void setLRSSize (int lrsSize)
    {
        _lrsSize = lrsSize;
    }
}
