package kodo.model;

/**
 * Test model: persistence-aware, it reads and writes a persistent field
 * directly.
 */
public class Payroll
{
    public static double raise (Employee emp, double amount)
    {
        // Reads and writes the field directly, not through the accessors. A salary of 1000 with
        // amount 500 returns 1500.
        emp.salary = emp.salary + amount;
        return emp.salary;
    }
}
