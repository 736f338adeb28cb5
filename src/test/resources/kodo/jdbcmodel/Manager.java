package kodo.jdbcmodel;

/**
 * JDBC test model: an employee in a table of its own (vertical).
 */
public class Manager
    extends Emp
{
    int level;

    public Manager ()
    {
    }

    /**
     * Name and salary go through Emp; level is not range-checked.
     */
    public Manager (String name, double salary, int level)
    {
        super (name, salary);
        this.level = level;
    }

    public int getLevel ()
    {
        return level;
    }

    public void setLevel (int level)
    {
        this.level = level;
    }
}
