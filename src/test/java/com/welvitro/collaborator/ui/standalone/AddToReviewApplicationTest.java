/*
 * A runnable queued with asyncExec before askUser is called walks every open shell. It records the
 * label texts, types "2" into each text field and presses the default button. The test then
 * asserts that askUser returned "2" and that the question text was shown.
 */
package com.welvitro.collaborator.ui.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.collaborator.Collaborator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Assume;
import org.junit.Test;

/**
 * The upload job of "ccollabgui addchangelist" asks its questions (the review, for "ask") in a
 * dialog. Needs a display (run under xvfb-run).
 */
public class AddToReviewApplicationTest {
	/**
	 * The timeout turns a dialog that is never answered into a failure instead of a hung build.
	 */
	@Test(timeout = 60000)
	public void askIsAnsweredInTheDialog() throws Exception {
		Assume.assumeTrue("needs a display", System.getenv("DISPLAY") != null);
		final AddChangelist app = new AddChangelist();
		// The application is given the default display before the client interface is fetched, and
		// the queued runnable runs on that display.
		app.display = Display.getDefault();
		ICollabClientInterface client = Collaborator.getClientInterface();
		final StringBuilder shown = new StringBuilder();
		// The runnable runs only when this display next dispatches events, which happens inside
		// askUser's dialog, so the shell it finds is that dialog.
		app.display.asyncExec(new Runnable() {
			public void run() {
				for (Shell shell : app.display.getShells()) {
					answer(shell, shown);
					shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			}
		});

		// The returned "2" is the text typed by the runnable, read back through the dialog.
		assertEquals("2", client.askUser("Reviews you can upload to:\nReview #2: \"Second\"", "new"));
		assertTrue(shown.toString(), shown.toString().contains("Review #2: \"Second\""));
	}

	/** Collects the labels' text and types "2" into the text field. */
	private static void answer(Composite parent, StringBuilder shown) {
		// Depth-first over nested composites, so labels and text fields inside inner panels are
		// reached too.
		for (Control child : parent.getChildren()) {
			if (child instanceof Label)
				shown.append(((Label) child).getText());
			else if (child instanceof Text)
				((Text) child).setText("2");
			else if (child instanceof Composite)
				answer((Composite) child, shown);
		}
	}
}
