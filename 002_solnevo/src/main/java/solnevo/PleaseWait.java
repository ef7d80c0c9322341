/*
 * Shows a small dialog with a wait message and, optionally, an Abort button, centred over the
 * given frame. The constructor builds the layout in jbInit, packs it, and starts a one-shot Swing
 * timer whose callback makes the dialog visible. Abort calls abort on the supplied tracker and
 * then disposes the dialog. dispose stops any pending timer and drops the tracker reference. The
 * close box does nothing because of DO_NOTHING_ON_CLOSE.
 */
package solnevo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

import smx.tracker.Tracker;

/**
 * 
 * This class handles the creation of a "please wait" dialog box.
 *
 */  
	  
public class PleaseWait extends JDialog {

   /**
    * With a zero delay the timer fires on the event dispatch thread once that thread is free, so
    * when the dialog is built on that thread, pack and positioning finish before it is shown.
    */
   private static final int VISIBLE_DELAY_TIME = 0;
   
   /**
    * Tracker that Abort aborts; set to null by dispose so Abort after disposal does nothing to it.
    */
   private Tracker trk = null;
   private Timer timer = null;
   private Tracker trkIntf = null;
   private boolean hideAbort = true;
   private String text = "";
   
   JPanel panel1 = new JPanel();
   Border border1;
   JLabel jLabel1 = new JLabel();
   JButton Abort = new JButton();
   GridBagLayout gridBagLayout1 = new GridBagLayout();
   /**
    * Frame whose icon jbInit replaces; it must be non-null when the icon resource is found.
    */
   Frame frm;
   protected void finalize() throws Throwable
   {
       super.finalize();
   }
   
   /**
    * The text must be non-null, because jbInit calls equals on it. An empty string selects the
    * default label.
    */
   public PleaseWait (Frame frame, String title, String text,
			Tracker tracker, boolean hideAbort, boolean modal) {
      super (frame, title, modal);

      // Make copy of the tracker interface
      this.trkIntf = tracker;
      this.hideAbort = hideAbort;
      this.text = text;
      this.frm = frame;
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      // Provisional position, e.g. 1920x1080 gives (480, 270); setLocationRelativeTo below
      // replaces it.
      setLocation(screenSize.width / 4, screenSize.height / 4);

      try {
         jbInit ();
         // Create and start the timer to pop the dialog up
         trk = tracker;
         timer = new Timer (VISIBLE_DELAY_TIME, new ActionListener() {
                               public void actionPerformed (ActionEvent ae) {
                                  onTimer (ae);
                               }
                            } 
                            );
         timer.setRepeats (false); // setVisible blocks in onTimer while the modal dialog shows
         timer.start ();

         // Disable close operation
         setDefaultCloseOperation (WindowConstants.DO_NOTHING_ON_CLOSE);
      } catch (Exception e) {
         // A failure in layout or timer setup is only printed, and pack still runs, so the caller
         // gets a partly built dialog that may never be shown.
         e.printStackTrace();
      }
    
      pack();
      setLocationRelativeTo(frame);
   }

   public PleaseWait(Frame frame, String title, Tracker trk, boolean modal) {
	   // An empty text gives the default label, and hideAbort false keeps Abort visible.
	   this(frame, title, "", trk, false, modal);
   }

   private void jbInit () throws Exception { 
   	URL imgURL = getClass().getResource("/solnevo/appsicon.gif");
		
		if (imgURL != null) {
			// Relies on the URL content for a GIF being an ImageProducer; any other type throws
			// ClassCastException into the constructor's catch.
			ImageProducer imgProducer = (ImageProducer) imgURL.getContent();
			frm.setIconImage(createImage(imgProducer));
		}	   
      border1 = BorderFactory.createRaisedBevelBorder();
      if(!hideAbort){
      	Abort.setVisible(true);
      }
      else{
      	Abort.setVisible(false);
      }
      this.addWindowListener (new PleaseWait_this_windowAdapter (this));
      panel1.setLayout (gridBagLayout1);
      panel1.setMaximumSize (new Dimension(263, 135));
      panel1.setMinimumSize (new Dimension(263, 135));
      panel1.setPreferredSize (new Dimension(263, 135));
      if(this.text.equals("")){
      	jLabel1.setText ("Please Wait...");
      }
      else{
      	jLabel1.setText (this.text);
      }
      jLabel1.setForeground (Color.black);
      jLabel1.setMaximumSize (new Dimension(260, 18));
      jLabel1.setMinimumSize (new Dimension(260, 18));
      jLabel1.setPreferredSize (new Dimension(260, 18));
      jLabel1.setHorizontalAlignment (SwingConstants.CENTER);
      jLabel1.setHorizontalTextPosition (SwingConstants.CENTER);
      jLabel1.setVerticalAlignment (SwingConstants.CENTER);     
      Abort.setText ("Abort");
      Abort.addActionListener (new PleaseWait_Abort_actionAdapter (this));
      this.getContentPane().add (panel1);
      // Label spans both columns of row 0 with weighty .75; Abort sits in row 1, anchored south
      // with weighty .25; both keep a 10-pixel bottom inset.
      panel1.add (jLabel1, new GridBagConstraints(0, 0, 2, 1, 1.0, .75, 
			       GridBagConstraints.CENTER,
			       GridBagConstraints.NONE,
			       new Insets (0, 0, 10, 0), 0, 0));
      panel1.add (Abort, new GridBagConstraints(0, 1, 1, 1, 1.0, .25,
			       GridBagConstraints.SOUTH,
			       GridBagConstraints.NONE,
			       new Insets (0, 0, 10, 0), 0, 0));
   }

   /**
    * For a modal dialog setVisible returns only after the dialog is hidden or disposed, and
    * dispose may already have nulled the timer, hence the null check.
    */
   void onTimer (ActionEvent ae) {
      setVisible (true);
      
      // Stop the timer from popping the screen up later
      if (timer == null) {
         return;
      }
      timer.stop ();
      timer = null;
   }
   
   public void dispose () {
      if (null != timer) {
         timer.stop ();
         timer = null;
      }
      // Just to make sure there are no lingering references to the tracker.
      trk = null;
      super.dispose ();
   }

   void this_windowClosing (WindowEvent e) {
   }

   /**
    * Aborts the tracker first, then disposes, which clears trk so a second click cannot abort
    * again.
    */
   void Abort_actionPerformed (ActionEvent e) {
      if(trk != null) trk.abort();
      dispose ();
   }
}
