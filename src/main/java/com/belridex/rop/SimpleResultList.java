package com.belridex.rop;

/**
 * Result list that reads each element from the provider when asked, with
 * random access where the provider supports it.
 */
public class SimpleResultList
    extends AbstractResultList
{
    public SimpleResultList (ResultObjectProvider rop)
    {
        super (rop);
    }

    /**
     * Each call goes to the provider; reading backwards on a forward-only provider resets it every
     * time.
     */
    public Object get (int index)
    {
        return load (index);
    }
}
