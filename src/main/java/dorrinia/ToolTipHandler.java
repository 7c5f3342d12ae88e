/*
 * Turns mouse hovers on registered controls into calls of the abstract toolTipRequest, and shows
 * small pop-up balloons for them. listenControl adds hover, exit and move listeners to each
 * control. A hover hides any old balloon, records the control and asks for a tip, and any movement
 * or exit hides the balloon again. showBalloon places a child shell relative to the recorded
 * control, so it works only after a hover has set that control. At most one balloon exists at a
 * time.
 */
package dorrinia;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks toolTipRequest when the mouse rests on a listened control; the request may show a balloon,
 * which goes when the mouse moves on or leaves the control.
 */
public abstract class ToolTipHandler {
	/** The control the mouse rests on; balloons are placed relative to it. */
	private Control control;

	/**
	 * This holds the single open balloon, or null. Every show disposes the previous balloon first.
	 */
	private Shell balloon;

	public abstract boolean toolTipRequest(Control control, int x, int y);

	public void listenControl(final Control control) {
		control.addMouseTrackListener(new MouseTrackAdapter() {
			@Override
			public void mouseHover(MouseEvent e) {
				hideBalloon();
				// The control is set before the request so that a showBalloon called from inside
				// the request is placed against this control.
				ToolTipHandler.this.control = control;
				toolTipRequest(control, e.x, e.y);
			}

			@Override
			public void mouseExit(MouseEvent e) {
				hideBalloon();
			}
		});
		control.addMouseMoveListener(new MouseMoveListener() {
			@Override
			public void mouseMove(MouseEvent e) {
				// Any movement closes the balloon, even within the same control.
				hideBalloon();
			}
		});
	}

	/**
	 * Shows the text just below the mouse pointer.
	 */
	public void showBalloon(String text) {
		// The pointer position is turned from display into control coordinates. Adding 20 pixels
		// puts the balloon under the pointer.
		Point mouse = control.toControl(control.getDisplay().getCursorLocation());
		showBalloon(null, text, control.getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND),
				control.getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND), mouse.x, mouse.y + 20);
	}

	/**
	 * Shows image and text at the point (x, y) of the control.
	 */
	public void showBalloon(Image image, String text, Color foreground, Color background, int x, int y) {
		hideBalloon();
		// ON_TOP keeps the balloon above its parent shell, and NO_FOCUS leaves keyboard focus
		// where it was.
		balloon = new Shell(control.getShell(), SWT.ON_TOP | SWT.TOOL | SWT.NO_FOCUS);
		FillLayout layout = new FillLayout();
		layout.marginWidth = 3;
		layout.marginHeight = 2;
		layout.spacing = 3;
		balloon.setLayout(layout);
		balloon.setBackground(background);
		// Either label may be left out. When both are present, the image comes first, 3 pixels
		// from the text.
		if (image != null) {
			Label imageLabel = new Label(balloon, SWT.NONE);
			imageLabel.setImage(image);
			imageLabel.setBackground(background);
		}
		if (text != null) {
			Label textLabel = new Label(balloon, SWT.NONE);
			textLabel.setText(text);
			textLabel.setForeground(foreground);
			textLabel.setBackground(background);
		}
		// The balloon is sized to its labels plus the 3 by 2 margins before it is placed.
		balloon.pack();
		// (x, y) is in control coordinates and is mapped to the display here.
		balloon.setLocation(control.toDisplay(x, y));
		balloon.setVisible(true);
	}

	private void hideBalloon() {
		if (balloon != null) {
			balloon.dispose();
			balloon = null;
		}
	}
}
