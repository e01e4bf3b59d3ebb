package torrovio;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/** A Search Result contains data for one specific result value.
 */
public class SearchResult
{
   private final static String GSEARCH_RESULT_CLASS = "GsearchResultClass";
   private final static String UNESCAPED_URL = "unescapedUrl";
   private final static String URL = "url";
   private final static String VISIBLE_URL = "visibleUrl";
   private final static String CACHE_URL = "cacheUrl";
   private final static String TITLE = "title";
   private final static String TITLE_NO_FORMATTING = "titleNoFormatting";
   private final static String CONTENT = "content";
   
   private String gSearchResultClass;
   private String unescapedURL;
   private URL url;
   private String visibleURL;
   private URL cacheURL;
   private String title;
   private String titleNoFormatting;
   private String content;

   /** Create a new SearchResult based on a JSONObject
       @param jsonObj Initialized object that contains data on a specific hit
       @throws SearchException something was missing in the JSONObject
    */
    public SearchResult(JSONObject jsonObj) throws SearchException
    {
        // Every field below is mandatory. The blocks run in order, so the first missing key is the
        // one reported, starting with GsearchResultClass.
        try
        {  if (!jsonObj.has(GSEARCH_RESULT_CLASS))
              throw new SearchException("Google response doesn't contain " + GSEARCH_RESULT_CLASS + " key.");
           gSearchResultClass = jsonObj.getString(GSEARCH_RESULT_CLASS);
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + GSEARCH_RESULT_CLASS + ": " + e.toString()); }
        
        try
        {  if (!jsonObj.has(UNESCAPED_URL))
              throw new SearchException("Google response doesn't contain " + UNESCAPED_URL + " key.");
           // unescapedURL is kept as a plain string and is not parsed, so it cannot fail as
           // malformed.
           unescapedURL = jsonObj.getString(UNESCAPED_URL);
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + UNESCAPED_URL + ": " + e.toString()); }
        
        try
        {  if (!jsonObj.has(URL))
              throw new SearchException("Google response doesn't contain " + URL + " key.");
           // url must be an absolute URL with a protocol Java knows. Otherwise
           // MalformedURLException is raised and the whole result is rejected.
           url = new URL(jsonObj.getString(URL));
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + URL + ": " + e.toString()); }
        catch (MalformedURLException e)
        {  throw new SearchException("Malformed URL: " + e.toString()); }
        
        try
        {  if (!jsonObj.has(VISIBLE_URL))
              throw new SearchException("Google response doesn't contain " + VISIBLE_URL + " key.");
           // visibleURL is stored as a string because it is often not a full URL, for example only
           // a host name.
           visibleURL = jsonObj.getString(VISIBLE_URL);
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + VISIBLE_URL + ": " + e.toString()); }
        
        try
        {  if (!jsonObj.has(CACHE_URL))
              throw new SearchException("Google response doesn't contain " + CACHE_URL + " key.");
           // cacheUrl is required too. A hit without a cache link, or with an empty or relative
           // one, makes the result, and therefore the whole response, fail.
           cacheURL = new URL(jsonObj.getString(CACHE_URL));
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + CACHE_URL + ": " + e.toString()); }
        catch (MalformedURLException e)
        {  throw new SearchException("Malformed URL: " + e.toString()); }
        
        try
        {  if (!jsonObj.has(TITLE))
               throw new SearchException("Google response doesn't contain " + TITLE + " key.");
           // title is kept as received, including any markup. titleNoFormatting below holds the
           // same title without it.
           title = jsonObj.getString(TITLE);
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + TITLE + ": " + e.toString()); }
        
        try
        {  if (!jsonObj.has(TITLE_NO_FORMATTING))
               throw new SearchException("Google response doesn't contain " + TITLE_NO_FORMATTING + " key.");
           titleNoFormatting = jsonObj.getString(TITLE_NO_FORMATTING);
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + TITLE_NO_FORMATTING + ": " + e.toString()); }
        
        try
        {  if (!jsonObj.has(CONTENT))
               throw new SearchException("Google response doesn't contain " + CONTENT + " key.");
           // content is a snippet string and is stored unchanged.
           content = jsonObj.getString(CONTENT);
        }
        catch (JSONException e)
        {  throw new SearchException("JSON error getting " + CONTENT + ": " + e.toString()); }
    }
    
    /** Get Google Ajax-defined search result class
        @return Google Ajax-defined search result class
    */
    public String getGSearchResultClass()
    {  return(gSearchResultClass); }
    
    /** Get unescaped URL of the result.
        @return Unescaped URL of result
    */
    public String getUnescapedURL()
    {  return(unescapedURL); }
    
    /** Get the URL of web page represented by search result.
        @return URL of web page represented by search result
    */
    public URL getURL()
    {  return(url); }
    
    /** Get visible URL of web page. 
        @return Visible URL of web page represented by search result.
    */
    public String getVisibleURL()
    {  return(visibleURL); }
    
    /** Get URL to cache of Google's indexed copy of web page referred to in search result.
        @return URL to cached content of search result
    */
    public URL getCacheURL()
    {  return(cacheURL); }
    
    /** Get title of web page referred to in search result, which may contain formatting.
        @return Title of search result, including any formatting.
    */
    public String getTitle()
    {  return(title); }
    
    /** Get title of web page referred to in search result without formatting.
        @return Title of search result, without formatting.
    */
    public String getTitleNoFormatting()
    {  return(titleNoFormatting); }
    
    /** Get the content snippet of the search result.
        @return Content snippet of the search result.
    */
    public String getContent()
    {  return(content); }

    /** Textual representation of SearchResult, for debugging.
    */
    @Override
    public String toString()
    {  StringBuffer buf = new StringBuffer();
       
       // Only the URL, the two titles and the content are printed. The class, unescaped, visible
       // and cache URLs are left out. The last line has no trailing newline, so SearchResponse
       // adds one after it.
       buf.append("\tURL = " + getURL() + "\n");
       buf.append("\tTitle = " + getTitle() + "\n");
       buf.append("\tTitle (no formatting) = " + getTitleNoFormatting() + "\n");
       buf.append("\tContent = " + getContent());
       
       return(buf.toString());
    }
    
} // SearchResult
