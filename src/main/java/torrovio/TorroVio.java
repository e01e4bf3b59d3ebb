package torrovio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** TorroVio Test Harness.
*/
public class TorroVio
{

    /** Perform search on Google Ajax Search API.
        Search terms are sent as the query parameter of the request.
        @param query Search terms; null or empty = nothing searched, null returned
        @param verbose Display information on standard output? (e.g. URL used, raw data received) (true/false)
        @return Results of search, or null if query is null or empty
        @throws SearchException a search error occurred; will include additional description
    */
    public SearchResponse search(String query) throws SearchException
    {  return(search(query, false)); }
    
    /**
     * Reads the whole reply before parsing, so memory grows with the response size. Returns null
     * only for a null or empty query. Every network, URL or JSON failure surfaces as a
     * SearchException.
     */
    public SearchResponse search(String query, boolean verbose) throws SearchException
    {  
        // Sanity checks
        if (query == null)
        {  System.err.println("Null search string, nothing to search for");
           return(null);
        }
        // A query of only blanks is not empty here, so it is still sent.
        if (query.equals(""))
        {  System.err.println("Empty search string, nothing to search for");
           return(null);
        }
        
        // Values used to interact with server
        URL url = null;
        BufferedReader in = null;
        String line = null;
        StringBuffer outBuf = new StringBuffer();
        
        // Initialize URL
        String googleKey = System.getenv("GOOGLE_KEY");
        String keyFragment = "";
        // An unset or empty GOOGLE_KEY both mean no key parameter. The request then carries only v
        // and q.
        if (googleKey == null || googleKey.equals(""))
        {  // No key present, leave fragment empty
        }
        else
        {  // Google key present, use it
           // The trailing "&" lets "q=" follow directly. With a key the query reads
           // "v=1.0&key=...&q=<query>".
           keyFragment = "key=" + googleKey + "&";
           if (verbose) System.out.println("Using google key");
        }
        // The query is encoded as UTF-8, so "&", "=" and "+" stay part of the search terms, and
        // spaces become "%20", so a query like "a test" becomes "a%20test". No fragment is added.
        try
        {  url = (new URI("http://ajax.googleapis.com/ajax/services/search/web?v=1.0&" + keyFragment
                          + "q=" + URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20"))).toURL();
        }
        catch (URISyntaxException e)
        {  throw new SearchException("Error creating URI from '" + query + "': " + e.toString());
        }
        catch (IllegalArgumentException e)
        {  throw new SearchException("Error creating absolute URL from '" + query + "': " + e.toString());
        }
        catch (MalformedURLException e)
        {  throw new SearchException("Error creating URL from '" + query + "': " + e.toString());
        }
        if (verbose) System.out.println("URL: " + url);

        // Open URL
        try
        {  in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
           // readLine drops line terminators, so lines are joined without separators. This is
           // harmless for JSON, where newlines are only whitespace.
           while ((line = in.readLine()) != null)
           {  outBuf.append(line); }
        }
        catch (IOException e)
        {  throw new SearchException("Error reading from Google: " + e.toString()); }
        finally
        {  try
           {  if (in != null) in.close(); }
           catch (IOException e)
           { /* Nothing we can do */ }
        }
        if (verbose) System.out.println("Raw response from server: " + outBuf.toString());

        // Process the response from the server
        JSONObject jsonObj = null;
        // A reply that is not a JSON object, such as an HTML error page, fails here. The raw text
        // is kept in the exception message for diagnosis.
        try
        {  jsonObj = new JSONObject(outBuf.toString()); }
        catch (JSONException e)
        {  throw new SearchException("Error in JSON data from Google: " + e + "\n" +
                                     "Original data: " + outBuf.toString());
        }

        // Fails if the required top-level keys or any result field is missing. One bad result
        // aborts the whole search.
        SearchResponse response = new SearchResponse(jsonObj);
        if (verbose) System.out.println("Response: " + response);

        return(response);
    } // search
    
    /** Test harness.
        @param argv Command line arguments. Multi-word phrases must be enclosed within double-quotes, e.g.
                    "TorroVio \"A test\"".
    */
    public static void main(String argv[])
    {  if (argv.length != 1)
       {  System.err.println("Usage: TorroVio <searchterm>");
          System.err.println("If using a multi-word search term, enclose the phrase in quotes");
          // Exits with status 1 before any network access when the argument count is wrong.
          System.exit(1);
       }
       TorroVio hack = new TorroVio();
       
       System.out.println("Searching for " + argv[0]);
       // main has already rejected argument counts other than one, so a null reply only happens
       // if the argument itself is empty.
       try
       {  SearchResponse resp = hack.search(argv[0]); 
          if (resp != null)
          {  System.out.println("Received: " + resp);  
          }
          else
          {  System.out.println("Null reply");   }
        }
        catch (SearchException e)
        {  System.err.println("Error during search: " + e.toString());
           e.printStackTrace();
        }
   } // main
    
} // TorroVio
