/*
 * Serves a chat client as a servlet whose request path picks the action. The empty path sends the
 * login page and keeps its input widgets. LOGIN copies their text into the connection fields,
 * fills the blanks, asks a SOAP chat service to connect, sends the chat page and starts a polling
 * thread. SEND posts the typed message, and LOGOUT stops polling, disconnects and sends the login
 * page again. The widget and connection fields are shared by all requests and by the poller
 * thread, so LOGIN needs the login page to have been served first, and SEND needs a LOGIN that got
 * as far as the chat page.
 */
package org.tortator.chatroom;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.tortator.core.dom.XDocument;
import org.tortator.core.dom.XNode;
import org.tortator.core.services.ServiceLocator;
import org.tortator.core.util.Logger;
import org.tortator.core.util.XMLWriter;
import org.tortator.core.xpath.XPath;
import org.tortator.display.dom.xhtml.Dialog;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.display.dom.xhtml.TextArea;
import org.tortator.servlet.XoeServlet;
import org.tortator.soap.ISoapService;
import org.tortator.soap.SoapService;
import org.tortator.soap.SoapServiceException;

public class Main extends XoeServlet implements Runnable
{
    /**
     * SEND, LOGIN and LOGOUT are matched against the request's path info; MSG, BOARD, MEMBERS,
     * NICK, USER, NAME, SERVER and CHANNEL are element ids looked up in the served pages.
     */
    public static final String SEND = "SEND";
    public static final String CLEAR = "CLEAR";
    public static final String REPLY = "REPLY";
    public static final String CANCEL = "CANCEL";
    public static final String LOGIN = "LOGIN";
    public static final String LOGOUT = "LOGOUT";
    public static final String REFRESH = "REFRESH";
    public static final String MSG = "MSG";
    public static final String BOARD = "BOARD";
    public static final String MEMBERS = "MEMBERS";
    public static final String NICK = "NICK";
    public static final String USER = "USER";
    public static final String NAME = "NAME";
    public static final String SERVER = "SERVER";
    public static final String CHANNEL = "CHANNEL";

    /**
     * Parsed into a URL again on every SOAP call; when the init parameter is absent it is null,
     * and each call then fails with MalformedURLException.
     */
    private String m_soapURL;

    /**
     * Working copies of the login fields, set by LOGIN and completed by connect(); polling,
     * sending and disconnecting reuse them without reading the widgets again.
     */
    private String  sUser;
    private String  sServer;
    private String  sChannel;
    private String  sName;
    private String  sNick;

    private ISoapService m_soapService;
    /**
     * A poller thread loops only while this field refers to it, so setting it to null or to a
     * newer thread ends the loop at its next check.
     */
    private Thread m_poller;
    private Input  m_nick;
    private Input  m_user;
    private Input  m_name;
    private Input  m_server;
    private Input  m_channel;
    private Input  m_message;
    /**
     * The board grows by appending each new message log, while the member list is replaced on each
     * poll that returns one.
     */
    private TextArea m_channelActivity; //board
    private TextArea m_memberList;

    public void init(
        ServletConfig conf) throws ServletException
    {
        // Kept as text and parsed on each SOAP call rather than here.
        m_soapURL= conf.getInitParameter("SoapURL");
        super.init(conf);
    }

