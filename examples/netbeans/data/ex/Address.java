package ex;

/**
 * The address of a person.
 */
public class Address
{
    private String city;

    public Address (String city)
    {
        this.city = city;
    }
}
