package com.fenvevel.servlet;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class Client
{

  private String id = "";
  private String nickName = "";
  private String logSeparator=",";    //separator character in logfiles
  private char decimalSeparator;      //separator character for fractional parts of numbers
  private List parameterIds = null;
  private List parameterDescriptions = null;
  private List parameterValues = null;

  /**
   * @throws Exception	Invalid initstring
   */
  public Client(String initString) throws Exception
  {
    if (!initString.startsWith("FenveVel ")) {
      throw new Exception("Invalid initString");
    }
    logSeparator = logSeparator.replace( ',', initString.charAt(13));
    decimalSeparator = initString.charAt(14);
    String idAndNick = initString.substring(15,initString.length());
    int splitPoint = idAndNick.indexOf(logSeparator);
    id = idAndNick.substring(0,splitPoint);
    nickName = idAndNick.substring(splitPoint+1);

    //this will be an arraylist that will contain the id's of all recorded datapoints
    parameterIds = new ArrayList();
    //each datapoint shall have a description that will be shown on the servlet
    parameterDescriptions = new ArrayList();
    //values list is just a 'place saver', it is really 'filled' with stuff later on (update)
    parameterValues = new ArrayList();
  }

  public String getId()
  {
    return id;
  }


  /**
   * This method will process a received update.
   * After initialisation, the first update will contain the id's,
   * the second the descriptions, and thereafter the 'real data'
   */
  public synchronized void update(String logRow)
  {
    logRow = logRow.replace(logSeparator+logSeparator,logSeparator+"-"+logSeparator);
    logRow = logRow.replace(logSeparator+logSeparator,logSeparator+"-"+logSeparator);
    StringTokenizer tok = new StringTokenizer(logRow, logSeparator);

    if (tok.hasMoreElements())
    {
      //the first field is the client id, which we aren't interested in
      tok.nextElement();
    }

    //id's:
    if (parameterIds.size() == 0)
    {
      while (tok.hasMoreTokens())
      {
        parameterIds.add(tok.nextToken());
      }
      return; //return, since in this way, the second update will be setting the descriptions
    }
    //descriptions: just a copy of the string that was send
    if (parameterDescriptions.size() == 0)
    {
      while (tok.hasMoreTokens())
      {
        parameterDescriptions.add(tok.nextToken());
      }
      return;
    }
    //clear values
    parameterValues.clear();
    //set values
    while (tok.hasMoreTokens())
    {
      parameterValues.add(tok.nextToken());
    }
  }

  
  /**
   * This method will create a html representation of the client with
   * all values and descriptions.
   */
  public synchronized String toString()
  {
    String result = "<p><table border=\"1\"><tr><td>ClientId</td><td>" + escapeHtml(id) + "</td></tr><tr><td>Nickname</td><td>" + escapeHtml(nickName) + "</td></tr>";

    //now walk through the data that is available
    Iterator descIterator = parameterDescriptions.iterator();
    Iterator valIterator = parameterValues.iterator();
    while (descIterator.hasNext() && valIterator.hasNext())
    {
      result += "<tr><td>" + escapeHtml((String) descIterator.next()) + "</td><td>" + escapeHtml((String) valIterator.next()) + "</td></tr>";
    }
    result += "</table></p>";
    return result;
  }

  //escapes client supplied text before it is put into the html page
  private static String escapeHtml(String text)
  {
    if (text == null)
    {
      return null;
    }
    StringBuilder escaped = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      switch (c)
      {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

}
