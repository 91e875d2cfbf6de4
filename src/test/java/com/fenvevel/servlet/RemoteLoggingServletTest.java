/*
 * Tests the logging servlet end to end by deploying the web app in an embedded Jetty before each
 * test and stopping it after. Clients are driven with plain HTTP POSTs, and the HTML page from a
 * GET is checked for exact table rows. A client first sends a registration line with its id and
 * nickname, then lines that begin with that id. Each test starts from a fresh server, so no client
 * state carries over between tests.
 */
package com.fenvevel.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Starts the servlet as web.xml deploys it, in an embedded Jetty, and talks HTTP to it.
 */
public class RemoteLoggingServletTest
{

  /**
   * Both are set anew in start for every test; url points at the root context.
   */
  private Server server;
  private String url;

  @Before
  public void start() throws Exception
  {
    // Port 0 makes Jetty bind any free port, which is read back from the first connector once the
    // server has started.
    server = new Server(0);
    server.setHandler(new WebAppContext("src/main/webapp", "/"));
    server.start();
    url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
  }

  @After
  public void stop() throws Exception
  {
    server.stop();
  }

  //posts a message and returns the status code, with the body after it for a success
  private String post(String data) throws Exception
  {
    return post(data, false);
  }

  /**
   * Without chunking, HttpURLConnection buffers the body and sends a Content-Length header.
   */
  private String post(String data, boolean chunked) throws Exception
  {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setDoOutput(true);
    if (chunked)
    {
      // Passing 0 picks the default chunk size.
      con.setChunkedStreamingMode(0);
    }
    OutputStream out = con.getOutputStream();
    out.write(data.getBytes());
    out.close();
    int code = con.getResponseCode();
    // HttpURLConnection.getInputStream throws for error statuses such as 404, so the body is read
    // only for 200, e.g. "200 OK" versus "404".
    return code == 200 ? code + " " + read(con.getInputStream()) : String.valueOf(code);
  }

  private String page() throws Exception
  {
    return read(new URL(url).openStream());
  }

  private static String read(InputStream in)
  {
    // The \A delimiter matches only at the start of input, so next returns the whole stream; an
    // empty stream gives "".
    Scanner scanner = new Scanner(in).useDelimiter("\\A");
    return scanner.hasNext() ? scanner.next() : "";
  }

  private static String row(String description, String value)
  {
    // Assertions join several rows so that they also check the rows are adjacent and in order.
    return "<tr><td>" + description + "</td><td>" + value + "</td></tr>";
  }

  private void registerAndFeed() throws Exception
  {
    // After registration, the third line's texts appear as the row labels in
    // feedShowsDescriptionsBesideValues.
    post("FenveVel 1.0 ;,car1;Herbie");
    post("car1;spd;temp;rpm");
    post("car1;Speed (km/h);Temp;Engine RPM");
  }

  @Test
  public void registerListsClient() throws Exception
  {
    assertEquals("200 OK", post("FenveVel 1.0 ;,car1;Herbie"));
    String page = page();
    assertTrue(page, page.contains(row("ClientId", "car1") + row("Nickname", "Herbie")));
    //a chunked body comes without a content length
    assertEquals("200 OK", post("FenveVel 1.0 ;,car2;Bumblebee", true));
    assertTrue(page().contains(row("ClientId", "car2")));
  }

  @Test
  public void feedShowsDescriptionsBesideValues() throws Exception
  {
    registerAndFeed();
    assertEquals("200 OK", post("car1;88,5;91;3000"));
    String page = page();
    assertTrue(page, page.contains(row("Speed (km/h)", "88,5") + row("Temp", "91") + row("Engine RPM", "3000")));
  }

  @Test
  public void byeRemovesClient() throws Exception
  {
    post("FenveVel 1.0 ;,car1;Herbie");
    assertEquals("200 OK", post("car1;BYE"));
    String page = page();
    assertFalse(page, page.contains("car1"));
    assertTrue(page, page.contains("No clients connected"));
  }

  @Test
  public void pageWithoutClients() throws Exception
  {
    assertTrue(page().contains("No clients connected"));
  }

  @Test
  public void valueRows() throws Exception
  {
    registerAndFeed();
    post("car1;1;2;3");
    post("car1;88,5;;3000");
    String page = page();
    //empty fields show as '-', and the later row replaces the earlier one
    assertTrue(page, page.contains(row("Speed (km/h)", "88,5") + row("Temp", "-")));
    assertFalse(page, page.contains(row("Speed (km/h)", "1")));
  }

  @Test
  public void pageWhileValuesArrive() throws Exception
  {
    post("FenveVel 1.0 ;,car1;Herbie");
    // The all-zero char array gives 2000 NUL characters, each replaced by ";1", so the value line
    // has 2000 fields and the page takes longer to build.
    final String valueRow = "car1" + new String(new char[2000]).replace("\0", ";1");
    post(valueRow);
    post(valueRow);
    Thread feeder = new Thread(() -> {
      try
      {
        for (int i = 0; i < 50; i++)
        {
          post(valueRow);
        }
      } catch (Exception e)
      {
        // Runnable cannot throw checked exceptions, so they are wrapped.
        throw new RuntimeException(e);
      }
    });
    feeder.start();
    for (int i = 0; i < 10; i++)
    {
      page(); //fails with a server error if the rows change while the page is made
    }
    // Waits for the posts to finish before @After stops the server.
    feeder.join();
  }

  @Test
  public void knownIdKeepsFirstClient() throws Exception
  {
    post("FenveVel 1.0 ;,car1;Herbie");
    assertEquals("200 OK", post("FenveVel 1.0 ;,car1;Other"));
    assertTrue(page().contains(row("Nickname", "Herbie")));
  }

  @Test
  public void clientTextIsEscaped() throws Exception
  {
    post("FenveVel 1.0 ;,car1;<b>Herbie</b>");
    String page = page();
    assertTrue(page, page.contains(row("Nickname", "&lt;b&gt;Herbie&lt;/b&gt;")));
  }

  @Test
  public void unknownIdFailsAndServerGoesOn() throws Exception
  {
    // Only the status code comes back, because post reads no body for a non-200 reply.
    assertEquals("404", post("ghost;1;2"));
    assertTrue(page().contains("No clients connected"));
  }

}
