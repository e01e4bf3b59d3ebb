package torrovio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A SearchResponse contains all of the metadata and results
    returned from a search.
*/
public class SearchResponse
{
   /**
    * Key names of the top-level reply and its responseData object. They must match the server's
    * JSON spelling exactly.
    */
   private final static String RESPONSE_DATA = "responseData";
   private final static String RESPONSE_STATUS = "responseStatus";
   private final static String RESPONSE_DETAILS = "responseDetails";
   private final static String RESULTS = "results";
   private final static String CURSOR = "cursor";
   private final static String PAGES = "pages";
   private final static String START = "start";
   private final static String LABEL = "label";
   private final static String ESTIMATED_RESULT_COUNT = "estimatedResultCount";
   private final static String CURRENT_PAGE_INDEX = "currentPageIndex";
   private final static String MORE_RESULTS_URL = "moreResultsUrl";
   
   private final static String GSEARCH_RESULT_CLASS = "GsearchResultClass";
   private final static String UNESCAPED_URL = "unescapedUrl";
   private final static String URL = "url";
   private final static String VISIBLE_URL = "visibleUrl";
   private final static String CACHE_URL = "cacheUrl";
   private final static String TITLE = "title";
   private final static String TITLE_NO_FORMATTING = "titleNoFormatting";
   private final static String CONTENT = "content";

   private int responseStatus;
   private String responseDetails;
   private SearchResult results[];
   
   /** Create a SearchResponse from the top-level JSON object of Google's response.
       @param jsonObj The top-level JSON object of the response from Google,
                      containing the responseData, responseDetails and responseStatus keys.
       @throws SearchException a key was missing or a JSON error occurred in the response.
   */                      
    public SearchResponse(JSONObject jsonObj) throws SearchException
    {  JSONObject obj = null;
        // responseData is required. getJSONObject also fails if the value is present but is not an
        // object, for example JSON null.
        try
        {  if (!jsonObj.has(RESPONSE_DATA))
              throw new SearchException("Google response doesn't contain " + RESPONSE_DATA + " key.");
           obj = jsonObj.getJSONObject(RESPONSE_DATA);
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + RESPONSE_DATA + ": " + e.toString()); }

        // responseDetails is optional and is left null when absent. A present value that cannot be
        // read as a string is an error, and its stack trace is printed.
        try
        {  if (!jsonObj.has(RESPONSE_DETAILS))
              responseDetails = null;
           else
              responseDetails = jsonObj.getString(RESPONSE_DETAILS);
        }
        catch (JSONException e)
        {  e.printStackTrace();
           throw new SearchException("JSON error getting " + RESPONSE_DETAILS + ": " + e.toString()); }
           
        // responseStatus is required even when the results are usable. It is not checked for 200
        // here, so callers must inspect getResponseStatus().
        try
        {  if (!jsonObj.has(RESPONSE_STATUS))
              throw new SearchException("Google response doesn't contain " + RESPONSE_STATUS + " key.");
           responseStatus = jsonObj.getInt(RESPONSE_STATUS);
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + RESPONSE_STATUS + ": " + e.toString()); }
        
        // obj is non-null here, because the first block either assigned it or threw.
        try
        {  if (!obj.has(RESULTS))
              throw new SearchException("Google response doesn't contain " + RESULTS + " key.");
           // The results array is required, but an empty array is accepted and gives a zero-length
           // array, never null.
           JSONArray resultsArray = obj.getJSONArray(RESULTS);
           
           // Create SearchResult items
           results = new SearchResult[resultsArray.length()];
           // Elements are converted in order. The first element that is not an object, or is
           // missing a field, aborts the constructor. The message reports its index, for example
           // "result 3".
           for (int i = 0, len = resultsArray.length(); i < len; i++)
           {  try
              {  results[i] = new SearchResult(resultsArray.getJSONObject(i)); }
              catch (JSONException e)
              {  throw new SearchException("JSON error getting result " + i + ": " + e.toString()); }
           }
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting results: " + e.toString()); }
    } // SearchResponse
    
    /** Get Google Ajax-defined response status.
        @return Google Ajax Search defined response code. 200 = everything OK;
                non-200 values indicate errors or problems.
    */
    public int getResponseStatus()
    {  return(responseStatus); }

    /** Get textual response describing responseStatus.
        @return Response description, or null if the response contained none.
    */
    public String getResponseDetails()
    {  return(responseDetails); }
    
    /** Get individual results of search.
        @return List of individual results from search query.
    */
    public SearchResult[] getResults()
    {  return(results); }
    
    /** Textual representation of SearchResponse, for debugging.
    */
    @Override
    public String toString()
    {  StringBuffer buf = new StringBuffer();

       // Details are shown only for non-200 statuses, and may print as "null" when absent.
       if (getResponseStatus() == 200)
          buf.append("Response Status = 200 (Success)\n");
       else
          buf.append("Response Status = " + getResponseStatus() + 
                     " (Response Details = " + getResponseDetails() + ")\n");

       SearchResult results[] = getResults();
       // results is never null once construction succeeds, so length is safe to read.
       if (results.length == 0)
       {  buf.append("0 results found\n"); }
       else
       {  buf.append(results.length + " results follow\n");
          for (int i = 0, len = results.length; i < len; i++)
          {  buf.append("Result " + i + ":" + "\n");
             buf.append(results[i].toString() + "\n");
          }
       }
    
       return(buf.toString());
    }
    
} // SearchResponse
