/*
 * Starts the JarSearch window in this JVM before each test and drives it on the event dispatch
 * thread the way a user would: typing a directory, picking a radio button and its text field,
 * pressing Search and reading the console text area. Components are found by type and position in
 * a walk of the content pane, so the index constants below must match the window's layout order. A
 * search runs on a thread named SearchThread, which the helpers join before the console is read.
 * One test starts a second JVM instead, to check what the window restores on start and saves on
 * close.
 */
package com.calvevan.jarsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real JarSearch window, started by its main, through each of its jobs.
 */
public class JarSearchTest {
	/**
	 * Positions of the file, class and resource radio buttons; each text field has the same
	 * position among text fields as its radio button has among radio buttons.
	 */
	private final static int RADIO_FILE = 0;
	private final static int RADIO_CLASS = 1;
	private final static int RADIO_RESOURCE = 2;
	/**
	 * Indexes into the view combo, the second JComboBox; views 2, 3 and 7 are only reached through
	 * the loop in eachViewShowsTheLastResult.
	 */
	private final static int VIEW_PROGRESS = 0;
	private final static int VIEW_ALL_JARS = 1;
	private final static int VIEW_JAR_TO_CLASS = 4;
	private final static int VIEW_CLASS_TO_JAR = 5;
	private final static int VIEW_NOT_FOUND = 6;

	/**
	 * Gives each test a fresh root folder, deleted after the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private JarSearch frame;
	/**
	 * A snapshot of the content pane taken once in start, so dialogs opened later are found
	 * through waitFor instead.
	 */
	private List<Component> parts;

