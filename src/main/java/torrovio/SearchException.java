package torrovio;

/** A SearchException represents an error that occurred during a search.
 */

public class SearchException extends Exception
{  private String msg;
   
   /**
    * With this constructor msg stays null, so toString shows "SearchException: null".
    */
   public SearchException()
   {  super(); }
   
   public SearchException(String msg)
   {  super(msg);
      this.msg = msg;
   }
   
   /**
    * Prints the stored msg rather than getMessage(). Both hold the same text when the String
    * constructor was used.
    */
   @Override
   public String toString()
   {  return("SearchException: " + msg); }
}
