/*
 * Holds a book's title, price and author, all fixed by the constructor; creating a book does not
 * add it to the author's set.
 */
package examples.shop;

public class Book
{
    private String title;
    private double price;
    private Author author;

    public Book (String title, double price, Author author)
    {
        this.title = title;
        this.price = price;
        this.author = author;
    }

    public String getTitle ()
    {
        return title;
    }

    public Author getAuthor ()
    {
        return author;
    }
}