    protected void doGet(
        HttpServletRequest req,
        HttpServletResponse resp) throws ServletException, IOException
    {
        resp.setContentType("text/html");

        String pathInfo = req.getPathInfo();

        // A path info matching no branch, including null, writes no body.
        if ("".equals(pathInfo))
        {
            XDocument XHTML = getRelativeDocument("default.xhtml");
            XHTML.expandUsingXPathAttributes();
            // Kept so a later LOGIN request can read what was typed into this page; a casting
            // failure here means the id names an element that is not an Input.
            m_server =  (Input) XHTML.getElementById(SERVER);
            m_channel =  (Input) XHTML.getElementById(CHANNEL);
            m_user =  (Input) XHTML.getElementById(USER);
            m_nick =  (Input) XHTML.getElementById(NICK);
            m_name =  (Input) XHTML.getElementById(NAME);
            // return login control applet
            resp.getWriter().print(XHTML);
        }
        else if ("_STOP".equals(pathInfo))
        {
            // Accepted but does nothing and writes no body.
            ;
        }
        else if (LOGIN.equals(pathInfo))
        {
            // copy from widgets to working variables
            sServer  = m_server.getText();
            sChannel  = m_channel.getText();
            // Server and channel widgets are read unchecked; a missing user, nick or name widget
            // counts as an empty field, which connect() then fills from the others.
            sUser  = (m_user == null) ? "" : m_user.getText();
            sNick  = (m_nick == null) ? "" : m_nick.getText();
            sName  = (m_name == null) ? "" : m_name.getText();

            Logger.log(this, "user=" + sUser);
            Logger.log(this, "nick=" + sNick);
            Logger.log(this, "name=" + sName);

            try
            {
                Logger.log(this, "LOGIN called");
                // Runs before the chat page is written, so a failed connect shows only the dialog
                // and starts no poller.
                connect();

                // return chat room applet
                XDocument XHTML = getRelativeDocument("login.xhtml");

                resp.getWriter().print(XHTML);
                m_channelActivity = (TextArea)  XHTML.getElementById(BOARD);
                m_memberList = (TextArea)  XHTML.getElementById(MEMBERS);
                m_message = (Input)  XHTML.getElementById(MSG);

                // clear panels
                m_channelActivity.setText("");
                // Both panels start empty for each login, since later polls append to the board.
                m_memberList.setText("");

                // manage poller thread control
                m_poller = new Thread(this);
                // Replacing m_poller makes any earlier poller loop end after its current pass,
                // leaving one active poller.
                m_poller.start();
            }
            catch (SoapServiceException e)
            {
                Logger.log(this, e.toString());
                // The reason is escaped because the dialog text is markup; a null message becomes
                // an empty string.
                Dialog.note("Login Failed!<br/>Reason: <b>"
                   + escapeMarkup(e.getMessage()) + "</b>");
            }
        }
        else if (SEND.equals(pathInfo))
        {
            String sMessage = m_message.getText();
            // The message is read before clear() blanks the input, and the input is blanked even
            // when the send fails.
            say(sMessage);
            clear();
        }
        else if (LOGOUT.equals(pathInfo))
        {
            // stop polling messages
            m_poller = null;
            // m_poller was cleared first, so the poller stops at its next loop check rather than
            // at once.
            disconnect();

            // return login control applet
            XDocument XHTML = getRelativeDocument("default.xhtml");
            XHTML.expandUsingXPathAttributes();
            m_server =  (Input) XHTML.getElementById(SERVER);
            m_channel =  (Input) XHTML.getElementById(CHANNEL);
            m_user =  (Input) XHTML.getElementById(USER);
            m_nick =  (Input) XHTML.getElementById(NICK);
            m_name =  (Input) XHTML.getElementById(NAME);
            resp.getWriter().print(XHTML);
        }
    }

    //  CONNECT TO SOAP CHAT SERVER
    private void connect()
        throws SoapServiceException
    {
        // Fails the login when all three are empty; the message shows in the login dialog.
        if (sNick.equals("") && sUser.equals("") && sName.equals(""))
            throw new SoapServiceException("Need a username");

        //  FILL EMPTY NICK, USER AND NAME FROM THE OTHERS
        if (sNick.equals("")) 
            if (!sUser.equals("")) 
                sNick = sUser;
            else if (!sName.equals(""))
                sNick = sName;

        // Nick is filled first, so it can feed user here: with nick "", user "" and name "Ann",
        // nick becomes "Ann", user takes nick's "Ann", and name stays.
        if (sUser.equals("")) 
            if (!sNick.equals("")) 
                sUser = sNick;
            else if (!sName.equals(""))
                sUser = sName;

        if (sName.equals(""))
            if (!sUser.equals("")) 
                sName = sUser;
            else if (!sNick.equals("")) 
                sName = sNick;

        try
        {
            // The IRC port is fixed at 6667. Any failure, such as a bad SoapURL, is rewrapped so
            // LOGIN can show its message.
            connect(sServer, 6667, sChannel, sNick, sUser, sName);
        }
        catch (Exception ex)
        {
            throw new SoapServiceException(ex.getMessage());
        }
    }
    /**
     * Arguments are pushed name first and server last, leaving the server on top; every SOAP call
     * here keeps this order, with the server always pushed last.
     */
    private void connect(
        String server,
        int port,
        String channel,
        String nick,
        String user,
        String name) throws Exception
    {
        // Boxed because the Stack holds objects.
        Integer portNum = new Integer(port);
        Stack parms = new Stack();

        // NAME
        parms.push(name);

        // USER
        parms.push(user);

        // NICK
        parms.push(nick);

        // CHANNEL
        parms.push(channel);

        // IRC PORT NUM
        parms.push(portNum);

        // IRC SERVER
        parms.push(server);

        XNode soapResponse = null;
        URL soapService = null;
        Logger.log(this, "SOAP URL= " + m_soapURL);
        soapService = new URL(m_soapURL);
        soapResponse = findSoapService().call("urn:irc:SoapChat", "connect", parms, soapService);
        XPath.findString(soapResponse,"//ns1:getResponse/return");
    }

    /**
     * On first use asks ServiceLocator for a registered implementor; if none exists it creates one
     * and registers it, so later lookups find the same instance. The result stays cached in
     * m_soapService.
     */
    private ISoapService findSoapService()
    {
        if (m_soapService == null) 
        {
            m_soapService = (ISoapService)ServiceLocator.findImplementor(ISoapService.INTERFACE);
            if (m_soapService == null) 
            {
                m_soapService = new SoapService();
                ServiceLocator.registerService(m_soapService);
            }
        }
        return  m_soapService;
    }

