/*
 * An employee bean with a name, a salary, a hire date, a reference to its Dept and a set of
 * projects; Manager and Temp extend it. setDept only sets this field, and nothing here adds the
 * employee to the department's emps set. toString prefixes the name, so an Emp with no name prints
 * "Emp null".
 */
package kodo.jdbcmodel;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * JDBC test model: an employee of a department, on projects.
 */
public class Emp
{
    String name;
    double salary;
    Date hired;
    Dept dept;
    Set projects = new HashSet ();

    public Emp ()
    {
    }

    public Emp (String name, double salary)
    {
        this.name = name;
        this.salary = salary;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public double getSalary ()
    {
        return salary;
    }

    public void setSalary (double salary)
    {
        this.salary = salary;
    }

    public Date getHired ()
    {
        return hired;
    }

    public void setHired (Date hired)
    {
        this.hired = hired;
    }

    public Dept getDept ()
    {
        return dept;
    }

    public void setDept (Dept dept)
    {
        this.dept = dept;
    }

    public Set getProjects ()
    {
        return projects;
    }

    public String toString ()
    {
        return "Emp " + name;
    }
}
