/*
 * Holds a street and a city as plain fields with getters and setters; it is serializable, and Dept
 * keeps one in its address field.
 */
package kodo.jdbcmodel;

/**
 * JDBC test model: an address, embedded in its department; serializable.
 */
public class Address
    implements java.io.Serializable
{
    String street;
    String city;

    public Address ()
    {
    }

    public Address (String street, String city)
    {
        this.street = street;
        this.city = city;
    }

    public String getStreet ()
    {
        return street;
    }

    public void setStreet (String street)
    {
        this.street = street;
    }

    public String getCity ()
    {
        return city;
    }

    public void setCity (String city)
    {
        this.city = city;
    }
}
