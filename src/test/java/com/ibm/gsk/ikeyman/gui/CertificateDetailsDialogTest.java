/*
 * Each test builds the database through the command line. It then runs Details with -Gui true on a
 * background thread while the test thread finds the dialog by window name and clicks its controls
 * on the Swing event thread. details() waits for the command and requires status 0, so every
 * action must end the dialog with OK or by closing it. listLine then rereads the database to see
 * what was saved. Controls are found by component name through a depth-first search, so the tests
 * depend on the names the dialogs assign.
 */
package com.ibm.gsk.ikeyman.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.gsk.ikeyman.Main;
import com.ibm.gsk.ikeyman.MainTest;
import com.ibm.gsk.ikeyman.keystore.ext.KeymanTree;
import com.ibm.gsk.ikeyman.util.Pair;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The details dialogs opened by the start's Details command with -Gui true, on a CMS key database
 * with keys "alpha" and "zeta", the signer "root" and the request "req" beside it. The test
 * presses the dialogs' buttons like a user and reads the database back with the List command.
 * It needs a display (e.g. xvfb-run) and is skipped without one.
 */
class CertificateDetailsDialogTest {

	@TempDir
	File dir;

	/**
	 * Path of the database; each test sets it by calling database() first.
	 */
	private String db;

	@BeforeAll
	static void needsDisplay() {
		org.junit.jupiter.api.Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
	}

	/**
	 * Unlike Consumer, an action may throw checked exceptions, such as those from invokeAndWait.
	 */
	private interface Action {
		void run(Window dialog) throws Exception;
	}

