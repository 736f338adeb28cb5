// Stand-in for the JDO 1.0.1 SPI (javax.jdo.spi), which no served jar carries.
package javax.jdo.spi;

import java.util.EventObject;

/**
 * A persistence-capable class has registered with {@link JDOImplHelper}.
 */
public class RegisterClassEvent
    extends EventObject
{
    private final Class _cls;

    /**
     * Takes only the class; JDO's event also carries the field metadata.
     */
    public RegisterClassEvent (JDOImplHelper helper, Class registeredClass)
    {
        super (helper);
        _cls = registeredClass;
    }

    /** The class that registered. */
    public Class getRegisteredClass ()
    {
        return _cls;
    }
}
