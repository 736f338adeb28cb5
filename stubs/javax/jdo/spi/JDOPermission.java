// Stand-in for the JDO 1.0.1 SPI (javax.jdo.spi), which no served jar carries.
package javax.jdo.spi;

import java.security.BasicPermission;

/**
 * A permission that guards JDO internals when a security manager is installed.
 */
public final class JDOPermission
    extends BasicPermission
{
    /** Needed to get the {@link JDOImplHelper} and its class metadata. */
    public static final JDOPermission GET_METADATA =
        new JDOPermission ("getMetadata");

    /** Needed to give an unmanaged instance its first state manager. */
    public static final JDOPermission SET_STATE_MANAGER =
        new JDOPermission ("setStateManager");

    public JDOPermission (String name)
    {
        super (name);
    }
}
