/* A stand-in for the search service, for running the client on this machine. It is not the real
   service: it answers GET /ajax/services/search/web on localhost by searching the few pages listed
   in stubs/pages.txt (one page a line: url, title and text, separated by tabs).
   Start it from the project's root with
      java -cp "target/dependency/*" stubs/SearchService.java [PORT]
   (default port 8080) and point the client at it with -Dhttp.proxyHost=localhost
   -Dhttp.proxyPort=PORT. The key parameter is accepted and not checked.
*/

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchService
{
   private final static int MAX_RESULTS = 4;
   private final static int SNIPPET_LENGTH = 160;
   private final static int ANY_CASE = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;

   /** Each page: unescaped url, escaped url, host, title, text. */
   private static List<String[]> pages = new ArrayList<>();
   private static int port;

   public static void main(String argv[]) throws Exception
   {  port = (argv.length > 0) ? Integer.parseInt(argv[0]) : 8080;
      for (String line : Files.readAllLines(Paths.get("stubs", "pages.txt"), StandardCharsets.UTF_8))
      {  if (line.isBlank()) continue;
         String fields[] = line.split("\t", 3);
         URL u = new URL(fields[0]);
         String escaped = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(),
                                  u.getPath(), u.getQuery(), u.getRef()).toASCIIString();
         pages.add(new String[] { fields[0], escaped, u.getHost(), fields[1], fields[2] });
      }
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
      server.createContext("/ajax/services/search/web", SearchService::answer);
      server.start();
      System.err.println("Search service stand-in on localhost:" + port + ", " + pages.size() + " pages");
   }

   /** Answers one request with the pages that hold every word of q, at most MAX_RESULTS.
   */
   private static void answer(HttpExchange exchange) throws IOException
   {  String query = exchange.getRequestURI().getRawQuery();
      System.err.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + "?" + query);
      String q = "";
      for (String param : (query == null ? "" : query).split("&"))
      {  if (param.startsWith("q=")) q = URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8); }
      String words[] = q.isBlank() ? new String[0] : q.trim().split("\\s+");

      // A page matches when it holds every word of the query as a whole word, in any case. The same
      // words are marked in <b>...</b> in titles and snippets.
      List<Pattern> patterns = new ArrayList<>();
      List<String> alternatives = new ArrayList<>();
      for (String word : words)
      {  alternatives.add("\\b" + Pattern.quote(word) + "\\b");
         patterns.add(Pattern.compile(alternatives.get(alternatives.size() - 1), ANY_CASE));
      }
      Pattern marker = Pattern.compile(String.join("|", alternatives), ANY_CASE);

      JSONArray results = new JSONArray();
      for (String page[] : pages)
      {  if (words.length == 0 || results.length() == MAX_RESULTS) break;
         String haystack = page[3] + " " + page[4];
         boolean found = true;
         for (Pattern pattern : patterns) found = found && pattern.matcher(haystack).find();
         if (!found) continue;

         // The snippet starts a little before the first word's place in the text
         Matcher first = patterns.get(0).matcher(page[4]);
         int at = first.find() ? Math.max(0, first.start() - 40) : 0;
         String snippet = page[4].substring(at, Math.min(page[4].length(), at + SNIPPET_LENGTH)).strip();
         JSONObject result = new JSONObject();
         result.put("GsearchResultClass", "GwebSearch");
         result.put("unescapedUrl", page[0]);
         result.put("url", page[1]);
         result.put("visibleUrl", page[2]);
         result.put("cacheUrl", "http://localhost:" + port + "/cache?url="
                                + URLEncoder.encode(page[1], StandardCharsets.UTF_8));
         result.put("title", marker.matcher(page[3]).replaceAll("<b>$0</b>"));
         result.put("titleNoFormatting", page[3]);
         result.put("content", (at > 0 ? "... " : "") + marker.matcher(snippet).replaceAll("<b>$0</b>")
                               + (at + SNIPPET_LENGTH < page[4].length() ? " ..." : ""));
         results.put(result);
      }

      JSONObject reply = new JSONObject();
      reply.put("responseData", new JSONObject().put("results", results));
      reply.put("responseStatus", 200);
      byte body[] = reply.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {  out.write(body); }
   }
} // SearchService
