/*
 * Loads a comma-separated test list, turns each valid line into a Test_program, and shows the
 * tests as a folder tree that the checkboxes filter. The list is parsed by the read callback of
 * the "in" format into available_tests, and create_test rebuilds test_programs and the tree from
 * them. Play, the folder popup or a double-click fills execute_programs and calls start_tests,
 * which hands control to the emulator clock through get_next. The active plugin starts each test
 * and sets a time-to-live that fires TTL_cycle, which ends the test and calls get_next again. The
 * iterator it, the current test_program and the run and execute flags are shared by all these
 * steps. Plugin settings are read from ./Testbench/default.cfg by install_drivers and written back
 * by the Save action.
 */
package tools;

import common.Motherboard;
import common.ROM;
import common.Support_Cycle;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import output.VDU;

public class Testbench extends Application {
	/**
	 * List-file format whose read callback does all parsing; the file loader, initialize and the
	 * repository chooser all call it.
	 */
	private final File_format in;
	private File_loader file_loader;
	private String filecontents;
	/**
	 * Filter and option checkboxes; filters() enables or disables all eight together, and all
	 * except the screenshot-compatibility box rebuild the tree when toggled.
	 */
	private JCheckBox folder_view,test_screenshot_configuration,new_cia,old_cia,ntsc,ntsc_old,pal,fail_report;
	private BufferedImage blank_screen;
	private final ImageIcon unknown;
	/**
	 * True from start_tests until get_next finishes the batch; double-click runs are refused and
	 * Skip only cancels while it is set.
	 */
	public boolean execute;
	/**
	 * Cleared by Stop so that get_next cancels the remaining tests and end_test marks the current
	 * one as cancelled.
	 */
	private boolean run;
	/**
	 * Shared iterator: create_test reuses it to walk its maps, while start_tests points it at
	 * execute_programs and get_next advances it one test per call.
	 */
	private Iterator it;
	/**
	 * Maps the type column of the list to the codes 0 (exitcode), 1 (screenshot) and 2
	 * (interactive) that Test_program.type holds.
	 */
	private final Map<String,Integer> types = new HashMap<>();
	private Map<Integer,Test_program> available_tests = new HashMap<>();
	/**
	 * Filtered tests keyed either by path string in a sorted TreeMap (folder view) or by a running
	 * integer in a HashMap.
	 */
	private Map test_programs = new TreeMap();
	/**
	 * Tests of the current batch; a TreeMap keyed by increasing ids for Play and the popup, or a
	 * one-entry HashMap keyed by filename for a double-click.
	 */
	private Map execute_programs;
	private final Motherboard computer;
	private JFrame frame;
	private JMenuBar menuBar;
	public final Support_Cycle enable;
	private JTree tree;
	private CustomTreeNode root;
	private byte[] blank_compressed;
	private JLabel screenshot_label,reference_label;
	private Path file_name;
	/**
	 * Indexed directly by Test_program.status, so the order must follow the codes idle 0 through
	 * cancel 7.
	 */
	private final ImageIcon[] icons;
	private JLabel dir;
	/**
	 * Net count of pass reports minus fail reports for the running test; testbench_cycle ends the
	 * test once it passes 5 either way.
	 */
	private int passcount;
	private Machine machine;
	private Action play, skip, stop;


