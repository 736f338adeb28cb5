/*
 * Holds an author's name, fixed at construction, and a mutable set of books that callers fill
 * through the returned set.
 */
package examples.shop;

import java.util.HashSet;
import java.util.Set;

public class Author
{
    private String name;
    private Set books = new HashSet ();

    public Author (String name)
    {
        this.name = name;
    }

    public String getName ()
    {
        return name;
    }

    public Set getBooks ()
    {
        return books;
    }
}
