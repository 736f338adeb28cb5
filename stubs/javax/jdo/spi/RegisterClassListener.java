// Stand-in for the JDO 1.0.1 SPI (javax.jdo.spi), which no served jar carries.
package javax.jdo.spi;

import java.util.EventListener;

/**
 * Told by {@link JDOImplHelper} each time a persistence-capable class registers.
 */
public interface RegisterClassListener
    extends EventListener
{
    public void registerClass (RegisterClassEvent event);
}
