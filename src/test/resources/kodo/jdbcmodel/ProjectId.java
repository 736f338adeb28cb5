/*
 * Identity value holding one int, compared and hashed by that int alone.
 */
package kodo.jdbcmodel;

import java.io.Serializable;

/**
 * JDBC test model: the identity of a project.
 */
public class ProjectId
    implements Serializable
{
    public int id;

    public ProjectId ()
    {
    }

    /**
     * Reverses toString: new ProjectId("42").toString() gives "42", and text that is not an int
     * makes parseInt throw NumberFormatException.
     */
    public ProjectId (String str)
    {
        id = Integer.parseInt (str);
    }

    public String toString ()
    {
        return String.valueOf (id);
    }

    public int hashCode ()
    {
        return id;
    }

    public boolean equals (Object other)
    {
        return other instanceof ProjectId && ((ProjectId) other).id == id;
    }
}
