package com.calvevan.jarsearch;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Swing tool that scans a directory tree of JAR/ZIP files for class names or resource substrings.
 * It reports the results through several views, and its settings are kept in a properties file
 * between runs.
 */
public class JarSearch extends JFrame {
	private final static String CLASS_EXT = ".class";
	private final static String KEY_DIR = "dir";
	private final static String KEY_FILE = "file";
	private final static String KEY_CLASS = "class";
	private final static String KEY_RESOURCE = "resource";
	private final static String KEY_RADIO = "radio";
	private final static String KEY_WIDTH = "width";
	private final static String KEY_HEIGHT = "height";
	private final static String KEY_VIEW = "view";
	private final static String VAL_RADIO_FILE = KEY_FILE;
	private final static String VAL_RADIO_CLASS = KEY_CLASS;
	private final static String VAL_RADIO_RESOURCE = KEY_RESOURCE;
	
	private final static Font FONT_CONSOLE = new Font(Font.MONOSPACED, Font.PLAIN, 12); 

	private final static int APP_WIDTH = 800;
	private final static int APP_HEIGHT = 700;

	private final static int MAX_DIR_LRU = 20;
	
	/**
	 * The combo index of these values is persisted under KEY_VIEW, so reordering or inserting
	 * constants changes what a saved index selects.
	 */
	private enum ViewType {
		PROGRESS("Progress..."),
		ALL_JARS("All JARs"),
		REQUIRED_JARS("Required JARs"),
		ALL_CLASSES("All classes"),
		JAR_TO_CLASS("JAR to class"), 
		CLASS_TO_JAR("Class to JAR"),
		CLASS_NOT_FOUND("Not found classes"),
		CLASS_DUPLICATE("Duplicate classes");
		
		String title;
		
		ViewType(String title) {
			this.title = title;
		}
		
		public String toString() {
			return title;
		}
	}
	
	private Properties propDyn; // dynamic properties would be updated after close
	private JComboBox<String> cbSearchDir;
	private DefaultComboBoxModel<String> modelCbSearchDir;
	private String searchDir;
	private JTextField tfFile;
	private JTextField tfClass;
	private JTextField tfResource;
	private JRadioButton radioFile;
	private JRadioButton radioClass;
	private JRadioButton radioResource;
	private JTextArea taConsole;
	private JComboBox<ViewType> cbView;
	private JButton btnBrowseFile;
	private JButton btnSearch;
	private JButton btnClear;
	private List<String> lstProgress;
	private Map<File,Set<String>> mapJar2Class; // required JARs and classes from JAR used in client app
	private Map<String,Set<File>> mapClass2Jar; // required JARs for certain class
	
