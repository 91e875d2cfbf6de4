/*
 * Receives log traffic from remote clients by POST and shows every registered client's latest
 * values as an HTML page by GET. A POST body starting with "FenveVel " registers a Client under
 * its id, a body ending in "BYE" removes it, and any other body goes to that client's update. The
 * shared clients table links the two kinds of request, so a client must register before its
 * updates are accepted.
 */
package com.fenvevel.servlet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RemoteLoggingServlet extends HttpServlet
{

	/**
	 * Maps each client id to its Client; Hashtable synchronizes each single call, since POST and
	 * GET threads share it.
	 */
	private Hashtable clients = new Hashtable();
	
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException
	{
		if (request == null)
		{
			throw new IOException("Invalid request");
		}
		try
		{
			int length = request.getContentLength();
			ServletOutputStream httpOut = response.getOutputStream();

			// Read from request
			ServletInputStream httpIn = request.getInputStream();
			BufferedInputStream bufIn = new BufferedInputStream(httpIn);
			ByteArrayOutputStream received = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int offset = 0;
			// A content length of -1 means unknown, so reading runs to end of stream; otherwise
			// each read asks for no more than what remains, e.g. 5000 bytes arrive as 4096 then
			// 904.
			while (length < 0 || offset < length)
			{
				int read = bufIn.read(chunk,0,length < 0 ? chunk.length : Math.min(chunk.length,length-offset));
				if (read < 0)
				{
					break;
				}
				received.write(chunk,0,read);
				offset += read;
			}
			bufIn.close();
			// Bytes are decoded with the platform default charset.
			String data = new String(received.toByteArray());
			
			//obtain client id
			StringTokenizer tok = new StringTokenizer(data, ",;");
			String clientId = "";
			// The id is the text before the first comma or semicolon; init strings ignore it and
			// parse their own id.
			if (tok.hasMoreElements())
			{
				clientId = tok.nextToken();
			}
			
			if (data.startsWith("FenveVel "))
			{
				//received initstring
				Client newClient = new Client(data);
				// A repeated init string keeps the existing Client with its ids and descriptions.
				if (!clients.containsKey(newClient.getId()))
				{
					clients.put(newClient.getId(), newClient);
					System.out.println("Client added: "+newClient.getId());
				}	
			}
			else if (data.endsWith("BYE"))
			{
				//quitting client
				if (clients.containsKey(clientId))
				{
					System.out.println("Client removed: "+clientId);
					clients.remove(clientId);
				}
			}
			else
			{
				//regular update
				Client client = (Client)clients.get(clientId);
				if (client == null)
				{
					//not registered, e.g. since the server restarted
					response.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown client");
					return;
				}
				// The first two updates after registering set the ids and descriptions; later ones
				// replace the values.
				client.update(data);
			}
			
			BufferedOutputStream bufOut = new BufferedOutputStream(httpOut);
			response.setContentType("text/plain");
			bufOut.write("OK".getBytes());
			bufOut.flush();
			bufOut.close();
		} catch (Exception e)
		{
			// Every failure, including an invalid init string, reaches the container as an
			// IOException.
			throw new IOException("Request failed" + e);
		}

	}

	public void doGet(HttpServletRequest request, HttpServletResponse response)
	throws ServletException, IOException
	{
		PrintWriter out = response.getWriter();
		out.println("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0//EN\">");
		out.println("<html><head><meta http-equiv=Content-Type content=\"text/html;\">");
		out.println("<title>FenveVel Remote Logging Servlet</title>");
		out.println("</head><body>");
		
		if (clients.size()!=0)
		{
			Enumeration enr =clients.elements();
			while (enr.hasMoreElements())
			{
				// Each Client renders itself as an HTML table with its text escaped.
				out.println(enr.nextElement().toString());
			}
		}
		else
		{
			out.println("No clients connected");
		}
		out.println("</body></html>");
	}

}