	/** Runs the command; returns its output, failing on a non-zero exit status. */
	private String run(String... args) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		// Empty stdin answers no prompt, so every command here passes -Password.
		int rc = Main.run(args, new ByteArrayInputStream(new byte[0]), new PrintStream(out, true), new PrintStream(err, true));
		assertEquals(0, rc, err.toString());
		return out.toString();
	}

	private void database() throws Exception {
		db = MainTest.database(dir, "key.kdb", "pw", false);
		run("RequestCreate", "-DatabaseName", db, "-Password", "pw");
		// Adds a request database and the request "req" beside the key database.
		run("RequestAdd", "-DatabaseName", db, "-Password", "pw", "-Label", "req", "-Dn", "CN=req.example.com", "-Size", "1024");
	}

	/** The line List prints for the label. */
	private String listLine(String label) {
		// Returns null when no listed line starts with the label and a tab.
		for (String line : run("List", "-DatabaseName", db, "-Password", "pw").split("\n")) {
			if (line.startsWith(label + "\t")) {
				return line;
			}
		}
		return null;
	}

	private static Window showing(String name) throws InterruptedException {
		// Polls for up to 200 × 50 ms = 10 s for a visible window with that component name,
		// otherwise failing with an AssertionError.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && name.equals(w.getName())) {
					return w;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError(name + " not shown");
	}

	/**
	 * Depth-first search of the component tree; a null name matches the first component of the
	 * type, and null is returned when nothing matches.
	 */
	private static <T extends Component> T find(Container c, Class<T> type, String name) {
		for (Component k : c.getComponents()) {
			// A matching container is returned before its own children are searched.
			if (type.isInstance(k) && (name == null || name.equals(k.getName()))) {
				return type.cast(k);
			}
			if (k instanceof Container) {
				T found = find((Container) k, type, name);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void click(Window w, String name) throws Exception {
		AbstractButton button = find(w, AbstractButton.class, name);
		assertNotNull(button, name);
		// The click runs on the event thread, and invokeAndWait returns only after its listeners
		// have run.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** Runs Details -Gui true for the label, does the action on the dialog, waits for the command. */
	private void details(String label, Action action) throws Exception {
		// Stays -1 if the command has not returned within the 20 s join, so a dialog left open
		// fails the status assertion.
		AtomicInteger rc = new AtomicInteger(-1);
		// The command's standard output is discarded; its errors go to the real System.err.
		Thread command = new Thread(() -> rc.set(Main.run(new String[] { "Details", "-DatabaseName", db, "-Password", "pw", "-Label", label, "-Gui", "true" },
			new ByteArrayInputStream(new byte[0]), new PrintStream(new ByteArrayOutputStream()), System.err)));
		command.start();
		action.run(showing("CertificateDetailsDialog"));
		command.join(20000);
		assertEquals(0, rc.get());
	}

	@Test
	void tickingDefaultAndOkMakesTheKeyTheSavedDefault() throws Exception {
		database();
		assertFalse(listLine("alpha").endsWith("[default]"));
		details("alpha", dialog -> {
			assertEquals("CN=alpha", find(dialog, JLabel.class, "Subject").getText());
			// A personal key's dialog has no trusted checkbox.
			assertNull(find(dialog, AbstractButton.class, "CertificateDetailsDialogTrustedCertCheckbox"));
			click(dialog, "CertificateDetailsDialogDefaultCertCheckbox");
			click(dialog, "OKButton");
		});
		// The default mark is saved to the database file, not just shown in the dialog.
		assertTrue(listLine("alpha").endsWith("[default]"), listLine("alpha"));
		// One default per database: making zeta the default takes the mark from alpha.
		details("zeta", dialog -> {
			click(dialog, "CertificateDetailsDialogDefaultCertCheckbox");
			click(dialog, "OKButton");
		});
		assertTrue(listLine("zeta").endsWith("[default]"));
		assertFalse(listLine("alpha").endsWith("[default]"));
	}

	@Test
	void untickingTrustAndOkSavesTheSignerAsUntrusted() throws Exception {
		database();
		assertTrue(listLine("root").endsWith("[trusted]"));
		details("root", dialog -> {
			// root starts out trusted, so this click unticks the box.
			click(dialog, "CertificateDetailsDialogTrustedCertCheckbox");
			click(dialog, "OKButton");
		});
		assertFalse(listLine("root").endsWith("[trusted]"), listLine("root"));
	}

	@Test
	void closingTheDialogChangesNothing() throws Exception {
		database();
		details("root", dialog -> {
			click(dialog, "CertificateDetailsDialogTrustedCertCheckbox");
			// Closing through a WINDOW_CLOSING event instead of OK still lets the command return
			// 0, but the unticked trust is not saved.
			SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		});
		assertTrue(listLine("root").endsWith("[trusted]"));
	}

	@Test
	void viewDetailsShowsTheRequestFieldsAndTheSelectedValue() throws Exception {
		database();
		details("req", dialog -> {
			assertEquals("CN=req.example.com", find(dialog, JLabel.class, "Subject").getText());
			// A request's dialog has no default checkbox.
			assertNull(find(dialog, AbstractButton.class, "CertificateDetailsDialogDefaultCertCheckbox"));
			AbstractButton view = find(dialog, AbstractButton.class, "CertificateDetailsDialogViewDetailsButton");
			// The tree dialog is modal: clicking blocks the event thread's caller until it closes.
			SwingUtilities.invokeLater(view::doClick);
			CertificateDetailsTreeDialog tree = (CertificateDetailsTreeDialog) showing("CertificateDetailsTreeDialog");
			JTree fields = find(tree, JTree.class, null);
			JTextArea value = find(tree, JTextArea.class, null);
			// Reads the tree and changes its selection on the event thread. The row whose field
			// pair has the request's DN as its second value is selected, which fills the text
			// area.
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < fields.getRowCount(); row++) {
					TreePath path = fields.getPathForRow(row);
					Object field = ((KeymanTree.KeymanTreeNode) path.getLastPathComponent()).getValue();
					if (field instanceof Pair<?, ?> && "CN=req.example.com".equals(((Pair<?, ?>) field).getSecond())) {
						fields.setSelectionPath(path);
					}
				}
			});
			// Read after invokeAndWait has returned, so the selection listener has already updated
			// the text area.
			assertEquals("CN=req.example.com", value.getText());
			click(tree, "OKButton");
			// OK closes the modal tree dialog; the main dialog's OK then ends the Details command.
			assertFalse(tree.isShowing());
			click(dialog, "OKButton");
		});
	}
}
