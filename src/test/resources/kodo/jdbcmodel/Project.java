/*
 * A project with an int id and a title; the id has no setter, so it is set only through the
 * two-argument constructor.
 */
package kodo.jdbcmodel;

/**
 * JDBC test model: a project with application identity.
 */
public class Project
{
    int id;
    String title;

    public Project ()
    {
    }

    public Project (int id, String title)
    {
        this.id = id;
        this.title = title;
    }

    public int getId ()
    {
        return id;
    }

    public String getTitle ()
    {
        return title;
    }

    public void setTitle (String title)
    {
        this.title = title;
    }
}
