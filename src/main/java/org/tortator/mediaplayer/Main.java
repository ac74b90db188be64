/*
 * Plays MP3 content as a servlet that registers as content handler for the audio/mpeg type and the
 * mp3 extension. getViewableDocument records the content and fires the page's onclick callback
 * with START. doGet picks an action from the request path info. START loads play.xhtml, keeps its
 * play/pause and volume inputs in fields and calls play, so PLAY, PAUSE, STOP and ADJUST_VOLUME
 * need an earlier START to have a button, volume input and StreamThread to act on. play opens the
 * stream, writes the file name and tags into the page, then swaps in a new StreamThread running on
 * its own thread.
 */
package org.tortator.mediaplayer;

import java.io.IOException;
import java.net.URL;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.tortator.audio.Comment;
import org.tortator.audio.MP3SoundStream;
import org.tortator.audio.XoeControl;
import org.tortator.audio.XoeLineListener;
import org.tortator.core.content.ContentCache;
import org.tortator.core.content.ContentElement;
import org.tortator.core.dom.XDocument;
import org.tortator.core.util.DOMUtils;
import org.tortator.core.util.Logger;
import org.tortator.display.dom.IViewableDocumentBuilder;
import org.tortator.display.dom.xhtml.Input;
import org.tortator.servlet.XoeServlet;

public class Main extends XoeServlet implements IViewableDocumentBuilder {

	public	static	final	int		MAX_VOLUME		= 256;
	/**
	 * Written into the volume input each time START builds the player page.
	 */
	public	static	final	int		DEFAULT_VOLUME	= 100;
	/**
	 * Command names, matched against the path info in doGet; PLAY, PAUSE and START are also
	 * written into the button's onclick attribute, so each click sends the next command.
	 */
	public	static	final String		SELECT	= "SELECT";
	public	static	final String		PLAY	= "PLAY";			
	public	static	final String		PAUSE	= "PAUSE";
	public	static	final String		STOP	= "STOP";
	public	static	final String		OPEN	= "OPEN";
	public	static	final String		ADJUST_VOLUME	= "ADJUST_VOLUME";
	public	static	final String		START	= "START";
	
	/**
	 * Element ids in play.xhtml that play and the START branch look up.
	 */
	public	static	final	String		FILENAME	= "filename";
	public	static	final	String		COMMENT		= "comment";
	public	static	final	String		ARTIST		= "artist";
	public	static	final	String		TITLE		= "title";
	public	static	final	String		ALBUM		= "album";
	public	static	final	String		YEAR		= "year";
	public	static	final	String		GENRE		= "genre";
	public	static final	String		VOLUME		= "volume";
	public	static final	String		PLAYPAUSE	= "playpause";
	
	/**
	 * One listener shared by every instance; each StreamThread adds it in run and removes it in
	 * stop.
	 */
	static XoeLineListener listener = new XoeLineListener();
	
	/**
	 * Set only by the START branch; the other branches read these without checking them.
	 */
	Input		playpause;
	Input		volControl;

	/**
	 * Replaced on each play, which stops the previous thread first.
	 */
	StreamThread streamThread;

	/**
	 * Set by getViewableDocument, or replaced in START when the request carries a url parameter.
	 */
	ContentElement currentContent	= null;
		
	public String[] getServletFunctionalities() {
		return new String[] { "contenthandler" };
	}
	
	public String[] getServletInterfaces(String feature) {
		return feature.equals("contenthandler") ? 
			new String[]{IViewableDocumentBuilder.INTERFACE} :
			null;
	}

	public String[] getServletFeatures(String feature) {
		// Features come as name/value pairs: mimetype is audio/mpeg and extension is mp3.
		return feature.equals("contenthandler") ? 
			new String[]{"mimetype", "audio/mpeg", "extension", "mp3"} :
			null;
	}