	public JarSearch() {
		super("JARs search © http://www.toolmaker.example");
		printBuildTimestamp();
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		loadProps();
		int nWidth, nHeight;
		try {
			// A missing key makes getProperty return null, and parseInt(null) throws
			// NumberFormatException. A non-numeric value does the same. In either case both sizes
			// fall back to the defaults together.
			nWidth = Integer.parseInt(propDyn.getProperty(KEY_WIDTH));
			nHeight = Integer.parseInt(propDyn.getProperty(KEY_HEIGHT));
		} catch (NumberFormatException e) { // property does not exist
			nWidth = APP_WIDTH;
			nHeight = APP_HEIGHT;
		}
		setSize(nWidth, nHeight);

		Dimension dmScreen = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dmWindow = getSize();  
		// The window is clamped to the screen, keeping 20 px free at the bottom, and then
		// centered. For example, an 800x700 window on a 1920x1080 screen is placed at x=560,
		// y=190.
		int nW = Math.min(dmWindow.width, dmScreen.width);
		int nH = Math.min(dmWindow.height, dmScreen.height - 20); // TaskBar
		int nX = (dmScreen.width - nW) /2;
		int nY = (dmScreen.height - nH) /2;
		setBounds(nX,nY,nW,nH);
		
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				doClose();
		    }			
		});
		searchDir = ""; // could not be null, otherwise the app would crash
	}
	
	/**
	 * Prints the Build-Date attribute of this application's own manifest to standard output, if
	 * one is found.
	 */
	private void printBuildTimestamp() {
		try {
			// getResources returns the manifest of every JAR on the class path. Only the one whose
			// Main-Class is this class is reported. Read errors are ignored because the output is
			// informational only.
			Enumeration<URL> resources = getClass().getClassLoader()
		            .getResources("META-INF/MANIFEST.MF");
			while(resources.hasMoreElements()) {
				InputStream is = resources.nextElement().openStream();
				Manifest manifest = new Manifest(is);
				is.close();
				Attributes attr = manifest.getMainAttributes();
				String s = attr.getValue(Attributes.Name.MAIN_CLASS);
				if (JarSearch.class.getName().equals(s)) {
					System.out.println("Build: " + attr.getValue("Build-Date"));
				}
			}
		} catch (IOException e) {
		}
	}
	
	private void initGUI() {
		JPanel panelMain = new JPanel();
		panelMain.setLayout(new BoxLayout(panelMain, BoxLayout.Y_AXIS));
		panelMain.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		
		// 1. Directory to search
		addLabel(panelMain, "Directory to search");
		JPanel panelBrowseDir = new JPanel();
		panelBrowseDir.setLayout(new BoxLayout(panelBrowseDir, BoxLayout.X_AXIS));
		panelMain.add(panelBrowseDir);
		
		modelCbSearchDir = new DefaultComboBoxModel<String>();
		cbSearchDir = new JComboBox<String>(modelCbSearchDir);
		cbSearchDir.setEditable(true);
		// This listener is attached before the saved directories are added below. Adding the first
		// item to an empty model selects it, which fires this listener and so sets searchDir to
		// the first restored directory.
		cbSearchDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				searchDir = (String)cbSearchDir.getSelectedItem();
				if (searchDir == null) searchDir = "";
				searchDir = searchDir.trim();
				if (searchDir.isEmpty()) return;
				// setSelectedIndex(0) below fires this listener again. The check against the first
				// element ends that second call, so the list is reordered only once.
				String sel = modelCbSearchDir.getElementAt(0);
				if (searchDir.equals(sel)) return; // already first, e.g. after cbSearchDir.setSelectedIndex(0)
				// move the entered directory to the top of the list
				modelCbSearchDir.removeElement(searchDir);
				modelCbSearchDir.insertElementAt(searchDir, 0);
				cbSearchDir.setSelectedIndex(0);
			}
		});
		// Saved directories use the keys dir0..dir19. Reading stops at the first missing index,
		// but blank or no longer existing entries are only skipped. For example, if dir3 is gone,
		// dir4 still loads and takes its place.
		for (int i = 0; i < MAX_DIR_LRU; i++) {
			String dir = propDyn.getProperty(KEY_DIR + i);
			if (dir == null) break;
			if (dir.trim().isEmpty() || !(new File(dir).exists())) continue; // do not add dir that does not exist
			modelCbSearchDir.addElement(dir);
		}
		panelBrowseDir.add(cbSearchDir);
		panelBrowseDir.add(Box.createHorizontalStrut(10));
		JButton btnBrowseDir = new JButton("…");
		panelBrowseDir.add(btnBrowseDir);
		btnBrowseDir.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseDir();
			}
		});
		
		// 2. File with classes list
		addLabel(panelMain, "File with classes list");
		JPanel panelBrowseFile = new JPanel();
		panelBrowseFile.setLayout(new BoxLayout(panelBrowseFile, BoxLayout.X_AXIS));
		panelMain.add(panelBrowseFile);
		
		radioFile = new JRadioButton();
		radioFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnable();
			}
		});
		panelBrowseFile.add(radioFile);
		panelBrowseFile.add(Box.createHorizontalStrut(10));
		tfFile = new JTextField(propDyn.getProperty(KEY_FILE, ""));
		panelBrowseFile.add(tfFile);
		panelBrowseFile.add(Box.createHorizontalStrut(10));
		btnBrowseFile = new JButton("…");
		panelBrowseFile.add(btnBrowseFile);
		btnBrowseFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browseFile();
			}
		});
		
		// 3. Class name
		addLabel(panelMain, "Class name");
		JPanel panelClass = new JPanel();
		panelClass.setLayout(new BoxLayout(panelClass, BoxLayout.X_AXIS));
		radioClass = new JRadioButton();
		radioClass.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnable();
			}
		});
		panelClass.add(radioClass);
		panelClass.add(Box.createHorizontalStrut(10));
		tfClass = new JTextField(propDyn.getProperty(KEY_CLASS, ""));
		panelClass.add(tfClass);
		panelMain.add(panelClass);
		
		// 4. Resource
		addLabel(panelMain, "Resource name (substring)");
		JPanel panelResource = new JPanel();
		panelResource.setLayout(new BoxLayout(panelResource, BoxLayout.X_AXIS));
		radioResource = new JRadioButton();
		radioResource.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				updateEnable();
			}
		});
		panelResource.add(radioResource);
		panelResource.add(Box.createHorizontalStrut(10));
		tfResource = new JTextField(propDyn.getProperty(KEY_RESOURCE, ""));
		panelResource.add(tfResource);
		panelMain.add(panelResource);

		// 5. Radio group
		ButtonGroup group = new ButtonGroup();
		group.add(radioFile);
		group.add(radioClass);
		group.add(radioResource);
		radioFile.setSelected(VAL_RADIO_FILE.equals(propDyn.getProperty(KEY_RADIO)));
		radioClass.setSelected(VAL_RADIO_CLASS.equals(propDyn.getProperty(KEY_RADIO)));
		radioResource.setSelected(VAL_RADIO_RESOURCE.equals(propDyn.getProperty(KEY_RADIO)));
		// With no saved or unknown radio value, class-name mode is the default. The group keeps at
		// most one mode selected.
		if (group.getSelection() == null) {
			radioClass.setSelected(true);
		}
		
		// 6. Search result to console
		addLabel(panelMain, "Search result");
		taConsole = new JTextArea();
		taConsole.setEditable(false);
		taConsole.setBackground(new Color(255, 255, 230));
		taConsole.setFont(FONT_CONSOLE);
		JScrollPane sp = new JScrollPane(taConsole,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		sp.setPreferredSize(new Dimension(1000, 1000));
		panelMain.add(sp);
		
		// Bottom buttons panel
		JPanel panelBtn = new JPanel();
		JPanel panelBtnAct = new JPanel();
		JPanel panelBtnView = new JPanel();
		panelBtn.setLayout(new BorderLayout());
		panelBtn.add(panelBtnAct, BorderLayout.CENTER);
		panelBtn.add(panelBtnView, BorderLayout.SOUTH);
		// Action buttons
		btnSearch = new JButton("Search");
		btnSearch.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSearch();
			}
		});
		panelBtnAct.add(btnSearch);
		btnClear = new JButton("Clear");
		btnClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doClear();
			}
		});
		panelBtnAct.add(btnClear);
		JButton btnClose = new JButton("Close");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doClose();
			}
		});
		panelBtnAct.add(btnClose);
		// View combo
		cbView = new JComboBox<ViewType>();
		for (ViewType vt : ViewType.values()) {
			cbView.addItem(vt);
		}
		panelBtnView.add(cbView);
		int nView = ViewType.CLASS_TO_JAR.ordinal();
		try {
			nView = Integer.parseInt(propDyn.getProperty(KEY_VIEW));
		} catch (NumberFormatException e) { // property does not exist
		}
		// The saved view is applied before the listener is attached, so restoring it does not
		// trigger doView() on an empty result.
		cbView.setSelectedIndex(nView);
		cbView.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doView();
			}
		});

		Container cont = getContentPane();
		cont.setLayout(new BorderLayout());
		cont.add(panelMain, BorderLayout.CENTER);
		cont.add(panelBtn, BorderLayout.SOUTH);
		updateEnable();
	}

	/**
	 * @return name of file to load/save dynamic configuration
	 */
	private String getPropFilename() {
		// This is a relative name, so the file is read and written in the current working
		// directory.
		return getClass().getSimpleName() + "_dynamic.properties";
	}
	
	/**
	 * Load dynamic configuration (GUI values).
	 */
	private void loadProps() {
		propDyn = new Properties();
		try {
			// If the file cannot be read, propDyn stays empty and every getProperty call falls
			// back to its default.
			InputStream is = new FileInputStream(getPropFilename());
			propDyn.load(is);
			is.close();
		} catch (IOException e) { // dynamic properties file does not exist
		}
	}
	
	/**
	 * Adds JLabel to JPanel with BoxLayout. Wraps in JPanel with BorderLayout
	 * e.g. something like "Directory to search" label
	 * @param panel
	 * @param sLabel
	 */
	private static void addLabel(JPanel panel, String sLabel) {
		panel.add(Box.createVerticalStrut(6)); // spacing above the label
		JPanel p = new JPanel(new BorderLayout());
		JLabel label = new JLabel(sLabel);
		p.add(label, BorderLayout.WEST);
		panel.add(p);
	}

	/**
	 * Search directories to select. Browse button action.
	 */
	private void browseDir() {
	    JFileChooser fc = new JFileChooser();
	    fc.setDialogTitle("Directory to search");
	    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    File fileDir = new File(searchDir);
	    fc.setCurrentDirectory(fileDir); // also sets fileDir parent folder if needed
	    int nRet = fc.showOpenDialog(null);
	    if (nRet != JFileChooser.APPROVE_OPTION) {
		    return;
		}
	    File file = fc.getSelectedFile();
	    if (file != null) {
	    	String dir = file.getAbsolutePath();
	    	// The path is removed first so it appears only once after being moved to the top.
	    	modelCbSearchDir.removeElement(dir);
			cbSearchDir.insertItemAt(dir, 0);
			cbSearchDir.setSelectedIndex(0);
	    	// Only the browse path trims the list. The oldest entries drop from the bottom, e.g.
	    	// choosing a new directory with 20 saved removes the 20th.
	    	while (modelCbSearchDir.getSize() > MAX_DIR_LRU) {
	    		modelCbSearchDir.removeElementAt(modelCbSearchDir.getSize() - 1);
	    	}
	    }
	}

	/**
	 * Select file with classes list. Browse button action.
	 */
	private void browseFile() {
	    JFileChooser fc = new JFileChooser();
	    fc.setDialogTitle("File with classes list");
	    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    File fileDir = new File(tfFile.getText());
	    // For a bare file name getParentFile returns null, and the chooser then opens in its
	    // default directory.
	    fc.setCurrentDirectory(fileDir.getParentFile()); // also sets fileDir parent folder if needed
	    fc.setSelectedFile(fileDir);
	    int nRet = fc.showOpenDialog(null);
	    if (nRet != JFileChooser.APPROVE_OPTION) {
		    return;
		}
	    File file = fc.getSelectedFile();
	    if (file != null) {
	    	tfFile.setText(file.getAbsolutePath());
	    }
	}
	
	/**
	 * Search button action
	 */
	private void doSearch() {
		clearConsole();
		taConsole.setText("Progress:");
		// The search's progress list and maps are shared with Clear and the views, so these and
		// Search stay disabled until the search ends.
		btnSearch.setEnabled(false);
		btnClear.setEnabled(false);
		cbView.setEnabled(false);
		// The search runs off the event thread so the console can repaint progress while JARs are
		// scanned. setCursor here is the frame's, because Thread has no such method.
		Thread t = new Thread("SearchThread") {
			public void run() { // new thread to let redraw UI changes
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); // all Window, actually
				try {
					executeSearch(new File(tfFile.getText()), 0);
				} finally {
					setCursor(Cursor.getDefaultCursor());
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							btnSearch.setEnabled(true);
							btnClear.setEnabled(true);
							cbView.setEnabled(true);
						}
					});
				}
			}
		};
		t.start();		
	}

	/**
	 * Clear button action
	 */
	private void doClear() {
		clearConsole();
		// With lstProgress null, doView() prints nothing until the next search.
		lstProgress = null;
		mapJar2Class = null;
		mapClass2Jar = null;
		updateEnable();
	}
	
	/**
	 * Close button action
	 */
	private void doClose() {
		// Update search directories combo
		for (int i = 0; i < modelCbSearchDir.getSize(); i++) {
			// The combo entries are saved in their current order as dir0, dir1, ..., which is the
			// order initGUI restores.
			propDyn.setProperty(KEY_DIR + i, cbSearchDir.getItemAt(i));
		}
		// Keys past the combo's entries are left from a longer list, e.g. when a saved directory
		// no longer exists; kept, they would list a directory twice at the next start.
		for (int i = modelCbSearchDir.getSize(); propDyn.containsKey(KEY_DIR + i); i++) {
			propDyn.remove(KEY_DIR + i);
		}
		propDyn.setProperty(KEY_FILE, tfFile.getText());
		propDyn.setProperty(KEY_CLASS, tfClass.getText());
		propDyn.setProperty(KEY_RESOURCE, tfResource.getText());
		if (radioFile.isSelected()) propDyn.setProperty(KEY_RADIO, VAL_RADIO_FILE);
		if (radioClass.isSelected()) propDyn.setProperty(KEY_RADIO, VAL_RADIO_CLASS);
		if (radioResource.isSelected()) propDyn.setProperty(KEY_RADIO, VAL_RADIO_RESOURCE);
		propDyn.setProperty(KEY_WIDTH, Integer.toString(getWidth()));
		propDyn.setProperty(KEY_HEIGHT, Integer.toString(getHeight()));
		// The view is saved as a combo index, which matches the ViewType ordinal.
		propDyn.setProperty(KEY_VIEW, Integer.toString(cbView.getSelectedIndex()));
		
		// Persist properties into file
		try {
			OutputStream os = new FileOutputStream(getPropFilename());
			propDyn.store(os, "Dynamic properties");
			os.close();
		} catch (IOException e) {
		}				

		// Exiting also ends any search thread that is still running. Save errors are ignored, so
		// settings may be lost silently.
		System.exit(0);
	}
	
	/**
	 * Selected view on combo change 
	 */
	private void doView() {
		clearConsole();
		// There is no result until a search has started.
		if (lstProgress == null) return;
		switch ((ViewType)cbView.getSelectedItem()) {
		case PROGRESS:
			viewProgress();
			break;
		case ALL_JARS:
			viewAllJars();
			break;
		case REQUIRED_JARS:
			viewRequiredJars();
			break;
		case ALL_CLASSES:
			viewAllClasses();
			break;
		case CLASS_TO_JAR:
			viewClass2Jar();
			break;
		case JAR_TO_CLASS:
			viewJar2Class();
			break;
		case CLASS_NOT_FOUND:
			viewClassNotFound();
			break;
		case CLASS_DUPLICATE:
			viewClassDuplicate();
			break;
		}
	}

	/**
	 * Main search entry point. All jars in the search directory (recursively)
	 * would be searched for classes from file list / class name / resource name.
	 * @param fDir not used
	 * @param nLevel not used
	 */
	private void executeSearch(File fDir, int nLevel) {
		doClear(); // init required structures
		// doClear() above sets these to null, so they must be recreated after it. While
		// lstProgress is null, doView() shows nothing.
		lstProgress = new ArrayList<String>(); // reinit on each search, not in doClear()!
		mapJar2Class = new TreeMap<File,Set<String>>();
		mapClass2Jar = new TreeMap<String,Set<File>>();
		
		// The early exits leave empty maps and a non-null progress list, so views can still be
		// chosen and show empty results.
		if (searchDir.isEmpty()) {
			addProgressLine("Please enter directory to search.");
			return;
		}
		File dirSearch = new File(searchDir);
		if (!dirSearch.exists()) {
			addProgressLine("Directory '" + searchDir + "' does not exist.");
			return;
		}
		
		try {
			loadJars(dirSearch);
			addProgressLine("Loaded JARs: " + mapJar2Class.size());
			// On a false return, the reason has already been written to the progress log.
			if (!loadEntriesToSearch()) {
				return; // breaks search
			}
		} catch (IOException e) { // loadJars() or loadEntriesToSearch() failed
			addProgressLine(e.toString());
			return;
		}
		addProgressLine("Loaded classes to search: " + mapClass2Jar.size());
		
		// Iterate through all JARs
		for (Map.Entry<File, Set<String>> entry : mapJar2Class.entrySet()) {
			// file is a JAR file
			File file = entry.getKey();
			try {
				searchJar(file);
			} catch (IOException e) {
				// continue to process next jar, but report this one failed
				addProgressLine("ERROR: " + e.toString() + " -> " + file.getAbsolutePath());
			}
		}
		addProgressLine("Done.");
		updateEnable();
		doView();
	}

	/**
	 * Search single JAR
	 * @param file
	 * @throws IOException
	 */
	private void searchJar(File file) throws IOException {
		addProgressLine("Processing " + file.getAbsolutePath());
		JarFile jar = new JarFile(file);
		// Every searched name rescans all entries of the JAR, so the cost grows as names times
		// entries. A name is recorded once per JAR because the sets ignore repeats.
		for (Map.Entry<String, Set<File>> entry : mapClass2Jar.entrySet()) {
			String clazz = entry.getKey(); // class or resource
			if (radioResource.isSelected()) {
				clazz = clazz.replace('\\', '/'); // even on Windows adjust '\' to jar '/': com/sun/...
			}
			Enumeration<JarEntry> en = jar.entries();
			while (en.hasMoreElements()) {
				JarEntry elem = en.nextElement();
				if (elem.isDirectory()) continue; // getName() appends '/'
				String entryName = elem.getName();
				if (radioResource.isSelected()) {
					// Resource matching is a case-sensitive substring test on the full entry path.
					// A single search text can match many entries in one JAR.
					if (entryName.indexOf(clazz) >= 0) { // resource name substring match
						entry.getValue().add(file); // class-to-jar
						Set<String> s = mapJar2Class.get(file);
						if (s != null) {
							// In resource mode the actual entry path is recorded, not the searched
							// substring. JAR-to-class then lists every matching entry.
							s.add(entryName);
						}
					}
					continue;
				}
				// entryName processing to compare names
				if ( entryName.endsWith(CLASS_EXT) ) {
					// Class entries are turned into dotted names before comparing, e.g.
					// "com/a/B$C.class" becomes "com.a.B$C". A nested class must therefore be
					// searched with '$'. Entries that are not classes are compared by their raw
					// path.
					entryName = entryName.substring(0, entryName.length() - CLASS_EXT.length()); // cutoff '.class'
					entryName = entryName.replace('/', '.');
				}
				if (clazz.equals(entryName)) {
					entry.getValue().add(file); // class-to-jar
					Set<String> s = mapJar2Class.get(file);
					if (s != null) {
						// In class mode the searched name is recorded, which equals the converted
						// entry name.
						s.add(clazz);
					}
				}
			}		
		} // for classes
		jar.close();		
	}
	
	/**
	 * Records the line for the Progress view and shows it immediately.
	 */
	private void addProgressLine(String str) {
		lstProgress.add(str);
		addConsoleLine(str);
	}
	
	private void viewProgress() {
		for (String s : lstProgress) {
			addConsoleLine(s);
		}
	}

    /**
     * Prints all scanned JARs
     */
    private void viewAllJars() {
    	taConsole.setText("=== JARs in " + searchDir + " ===");
		for (Map.Entry<File,Set<String>> entry : mapJar2Class.entrySet()) {
			addConsoleLine(entry.getKey().getAbsolutePath());
		}
		addConsoleLine("TOTAL: " + mapJar2Class.size());
    }

	/**
	 * Prints required JARs
	 */
	private void viewRequiredJars() {
		taConsole.setText("=== REQUIRED JARs in " + searchDir + " ===");
		int count = 0;
		for (Map.Entry<File,Set<String>> entry : mapJar2Class.entrySet()) {
			// A JAR counts as required when at least one searched name matched in it.
			if (entry.getValue().size() > 0) {
				addConsoleLine(entry.getKey().getAbsolutePath());
				++count;
			}
		}
		addConsoleLine("TOTAL: " + count);
	}
	
    /**
     * Prints all searched classes
     */
    private void viewAllClasses() {
    	taConsole.setText("=== All classes ===");
		for (Map.Entry<String,Set<File>> entry : mapClass2Jar.entrySet()) {
			String clazz = entry.getKey();
			addConsoleLine(clazz);
		}
		addConsoleLine("TOTAL: " + mapClass2Jar.size());
    }
    
	/**
	 * Prints required JARs with the classes found in each
	 */
	private void viewJar2Class() {
		taConsole.setText("=== JAR-to-classes (only required JARs) ===");
		int count = 0;
		for (Map.Entry<File,Set<String>> entry : mapJar2Class.entrySet()) {
			Set<String> lst = entry.getValue();
			if (lst.size() == 0) continue;
			++count; // productive JAR
			File f = entry.getKey();
			addConsoleLine(f.getAbsolutePath() + " used for classes:");
			for (String s : lst) {
				addConsoleLine("   " + s);
			}
		}
		addConsoleLine("TOTAL JARs: " + count);
	}
	
	/**
	 * Prints for each class the JARs containing it
	 */
	private void viewClass2Jar() {
		taConsole.setText("=== Class-to-JAR ===");
		int count0 = 0, count1 = 0, countN = 0;
		for (Map.Entry<String,Set<File>> entry : mapClass2Jar.entrySet()) {
			String clazz = entry.getKey();
			Set<File> lst = entry.getValue();
			// Every searched name falls into exactly one of not found, single JAR, or several
			// JARs. The three totals therefore add up to the number of searched names.
			switch (lst.size()) {
			case 0: // no JARs
				++count0;
				addConsoleLine(clazz + " not found");
				break;
			case 1: // single JAR
				++count1;
				addConsoleLine(clazz + " loaded from " + lst.iterator().next());
				break;
			default: // multiple JARs
				++countN;
				addConsoleLine(clazz + " in following JARs:");
				for (File f : lst) {
					addConsoleLine("   " + f.getAbsolutePath());
				}
				break;
			}
		}
		addConsoleLine(String.format("TOTAL: SingleImport=%d NotFound=%d Duplicates=%d", count1, count0, countN));
	}
	
	/**
	 * Prints classes not found in any JAR
	 */
	private void viewClassNotFound() {
		taConsole.setText("=== Not found classes ===");
		int count = 0;
		for (Map.Entry<String,Set<File>> entry : mapClass2Jar.entrySet()) {
			String clazz = entry.getKey();
			Set<File> lst = entry.getValue();
			if (lst.size() == 0) {
				addConsoleLine(clazz);
				++count;
			}
		}
		addConsoleLine("TOTAL: " + count);
	}
	
	/**
	 * Prints duplicate classes. Aka risky classes aka conflict-with-itself classes
	 */
	private void viewClassDuplicate() {
		taConsole.setText("=== Duplicate classes ===");
		int count = 0;
		for (Map.Entry<String,Set<File>> entry : mapClass2Jar.entrySet()) {
			String clazz = entry.getKey();
			Set<File> lst = entry.getValue();
			if (lst.size() > 1) {
				addConsoleLine(clazz + " in following JARs:");
				for (File f : lst) {
					addConsoleLine("   " + f.getAbsolutePath());
				}
				++count;
			}
		}
		addConsoleLine("TOTAL: " + count);
	}
	
	/**
	 * Fills mapJar2Class (map of JARs files)
	 * @param fDir directory to list JARs
	 * @throws IOException for input JARs
	 */
	private void loadJars(File fDir) throws IOException {
		// The filter returns subdirectories and .jar/.zip files, matched without regard to case.
		// listFiles returns null when fDir is not a readable directory. That case shows a dialog
		// and skips only this directory, and the recursion continues elsewhere.
		File[] jarFiles = fDir.listFiles(new ThisJarFilter());
		//The directory does not exist or an I/O error occurred
		if (!fDir.exists() || jarFiles == null) {
			JOptionPane.showMessageDialog(this, String.format("Failed to scan '%s'\nDoes not exist or IOException", fDir.getAbsoluteFile()),
					"Error", JOptionPane.ERROR_MESSAGE);			
			return;
		}
		for (File f : jarFiles) {
			if (f.isDirectory()) {
				loadJars(f); // recursive
			} else {
				// Every scanned JAR gets an entry, even one that ends up with no matches. The All
				// JARs view relies on this, while the Required views filter on a non-empty set.
				mapJar2Class.put(f, new TreeSet<String>());
			}
		}
	}

	/**
	 * Fills mapClass2Jar (multi-map of classes to search)
	 * @return false if there is nothing to search
	 * @throws IOException for File input option
	 */
	private boolean loadEntriesToSearch() throws IOException {
		// 1. loading entry file
		if (radioFile.isSelected()) {
			File f = new File(tfFile.getText());
			try {
				LineNumberReader reader = new LineNumberReader(new FileReader(f));
				while(true) {
					String line = reader.readLine();
					if (line == null) break; // EOF reached
					line = line.trim();
					// Lines are trimmed, and blank lines and lines starting with '#' are ignored.
					// A name listed twice becomes a single search key.
					if (line.isEmpty() || line.startsWith("#")) continue;
					addEntryToSearch(line);
				}
				reader.close();
			} catch (IOException e) { // propagate error message
				// Logs which file failed. The exception text itself is logged by executeSearch
				// after it is rethrown.
				addProgressLine("File " + f.getAbsolutePath());
				throw e;
			}
		}
		
		// 2. loading single class from text field
		if (radioClass.isSelected()) {
			String sClass = tfClass.getText();
			if (sClass.trim().length() == 0) {
				addProgressLine("Failed to load class to search.");
				return false;
			}
			addEntryToSearch(sClass.trim());
		}
		
		// 3. loading single resource from text field
		if (radioResource.isSelected()) {
			String sResource = tfResource.getText();
			if (sResource.trim().length() == 0) {
				addProgressLine("Failed to load resource to search.");
				return false;
			}
			addEntryToSearch(sResource);
		}
		
		return true;
	}
	
	/**
	 * Add TreeSet empty (class to search) into mapClass2Jar
	 * @param clazz
	 */
	private void addEntryToSearch(String clazz) {
		// put replaces any existing key, so a repeated name keeps a single empty set. This runs
		// only before scanning, so no results are lost.
		mapClass2Jar.put(clazz, new TreeSet<File>());
	}

	/**
	 * Synchronize enable/disable state of UI controls 
	 */
	private void updateEnable() {
		boolean enableFile = radioFile.isSelected();
		boolean enableClass = radioClass.isSelected();
		boolean enableResource = radioResource.isSelected();
		btnBrowseFile.setEnabled(enableFile);
		tfFile.setEnabled(enableFile);
		tfClass.setEnabled(enableClass);
		tfResource.setEnabled(enableResource);
	}
	
	/**
	 * Clear console
	 */
	private void clearConsole() {
		taConsole.setText("");
	}
	
	/**
	 * Adds line to result
	 * @param s string to print
	 */
	private void addConsoleLine(String s) {
		// The newline comes before the text, so the first line starts below any header set with
		// setText.
		taConsole.append("\n");
		taConsole.append(s);
	}
	
	/**
	 * Accepts directories and JAR(ZIP) files
	 */
	private class ThisJarFilter implements FileFilter {
		public boolean accept(File f) {
			if (f.isDirectory()) { // directories are scanned recursively
				return true;
			}
			String filename = f.getName().toLowerCase();
			return filename.endsWith(".jar")
					|| filename.endsWith(".zip");
		}
	}
	
	public static void main(String[] args) {
		JarSearch app = new JarSearch();
		app.initGUI();
		app.toFront();
		app.setVisible(true);
	}
}