	public Testbench(Motherboard computer) {
		machine = new Machine(computer.getName());
		String url = "assets/images/icons/size16/";
		unknown = get_icon(url + "exclamation.png");
		// The first entry doubles as the idle icon, and unknown is also the icon a new tree node
		// starts with.
		icons = new ImageIcon[] {
			unknown,
			get_icon(url + "pending.png"),
			get_icon(url + "play.png"),
			get_icon(url + "tick.png"),
			get_icon(url + "cross.png"),
			get_icon(url + "warning.png"),
			get_icon(url + "timeout.png"),
			get_icon(url + "cancel.png")
		};
		in = new File_format("in") {
			// Relies on initialize having run, because it writes the frame title and the
			// checkboxes that only initialize creates.
			public void read(byte[] buffer) {
				frame.setTitle("Testbench : " + file_loader.filename);
				filters(true);
				// Ids restart at 0 so that each load numbers its tests from zero.
				NEXT_ID.set(0);
				file_name = Paths.get(file_loader.filename);
				filecontents = new String(buffer, Charset.defaultCharset());
				// A fresh map means that loading a list replaces the previous one rather than
				// adding to it.
				available_tests = new HashMap<>();
				String[] lines = filecontents.split("\n");
				for (String raw : lines) {
					// Trimming also drops a trailing carriage return left by splitting CRLF text
					// on newlines.
					String line = raw.trim();
					if(line.length() > 0 && line.charAt(0) != '#') {
						// Columns are directory, file name, type and timeout, then optional
						// options; for example "x,t.prg,exitcode,100,cia-new" yields five fields.
						String[] oper = line.split(",");
						// Reset per line because the Test_program constructor appends its own
						// errors to this field.
						error_msg = "";
						if(!line.equals("")) {
							if(oper.length < 4)
								error_msg = "Syntax error:" + raw;
							else if(!types.containsKey(oper[2]))
								error_msg = "Unknown type:" + oper[2];
							else {
								Test_program test_program = new Test_program(oper);
								// Only lines whose constructor left no error get an id, so
								// rejected lines use up no numbers.
								if(error_msg.equals(""))
									available_tests.put(NEXT_ID.getAndIncrement(), test_program);
							}
							if(!error_msg.equals(""))
								System.out.println(error_msg);
						}
					}
				}
				create_test();
			}
		};
		// The loader accepts only the "in" format and starts browsing in ./testbench.
		file_loader = new File_loader(new File_format[] {in}, "", new File("./testbench"));
		init_types();
		this.computer = computer;
		// Run to open the tool: it builds the window on first use, shows it, and when a repository
		// is known lets the current plugin refresh its panel.
		enable = new Support_Cycle() {
			public void execute() {
				if (!installed)
					initialize();
				frame.setVisible(true);
				if (repository_installed)
					plugin.entry();
			}
		};
	}
	/**
	 * One counter shared by parsing, create_test keys and batch keys; each user resets it to 0
	 * before numbering.
	 */
	private static final AtomicInteger NEXT_ID = new AtomicInteger(0);
	private String error_msg = "";
	private void filters(boolean enable) {
		folder_view.setEnabled(enable);
		test_screenshot_configuration.setEnabled(enable);
		new_cia.setEnabled(enable);
		old_cia.setEnabled(enable);
		ntsc.setEnabled(enable);
		ntsc_old.setEnabled(enable);
		pal.setEnabled(enable);
		fail_report.setEnabled(enable);
	}
	/**
	 * Depth-first walk that adds every test leaf below node in tree order, skipping interactive
	 * tests (type 2); the increasing ids keep the TreeMap in that same order.
	 */
	private void include_tests(TreeModel model,DefaultMutableTreeNode node) {
		int count = model.getChildCount(node);
		for (int i=0; i<count; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode) model.getChild(node, i);
			if (child.isLeaf()) {
				CustomTreeNode tn = (CustomTreeNode)child;
				if(tn.test_program.type != 2)
					execute_programs.put(NEXT_ID.getAndIncrement(), tn.test_program);
			} else
				include_tests(model,child);
		}
	}
	private final Testbench_plugin z64k_plugin = new Testbench_plugin("z64k");
	private boolean installed = false;
	private int current_test_time;
	private int test_time;
	/**
	 * Builds the window once; the checkboxes exist before filters() is called, and the blank
	 * screen image is ready before any Test_program copies it as its default picture.
	 */
	private void initialize() {
		frame = new JFrame("Testbench : ");
		menuBar = new JMenuBar();
		frame.setJMenuBar(menuBar);
		JTabbedPane tabs = new JTabbedPane();
		frame.add(tabs);
		new_cia = filter_CheckBox("new cia",true);
		old_cia = filter_CheckBox("old cia",true);
		ntsc =			filter_CheckBox("NTSC",false);
		ntsc_old =     filter_CheckBox("NTSC (old)",false);
		pal =           filter_CheckBox("PAL",true);
		fail_report = 	filter_CheckBox("fail report",false);
		try {
			// The blank frame is a classpath resource named after the computer, such as
			// "<name>_blank.png".
			blank_screen = ImageIO.read(getClass().getClassLoader().getResourceAsStream("assets/images/"+computer.getName()+"_blank.png"));
		} catch (IOException e) {e.printStackTrace();}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Stored as PNG bytes so it can be used interchangeably with captured screenshots,
			// which are also decoded with ImageIO.
			ImageIO.write(blank_screen,"PNG", out);
			blank_compressed = out.toByteArray();
		} catch (IOException e) {e.printStackTrace();}
		// The built-in plugin is the default and is registered under its name so the plugin combo
		// box can find it and Save can skip it.
		plugin = z64k_plugin;
		plugins.put("z64k",plugin);
		root = new CustomTreeNode("Testbench");
		play = new AbstractAction("Play",get_media_icon("Play.gif")) {
			public void actionPerformed(ActionEvent e) {
				// Switches to the Player tab so progress in the tree is visible.
				tabs.setSelectedIndex(0);
				NEXT_ID.set(0);
				execute_programs = new TreeMap();
				include_tests(tree.getModel(),root);
				start_tests();
			}
		};
		tree = new JTree(root);
		tree.addMouseListener(new MouseListener() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					if (e.getClickCount() == 2) {
						TreePath path = tree.getPathForLocation(e.getX(), e.getY());
						if (path != null) {
							DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
							// Runs one test on double-click, but only for a leaf below the root
							// and only while no batch is running.
							if (!execute && node.getLevel() != 0 && node.isLeaf()) {
								CustomTreeNode tn = (CustomTreeNode)node;
								execute_programs = new HashMap();
								execute_programs.put(tn.test_program.filename,tn.test_program);
								start_tests();
							}
						}
					}
				}
			}
			public void mousePressed(MouseEvent e) {
				if (SwingUtilities.isRightMouseButton(e)) {
					TreePath path = tree.getPathForLocation(e.getX(), e.getY());
					tree.setSelectionPath(path);
					if (path == null)
						return;
					Rectangle pathBounds = tree.getUI().getPathBounds(tree, path);
					DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
					// The popup is offered only for folders, only when idle, and only when the
					// click falls on the row itself rather than beside it.
					if (!run && !node.isLeaf() && pathBounds != null && pathBounds.contains(e.getX(), e.getY())) {
						JMenuItem play_selected = new JMenuItem("Play");
						play_selected.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent event) {
								NEXT_ID.set(0);
								execute_programs = new TreeMap();
								include_tests(tree.getModel(),node);
								start_tests();
							}
						});
						JPopupMenu menu = new JPopupMenu();
						menu.add(play_selected);
						menu.show(tree, pathBounds.x, pathBounds.y + pathBounds.height);
					}
				}
			}
			public void mouseReleased(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
		});
		tree.setCellRenderer(new CustomTreeCellRenderer());
		JMenu file = new JMenu("File");
		menuBar.add(file);
		stop = new AbstractAction("Stop",get_media_icon("Stop.gif")) {
			public void actionPerformed(ActionEvent e) {
				// Clearing run first makes end_test record the current test as cancelled, and
				// firing TTL_cycle at once makes get_next cancel the rest and shut the batch down.
				run = false;
				computer.memory.clock_signal.execute_now(TTL_cycle);
				filters(true);
				plugin.terminate();
			}
		};
		frame.addWindowListener(new WindowAdapter() {
			// A close during a run stops it first so the clock hooks and timer are released before
			// the plugin exits.
			public void windowClosing(WindowEvent evt) {
				if(run)
					stop.actionPerformed(null);
				plugin.exit();
			}
		});
		skip = new AbstractAction("Skip",get_media_icon("FastForward.gif")) {
			public void actionPerformed(ActionEvent e) {
				// Cancels only the current test; run stays true, so get_next continues with the
				// next one. For a screenshot test, end_test then replaces the status with the
				// comparison result.
				if(execute)
					test_program.status=test_program.cancel;
				computer.memory.clock_signal.execute_now(TTL_cycle);
				plugin.terminate();
			}
		};
		file.add(play);
		file.add(skip);
		file.add(stop);
		// All three start disabled; create_test enables Play once tests exist, and start_tests
		// enables Skip and Stop.
		stop.setEnabled(false);
		skip.setEnabled(false);
		play.setEnabled(false);
		JPanel capsPanel = new JPanel(new GridLayout(1, 2));
		JPanel treePanel = new JPanel();
		treePanel.setLayout(new BoxLayout(treePanel,BoxLayout.PAGE_AXIS));
		dir = new JLabel("Configure Testbench to start");
		dir.setHorizontalAlignment(SwingConstants.LEFT);
			treePanel.add(dir);
		treePanel.add(new JScrollPane(tree,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		// The upper label shows the captured screenshot and the lower one the reference; the tree
		// renderer swaps both when a test is selected.
		JPanel screenshots = new JPanel(new GridLayout(2, 1));
		screenshot_label = new JLabel(new ImageIcon(blank_screen));
		reference_label = new JLabel(new ImageIcon(blank_screen));
		Border paddingBorder = BorderFactory.createEmptyBorder(10,10,10,10);
		Border border = BorderFactory.createLineBorder(Color.BLUE);
		screenshot_label.setBorder(BorderFactory.createCompoundBorder(border, paddingBorder));
		reference_label.setBorder(BorderFactory.createCompoundBorder(border, paddingBorder));
		screenshots.add(new JScrollPane(screenshot_label,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		screenshots.add(new JScrollPane(reference_label,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER));
		JPanel panel = new JPanel(new FlowLayout());
		folder_view = filter_CheckBox("Sort files",false);
		// Made without filter_CheckBox, so toggling it does not rebuild the tree; it is read only
		// by plugin init and endtests.
		test_screenshot_configuration = new JCheckBox("VICE screenshot compatibility");
		test_screenshot_configuration.setSelected(true);
		panel.add(folder_view);
		panel.add(test_screenshot_configuration);
		panel.add(old_cia);
		panel.add(new_cia);
		panel.add(ntsc);
		panel.add(ntsc_old);
		panel.add(pal);
		panel.add(fail_report);
		JPanel main_screen = new JPanel(new BorderLayout());
		main_screen.add(panel,BorderLayout.NORTH);
		main_screen.add(capsPanel,BorderLayout.CENTER);
		capsPanel.add(treePanel);
		capsPanel.add(screenshots);
		tabs.add("Player",main_screen);
		// install() reads default.cfg, which sets repository_installed and root_directory, so it
		// must run before the check below.
		tabs.add("Configuration",install());
		frame.setResizable(false);
		// Hidden until create_test finds at least one test.
		tree.setVisible(false);
		frame.pack();
		// Filters stay off until a list has been read.
		filters(false);
		if (repository_installed) {
			// The list file is expected at <repository>/<machine name>-testlist.in.
			file_loader.filename = root_directory+File.separator+machine.name+"-testlist.in";
			if (new File(file_loader.filename).exists()) {
				in.read(ROM.read_bytes(file_loader.filename));
			}
		}
		installed = true;
	}
	/**
	 * Every checkbox made here rebuilds the tree on any change of state.
	 */
	private JCheckBox filter_CheckBox(String title,boolean set) {
		JCheckBox filter = new JCheckBox(title,set);
		filter.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				create_test();
			}
		});
		return filter;
	}
	private void init_types() {
		types.put("exitcode",0);
		types.put("screenshot",1);
		types.put("interactive",2);
	}
	/**
	 * One line of the test list: its parsed settings, its tree node, its two images and its run
	 * status.
	 */
	public class Test_program {
		public String[] args;
		/**
		 * Status codes; each value is also the index of its icon in icons.
		 */
		public final int idle = 0;
		private final int pending = 1;
		public final int playing = 2;
		public final int passed = 3;
		public final int failed = 4;
		public final int file_not_found = 5;
		public final int timedout = 6;
		public final int cancel = 7;
		private CustomTreeNode node;
		/**
		 * PNG-encoded bytes, both starting as the blank screen; reference is replaced when a
		 * reference file exists, and screenshot is replaced after a run.
		 */
		public byte[] screenshot,reference;
		public final Path path;
		public final String filename;
		public final int type;
		/**
		 * Limit compared against master clock ticks; the external plugin passes the raw text
		 * column instead.
		 */
		public long timeout;
		public int status;
		public int time_executed;
		/**
		 * Bitmask used by not_filtered: old CIA 0x05, new CIA 0x0a, old NTSC 0x10, NTSC 0x20, PAL
		 * 0x40, and 0x80 for the 512k REU option.
		 */
		public int flags;
		/**
		 * 0 when the program file itself is run, 8 for a mounted disk image, 32 for a cartridge.
		 */
		public int device;
		public String info = "";
		public final Path absolutePath;
		public Test_program(String[] args) {
			this.args = args;
			screenshot = reference = blank_compressed;
			String disk = "";
			// The directory column resolved against the list file's folder; with a list in /r and
			// a column of "../t", the result is /t.
			absolutePath = file_name.getParent().resolve(args[0]).normalize();
			device = 0;
			filename = args[1];
			// Never null here, because the parser checks the type before constructing.
			type = types.get(args[2]);
			try {
				// On a bad number the error is recorded and timeout stays 0, so the parser drops
				// the line.
				timeout = Long.valueOf(args[3]);
			} catch (NumberFormatException e) {
				error_msg = "Incorrect format " + args[3];
			}
			/* arguments */
			if (args.length > 4) {
				// Option columns start at index 4; info keeps only the label of the last
				// recognised option.
				flags = 0;
				for (int index = 4;index < args.length;index++) {
					if (args[index].equals("cia-old")) {
						flags |= old_cia_flag;
						info = " (old cia)";
					} else if (args[index].equals("cia-new")) {
						flags |= new_cia_flag;
						info = " (new cia)";
					} else if (args[index].equals("vicii-ntscold")) {
						flags |= ntsc_old_flag;
						info = " (ntsc old)";
					} else if (args[index].equals("vicii-ntsc")) {
						flags |= ntsc_flag;
						info = " (ntsc)";
					} else if (args[index].equals("vicii-pal")) {
						flags |= pal_flag;
						info = " (pal)";
					} else if (args[index].equals("reu512k"))
						flags |= 0x80;
					else if(args[index].equals("sid-old") || args[index].equals("sid-new"));
					else if (args[index].equals("vic20-8k")) {
						info = " (8k)";
					} else if (args[index].equals("vic20-unexp")) {
						info = " (unexp)";
					} else if (args[index].length() > 9 && args[index].substring(0, 9).equals("mountd64:")) {
						// The nine-character prefix is stripped, so "mountd64:a.d64" mounts
						// "a.d64" as device 8; a bare prefix with no name is reported as an
						// unknown option.
						disk = args[index].substring(9);
						device = 8;
					} else if (args[index].length() > 9 && args[index].substring(0, 9).equals("mountg64:")) {
						disk = args[index].substring(9);
						device = 8;
					} else if (args[index].length() > 9 && args[index].substring(0, 9).equals("mountcrt:")) {
						disk = args[index].substring(9);
						device = 32; // cartridge device
					} else
						error_msg = error_msg + " Unknown option:" + args[index]; // stack error messages.
				}
			}
			// Points at the mounted medium when there is one, otherwise at the program; for
			// example /t plus "mountd64:a.d64" gives /t/a.d64.
			path = Paths.get(absolutePath + File.separator + (device > 0 ? disk : filename));
			// A node and a reference image are only prepared for a line that parsed without error.
			if (error_msg.equals("")) {
				this.node = new CustomTreeNode(unknown, path.getFileName() + info);
				this.node.test_program = this;
				File reference_screen = new File(path.getParent() + File.separator + "references" + File.separator + args[1] + ".png");
				if (reference_screen.exists()) {
					reference = ROM.read_bytes(reference_screen.getAbsolutePath());
				}
			}
		}
		/**
		 * A missing file sets status 5 and fires TTL_cycle at once, so the batch moves on without
		 * running anything.
		 */
		public void execute() {
			time_executed=0;
			if (Files.exists(path)) {
				status = playing;
				passcount = 0;
				// Passing true scrolls the tree to the running test.
				update_status(true);
				plugin.execute(this);
			} else {
				computer.saved_flags = 0;
				status = file_not_found;
				System.out.println("File '" + path + "' not found");
				computer.memory.clock_signal.execute_now(TTL_cycle);
				update_status(true);
			}
		}
		/**
		 * Refreshes the node icon from status; the model is notified through the shared
		 * test_program field, which callers set to this test beforehand.
		 */
		public void update_status(boolean show) {
			node.setIcon(icons[status]);
			DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
			model.nodeChanged(test_program.node);
			if (show) {
				TreeNode[] path_nodes = model.getPathToRoot(test_program.node);
				tree.scrollPathToVisible(new TreePath(path_nodes));
			}
			frame.repaint();
		}
		/**
		 * Marks the test pending without scrolling, used when a batch is queued.
		 */
		public void initialise() {
			status = pending;
			update_status(false);
		}
		/* compares the captured screenshot with the reference image pixel by pixel */
		private boolean bufferedImagesEqual() {
			// Counts differing pixels between the decoded screenshot and reference; a size
			// mismatch or a decode error counts as not equal.
			int differences = 0;
			try {
				BufferedImage image = ImageIO.read(new ByteArrayInputStream(screenshot));
				BufferedImage reference_image = ImageIO.read(new ByteArrayInputStream(reference));
				if (image.getWidth() != reference_image.getWidth() || image.getHeight() != reference_image.getHeight())
					return false;
				for (int x = 0; x < image.getWidth(); x++)
					for (int y = 0; y < reference_image.getHeight(); y++)
						if(image.getRGB(x, y) != reference_image.getRGB(x, y))
							differences++;
				if (differences != 0)
					System.out.println("differences=" + differences);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return differences == 0;
		}
		/**
		 * Finalises the status: a test still playing has had no result reported and becomes timed
		 * out, and a cleared run flag overrides everything with cancel.
		 */
		public void end_test() {
			time_executed=plugin.time_executed();
			if (status == playing)
				status = timedout;
			// Interactive tests keep their previous picture; the others take a fresh capture for
			// the comparison and the viewer.
			if(type != 2)
				screenshot = plugin.screen_capture();
			// For example, an exitcode test that reported 0 keeps passed, while a screenshot test
			// is judged only by comparing the images.
			if(!run)
				status = cancel;
			else if (type == 1)
				status = (bufferedImagesEqual()) ? passed : failed;
			update_status(true);
		}
	}
	/**
	 * Each batch gets a new Timer, because get_next cancels the old one and a cancelled Timer
	 * cannot be reused.
	 */
	private Timer timer = new Timer();
	private TimerTask task;
	public Test_program test_program;
	/**
	 * Order matters: the plugin hooks are installed, every queued test is marked pending, the
	 * iterator is rewound and the flags are set before the clock runs get_next.
	 */
	private void start_tests() {
		play.setEnabled(false);
		skip.setEnabled(true);
		stop.setEnabled(true);
		plugin.init();
		test_time = 0;
		current_test_time = 0;
		it = execute_programs.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			test_program = (Test_program)entry.getValue();
			test_program.initialise();
		}
		// A second iterator is needed because the loop above used up the first.
		it = execute_programs.entrySet().iterator();
		execute = true;
		run = true;
		filters(false);
		timer =new Timer();
		task = new TimerTask() {
			public void run() {
				current_test_time++;
				test_time++;
				// Remaining seconds are derived as (timeout minus current tick) divided by the
				// accelerated clock frequency.
				dir.setText("total: "+timer_output(test_time)+"  current: "+timer_output(current_test_time)+"  timeout: "+ (test_program.timeout - computer.memory.clock_signal.master_clock.tick)/computer.get_accelerated_clock_frequency());
			}
		};
		// First update after one second, then once a second on the timer thread.
		timer.scheduleAtFixedRate(task,1000,1000);
		computer.memory.clock_signal.execute_now(get_next);
	}
	/**
	 * Formats seconds as hh:mm:ss; 3725 gives sec 5, then 62 minutes gives min 02, then hr 01, so
	 * "01:02:05". Hours are not wrapped.
	 */
	private String timer_output(int time) {
		int digit = time % 60;
		String min = "00";
		String hr = "00";
		String  sec = (digit < 10) ? "0"+digit : ""+digit;
		if(time > 59) {
			time /= 60;
			digit = time % 60;
			min = (digit < 10) ? "0"+digit : ""+digit;
			if(time > 59) {
				time /= 60;
				hr = (time < 10) ? "0"+time : ""+time;
			}
		}
		return hr+":"+min+":"+sec;
	}
	/**
	 * Moves the batch forward: runs the next test while run is set, otherwise cancels whatever is
	 * left and restores the idle state.
	 */
	public Support_Cycle get_next = new Support_Cycle() {
		public void execute() {
			// -1 means no result yet, so testbench_cycle ignores the frames until the new program
			// reports.
			computer.memory.testbench = -1;
			if (it.hasNext() && run) {
				Map.Entry<Integer,Test_program> entry = (Map.Entry)it.next();
				test_program = entry.getValue();
				current_test_time = 0;
				test_program.execute();
			} else {
				// Remaining tests are shown as cancelled without scrolling.
				while (it.hasNext()) {
					Map.Entry<Integer,Test_program> entry = (Map.Entry<Integer,Test_program>)it.next();
					test_program = entry.getValue();
					test_program.status=test_program.cancel;
					test_program.update_status(false);
				}
				execute = run = false;
				play.setEnabled(true);
				skip.setEnabled(false);
				stop.setEnabled(false);
				computer.memory.clock_signal.cancel_TTL();
				filters(true);
				plugin.endtests();
				timer.cancel();
				dir.setText("Tests complete. Total time: "+timer_output(test_time));
			}
		}
	};
	/**
	 * The flag values match those set in the Test_program constructor; the two CIA masks share no
	 * bits.
	 */
	private final int ntsc_old_flag = 0x10;
	private final int ntsc_flag = 0x20;
	private final int pal_flag = 0x40;
	private final int new_cia_flag = 0x0a;
	private final int old_cia_flag = 0x05;
	private int total_programs;
	private Testbench_plugin plugin;
	/**
	 * Rebuilds the visible tree: first selects the tests that pass the filters, then files each
	 * one under folder nodes made from its path.
	 */
	private void create_test() {
		NEXT_ID.set(0);
		// Folder view uses a TreeMap so tests appear sorted by path; otherwise the keys are ids in
		// the iteration order of available_tests.
		test_programs = (folder_view.isSelected()) ? new TreeMap() : new HashMap();
		root.removeAllChildren();
		it = available_tests.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<Integer,Test_program> entry = (Map.Entry<Integer,Test_program>)it.next();
			test_program = entry.getValue();
			// not_filtered reads the shared test_program field, which is why it is assigned just
			// above.
			boolean valid = plugin.not_filtered();
			// Fail report keeps only tests whose last run failed.
			if(fail_report.isSelected()) {
				if (test_program.status != test_program.failed)
					valid = false;
			}
			// A second test with the same path, such as the same file under another option, is
			// stored under the path with "1" appended.
			boolean conflict = folder_view.isSelected() && test_programs.containsKey(test_program.path.toString());
			if (valid)
				test_programs.put((folder_view.isSelected()) ? test_program.path.toString() + ((conflict) ? "1" : "") : NEXT_ID.getAndIncrement(), test_program);
		}
		total_programs = 0;
		it = test_programs.entrySet().iterator();
		DefaultTreeModel model = new DefaultTreeModel(root);
		while(it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			test_program = (Test_program)entry.getValue();
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) model.getRoot();
			// Walks the parent path's name elements, reusing or creating one folder per element;
			// /r/a/t.prg is filed under r then a.
			for (Path segment : test_program.path.getParent()) {
				Enumeration<TreeNode> children = node.children();
				boolean create_new = true;
				while (children.hasMoreElements()) {
					DefaultMutableTreeNode child = (DefaultMutableTreeNode) children.nextElement();
					if (segment.toString().equals(child.getUserObject())) {
						create_new = false;
						node = child;
						break;
					}
				}
				if (create_new) {
					DefaultMutableTreeNode newChild = new DefaultMutableTreeNode(segment.toString());
					node.insert(newChild, node.getChildCount());
					node = newChild;
				}
			}
			// The same node object is reused on every rebuild, so icons and status survive
			// filtering; adding it detaches it from any old parent.
			node.add(test_program.node);
			total_programs++;
		}
		/* skip single-child folders so the tree starts at the first branching folder */
		DefaultMutableTreeNode node = (DefaultMutableTreeNode)model.getRoot();
		// For example, with a chain root, r, a before tests branch, the shown root becomes a.
		while (!node.isLeaf() && node.getChildCount() == 1)
			node = node.getNextNode();
		// When only one test remains, its folder becomes the root; an empty tree has a null parent
		// here, which hides the tree.
		if (node.isLeaf())
			node = (DefaultMutableTreeNode)node.getParent();
		model = (DefaultTreeModel) tree.getModel();
		model.setRoot(node);
		// The root row is shown only when it has a single child.
		if(node != null)
			tree.setRootVisible(node.getChildCount() == 1);
		tree.setVisible(node != null);
		dir.setText((node == null) ? "No files to show." : total_programs+" file"+((total_programs == 1)? "" : "s")+" found.");
		play.setEnabled(total_programs > 0);
	}
	/**
	 * Uses 24-pixel media icons when the screen is at least 1920 wide, otherwise 16-pixel ones; a
	 * read error gives an empty icon.
	 */
	private ImageIcon get_media_icon(String filename) {
		String url = "assets/images/icons/size" + ((VDU.screen_width < 1920.0)? "16": "24") + "/media/";
		try {
			return new ImageIcon(ImageIO.read(getClass().getClassLoader().getResourceAsStream(url + filename)));
		} catch (IOException e) {
			e.printStackTrace();
			return new ImageIcon();
		}
	}
	/**
	 * Tree node that carries its own status icon and, for test leaves, a link back to its
	 * Test_program.
	 */
	private class CustomTreeNode extends DefaultMutableTreeNode {
		private ImageIcon icon;
		public Test_program test_program;
		public CustomTreeNode(String title) {
			super(title);
		}
		public CustomTreeNode(ImageIcon icon,String title) {
			super(title);
			this.icon = icon;
		}
		public void setIcon(ImageIcon icon) {
			this.icon = icon;
		}
	}
	private class CustomTreeCellRenderer extends DefaultTreeCellRenderer {
		public CustomTreeCellRenderer() {}
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// Every leaf shown is a test node, because folder nodes are created only on the way to
			// a test; selecting one loads its two images into the labels.
			super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			if (leaf) {
				CustomTreeNode node = (CustomTreeNode)value;
				if(selected) {
					try {
						screenshot_label.setIcon(new ImageIcon(ImageIO.read(new ByteArrayInputStream(node.test_program.screenshot))));
						reference_label.setIcon(new ImageIcon(ImageIO.read(new ByteArrayInputStream(node.test_program.reference))));
					} catch (IOException e) {e.printStackTrace();}
				}
				setIcon(node.icon);
			}
			return this;
		}
	}
	/**
	 * Fired by the clock when a test's time-to-live runs out or when code schedules it directly;
	 * it closes the current test and starts the next.
	 */
	private Support_Cycle TTL_cycle = new Support_Cycle() {
		public void execute() {
			test_program.end_test();
			get_next.execute();
		}
	};
	private JPanel plugin_panel = new JPanel();
	/**
	 * Comma-separated option lists given to a plugin's exitoptions by name and written out by
	 * Save.
	 */
	private final String vic20_exit_options = " ,-vic20-8k,-vic20-unexp";
	private final String c64_exit_options = " ,-pal,-ntsc,-ntscold,-ciamodel 0,-ciamodel 1,-reu -reusize 512,-sidenginemodel 256,-sidenginemodel 257";
	/* plugin base class */
	private class Testbench_plugin {
		/**
		 * Base plugin that runs tests inside the emulated computer; the external plugin overrides
		 * its hooks to run a separate executable.
		 */
		protected JLabel status = new JLabel();
		public boolean ready;
		public String name;
		public String OPTS = "";
		public String options = "";
		public String optionsexitcode = "";
		public String executable = "";
		public String exitoptions = "";
		/**
		 * Added to OPTS for exit-code runs of the external plugin.
		 */
		String OPTSEXITCODE = " -console";
		Testbench_plugin(String name) {
			this.name = name;
			switch(name) {
				case "c64": exitoptions = c64_exit_options; break;
				case "vic20": exitoptions = vic20_exit_options; break;
			}
		}
		/**
		 * Replaces the power cycle during tests: after the normal cycle, a value other than -1 in
		 * the testbench field is a report, with 0 meaning pass and anything else fail.
		 */
		private final Support_Cycle testbench_cycle = new Support_Cycle() {
			public void execute() {
				computer.memory.power_cycle.execute();
				if (computer.memory.testbench != -1) {
					computer.memory.clock_signal.display_this_frame.execute();
					test_program.status = (computer.memory.testbench == 0) ? test_program.passed : test_program.failed;
					passcount += (test_program.status == test_program.passed)? 1 : -1;
					// Ends the test early once reports lean six the same way, for example six
					// passes in a row; otherwise it runs to the time-to-live and keeps the last
					// status.
					if(Math.abs(passcount) > 5)
						computer.memory.clock_signal.execute_now(TTL_cycle);
				}
			}
		};
		/**
		 * Installs the reporting hook and resets display and saved flags so that captures are
		 * comparable between tests.
		 */
		public void init() {
			computer.memory.clock_signal.set_power_cycles(testbench_cycle);
			computer.vdu.show_scan_lines.setSelected(false);
			computer.vdu.none.setSelected(true);
			computer.vdu.set_default_color_components();
			computer.saved_flags = 0;
			if (test_screenshot_configuration.isSelected())
				computer.memory.video_chip.test_mode();
		}
		public int time_executed() {
			return computer.memory.clock_signal.master_clock.tick;
		}
		public byte[] screen_capture() {
			computer.vdu.capture();
			return computer.vdu.screenshot;
		}
		/**
		 * Sets the time-to-live, then reconfigures the computer from defaults before applying this
		 * test's options and path, so the previous test's settings do not carry over.
		 */
		public void execute(Test_program test_program) {
			// A zero timeout becomes 1 tick so that a time-to-live is still armed.
			if(test_program.timeout == 0)
				test_program.timeout = 1;
			// The timeout is scaled by shifting it by the clock modifier and masked to a
			// non-negative int.
			computer.memory.clock_signal.set_TTL((int)(test_program.timeout << computer.memory.clock_modifier()) & 0x7FFFFFFF,TTL_cycle);
			List<String> exitoptions = new ArrayList<>();
			String[] args = test_program.args;
			for(int i = 4;i < args.length;i++)
				Collections.addAll(exitoptions, option(args[i],test_program.absolutePath.toString()));
			exitoptions.add(test_program.path.toString());
			computer.settings_menu.configure(computer.settings_menu.default_config());
			computer.settings_menu.configure(exitoptions.toArray(new String[0]));
		}
		/**
		 * Rejects a test when an unchecked filter's bits are all present in its flags, for example
		 * old CIA (0x05) with the old CIA box cleared.
		 */
		public boolean not_filtered() {
			if(!ntsc.isSelected() && (test_program.flags & ntsc_flag) == ntsc_flag)
				return false;
			if(!pal.isSelected() && (test_program.flags & pal_flag) == pal_flag)
				return false;
			if(!ntsc_old.isSelected() && (test_program.flags & ntsc_old_flag) == ntsc_old_flag)
				return false;
			if(!old_cia.isSelected() && (test_program.flags & old_cia_flag) == old_cia_flag)
				return false;
			if(!new_cia.isSelected() && (test_program.flags & new_cia_flag) == new_cia_flag)
				return false;
			return true;
		}
		/**
		 * Marks this plugin ready and puts its status label in the shared plugin panel.
		 */
		public void entry() {
			ready = true;
			status.setText("Status: Ready");
			play.setEnabled(!run);
			plugin_panel.removeAll();
			plugin_panel.add(status);
			frame.repaint();
		}
		public void exit() {}
		public void terminate() {}
		/**
		 * Leaves screenshot test mode and puts the normal power cycle back.
		 */
		public void endtests() {
			if (test_screenshot_configuration.isSelected())
				computer.memory.video_chip.normal_mode();
			computer.memory.clock_signal.set_power_cycles(computer.memory.power_cycle);
		}
	}
	/* vice plugin */
	private class VICE_plugin extends Testbench_plugin {
		/**
		 * Child process of the test currently running; terminate destroys it.
		 */
		private Process process;
		byte[] screenshot =blank_compressed;
		VICE_plugin(String name) {
			super(name);
			executable = "x64sc.exe";
			// Comma-separated options where a leading # disables an entry; install_drivers builds
			// OPTS from them.
			options = "-default,#-model c64c,#-model c64 -ntsc,-VICIIfilter 0,-VICIIextpal,-VICIIpalette pepto-pal.vpl,-warp,#-console,-debugcart";
			optionsexitcode = "-console";
		}
		/**
		 * No clock hooks are installed, because results come from the child process's exit code.
		 */
		@Override
		public void init() {}
	/**
	 * No cycle count is available from the child process.
	 */
	public int time_executed() {
		return 0;
	}
	public byte[] screen_capture() {
		return screenshot;
	}
	/**
	 * Runs the external executable for one test and blocks until it exits, then fires TTL_cycle so
	 * end_test and get_next run as for built-in tests.
	 */
	public void execute(Test_program test_program) {
		String[] args = test_program.args;
		screenshot = blank_compressed; /* blank */
		File f = new File(executable);
		if(!f.exists()) {
			System.out.println(executable+" not found");
			computer.memory.clock_signal.execute_now(TTL_cycle);
			return;
		}
		try {
			List<String> exitoptions = new ArrayList<>();
			for(int i = 4;i < args.length;i++)
				Collections.addAll(exitoptions, option(args[i],test_program.absolutePath.toString()));
			List<String> command;
			if(test_program.type == 1)
				command = run_screenshot(exitoptions,args[3]);
			else
				command = run_exitcode(exitoptions,args[3]);
			System.out.println(String.join(" ", command));
			// Error output is merged into standard output so that a single reader drains both.
			process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Reading until end of stream keeps the child from stalling on a full output pipe.
			while ((reader.readLine()) != null) {}
			reader.close();
			process.waitFor();
			int exitStatus = process.exitValue();
			// 0 is pass, 255 fail and 1 timeout; any other code leaves the status playing, which
			// end_test turns into timed out.
			switch (exitStatus) {
				case 0: test_program.status = test_program.passed; break;
				case 255: test_program.status = test_program.failed; break;
				case 1: test_program.status = test_program.timedout; break;
				default: System.out.println("Test failed"); break;
			}
			// Screenshot tests pick up the image the emulator wrote on exit to
			// ./Testbench/<machine>.png.
			if(test_program.type == 1) {
				File reference_screen = new File("./Testbench/"+machine.name+".png");
				if (reference_screen.exists())
					screenshot = ROM.read_bytes(reference_screen.getAbsolutePath());
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		// Reached even after an exception, so the batch always advances.
		computer.memory.clock_signal.execute_now(TTL_cycle);
	}
	/**
	 * Called by Stop and Skip to kill a running child process.
	 */
	public void terminate() {
		if(process != null)
			process.destroy();
	}
	/**
	 * Ready only when the executable exists; while this plugin is selected the emulator window is
	 * hidden and its clock paused.
	 */
	public void entry() {
		ready = new File(executable).exists();
		status.setText("Status: "+((ready) ? "Ready" : "Executable not found"));
		play.setEnabled(ready && !run);
		((VDU) computer.vdu).frame.setVisible(false);
		computer.memory.clock_signal.pause(true);
		plugin_panel.removeAll();
		plugin_panel.add(status);
		plugin_panel.add(new JButton(choose));
		frame.repaint();
	}
	public void exit() {
		((VDU) computer.vdu).frame.setVisible(true);
		// Reverses entry: the emulator window is shown again and the clock resumes.
		computer.memory.clock_signal.pause(false);
	}
	public void endtests() {

	}
	/**
	 * Lets the user pick the executable; a path that exists enables Save and, when idle, Play.
	 */
	private final Action choose = new AbstractAction("Plugin Executable") {
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle("Choose Plugin Executable");
			chooser.setSelectedFile(new File(executable));
			chooser.setAcceptAllFileFilterUsed(false);
			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
			{
				executable = chooser.getSelectedFile().getAbsolutePath();
				ready = new File(executable).exists();
				if(ready)
					save_config.setEnabled(true);
				play.setEnabled(ready && !run);
				status.setText("Status: "+((ready) ? "Ready" : "Executable not found"));
			} else
				System.out.println("No Selection ");
		}
	};
	/**
	 * Builds the argument list as executable, the space-separated options with empty parts
	 * dropped, then exitoptions, then rest; " -a  -b" yields "-a" and "-b".
	 */
	private List<String> command(String options,List<String> exitoptions,String... rest) {
		List<String> command = new ArrayList<>(List.of(executable));
		for(String option : options.split(" "))
			if(!option.isEmpty())
				command.add(option);
		command.addAll(exitoptions);
		command.addAll(List.of(rest));
		return command;
	}
	/**
	 * Limits the run to the timeout column and asks for a screenshot at exit, written where
	 * execute later reads it.
	 */
	private List<String> run_screenshot(List<String> exitoptions,String timeout) {
		return command(OPTS,exitoptions,"-limitcycles",timeout,"-exitscreenshot","./Testbench/"+machine.name+".png",test_program.path.toString());
	}
	private List<String> run_exitcode(List<String> exitoptions,String timeout) {
		return command(OPTS+OPTSEXITCODE,exitoptions,"-limitcycles",timeout,test_program.path.toString());
	}
}
	private class Machine {
		public String name;
		public Machine(String name) {
			this.name = name;
		}
	}
	/**
	 * Translates one list option into emulator command-line arguments; unknown options give an
	 * empty array.
	 */
	String[] option(String arg, String test_path) {
		//
		// exceptions:
		//
		//   reu512k (-reu -reusize 512)
		//   sid-old/sid-new (-sidenginemodel 256/257)
		//
		switch(arg) {
			case "vic20-8k": return new String[] {"-8k"};
			case "vic20-unexp": return new String[] {"-unexp"};
			case "vicii-pal": return new String[] {"-pal"};
			case "vicii-ntsc": return new String[] {"-ntsc"};
			case "vicii-ntscold": return new String[] {"-ntscold"};
			case "cia-old": return new String[] {"-ciamodel","0"};
			case "cia-new": return new String[] {"-ciamodel","1"};
			case "reu512k": return new String[] {"-reu","-reusize","512"};
			case "sid-old": return new String[] {"-sidenginemodel","256"};
			case "sid-new": return new String[] {"-sidenginemodel","257"};
			case "default": return new String[] {};
		}
		// Mount paths are resolved against the test directory with / turned into the platform
		// separator; "mountcrt:c/x.crt" with /t gives -cartcrt /t/c/x.crt on Unix.
		if(arg.length() > 9) {
			if (arg.substring(0,9).equals("mountd64:"))
				return new String[] {"-8",test_path + File.separator+ arg.substring(9).replace("/",File.separator)};
			else if (arg.substring(0,9).equals("mountg64:"))
				return new String[] {"-8",test_path + File.separator+ arg.substring(9).replace("/",File.separator)};
			else if (arg.substring(0,9).equals("mountcrt:"))
				return new String[] {"-cartcrt",test_path + File.separator+ arg.substring(9).replace("/",File.separator)};
		}
		return new String[] {};
	}
	/**
	 * Plugins by name: the built-in one plus one per plugin line read from the config.
	 */
	private Map<String,Testbench_plugin> plugins = new HashMap<>();
	private JLabel repos_status;
	private boolean drivers_installed=false;
	private int current_selected;
	/**
	 * Reads default.cfg only once: line one must begin "Testbench Config", line two is the
	 * repository root, and each later line is a 13-character key followed by its value.
	 */
	private void install_drivers() {
		File config_file = new File("./Testbench/default.cfg");
		boolean config_exists = config_file.exists();
		if(config_exists && !drivers_installed) {
			byte[] buffer = ROM.read_file_bytes(config_file);
			String filecontents = new String(buffer, Charset.defaultCharset());
			String[] lines = filecontents.split("[\r\n]+");
			if(lines.length > 1 && lines[0].substring(0,16).equals("Testbench Config")) {
				root_directory = new File(lines[1]);
				repository_installed = new File(lines[1] + File.separator + "testbench.sh").exists();
				VICE_plugin init_plugin = new VICE_plugin("dummy"); // local use only.
				// Settings apply to the most recent plugin line; settings before any plugin line
				// go to a local placeholder that is never registered.
				for(int i = 2;i < lines.length;i++) {
					String line = lines[i];
					if(line.length() > 13) {
						String command = line.substring(0,13);
						String arg = line.substring(13);
						switch(command) {
							case "machine     :": System.out.println("Machine=" + arg); break;
							case "plugin      :": init_plugin = new VICE_plugin(arg); plugins.put(arg,init_plugin); System.out.println("Plugin=" + arg); break;
							case "executable  :": init_plugin.executable = arg; System.out.println("executable=" + init_plugin.executable); break;
							case "OPTS        :":
								init_plugin.OPTS = "";
								//
								// Skip options commented out with #
								//
								init_plugin.options = arg;
								// Entries starting with # are skipped and the rest joined with
								// spaces, so "-a,#-b,-c" gives " -a -c".
								String[] args = arg.split(",");
								for(String part : args) {
									if (part.length() > 0 && part.charAt(0) != '#')
										init_plugin.OPTS += " " + part;
								}
								System.out.println("OPTS=" + arg + "," + init_plugin.OPTS);
								break;
							case "exitoptions        :": break;
						}
					}
				}
			// The combo box lists the registered plugin names and starts on the current plugin.
			Object[] keys = plugins.keySet().toArray();
				ComboBoxModel model = new DefaultComboBoxModel<>(keys);
				JComboBox plugin_select = new JComboBox<>(model);
				for(int i = 0; i< keys.length; i++) {
					if(keys[i].toString().equals(plugin.name)) {
						plugin_select.setSelectedIndex(i);
						current_selected = i;
						break;
					}
				}
				// Only a real change of selection switches plugins, calling exit on the old one
				// before entry on the new one.
				plugin_select.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent actionEvent) {
						if (current_selected != plugin_select.getSelectedIndex()) {
							current_selected = plugin_select.getSelectedIndex();
							plugin.exit();
							plugin = plugins.get(plugin_select.getItemAt(current_selected));
							plugin.entry();
						}
					}
				});
				plugin_combo_panel.removeAll();
				plugin_combo_panel.add(new JLabel("Plugin:"));
				plugin_combo_panel.add(plugin_select);
				JButton edit = new JButton("edit");
				plugin_combo_panel.add(edit);
				// Set so that later calls, including the one after Save, leave the existing
				// plugins untouched.
				drivers_installed = true;
				System.out.println("Drivers Installed");
			}
		}
	}
	/**
	 * Builds the Configuration tab; install_drivers runs before the status label is made so the
	 * label reflects the loaded config.
	 */
	private JPanel install() {
		JPanel install = new JPanel(new GridLayout(3, 1));
		JPanel repos = get_box("Test Repository");
		install.add(repos);
		save_config = new JButton(save_configuration);
		save_config.setEnabled(false);
		install_drivers();
		repos_status = new JLabel("Status: "+((repository_installed) ? "    I" : "Not i") + "nstalled");
		repos.add(repos_status);
		repos.add(new JButton(choose));
		JPanel machine = get_box("Machine");
		install.add(machine);
		machine.add(plugin_combo_panel);
		JPanel plugin_details = get_box();
		plugin_details.add(plugin_panel);
		machine.add(plugin_details);
		JPanel save_panel = new JPanel();
		save_panel.add(save_config);
		install.add(save_panel);
		return install;
	}
	private JPanel plugin_combo_panel = new JPanel();
	private JButton save_config;
	private  boolean repository_installed = false;
	private File root_directory;
	/* menu actions */
	private final Action save_configuration = new AbstractAction("Save") {
		// Writes the config in the layout install_drivers expects, then reloads it; the built-in
		// plugin is not written because it always exists.
		public void actionPerformed(ActionEvent e) {
			// Without a loaded config, a default external plugin entry is added so the file holds
			// at least one plugin.
			if(!drivers_installed)
				plugins.put("x64sc", new VICE_plugin("x64sc"));
			// The header begins with "Testbench Config", which install_drivers checks before
			// accepting the file.
			String output = "Testbench Config Version 1.0 ***THIS IS AN AUTOMATICALLY GENERATED FILE. IT SHOULD NOT BE EDITED***\n";
			output += root_directory+"\n";
			output += "machine     :c64\n";
			output += "exitoptions :default,vicii-pal,vicii-ntsc,vicii-ntscold,cia-old,cia-new,reu512k,sid-old,sid-new\n";
			output += "mountoptions:d64:,g64:,crt:\n"; /* allowable media options */
			output += "targets     :z64k,x64,x64sc\n";
	Object[] keys = plugins.keySet().toArray();
			for(Object key:keys) {
				if(key.equals("z64k"))
					continue;
	 			Testbench_plugin pi = plugins.get(key);
				output += "plugin      :"+pi.name+"\n"; /* plugin name */
				output += "executable  :"+pi.executable+"\n";
				output += "OPTS        :"+pi.options+"\n";
				output += "OPTSEXITCODE:"+pi.optionsexitcode+"\n";
				output += "exitoptions :"+pi.exitoptions + "\n";
				output += "mountoptions:-8,-8,-cartcrt\n"; /* allowable media options */
			}
			File theDir = new File("./Testbench");
			if(!theDir.exists())
				theDir.mkdir();
			VDU.writefile(new File(theDir+"/default.cfg"),output.getBytes());
			save_config.setEnabled(false);
			install_drivers();
		}
	};
	/**
	 * Picks the repository folder; it counts as installed when it contains testbench.sh, and its
	 * list file is then loaded right away.
	 */
	private final Action choose = new AbstractAction("testbench directory") {
		public void actionPerformed(ActionEvent e) {
			JFileChooser chooser = new JFileChooser();
			chooser.setCurrentDirectory(root_directory);
			chooser.setDialogTitle("Test repository");
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setAcceptAllFileFilterUsed(false);
			if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
			{
				root_directory = chooser.getSelectedFile();
				File check = new File(root_directory + File.separator + "testbench.sh");
				repository_installed = check.exists();
				if(repository_installed) {
					file_loader.filename = root_directory+File.separator+machine.name+"-testlist.in";
					if(new File(file_loader.filename).exists()) {
						in.read(ROM.read_bytes(file_loader.filename));
					}
				}
				repos_status.setText("Status: "+((repository_installed) ? "    I" : "Not i") + "nstalled");
				save_config.setEnabled(repository_installed);
			} else
				System.out.println("No Selection ");
		}
	};
	/**
	 * Titled variant of the vertical box panel.
	 */
	@Override
	protected JPanel get_box(String title) {
		JPanel panel = get_box();
		panel.setBorder(BorderFactory.createTitledBorder(title));
		return panel;
	}
	/**
	 * Panel that stacks its children top to bottom.
	 */
	@Override
	protected JPanel get_box() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));
		return panel;
	}
}