	@Before
	public void start() {
		// The window is looked up right after main returns, so this relies on main having built it
		// by then; isDisplayable skips frames disposed by earlier tests.
		JarSearch.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof JarSearch && f.isDisplayable()) frame = (JarSearch) f;
		}
		parts = parts(frame.getContentPane());
	}

	@After
	public void dispose() throws Exception {
		// Disposing on the event thread leaves no displayable JarSearch behind for the next test's
		// lookup in start.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.dispose();
			}
		});
	}

	@Test
	public void classNameSearchFindsExactAndNestedNames() throws Exception {
		File dir = tmp.getRoot();
		// Bx.class must not match com.a.B, so names match exactly rather than by prefix, and b.JAR
		// checks that an upper-case extension is still scanned; B in both JARs gives Duplicates=1.
		File a = jar(new File(dir, "a.jar"), "com/a/B.class", "com/a/B$C.class", "com/a/Bx.class");
		File b = jar(new File(dir, "b.JAR"), "com/a/B.class");
		typeDir(dir.getPath());
		setText(field(RADIO_CLASS), "com.a.B");
		search();
		assertEquals("=== Class-to-JAR ===\ncom.a.B in following JARs:\n   " + a + "\n   " + b
				+ "\nTOTAL: SingleImport=0 NotFound=0 Duplicates=1", console());
		// The $ of a nested name maps to the entry com/a/B$C.class, found only in a.jar, so
		// SingleImport=1.
		setText(field(RADIO_CLASS), "com.a.B$C");
		search();
		assertEquals("=== Class-to-JAR ===\ncom.a.B$C loaded from " + a
				+ "\nTOTAL: SingleImport=1 NotFound=0 Duplicates=0", console());
	}

	@Test
	public void classListSkipsCommentsAndBlankLinesAndTrims() throws Exception {
		File a = jar(tmp.newFile("a.jar"), "com/a/B.class");
		// Only com.x.Missing ends up not found, so the commented line is not read as a class and
		// the padded name is trimmed before matching.
		File list = text(tmp.newFile("list.txt"), "# com.a.B\n\n  com.a.B  \ncom.x.Missing\n");
		typeDir(tmp.getRoot().getPath());
		click(part(JRadioButton.class, RADIO_FILE));
		// The second browse button belongs to the list field, and choosing a file fills that field
		// with its absolute path.
		choose(button("…", 1), list);
		assertEquals(list.getAbsolutePath(), field(RADIO_FILE).getText());
		// The view is picked before the search, so the result is shown there when it ends; the
		// later select shows the same result in another view without searching again.
		select(VIEW_NOT_FOUND);
		search();
		assertEquals("=== Not found classes ===\ncom.x.Missing\nTOTAL: 1", console());
		select(VIEW_JAR_TO_CLASS);
		assertEquals("=== JAR-to-classes (only required JARs) ===\n" + a + " used for classes:\n   com.a.B"
				+ "\nTOTAL JARs: 1", console());
	}

	@Test
	public void resourceSearchRecordsMatchingEntryPaths() throws Exception {
		File dir = tmp.getRoot();
		// The archive sits in a subdirectory and ends in .zip, yet it is scanned; the backslash in
		// x\app matches the / in entry paths, while META-INF/X/app.txt and the class entry are
		// left out, and notes.txt never counts as a JAR.
		File zip = jar(new File(dir, "sub/r.zip"), "META-INF/x/app.properties", "META-INF/x/app.xml",
				"META-INF/X/app.txt", "com/a/B.class");
		text(new File(dir, "notes.txt"), "x/app");
		typeDir(dir.getPath());
		click(part(JRadioButton.class, RADIO_RESOURCE));
		setText(field(RADIO_RESOURCE), "x\\app");
		select(VIEW_JAR_TO_CLASS);
		search();
		assertEquals("=== JAR-to-classes (only required JARs) ===\n" + zip + " used for classes:"
				+ "\n   META-INF/x/app.properties\n   META-INF/x/app.xml\nTOTAL JARs: 1", console());
		select(VIEW_ALL_JARS);
		assertEquals("=== JARs in " + dir + " ===\n" + zip + "\nTOTAL: 1", console());
	}

	@Test
	public void eachViewShowsTheLastResult() throws Exception {
		File dir = tmp.getRoot();
		File a = jar(new File(dir, "a.jar"), "com/a/B.class", "com/c/D.class");
		File b = jar(new File(dir, "b.jar"), "com/c/D.class");
		File c = jar(new File(dir, "c.jar"), "com/e/F.class");
		File list = text(new File(dir, "list.txt"), "com.a.B\ncom.c.D\ncom.x.Missing\n");
		typeDir(dir.getPath());
		click(part(JRadioButton.class, RADIO_FILE));
		setText(field(RADIO_FILE), list.getPath());
		search();
		// Expected console text for each view, indexed by view number; c.jar holds none of the
		// listed classes, so it is absent from the required JARs.
		String[] views = {
			"\nLoaded JARs: 3\nLoaded classes to search: 3\nProcessing " + a + "\nProcessing " + b
					+ "\nProcessing " + c + "\nDone.",
			"=== JARs in " + dir + " ===\n" + a + "\n" + b + "\n" + c + "\nTOTAL: 3",
			"=== REQUIRED JARs in " + dir + " ===\n" + a + "\n" + b + "\nTOTAL: 2",
			"=== All classes ===\ncom.a.B\ncom.c.D\ncom.x.Missing\nTOTAL: 3",
			"=== JAR-to-classes (only required JARs) ===\n" + a + " used for classes:\n   com.a.B\n   com.c.D\n"
					+ b + " used for classes:\n   com.c.D\nTOTAL JARs: 2",
			"=== Class-to-JAR ===\ncom.a.B loaded from " + a + "\ncom.c.D in following JARs:\n   " + a + "\n   " + b
					+ "\ncom.x.Missing not found\nTOTAL: SingleImport=1 NotFound=1 Duplicates=1",
			"=== Not found classes ===\ncom.x.Missing\nTOTAL: 1",
			"=== Duplicate classes ===\ncom.c.D in following JARs:\n   " + a + "\n   " + b + "\nTOTAL: 1",
		};
		for (int i = 0; i < views.length; i++) {
			// Only the shown view changes; all views come from the one search above.
			select(i);
			assertEquals(views[i], console());
		}
	}

	@Test
	public void chosenDirectoryMovesToTopOfList() throws Exception {
		// Typing twenty directories fills the history newest first, d19 down to d0; typing d5
		// again moves it to the top instead of adding a copy, so the count stays 20.
		JComboBox<?> dirs = part(JComboBox.class, 0);
		for (int i = 0; i < 20; i++) {
			typeDir("d" + i);
		}
		typeDir("d5");
		assertEquals("d5", dirs.getItemAt(0));
		assertEquals("d19", dirs.getItemAt(1));
		assertEquals(20, dirs.getItemCount());
		// The browsed directory becomes a twenty-first entry at the top, so the oldest entry, d0,
		// is dropped and d1 is now last at index 19.
		choose(button("…", 0), tmp.getRoot());
		assertEquals(tmp.getRoot().getAbsolutePath(), dirs.getItemAt(0));
		assertEquals("d5", dirs.getItemAt(1));
		assertEquals(20, dirs.getItemCount());
		assertEquals("d1", dirs.getItemAt(19));
	}

	@Test
	public void clearEmptiesConsoleUntilNextSearch() throws Exception {
		jar(tmp.newFile("a.jar"), "com/a/B.class");
		typeDir(tmp.getRoot().getPath());
		setText(field(RADIO_CLASS), "com.a.B");
		search();
		assertTrue(console().startsWith("=== Class-to-JAR ==="));
		// Switching views after Clear still shows nothing, so Clear discards the stored result,
		// not just the text.
		click(button("Clear", 0));
		assertEquals("", console());
		select(VIEW_ALL_JARS);
		assertEquals("", console());

		// A running search can't be cleared, shown in another view or started again until it ends.
		final JButton search = button("Search", 0);
		final JButton clear = button("Clear", 0);
		final JComboBox<?> views = part(JComboBox.class, 1);
		final boolean[] enabled = new boolean[1];
		// Clicking and reading the enabled states in one event-thread task reads them before the
		// search thread can end and enable the controls again.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				search.doClick();
				enabled[0] = search.isEnabled() || clear.isEnabled() || views.isEnabled();
			}
		});
		joinSearch();
		click(clear);
		assertFalse(enabled[0]);
		assertTrue(search.isEnabled() && clear.isEnabled() && views.isEnabled());
		assertEquals("", console());
	}

	/**
	 * Bounds the wait on the child JVM in case its window never closes.
	 */
	@Test(timeout = 60000)
	public void closeSavesWhatStartRestored() throws Exception {
		File work = tmp.newFolder("work");
		File kept = tmp.newFolder("kept");
		// The numbers are written in a form that only the window's own save turns into 2, 600 and 400.
		Properties saved = new Properties();
		// dir0 names a folder that does not exist; after close dir0 is kept, so the missing
		// directory is dropped from the history when the window starts.
		saved.setProperty("dir0", new File(tmp.getRoot(), "gone").getPath());
		saved.setProperty("dir1", kept.getPath());
		saved.setProperty("resource", "META-INF/x");
		saved.setProperty("radio", "resource");
		saved.setProperty("view", "02");
		saved.setProperty("width", "0600");
		saved.setProperty("height", "0400");
		File props = new File(work, "JarSearch_dynamic.properties");
		OutputStream os = new FileOutputStream(props);
		saved.store(os, null);
		os.close();

		// The child runs with work as its current directory, so the window reads and writes the
		// properties file there; exit code 0 shows the posted close ended that JVM.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), StartThenClose.class.getName())
				.directory(work).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full output pipe.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
		// Requires a Build line holding a UTC timestamp in ISO form.
		assertTrue(out, out.matches("(?s).*Build: \\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ\n.*"));
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// The window must be 600 by 400 and centred: on a 1920 by 1080 screen that is
		// x=(1920-600)/2=660 and y=(1080-400)/2=340.
		assertTrue(out, out.contains("JARs search ")
				&& out.contains(String.format(" at java.awt.Rectangle[x=%d,y=%d,width=600,height=400]",
						(screen.width - 600) / 2, (screen.height - 400) / 2)));

		Properties closed = new Properties();
		InputStream is = new FileInputStream(props);
		closed.load(is);
		is.close();
		assertEquals(kept.getPath(), closed.getProperty("dir0"));
		// Pairs of key and expected value; file and class were never given, so they are saved
		// empty.
		String[] expected = {"file", "", "class", "", "resource", "META-INF/x", "radio", "resource", "view", "2",
				"width", "600", "height", "400"};
		for (int i = 0; i < expected.length; i += 2) {
			assertEquals(expected[i], expected[i + 1], closed.getProperty(expected[i]));
		}
	}

	@Test
	public void errorsAreReportedAndSearchGoesOn() throws Exception {
		// No directory has been typed yet, so the search stops with a prompt.
		search();
		assertEquals("\nPlease enter directory to search.", console());

		File missing = new File(tmp.getRoot(), "missing");
		typeDir(missing.getPath());
		search();
		assertEquals("\nDirectory '" + missing + "' does not exist.", console());

		File dir = tmp.newFolder("jars");
		File a = jar(new File(dir, "a.jar"), "com/a/B.class");
		// bad.jar is not a zip yet still counts among the three loaded JARs, since loading goes by
		// file name.
		File bad = text(new File(dir, "bad.jar"), "not a jar");
		File z = jar(new File(dir, "z.jar"), "com/a/B.class");
		typeDir(dir.getPath());
		// A blank class name counts as no class, so the search stops after loading the JARs.
		setText(field(RADIO_CLASS), " ");
		search();
		assertEquals("\nLoaded JARs: 3\nFailed to load class to search.", console());

		click(part(JRadioButton.class, RADIO_RESOURCE));
		setText(field(RADIO_RESOURCE), "");
		search();
		assertEquals("\nLoaded JARs: 3\nFailed to load resource to search.", console());

		click(part(JRadioButton.class, RADIO_FILE));
		setText(field(RADIO_FILE), missing.getPath());
		search();
		assertTrue(console(), console().startsWith("\nLoaded JARs: 3\nFile " + missing
				+ "\njava.io.FileNotFoundException: " + missing));

		click(part(JRadioButton.class, RADIO_CLASS));
		setText(field(RADIO_CLASS), "com.a.B");
		select(VIEW_PROGRESS);
		search();
		// The unreadable archive gets an ERROR line and the scan goes on to z.jar, whose match
		// still shows in the result.
		assertTrue(console(), console().matches("(?s).*\nProcessing " + bad + "\nERROR: java\\.util\\.zip\\..+ -> "
				+ bad + "\nProcessing " + z + "\nDone\\."));
		select(VIEW_CLASS_TO_JAR);
		assertEquals("=== Class-to-JAR ===\ncom.a.B in following JARs:\n   " + a + "\n   " + z
				+ "\nTOTAL: SingleImport=0 NotFound=0 Duplicates=1", console());

		// A JAR file given as the directory makes the search thread show a dialog, so the button
		// is clicked without joining; pressing every dialog button closes it before the join.
		typeDir(a.getPath());
		click(button("Search", 0));
		JOptionPane pane = waitFor(JOptionPane.class);
		assertTrue(pane.getMessage().toString(), pane.getMessage().toString().startsWith("Failed to scan '" + a + "'"));
		for (Component c : parts(pane)) {
			if (c instanceof JButton) click((JButton) c);
		}
		joinSearch();
	}

	/**
	 * Starts JarSearch in its own JVM as its main does, prints the window's title and bounds, then
	 * closes the window as its close box would.
	 */
	public static class StartThenClose {
		/**
		 * Posts a close event to every frame, as the close box would, after printing its title and
		 * bounds.
		 */
		public static void main(String[] args) {
			JarSearch.main(args);
			for (Frame f : Frame.getFrames()) {
				System.out.println(f.getTitle() + " at " + f.getBounds());
				Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
			}
		}
	}

	/**
	 * @return the components below the container in screen order, the insides of combos left out
	 */
	private static List<Component> parts(Container cont) {
		// Combos are not entered, so their editor field and arrow button don't shift the text
		// field and button indexes used by part and button.
		List<Component> list = new ArrayList<Component>();
		for (Component c : cont.getComponents()) {
			list.add(c);
			if (c instanceof Container && !(c instanceof JComboBox)) list.addAll(parts((Container) c));
		}
		return list;
	}

	private <T> T part(Class<T> type, int index) {
		for (Component c : parts) {
			// index counts down on each match, so index 0 returns the first component of that
			// type.
			if (type.isInstance(c) && index-- == 0) return type.cast(c);
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + index);
	}

	/**
	 * Buttons share text, such as the two browse buttons, so index picks the occurrence in screen
	 * order.
	 */
	private JButton button(String text, int index) {
		for (Component c : parts) {
			if (c instanceof JButton && text.equals(((JButton) c).getText()) && index-- == 0) return (JButton) c;
		}
		throw new AssertionError("no button " + text);
	}

	private JTextField field(int index) {
		return part(JTextField.class, index);
	}

	/**
	 * The console is the first text area in the window.
	 */
	private String console() {
		return part(JTextArea.class, 0).getText();
	}

	/**
	 * invokeAndWait returns only after the click's action has run on the event thread.
	 */
	private static void click(final AbstractButton button) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	private static void setText(final JTextField field, final String text) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				field.setText(text);
			}
		});
	}

	private void select(final int view) throws Exception {
		// The views are the second combo, after the directory history.
		final JComboBox<?> views = part(JComboBox.class, 1);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				views.setSelectedIndex(view);
			}
		});
	}

	/**
	 * Types the directory into the combo's editor and presses Enter.
	 */
	private void typeDir(final String dir) throws Exception {
		final JComboBox<?> dirs = part(JComboBox.class, 0);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Posting the editor's action event acts as pressing Enter in the typed field.
				dirs.getEditor().setItem(dir);
				((JTextField) dirs.getEditor().getEditorComponent()).postActionEvent();
			}
		});
	}

	/**
	 * Presses a browse button and approves the file in the chooser it opens.
	 */
	private static void choose(final JButton browse, final File file) throws Exception {
		// invokeLater, because the click opens a modal chooser that blocks the event thread until
		// approved; waiting here would hang the test.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				browse.doClick();
			}
		});
		final JFileChooser chooser = waitFor(JFileChooser.class);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				chooser.setSelectedFile(file);
				chooser.approveSelection();
			}
		});
		// Lets the browse action finish, after its dialog has closed.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
	}

	private void search() throws Exception {
		click(button("Search", 0));
		joinSearch();
	}

	private static void joinSearch() throws InterruptedException {
		// Waits up to 30 seconds for each live thread named SearchThread, and returns at once if
		// none is live.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if ("SearchThread".equals(t.getName())) t.join(30000);
		}
	}

	/**
	 * @return the first component of that type in a dialog that shows within ten seconds
	 */
	private static <T> T waitFor(Class<T> type) throws InterruptedException {
		// One hundred tries of 100 ms give the ten seconds; only showing JDialogs are searched.
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing()) continue;
				for (Component c : parts(((JDialog) w).getContentPane())) {
					if (type.isInstance(c)) return type.cast(c);
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog with " + type.getSimpleName());
	}

	private static File jar(File file, String... entries) throws IOException {
		// Makes missing parents, such as sub for r.zip; entries are names only, with no content.
		file.getParentFile().mkdirs();
		JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
		for (String entry : entries) {
			out.putNextEntry(new JarEntry(entry));
			out.closeEntry();
		}
		out.close();
		return file;
	}

	private static File text(File file, String text) throws IOException {
		// Also writes files that only look like archives, such as bad.jar.
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
}
