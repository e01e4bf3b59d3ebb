/*
 * Runs TorroVio against an HttpServer on a free local port. The http.proxyHost and http.proxyPort
 * properties send the client's requests to that server. The handler logs each request's path and
 * raw query in requests and answers with the current value of reply, so a test can change the body
 * before it searches. runMain starts a second JVM with the same proxy settings given as -D
 * options, and with GOOGLE_KEY controlled, to test main's output and exit status. The proxy
 * properties stay set for the whole JVM, and startServer points them at each new server.
 */
package torrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** TorroVio against a server of the test's own, reached through the JVM's proxy settings.
*/
public class TorroVioTest
{
   private HttpServer server;
   /**
    * Path plus raw query of each request, in the order they arrive. The raw form keeps escapes
    * such as %20 so the tests can check the encoding.
    */
   private List<String> requests = new ArrayList<>();
   private String reply = SearchResponseTest.reply(200, SearchResponseTest.result("http://www.example.org/a")).toString();

   @Before
   public void startServer() throws Exception
   {  server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      server.createContext("/", exchange ->
      {  requests.add(exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery());
         // reply is read on every request, so a value assigned by a test after startServer is the
         // one sent.
         byte body[] = reply.getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody())
         {  out.write(body); }
      });
      server.start();
      // The client's requests now reach this server, whatever host their URL names.
      proxyTo(server.getAddress().getPort());
   }

   @After
   public void stopServer()
   {  server.stop(0); }

   private static void proxyTo(int port)
   {  System.setProperty("http.proxyHost", "localhost");
      // These properties are read when a connection is opened, so a later call goes to the new
      // port.
      System.setProperty("http.proxyPort", String.valueOf(port));
   }

   /** Runs TorroVio's main in a new JVM whose default charset is not UTF-8, with GOOGLE_KEY set to
       key (or unset when null).
       @return Exit status, standard output and standard error, joined.
   */
   private String runMain(String key, String... args) throws Exception
   {  String classPath = new File(TorroVio.class.getProtectionDomain().getCodeSource().getLocation().toURI()) + File.pathSeparator
                         + new File(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      // ISO-8859-1 as the default charset, with stdout forced to UTF-8, checks that main prints
      // non-ASCII text correctly. The proxy goes on the command line because the child JVM does
      // not share this JVM's system properties.
      List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
         "-Dfile.encoding=ISO-8859-1", "-Dsun.stdout.encoding=UTF-8",
         "-Dhttp.proxyHost=localhost", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
         "-cp", classPath, "torrovio.TorroVio"));
      command.addAll(Arrays.asList(args));
      ProcessBuilder builder = new ProcessBuilder(command);
      // Drops any GOOGLE_KEY inherited from the shell, so the result does not depend on where the
      // tests run. An empty key still sets the variable.
      builder.environment().remove("GOOGLE_KEY");
      if (key != null) builder.environment().put("GOOGLE_KEY", key);
      Process process = builder.start();
      // Stdout is read to its end before stderr. Stderr is decoded with this JVM's default
      // charset.
      String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8) + new String(process.getErrorStream().readAllBytes());
      // waitFor comes after both streams are drained, so it returns the exit code.
      return("exit " + process.waitFor() + "\n" + out);
   }

   @Test
   public void searchesVerbosely() throws Exception
   {  PrintStream stdout = System.out;
      ByteArrayOutputStream captured = new ByteArrayOutputStream();
      SearchResponse resp;
      System.setOut(new PrintStream(captured, true));
      try
      {  resp = new TorroVio().search("a test", true);
         new TorroVio().search("AT&T 1+1=2");
      }
      finally
      {  System.setOut(stdout); }

      assertEquals(2, requests.size());
      // The key parameter is optional in the pattern, because the in-process client sees this
      // JVM's environment. The space is expected as %20, not +.
      assertTrue(requests.get(0), requests.get(0).matches("/ajax/services/search/web\\?v=1\\.0&(key=.*&)?q=a%20test"));
      // The &, + and = in the term must be escaped as %26, %2B and %3D, or they would split or
      // alter the query.
      assertTrue(requests.get(1), requests.get(1).endsWith("&q=AT%26T%201%2B1%3D2"));
      assertEquals("http://www.example.org/a", resp.getResults()[0].getURL().toString());
      String out = captured.toString();
      // The printed URL names the Google host, even though the request went through the local
      // proxy.
      assertTrue(out, out.contains("URL: http://ajax.googleapis.com/ajax/services/search/web?v=1.0&"));
      assertTrue(out, out.contains("q=a%20test\n"));
      assertTrue(out, out.contains("Raw response from server: " + reply + "\n"));
      assertTrue(out, out.contains("Response: Response Status = 200 (Success)\n1 results follow\n"));
   }

   @Test
   public void searchesNothingForNullOrEmptyQuery() throws Exception
   {  assertNull(new TorroVio().search(null));
      assertNull(new TorroVio().search(""));
      assertTrue(requests.isEmpty());
   }

   @Test
   public void reportsUnreadableReply() throws Exception
   {  reply = "<html>Not found</html>";
      try
      {  new TorroVio().search("a test");
         fail("accepted " + reply);
      }
      catch (SearchException e)
      {  assertTrue(e.toString(), e.toString().startsWith("SearchException: Error in JSON data from Google: "));
         assertTrue(e.getMessage(), e.getMessage().endsWith("Original data: " + reply));
      }

      int closedPort;
      // Opening a socket and closing it yields a port that is very likely unused, so connecting to
      // it is refused.
      try (ServerSocket socket = new ServerSocket(0))
      {  closedPort = socket.getLocalPort(); }
      proxyTo(closedPort);
      try
      {  new TorroVio().search("a test");
         fail("reached a closed port");
      }
      catch (SearchException e)
      {  assertTrue(e.getMessage(), e.getMessage().startsWith("Error reading from Google: java.net.ConnectException")); }
   }

   @Test
   public void mainSearchesWithKey() throws Exception
   {  reply = SearchResponseTest.reply(200, SearchResponseTest.result("http://www.example.org/a")
                                                  .put("title", "Caf\u00e9")).toString();
      // An empty GOOGLE_KEY must send no key parameter. K must send key=K, as the expected
      // requests show.
      runMain("", "a test");
      String out = runMain("K", "a test");
      assertEquals(Arrays.asList("/ajax/services/search/web?v=1.0&q=a%20test",
                                 "/ajax/services/search/web?v=1.0&key=K&q=a%20test"), requests);
      assertTrue(out, out.startsWith("exit 0\nSearching for a test\nReceived: Response Status = 200 (Success)\n"));
      assertTrue(out, out.contains("\tURL = http://www.example.org/a\n\tTitle = Caf\u00e9\n"));
   }

   @Test
   public void mainRefusesWrongArgumentsAndEmptyTerm() throws Exception
   {  String out = runMain(null);
      assertTrue(out, out.startsWith("exit 1\nUsage: TorroVio <searchterm>\n"));
      // An empty term still exits 0: main reports a null reply and sends no request.
      assertEquals("exit 0\nSearching for \nNull reply\nEmpty search string, nothing to search for\n", runMain(null, ""));
      assertTrue(requests.isEmpty());
   }
}
