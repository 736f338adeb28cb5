package kodo.ee;

import kodo.enhance.TestModel;

/**
 * A method-based JDO CMP entity bean over the test model's Company.
 */
public class CompanyBean
    extends JDOEntityBean
{
    public Class getPersistentClass ()
    {
        try
        {
            return TestModel.type ("Company");
        }
        catch (Exception e)
        {
            throw new IllegalStateException (e.toString ());
        }
    }

    /**
     * A business method: rename the company of this entity.
     */
    public void setName (String name)
        throws Exception
    {
        getPersistentClass ().getMethod ("setName", new Class[]
            { String.class }).invoke (getById (ctx.getPrimaryKey ()),
            new Object[]{ name });
    }
}
