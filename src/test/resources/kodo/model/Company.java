package kodo.model;

import java.util.HashSet;
import java.util.Set;

/**
 * Test model: a detachable company with a collection of employees.
 */
public class Company
{
    String name;
    /**
     * Starts empty, not null; getEmployees hands out this set itself.
     */
    Set employees = new HashSet ();

    public Company ()
    {
    }

    public Company (String name)
    {
        this.name = name;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public Set getEmployees ()
    {
        return employees;
    }
}
