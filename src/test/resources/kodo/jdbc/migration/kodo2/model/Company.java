package kodo.jdbc.migration.kodo2.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Old-format migration model: a company and its staff.
 */
public class Company
{
    String name;
    /**
     * Starts empty, not null; getStaff hands out this set itself.
     */
    Set staff = new HashSet ();

    public Company ()
    {
    }

    public String getName ()
    {
        return name;
    }

    public Set getStaff ()
    {
        return staff;
    }
}
