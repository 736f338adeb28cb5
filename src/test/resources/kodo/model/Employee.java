/*
 * A Person with a salary; the constructor hands name and age to Person's constructor. The salary
 * field is package-private, and Payroll in the same package changes it directly without setSalary.
 */
package kodo.model;

/**
 * Test model: a person with a salary.
 */
public class Employee
    extends Person
{
    double salary;

    public Employee ()
    {
    }

    public Employee (String name, int age, double salary)
    {
        super (name, age);
        this.salary = salary;
    }

    public double getSalary ()
    {
        return salary;
    }

    public void setSalary (double salary)
    {
        this.salary = salary;
    }
}
