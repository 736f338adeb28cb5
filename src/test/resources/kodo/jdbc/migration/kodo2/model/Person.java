package kodo.jdbc.migration.kodo2.model;

/**
 * Old-format migration model: a person working for a company.
 */
public class Person
{
    String name;
    int age;
    String notes;
    Company employer;

    /**
     * Leaves every field at its default: null references and age 0.
     */
    public Person ()
    {
    }

    public String getName ()
    {
        return name;
    }

    public int getAge ()
    {
        return age;
    }

    public String getNotes ()
    {
        return notes;
    }

    public Company getEmployer ()
    {
        return employer;
    }
}
