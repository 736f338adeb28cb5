package examples.ejb.model;

import java.io.Serializable;

/**
 * The persistent class of the entity bean: a named stock count.
 */
public class Item
    implements Serializable
{
    /**
     * A fixed serial version keeps serialized items readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String name;
    private int count;

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public int getCount ()
    {
        return count;
    }

    /**
     * Any int is accepted, negative counts included.
     */
    public void setCount (int count)
    {
        this.count = count;
    }
}
