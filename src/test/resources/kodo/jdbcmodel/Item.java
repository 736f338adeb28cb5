package kodo.jdbcmodel;

/**
 * JDBC test model: an item of a department, versioned by its state.
 */
public class Item
{
    String label;
    /**
     * qty and stock have no accessors here and start at 0.
     */
    int qty;
    int stock;

    public Item ()
    {
    }

    public Item (String label)
    {
        this.label = label;
    }

    public String getLabel ()
    {
        return label;
    }

    public void setLabel (String label)
    {
        this.label = label;
    }
}
