/*
 * Holds a name and age from its constructor; the address field stays null here.
 */
package ex;

/**
 * A person with an address.
 */
public class Person
{
    private String name;
    private int age;
    private Address address;

    public Person (String name, int age)
    {
        this.name = name;
        this.age = age;
    }

    public String getName ()
    {
        return name;
    }
}
