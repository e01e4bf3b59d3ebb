/*
 * Checks that SearchResponse turns a JSON reply into a status, details and an array of
 * SearchResult, and that malformed replies raise SearchException with a message naming the fault.
 * The static result and reply builders are also used by TorroVioTest to make the body its local
 * server sends. Each rejection test starts from a well-formed reply and breaks one thing, so that
 * one thing must cause the failure.
 */
package torrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Parsing of a reply by SearchResponse and SearchResult, and their error paths.
*/
public class SearchResponseTest
{
   /**
    * The eight keys every result built by result carries. rejectsBadResult drops each one in turn
    * and expects the message to name it.
    */
   private final static String KEYS[] = { "GsearchResultClass", "unescapedUrl", "url", "visibleUrl",
                                          "cacheUrl", "title", "titleNoFormatting", "content" };

   /** One well-formed result for the page at url. */
   static JSONObject result(String url)
   {  return(new JSONObject().put("GsearchResultClass", "GwebSearch").put("unescapedUrl", url)
               .put("url", url).put("visibleUrl", "www.example.org")
               .put("cacheUrl", "http://localhost/cache?url=1").put("title", "A <b>test</b>")
               .put("titleNoFormatting", "A test").put("content", "Some <b>test</b> text"));
   }

   /** A whole reply holding the given results. */
   static JSONObject reply(int status, Object... results)
   {  return(new JSONObject().put("responseStatus", status)
               .put("responseData", new JSONObject().put("results", new JSONArray(results))));
   }

   /** Asserts that parsing obj fails with a message holding text. */
   private static void assertRejected(JSONObject obj, String text)
   {  try
      {  new SearchResponse(obj);
         // fail throws an AssertionError, which the catch below does not catch, so an accepted
         // reply fails the test.
         fail("accepted " + obj);
      }
      catch (SearchException e)
      {  assertTrue(e.getMessage(), e.getMessage().contains(text)); }
   }

   @Test
   public void parsesReply() throws Exception
   {  SearchResponse resp = new SearchResponse(reply(200, result("http://www.example.org/a"),
                                                          result("http://www.example.org/b")));
      // responseDetails is absent from the built reply, so it is expected to come back as null.
      assertEquals(200, resp.getResponseStatus());
      assertNull(resp.getResponseDetails());
      assertEquals(2, resp.getResults().length);
      // Index 1 checks that results keep the order of the JSON array.
      SearchResult second = resp.getResults()[1];
      assertEquals("http://www.example.org/b", second.getURL().toString());
      assertEquals("A <b>test</b>", second.getTitle());
      // Two results give "2 results follow". Results are numbered from 0, so the second is "Result
      // 1".
      assertTrue(resp.toString(), resp.toString().startsWith("Response Status = 200 (Success)\n2 results follow\n"));
      assertTrue(resp.toString(), resp.toString().contains("Result 1:\n\tURL = http://www.example.org/b\n"
                                                           + "\tTitle = A <b>test</b>\n"));
   }

   @Test
   public void rejectsReplyMissingAKey()
   {  for (String key : new String[] { "responseData", "responseStatus" })
      {  JSONObject obj = reply(200);
         obj.remove(key);
         assertRejected(obj, "doesn't contain " + key + " key");
      }
      // responseData is present but empty, so the missing key is one level down.
      assertRejected(new JSONObject().put("responseStatus", 200).put("responseData", new JSONObject()),
                     "doesn't contain results key");
   }

   @Test
   public void rejectsBadResult()
   {  for (String key : KEYS)
      {  JSONObject bad = result("http://www.example.org/a");
         bad.remove(key);
         // The bad result is put second, after a good one, so every result is checked and not just
         // the first.
         assertRejected(reply(200, result("http://www.example.org/b"), bad), "doesn't contain " + key + " key");
      }
      // A URL with no protocol is expected to be refused.
      assertRejected(reply(200, result("www.example.org/no-protocol")), "Malformed URL");
      // The relative cacheUrl "/cache" must also be refused, so cacheUrl is expected to be parsed
      // as a URL too.
      assertRejected(reply(200, result("http://www.example.org/a").put("cacheUrl", "/cache")), "Malformed URL");
      // A string in place of an object at index 1 must give a message holding that zero-based
      // index.
      assertRejected(reply(200, result("http://www.example.org/a"), "not an object"), "result 1");
   }

   @Test
   public void showsFailureAndEmptyReply() throws Exception
   {  SearchResponse resp = new SearchResponse(reply(400).put("responseDetails", "invalid query"));
      // With status 400 the details replace "(Success)", and an empty results array reads "0
      // results found".
      assertEquals("Response Status = 400 (Response Details = invalid query)\n0 results found\n", resp.toString());
   }
}