	public XDocument getViewableDocument(ContentElement ce) throws IOException {
	
		Logger.log(this, ce.getType());
		// Stored before the callback fires, since the START branch of doGet falls back to
		// currentContent when there is no url parameter.
		currentContent = ce;
		
		XDocument doc = super.getViewableDocument();
		doc.getCallback("onclick").invoke(doc.getDocumentElement(), Main.START);
		
		return doc;
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
		throws ServletException, IOException
	{
		resp.setContentType("text/html");
 
		// The path info names the action; a value matching no branch writes nothing to the
		// response.
		String actionCommand = req.getPathInfo();
		Logger.log(this, actionCommand);

		if ("".equals(actionCommand) || OPEN.equals(actionCommand))
		{	
			// open the selection dialog
			XDocument selectDoc = getRelativeDocument("select.xhtml");
			DOMUtils.expandUsingXPathAttributes(selectDoc, null, null);
			resp.getWriter().print(selectDoc);
		}
		else if (STOP.equals(actionCommand))
		{
			// turn the button back into a start button
			playpause.setAttribute("value", ">");
			// After a stop the next click sends START, which opens a fresh stream through play.
			playpause.setAttribute("onclick", START);
			streamThread.stop();
		}
		else if (START.equals(actionCommand))
		{
			// get the play/pause button
			XDocument doc = getRelativeDocument("play.xhtml");
			// The casts need these ids in play.xhtml to be Input elements.
			playpause = (Input) doc.getElementById(PLAYPAUSE);
			volControl = (Input) doc.getElementById(Main.VOLUME);
			volControl.setValue(Main.DEFAULT_VOLUME);
			playpause.setAttribute("value", "||");
			playpause.setAttribute("onclick", PAUSE);

			String urlString = req.getParameter("url");
			// A url parameter wins over the content given to getViewableDocument.
			if (urlString != null) currentContent = ContentCache.fetch(urlString);
			play(currentContent, doc);
			resp.getWriter().print(doc);
		}
		else if (ADJUST_VOLUME.equals(actionCommand))
		{
			((XoeControl) streamThread.stream.getControls()[0]).setVolume(volControl.getValue());
		}
		else if (PLAY.equals(actionCommand))
		{
			playpause.setAttribute("value", "||");
			playpause.setAttribute("onclick", PAUSE);
			// While playing, the button shows "||" and sends PAUSE; PAUSE turns it back to ">"
			// sending PLAY.
			streamThread.play();
		}
		else if (PAUSE.equals(actionCommand))
		{
			playpause.setAttribute("value", ">");
			playpause.setAttribute("onclick", PLAY);
			streamThread.pause();
		}
	}



	private void play(ContentElement ce,
			  		  Document playerDoc) throws IOException {
				  		  		
		URL url = ce.getURL();
		Logger.log(this, "playing: " + url);
		// The stream is opened here so that its tag comments can be read below.
		MP3SoundStream stream = new MP3SoundStream();
		stream.open(url);		

		Element	filename	= playerDoc.getElementById(FILENAME);
		Element	artist		= playerDoc.getElementById(ARTIST);
		Element	title		= playerDoc.getElementById(TITLE);
		Element	album		= playerDoc.getElementById(ALBUM);
		Element	year		= playerDoc.getElementById(YEAR);
		Element	genre		= playerDoc.getElementById(GENRE);
		Element	comments	= playerDoc.getElementById(COMMENT);
		
		// shorten long names to their last 30 characters
		String filename_text = url.toString();
		int fnl = filename_text.length();
		if (fnl > 30)
		{
			// For example, a 40-character URL gives fnl 40 and substring(10, 40), so the shown
			// text is "... " plus the last 30 characters.
			filename_text = "... " + filename_text.substring(fnl - 30, fnl);
		}
		
		DOMUtils.setTextContent(filename, filename_text);
		// Cleared first so tags from an earlier file don't stay when this file lacks them.
		DOMUtils.setTextContent(artist, "");
		DOMUtils.setTextContent(title, "");
		DOMUtils.setTextContent(album, "");
		DOMUtils.setTextContent(genre, "");

		Comment[] comms = stream.getComments();
		
		if (comms != null) 
		{
			Logger.log(this, "got comments in tvt-mediaplayer");

			for (int i = 0; i < comms.length; i++) 
			{
				String name = comms[i].getName();

				// Names are matched case-sensitively; other names are ignored and values are
				// trimmed.
				if (name.equals("ARTIST")) 
				{
					DOMUtils.setTextContent(artist, comms[i].getValue().trim());				
				}

				if (name.equals("TITLE")) 
				{					
					DOMUtils.setTextContent(title, comms[i].getValue().trim());				
				}
					
				if (name.equals("ALBUM")) 
				{														
					DOMUtils.setTextContent(album, comms[i].getValue().trim());				
				}
					
				if (name.equals("GENRE")) 
				{					
					DOMUtils.setTextContent(genre, comms[i].getValue().trim());				
				}
				DOMUtils.setTextContent(comments, "");				
			}
		}

		// Only the newest StreamThread is referenced, so the old one must be stopped before it is
		// dropped.
		if (streamThread != null) streamThread.stop();
		streamThread = new StreamThread(stream);
		new Thread(streamThread).start();
		streamThread.play();
	}

	class StreamThread implements Runnable {

		MP3SoundStream stream;
			
		/**
		 * Registers the shared listener, then opens, starts and stops the stream in turn.
		 */
		public void run() {
	
			stream.addLineListener(listener);
			stream.open();
			stream.start();
			stream.stop();
		}

		public void play() {
			stream.play();
		}
		
		public void pause() {
			stream.pause();
		}
		
		public void stop() {
			stream.stop();
			// Undoes the addLineListener done in run.
			stream.removeLineListener(listener);
		}

		StreamThread(MP3SoundStream stream) {
			this.stream = stream;
		}			

	}

}
