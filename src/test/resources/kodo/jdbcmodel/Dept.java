/*
 * A department bean: its name, an Address, a set of employees, a map of phones, an untyped logo,
 * notes and a collection of items. The collections start as empty HashSet and HashMap instances
 * and have no setters, so a new Dept returns empty collections, and they are changed through what
 * the getters return.
 */
package kodo.jdbcmodel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * JDBC test model: a department with every kind of field.
 */
public class Dept
{
    String name;
    Address address;
    Set emps = new HashSet ();
    Map phones = new HashMap ();
    /**
     * Typed Object, so any value can be stored as the logo.
     */
    Object logo;
    String notes;
    /**
     * Declared as a Collection but backed by a HashSet; Item overrides no equals, so two distinct
     * Item objects with the same label are both kept.
     */
    Collection items = new HashSet ();

    public Dept ()
    {
    }

    public Dept (String name)
    {
        this.name = name;
    }

    public String getName ()
    {
        return name;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public Address getAddress ()
    {
        return address;
    }

    public void setAddress (Address address)
    {
        this.address = address;
    }

    public Set getEmps ()
    {
        return emps;
    }

    public Map getPhones ()
    {
        return phones;
    }

    public Object getLogo ()
    {
        return logo;
    }

    public void setLogo (Object logo)
    {
        this.logo = logo;
    }

    public String getNotes ()
    {
        return notes;
    }

    public void setNotes (String notes)
    {
        this.notes = notes;
    }

    public Collection getItems ()
    {
        return items;
    }
}