    /**
     * Replaces the five markup characters with entities, e.g. "a<b & c" becomes "a&lt;b &amp; c";
     * null gives "".
     */
    private static String escapeMarkup(String text)
    {
        if (text == null)
            return "";
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    // BLANKS SAY TEXT AREA
    private void clear()
    {
        // Blanks the message input after a send.
        m_message.setText("");
    }

    // RUN METHOD
    public void run()
    {
        // refresh at 3 second intervals
        Thread runner = Thread.currentThread();
        // Polls, then sleeps 3000 ms; an interrupt only cuts the sleep short, and the loop then
        // checks m_poller again.
        while (m_poller == runner)
        {
            try
            {refreshIt(); Thread.sleep(3000); }
            catch (InterruptedException e)
            { }
        }
    }

    private void refreshIt()
    {
        Logger.log(this, "PLIRC.refreshIt(): [" + sServer + "] [" + sChannel + "] [" + sUser + "]");
        // Reads the connection fields on every pass, so a newer LOGIN changes what is polled.
        refreshIt(sServer, sChannel, sUser);
    }

    /**
     * Makes two calls per pass, getMessageLog then getMemberList, each with user, channel and
     * server pushed in that order.
     */
    private void refreshIt(String server, String channel, String user)
    {
        Stack parms = new Stack();

        // USER
        parms.push(user);

        // CHANNEL
        parms.push(channel);

        // IRC SERVER
        parms.push(server);

        XNode soapResponse = null;
        URL soapService = null;
        // URL and service failures are printed and swallowed, so the poller tries again on its
        // next pass.
        try
        {
            soapService = new URL(m_soapURL);
            if (findSoapService() == null)
                Logger.log(this, "soap service is null");
            soapResponse = findSoapService().call("urn:irc:SoapChat", "getMessageLog", parms, soapService);
            Logger.log(this, XMLWriter.getXML(soapResponse));
            String messageLog = XPath.findString(soapResponse,"//ns1:getMessageLogResponse/param1");
            // An empty log means nothing new. Entries arrive tab-separated, so "hi\tbye" is
            // appended to the board as "hi\nbye".
            if (!messageLog.equals(""))
            {
                Logger.log(this, "SOAP EMAIL result: [" + messageLog + "]");

                // now replace all of the tabs in the messageLog with newline
                // characters.
                m_channelActivity.setText(m_channelActivity.getText() + messageLog.replace('\t', '\n'));
            }

            // now get the member list
            parms = new Stack();

            // USER
            parms.push(user);

            // CHANNEL
            parms.push(channel);

            // IRC SERVER
            parms.push(server);

            soapResponse = findSoapService().call("urn:irc:SoapChat",
                                      "getMemberList", parms, soapService);

            String memberList = XPath.findString(soapResponse,
                                          "//ns1:getMemberListResponse/param1");
            if (!memberList.equals(""))
            {
                // Replaces the whole list; an empty answer leaves the previous list shown.
                m_memberList.setText(memberList.replace('\t', '\n'));
            }
        }
        catch (MalformedURLException e)
        {  e.printStackTrace(); }
        catch (SoapServiceException e)
        {  e.printStackTrace();  }

    }

    // DISCONNECTS FROM SOAP CHAT SERVER
    private void disconnect()
    {
        disconnect(sServer, sChannel, sUser);
    }
    // CALLS CHAT SERVER SOAP SERVICE
    private void say(String message)
    {
        // Posts under the stored server, channel and user.
        send(sServer, sChannel, sUser, message);
    }

    // DISCONNECTS USER FROM SOAP CHAT SERVER
    private void disconnect(String server, String channel, String user)
    {
        // Pushes user, channel and server, the same order refreshIt() uses.
        Stack parms = new Stack();

        // USER
        parms.push(user);

        // CHANNEL
        parms.push(channel);

        // IRC SERVER
        parms.push(server);

        XNode soapResponse = null;
        URL soapService = null;
        try
        {
            soapService = new URL(m_soapURL);
            if (findSoapService() == null)
                Logger.log(this, "soap service is null");

            soapResponse = findSoapService().call("urn:irc:SoapChat", "disconnect", parms, soapService);
            XPath.findString(soapResponse,"//ns1:disconnectResponse/return");
        }
        catch (MalformedURLException e)
        {  e.printStackTrace(); }
        catch (SoapServiceException e)
        {  e.printStackTrace();  }
    }
    // CHAT SERVER SEND METHOD
    private void send( String server, String channel, String user, String message)
    {
        // The message is pushed first, so it lies below user, channel and server.
        Stack parms = new Stack();

        // MESSAGE
        parms.push(message);

        // USER
        parms.push(user);

        // CHANNEL
        parms.push(channel);

        // IRC SERVER
        parms.push(server);

        XNode soapResponse = null;
        URL soapService = null;
        try
        {
            soapService = new URL(m_soapURL);
            if (findSoapService() == null)
                Logger.log(this, "soap service is null");
            soapResponse = findSoapService().call("urn:irc:SoapChat", "send", parms, soapService);
            XPath.findString(soapResponse,"//ns1:sendResponse/return");
        }
        catch (MalformedURLException e)
        {  e.printStackTrace(); }
        catch (SoapServiceException e)
        {  e.printStackTrace();  }
    }
}
