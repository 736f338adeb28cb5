package kodo.ee;

import javax.resource.cci.ConnectionSpec;
import javax.resource.spi.ConnectionRequestInfo;

import org.apache.commons.lang.StringUtils;

/**
 * ConnectionRequestInfo object for JDOManagedConnectionFactory and
 * JDOConnectionFactory.
 */
public class JDOConnectionRequestInfo
    implements ConnectionRequestInfo {
    /** The parent ConnectionSpec */
    private ConnectionSpec connectionSpec;

    /** Connection username */
    private String username;

    /** Connection password */
    private String password;

    /**
     * Constructor
     */
    public JDOConnectionRequestInfo(ConnectionSpec connectionSpec) {
        this.connectionSpec = connectionSpec; 
    }

    /**
     * Set the username to connect with.
     *
     * @param username the username to connect with
     */
    public void setUserName(String username) {
        this.username = username;
    }

    /**
     * Gets the username being used to connect with.
     *
     * @return the username being used to connect with
     */
    public String getUserName() {
        return username;
    }

    /**
     * Set the password for connecting with.
     *
     * @param password the password for connecting with
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Gets the password being used to connect with.
     *
     * @return the password being used to connect with
     */
    public String getPassword() {
        return password;
    }

    /**
     * Two requests are equal when username and password match, with null equal only to null; the
     * ConnectionSpec is ignored, so requests from different specs with the same credentials
     * compare equal.
     */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (!(other instanceof JDOConnectionRequestInfo)) {
            return false;
        }
        JDOConnectionRequestInfo jcri = (JDOConnectionRequestInfo) other;
        return (StringUtils.equals(jcri.password, password) &&
                StringUtils.equals(jcri.username, username));
    }

    /**
     * Consistent with equals: null fields count as zero, so matching credentials always give
     * matching hashes. The sum may overflow to a negative value, and the remainder keeps that
     * sign.
     */
    public int hashCode() {
        return (((username == null) ? 0 : username.hashCode()) +
                ((password == null) ? 0 : password.hashCode()))
            % Integer.MAX_VALUE;
    }
}
