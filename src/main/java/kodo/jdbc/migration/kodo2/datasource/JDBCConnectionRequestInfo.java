/*
 * Holds a user name and password as an immutable pair whose equals and hashCode decide which idle
 * pooled connections a request may reuse.
 */
package kodo.jdbc.migration.kodo2.datasource;

/**
 * The credentials a pooled connection was opened with; a pooled
 * connection is handed out again only for equal credentials.
 */
public class JDBCConnectionRequestInfo
{
    private final String _user;
    private final String _password;

    public JDBCConnectionRequestInfo (String user, String password)
    {
        _user = user;
        _password = password;
    }

    public String getUserName ()
    {
        return _user;
    }

    public String getPassword ()
    {
        return _password;
    }

    public int hashCode ()
    {
        // The hash is the XOR of the two string hashes, with null counted as 0, so equal pairs
        // always hash alike.
        return ((_user == null) ? 0 : _user.hashCode ())
            ^ ((_password == null) ? 0 : _password.hashCode ());
    }

    public boolean equals (Object other)
    {
        if (!(other instanceof JDBCConnectionRequestInfo))
            return false;
        JDBCConnectionRequestInfo cri = (JDBCConnectionRequestInfo) other;
        return eq (_user, cri._user) && eq (_password, cri._password);
    }

    private static boolean eq (String a, String b)
    {
        // Null matches only null, so a request without a user never reuses a connection that was
        // opened with one.
        return (a == null) ? b == null : a.equals (b);
    }
}
