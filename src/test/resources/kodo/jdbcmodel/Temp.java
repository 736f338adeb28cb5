package kodo.jdbcmodel;

/**
 * JDBC test model: an employee in the employees' table (flat).
 */
public class Temp
    extends Emp
{
    int weeks;

    public Temp ()
    {
    }

    public Temp (String name, double salary, int weeks)
    {
        super (name, salary);
        this.weeks = weeks;
    }

    public int getWeeks ()
    {
        return weeks;
    }

    public void setWeeks (int weeks)
    {
        this.weeks = weeks;
    }
}
