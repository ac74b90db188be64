/*
 * Plays media in an AWT component through a native plugin library picked by the source's file
 * extension. setSource finds the library through the service locator and opens a native instance;
 * start calls start0 once per source, positions the native picture with setPicture and wakes a
 * Stream thread that copies the URL's bytes in with write0. The flags bitmask and the nativeData
 * handle are shared by the AWT callbacks, the reader thread and EvtHandler, which forwards input;
 * stop halts the stream and instance and restores a forced screen rotation.
 */
package org.tortator.display.dom.plugin;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import kaffe.awt.AWT;
import kaffe.io.RtpMediaStream;
import kaffe.util.Ptr;

import org.tortator.core.services.ServiceLocator;
import org.tortator.core.services.SimpleServiceQuery;

public
class PluginPlayer
	extends Component {


    /**
     * screen rotation forced while playing; a negative value disables forcing
     */
    static int FORCE_ORIENTATION=0;

    /**
     * Bits of flags: PICTURE_SET when the native bounds are current, SOURCE_SET once a source is
     * given, STARTED once start0 was tried for it, PLAYING once start ran while showing.
     */
    static final int PICTURE_SET = 1;
    static final int SOURCE_SET = 2;
    static final int STARTED = 4;
    static final int PLAYING = 8;

    int flags;

    /**
     * Rotation saved by forceOrientation and restored by stop.
     */
    int rot;

    String source ;
	ComponentAdapter frameListener ;

    /**
     * Handle returned by open0. It is null until a plugin library has been opened, and while the
     * source has none, and every native call is guarded on it.
     */
    Ptr nativeData;// this is a pointer to a C pointer

	String lib ;

	/**
	 * Created only when start0 succeeds; closeStream stops and clears it.
	 */
	Stream currentStream ;




    public void addNotify() {
        super.addNotify();
        this.watchFrame(true);
        }


    /**
     * Covers the area the native picture used; getGraphics gives null when the component is not
     * displayable, and then nothing is drawn.
     */
    private void blank(){
        Graphics g=this.getGraphics();
        if(g!=null){
            AWT.extension.paintBackground(this, g);
            g.dispose();
            }
        }


	/**
	 * This checks to see if a plugin for the format given in the
	 * parameter is on the system.
	 */
	private static native String checkPlugin0(String fmt);

    private synchronized native void close0(Ptr nd);

	public void closeStream(){
			if(currentStream != null){
			currentStream.stop();
			currentStream = null ;
			}
	}

    /**
     * Forces the viewport to rotate to FORCE_ORIENTATION
     */
    private void forceOrientation(){
        // For example, with the screen at 90 and FORCE_ORIENTATION at 0, rot becomes 90 and the
        // screen turns to 0; stop turns it back to 90.
        rot=AWT.extension.getScreenRotation();
        if(rot!=FORCE_ORIENTATION){
            AWT.extension.setScreenRotation(FORCE_ORIENTATION);
            }
        }

	public void getURL(String s){
			setSource(s);
			}

    private native int handleEvent0(Ptr nd, int id, int x, int y);

	public synchronized void hide(){
		if((flags & PLAYING) != 0){
				stop();
				}
		super.hide();
		}
	public boolean isFocusTraversable(){return true;}
	public boolean isRunning(){return (flags & PLAYING) != 0;}
    /**
     * Stops first because stop only acts while PLAYING is set, which the flag reset below clears;
     * playback resumes at the end if it was running.
     */
    private synchronized void loadPlugin(String s){
        boolean isPlaying=(flags & PLAYING) != 0;
        String oldLib=this.lib;

        if(isPlaying){stop();}
        flags |= SOURCE_SET;
        // Clearing STARTED makes loadSource call start0 for the new source, and clearing
        // PICTURE_SET makes setPicture send bounds to the new instance.
        flags &= ~(PICTURE_SET | STARTED | PLAYING);
        this.lib = lookupPlugin(s) ;
		// With no plugin for the extension, playback stays stopped: the previous native instance
		// is closed and none takes its place.
		if(lib == null){
			System.err.println("unable to load a plugin for: " + s) ;
			if(nativeData!=null){close0(nativeData);}
			nativeData = null ;
			return ;
			}

        if(nativeData!=null){
            close0(nativeData);
            }

        nativeData = open0(this, this.lib) ;
        if(isPlaying){
                start();
                }
        }



    /**
     * Returns false only when a source is set but no native instance is open. With flags at
     * SOURCE_SET (2), state is 2 and start0 runs; at 6 or 0 it returns true at once. STARTED is
     * set even if start0 fails, so it is not retried until loadPlugin resets flags.
     */
    public boolean loadSource() {
        int state;
        synchronized(this){
            state=flags & (STARTED | SOURCE_SET) ;
            if(state != SOURCE_SET){
                return true;
                }
            if(nativeData==null){
                return false;
                }
            if(start0(nativeData, source, true)){
				currentStream = new Stream(source) ;
              }
            flags |= STARTED;
            }
        return true;
        }

    /**
     * This implementation looks up the plugin location by extension
     * and returns the path to the appropriate library.
     */
	private static String lookupPlugin(String source) {
		String ext = null ;
	    // Takes the text after the last dot, e.g. "clip.mpg" gives "mpg", and queries for an
	    // INPService with that "extension" feature; a source with no dot, or only a leading one,
	    // gives null.
	    int i = source.lastIndexOf('.');
	        if(i>0){
	            ext=source.substring(i+1);
	            SimpleServiceQuery sq = new SimpleServiceQuery(INPService.INTERFACE);
	            sq.addFeature("extension", ext);
	            INPService np = (INPService)ServiceLocator.findService(sq) ;
				if(np != null){
                    System.err.println("located plugin lib for: " + ext + " is: " + np.getLibrary()) ;
					return np.getLibrary();
                    }
	  		    }
		return null ;
		}

	private synchronized native Ptr open0(Object pl, String lib) ;

    /**
     * A state equal to STARTED means start0 ran but start found the component not showing;
     * painting retries start.
     */
    public synchronized void paint(Graphics g){
        AWT.extension.paintBackground(this, g);

        int state=flags & (PLAYING | STARTED) ;
        if(state==STARTED){
            start();
            }
        }


    public synchronized void removeNotify(){
        if((flags & PLAYING)!=0){
            stop();
                }
        this.watchFrame(false);

        super.removeNotify();
        }




    public void requestData(int pos, int cnt){
			}

    /**
     * The old size is read before super.reshape; only a change to a positive size resends bounds,
     * while window moves go through the watchFrame listener.
     */
    public synchronized void reshape(int x, int y, int w, int h){
        int ow, oh ;

        ow=AWT.extension.getWidth(this);
        oh=AWT.extension.getHeight(this);

        super.reshape(x, y, w, h);

        if(w!=ow || h!=oh){
            if(w>0 && h>0){
                flags=flags & ~PICTURE_SET;
                setPicture();
            }
        }
	}





	private synchronized native void setBounds0(Ptr nd, int x, int y, int w, int h) ;

	/**
     * this sends a 'set bounds' message to the native window, allowing
     * the java container area to be a subarea of the nativeNP window.
     */
  	final synchronized void setPicture(){
        // Needs a stale picture, an open instance, a Window at the top and a positive size.
        // Example: a 200 by 150 component at screen (10, 20) with insets of 2 on each side sends
        // (12, 22, 196, 146).
        if((flags & PICTURE_SET)!=0){return;}
            if(nativeData == null){
            return ;
            }


		Component p;
        for(p=this.getParent();p!=null && p.getParent()!=null ;p=p.getParent()){
            }

        if(p==null || !(p instanceof Window)){
            return;
            }

		int w, h;

        w=AWT.extension.getWidth(this);
        h=AWT.extension.getHeight(this);


            if(w<=0 || h<=0){
			     return;
			     }



		Point off=this.getLocationOnScreen();
        Insets ins=AWT.extension.getInsets(this);
        w=w-(ins.left+ins.right);
        h=h-(ins.top+ins.bottom);



        setBounds0(nativeData, off.x+ins.left, off.y+ins.top, w, h);

        flags |= PICTURE_SET;
	}

    public synchronized void setSource(String source){
        this.source=source;
        loadPlugin(source);
    }



    public synchronized void show(){
		super.show() ;
		start();
		}


	/**
	 * Acts only when loadSource succeeds and the component is showing; on repeat calls start0 is
	 * skipped once STARTED is set and the reader is woken only once.
	 */
	public synchronized void start() {
			if(loadSource() && isShowing()){
				setPicture();
              if(PluginPlayer.FORCE_ORIENTATION>-1){
                 forceOrientation();
                 }
              if(currentStream != null){currentStream.start();}
              flags |= PLAYING;
		      }
   	     }


		private synchronized native boolean start0(Ptr nd, String source, boolean data) ;


    public void statusUpdate(String text){}

	public synchronized void stop(){

	  if((flags & PLAYING)!=0){
	     closeStream();
 		 if(nativeData != null){
              stop0(nativeData);
              flags = flags & ~(PICTURE_SET | STARTED | PLAYING);
              blank();
              }
          if(FORCE_ORIENTATION>-1){
              if(rot!=AWT.extension.getScreenRotation()){
                 AWT.extension.setScreenRotation(rot);
                 }
              }
          }

    }

    private synchronized native void stop0(Ptr nd);

    public String toString(){
        StringBuffer sb=new StringBuffer(100);
        sb.append(super.toString()).append(" [");
        if((flags & PICTURE_SET)!=0){
            sb.append("pict_set ");
            }
        if((flags & SOURCE_SET)!=0){
            sb.append("src_set ");
            }
        if((flags & STARTED)!=0){
            sb.append("started ");
            }
        sb.append("]");
        return sb.toString();
        }


    /**
     * Walks up to the nearest Window, then adds or removes the single shared move listener; with
     * no Window ancestor nothing happens.
     */
    private void watchFrame(boolean b){
        Component c;
        for(c=this;c!=null && !(c instanceof Window) ;c=c.getParent()){
            }
        if(c!=null){
            if(b){
                if(frameListener==null){
                frameListener=new ComponentAdapter(){
                   public void componentMoved(ComponentEvent ev){

                       if((flags&PLAYING)!=0){
                        }
                        // A window move changes this component's screen location, so bounds are
                        // recomputed and resent.
                        flags=flags & ~PICTURE_SET;
                        setPicture();
                        if((flags&PLAYING)!=0){
                         }
			}
		};
		}
		c.addComponentListener(frameListener);
		}
	    else{
		if(frameListener!=null){
		    c.removeComponentListener(frameListener);
		    }
		}
	    }
	}




    private synchronized native int write0(Ptr nd, byte[] bb, int off, int len);

	/**
	 * EvtHandler registers itself as this component's mouse and key listener.
	 */
	public PluginPlayer() {new EvtHandler();}



	/**
	 * Reader thread started in the constructor that waits until start sets running; its loop ends
	 * when stop clears running, write0 returns zero or less, or a read returns no data.
	 */
	private class Stream implements Runnable {

		final static int BUFFER_SIZE = 1024 * 4 ;
		URL url ;
		Thread thread ;
		boolean running ;
		boolean done ;
		byte[] mediaBuffer = new byte[BUFFER_SIZE] ;

		public void run() {
			synchronized(this){
				if(!running){
					try{wait();}
					catch(InterruptedException ife){} 
					}
		  	  	}
			URLConnection urlc;
			InputStream uis ;
			HttpURLConnection httpc ;
			// Starts at -1, so a first read that is not written ends the loop.
			int written = -1;
			int mediaBufferOffset = 0 ;
	
			try{
				urlc = url.openConnection();
				uis = urlc.getInputStream(); 

				if(uis instanceof RtpMediaStream){
					 // For an RtpMediaStream, write0 is given each packet's payload, after its
					 // 12-byte header.
					 mediaBufferOffset = 12 ;
					 }
				int avail ;
				do{
                    avail=uis.read(mediaBuffer, 0, BUFFER_SIZE) ; 
					if(avail > 0 && running && PluginPlayer.this.nativeData != null ){
						// For RTP data, a 1000-byte read passes 988 bytes starting at offset 12.
						written=write0(PluginPlayer.this.nativeData, mediaBuffer, mediaBufferOffset, avail - mediaBufferOffset) ;
						}
					}
				while(running  && written > 0 && avail > 0);

				uis.close();
				if(urlc instanceof HttpURLConnection){
					httpc = (HttpURLConnection)urlc ;
					httpc.disconnect();
					}
				}
			catch(IOException ioe){
				System.err.println("PluginPlayer cannot run " + url) ;
				ioe.printStackTrace();
				}


			// After a stop, the player's monitor is notified so stop's wait ends early; otherwise
			// the stream ended by itself and done blocks a restart.
			if(!running){
				synchronized(PluginPlayer.this){
					PluginPlayer.this.notify();
					}
				}
			else {
              running=false;
              done=true;
              }
			}


		void start(){
			// running is set before notify, so the reader either skips its wait or is woken from
			// it.
			if(!running && !done){
				running = true ;
				synchronized(this){
					notify();
					}
	
				}
			}


		void stop(){
			try{
				// Waits at most 300 ms for the reader loop to finish, on the player, whose lock
				// stop() holds and the reader's write0 needs.
				if(running){
					running = false ;
					synchronized(PluginPlayer.this){
						PluginPlayer.this.wait(300);
						}
					}
			}catch(InterruptedException ife){
            }
        }


		public String toString(){
			return "Stream[" + url.toString() + "]";
			}

		Stream(String src){
			try{
				// For example "/clips/a.mpg" becomes "file:/clips/a.mpg"; a malformed URL starts
				// no thread.
				if(src.startsWith("/")){
					src = "file:" + src ;
					}
				url = new URL(src);
				thread = new Thread(this);
				thread.setPriority(Thread.MIN_PRIORITY);
				thread.start();
			} 
			catch(MalformedURLException mue){
				mue.printStackTrace();
			}
			catch(IOException ioe){
				ioe.printStackTrace();
			}

			}
		}


	/**
	 * Forwards input as (event id, x, y), with the key code and key character in x and y for key
	 * events; events are dropped while no native instance is open.
	 */
	class EvtHandler
		implements MouseListener, MouseMotionListener, KeyListener {
		public void keyPressed(KeyEvent ev) {
			transferEvent(ev.getID(), ev.getKeyCode(), ev.getKeyChar()) ;
			}

		public void keyReleased(KeyEvent e){
			 transferEvent(e.getID(), e.getKeyCode(), e.getKeyChar()) ;
			 }

		public void keyTyped(KeyEvent e){transferEvent(e.getID(), e.getKeyCode(), e.getKeyChar());}
		public void mouseClicked(MouseEvent ev) {}
        public void mouseDragged(MouseEvent ev){transferEvent(ev.getID(), ev.getX(), ev.getY());}
		public void mouseEntered(MouseEvent e) {}
		public void mouseExited(MouseEvent e) {}
		public void mouseMoved(MouseEvent ev){transferEvent(ev.getID(), ev.getX(), ev.getY());}
		public void mousePressed(MouseEvent ev) {transferEvent(ev.getID(), ev.getX(), ev.getY());}
		public void mouseReleased(MouseEvent ev) {transferEvent(ev.getID(), ev.getX(), ev.getY());}


		void transferEvent(int type, int x, int y) {
			if(nativeData != null){
				PluginPlayer.this.handleEvent0(PluginPlayer.this.nativeData, type, x, y) ;
				}
			}

		EvtHandler(){
			PluginPlayer.this.addMouseMotionListener(this);
			PluginPlayer.this.addMouseListener(this);
			PluginPlayer.this.addKeyListener(this) ;
			}
		}


	}
