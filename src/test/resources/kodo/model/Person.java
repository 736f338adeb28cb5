/*
 * A person bean with a name, an age and an employer Company, extended by Employee. setEmployer
 * only sets this field, and nothing here adds the person to the company's employees set.
 */
package kodo.model;

/**
 * Test model: a person with a reference to its employer.
 */
public class Person
{
    String name;
    int age;
    Company employer;

    public Person ()
    {
    }

    public Person (String name, int age)
    {
        this.name = name;
        this.age = age;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public int getAge ()
    {
        return age;
    }

    public void setAge (int age)
    {
        this.age = age;
    }

    public Company getEmployer ()
    {
        return employer;
    }

    public void setEmployer (Company employer)
    {
        this.employer = employer;
    }
}
