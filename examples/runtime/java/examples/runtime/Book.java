/*
 * A book whose title, author and year are set once by the constructor and only read afterwards;
 * toString formats them for printing.
 */
package examples.runtime;

import java.io.Serializable;

/**
 * The persistent class of the runtime example: a book.
 */
public class Book
    implements Serializable
{
    private String title;
    private String author;
    private int year;

    public Book (String title, String author, int year)
    {
        this.title = title;
        this.author = author;
        this.year = year;
    }

    public String getTitle ()
    {
        return title;
    }

    public String getAuthor ()
    {
        return author;
    }

    public int getYear ()
    {
        return year;
    }

    public String toString ()
    {
        // For example, Ulysses, James Joyce, 1922 prints as: Ulysses by James Joyce (1922).
        return title + " by " + author + " (" + year + ")";
    }
}
