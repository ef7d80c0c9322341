package smx.tracker;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageProducer;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Class to enable and disable frame depending on whether TrackerApps can be
 * added
 * 
 */
class TrackerAppFrame extends JFrame {
	JPanel appPanel = new JPanel();

	GridLayout grid1 = new GridLayout();

	private AddRemoveListener addRemoveListener;

	private Tracker trk;

	// application name
	private String appName;

	// whether to set the Tracker Application window frame to always on top
	// (where applicable)
	private boolean frameAlwaysOnTop;

	/**
	 * When the native library is not loaded, this throws UnsatisfiedLinkError, which
	 * this_windowOpened catches.
	 */
	public native void windowAlwaysOnTop(String wName, boolean set);

	/**
	 * Add the custom SpatialAnalyzer icon to the calling frame
	 */
	private void addCustomIcon() {
		// If loading fails for any reason, including a missing resource, the error is printed and
		// the frame keeps its default icon.
		try {
			// set the application frame icon
			ImageProducer img = (ImageProducer) getClass().getResource(
					"/smx/tracker/appsicon.gif").getContent();
			this.setIconImage(createImage(img));
		} catch (Exception ex) {
			PrintException.print(ex);
		}

		return;
	}

	private void setCenterLocation() {
		Dimension objSize;
		Dimension scrSize;
		int x = 0;
		int y = 0;

		// Clamping changes only the local size used for the position, not the frame. For example,
		// an 800x600 frame on a 1920x1080 screen goes to (560, 240).
		scrSize = Toolkit.getDefaultToolkit().getScreenSize();
		objSize = this.getSize();

		// in case the object is too big for the screen, clamp it to the
		// screen size
		if (objSize.height > scrSize.height) {
			objSize.height = scrSize.height;
		}

		if (objSize.width > scrSize.width) {
			objSize.width = scrSize.width;
		}

		x = (scrSize.width - objSize.width) / 2;
		y = (scrSize.height - objSize.height) / 2;

		if (x < 0) {
			x = 0;
		}

		if (y < 0) {
			y = 0;
		}
		setLocation(x, y);

	}

	/**
	 * Constructor for TrackerAppFrame
	 * 
	 * @param title
	 *            The title (name) of the calling app
	 * @param tracker
	 *            The Tracker instance of the calling app
	 * @param alwaysOnTop
	 *            set it to be always on top where applicable (native)
	 */
	TrackerAppFrame(String title, Tracker tracker, boolean alwaysOnTop) {
		super(title);
		appName = title;
		frameAlwaysOnTop = alwaysOnTop;
		try {
			// If jbInit fails, the error is printed and construction continues.
			jbInit();
		} catch (Exception e) {
			PrintException.print(e);
		}
		addRemoveListener = new AddRemoveListener();
		appPanel.addContainerListener(addRemoveListener);

		addCustomIcon();

		this.trk = tracker;

		pack();
	}

	JPanel getAppPanel() {
		return appPanel;
	}

	/**
	 * The frame stays hidden while any TrackerApp in the panel is invisible, and is shown only
	 * once all are visible.
	 */
	private void appAdded() {
		// resize to fit new frame
		pack();
		// center app
		setCenterLocation();

		Component[] comp = appPanel.getComponents();
		for (int i = 0; i < comp.length; i++) {
			if ((comp[i] instanceof TrackerApp) && (!comp[i].isVisible())) {
				setVisible(false);
				return;
			}
		}
		setVisible(true);
	}

	/**
	 * Removing any component disposes the whole frame. The listener is detached first, so no more
	 * container events reach it.
	 */
	void appRemoved() {
		appPanel.removeContainerListener(addRemoveListener);
		setVisible(false);
		dispose();
	}

	private void jbInit() throws Exception {
		// allow add/remove of TrackerApp-s by not closing app upon X
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(true);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				this_windowClosing(e);
			}

			public void windowOpened(WindowEvent e) {
				this_windowOpened(e);
			}
		});

		appPanel.setLayout(grid1);
		getContentPane().add(appPanel);
	}

	void this_windowClosing(WindowEvent event) {
		try {
			// Treat this like a stopApplication event
			trk.stopApplication(appName);
		} catch (TrackerException e) {
			// ignore stop errors
		}
	}

	void this_windowOpened(WindowEvent event) {
		try {
			if (frameAlwaysOnTop)
				windowAlwaysOnTop(appName, true);
		} catch (UnsatisfiedLinkError e) {
			// ignore, native UI method not accessible
		}
	}

	private class AddRemoveListener implements ContainerListener {
		public void componentAdded(ContainerEvent e) {
			appAdded();
		}

		public void componentRemoved(ContainerEvent e) {
			appRemoved();
		}
	}
}
