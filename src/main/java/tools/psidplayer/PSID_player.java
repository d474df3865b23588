/*
 * Runs PSID tunes on the emulated C64 from a Swing window holding tune details, a song table and
 * transport buttons. A PSID-only File_loader loads a file, and its auto-load hook refreshes the
 * window and starts playback. start_player patches the song number, init, play and load addresses
 * into the image assembled from psid.asm. It then installs that image as a cartridge, resets the
 * machine and loads the tune. A Timer polls the emulated clock every 100 ms for elapsed seconds
 * and, with Loop off, moves to the next song once the listed length passes. current_song
 * (one-based), started and playing are shared by the actions, the timer task and start_player.
 */
package tools.psidplayer;

import common.ROM;
import common.Support_Cycle;
import common.custom.Custom_table;

import device.drive.disk.File_format;
import device.drive.disk.File_loader;
import device.drive.disk.PSID;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import model.commodore64.C64_settings;
import model.commodore64.C64memory;

import output.VDU;

import tools.Application;
import tools.Assembler;

public class PSID_player extends Application
{
	public 		final PSID 			sid;
	public 		final Support_Cycle enable;
	private 	final C64memory 	memory;	
	public 		final File_loader	file_loader;
	
	/**
	 * Thirty-two wide characters make frame.pack() size this label for a long title, because
	 * update() replaces the text only after packing.
	 */
	private final 	JLabel 			name 		= resized_label("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW");
	private final 	JLabel 			author 		= resized_label("");
	private final 	JLabel 			copyright 	= resized_label("");
	private final 	JLabel 			video_standard = resized_label("");
	private final 	JLabel 			timing_method = resized_label(" ");
	private final 	JLabel 			sid_model 	= resized_label("");
	private final 	JLabel 			sid2 		= resized_label(" ");
	private final 	JLabel 			sid2_model 	= resized_label("");
	private final 	JLabel 			image_label	= resized_label("");
	private final 	JLabel 			init_label 	= resized_label("");
	private final 	JLabel 			play_label 	= resized_label("");
	private final 	JLabel 			checksum	= resized_label(" ");
	
	private final	Action 			back;
	private final 	Action 			play;
	private final	Action 			forward;
	
	private 		int 			number_of_songs;
	/**
	 * One-based song number; 0 means no song, and update_icons uses current_song - 1 as the table
	 * row.
	 */
	private 		int				current_song;
	private 		int 			time 		= 0;
	private final 	int[] 			cart;
	/**
	 * True once start_player has set up the current tune; stop clears it, and the next play press
	 * then runs the full restart path.
	 */
	private 		boolean 		started;
	private 		boolean 		playing;
	
	/**
	 * Replaced, not reused, in start_timer, since a cancelled java.util.Timer cannot schedule new
	 * tasks.
	 */
	private Timer timer = new Timer();
	
	private final 	JToggleButton 	loop;
	
	private final 	Custom_table 	table;
	private final 	String[] 		column_names = {" ", "Title", "Length", "Author", "Artist", " "};
	private final 	JTextArea		comment		 = new JTextArea (12, 40);
	
	private final C64_settings settings;

	
	private JLabel resized_label(String title)
	{
		JLabel new_label	 = new JLabel(title);
		
		new_label.setFont(VDU.getFont(new_label.getFont().getFontName()));
		
		return(new_label);
	}

	public PSID_player(C64memory memory, C64_settings settings)
	{
		this.settings	= settings;
		this.memory 	= memory;
		
		sid 			= new PSID (memory);		
		file_loader 	= new File_loader(new File_format[] {sid}, "", new File("")); 
		file_loader.auto_load	= true;
		
		final byte[] data = ROM.get_bytes(getClass().getResourceAsStream("psid.asm"));
		
		// The assembled image stays in this array; start_player overwrites its parameter bytes at
		// 0x2040 before each song start.
		cart = new Assembler(memory.cpu).assemble(data);

		JMenuBar menuBar = new JMenuBar();
		JMenu mainMenu	 = new JMenu("File");
		
		mainMenu.add(file_loader.load);
		
		menuBar.add(mainMenu);
		
		frame.setJMenuBar(menuBar);

		JPanel labels = new JPanel();
		
		labels.setFont(VDU.getFont(labels.getFont().getFontName()));
		
		labels.setLayout(new BoxLayout(labels, BoxLayout.PAGE_AXIS));
		
		labels.add(resized_label("Title:"));
		labels.add(resized_label("Author:"));
		labels.add(resized_label("Released:"));
		labels.add(resized_label("Video Standard:"));
		labels.add(resized_label("Timing Method:"));
		labels.add(resized_label("SID Model:"));
		labels.add(resized_label("2nd SID:"));
		labels.add(resized_label("2nd SID Model:"));
		labels.add(resized_label("Image:"));
		labels.add(resized_label("Init:"));
		labels.add(resized_label("Play:"));
		labels.add(resized_label("Checksum:"));
		
		JPanel values = new JPanel();	
		
		values.setLayout(new BoxLayout(values, BoxLayout.PAGE_AXIS));
		
		values.add(name);
		values.add(author);
		values.add(copyright);
		values.add(video_standard);
		values.add(timing_method);
		values.add(sid_model);
		values.add(sid2); 
		values.add(sid2_model);
		values.add(image_label);
		values.add(init_label);
		values.add(play_label);
		values.add(checksum);
		
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		panel.add(labels);
		panel.add(values);
		
		comment.setEditable		(false);
		comment.setLineWrap		(true);
		comment.setWrapStyleWord(true);
		comment.setFont			(VDU.getFont(comment.getFont().getFontName()));
		
		JScrollPane csp = new JScrollPane(comment);
		
		csp.setMinimumSize(csp.getPreferredSize());
		
		panel.add(csp);
		
		// Two width rows for the five leading columns, handed to Custom_table as given.
		int[][] column_width = {{1, 79, 6, 79, 79}, {1, 16, 6, 16, 16}};
		
		table = new Custom_table(column_width, column_names, null);
	
		// Player
		
		JToolBar toolbar = new JToolBar();
		
		loop	= new JToggleButton("Loop");
		
		loop.setSelected(true);
		
		final ImageIcon play_icon = get_icon("Play.gif");
		final ImageIcon pause_icon= get_icon("Pause.gif"); 
		
		Action stop = new AbstractAction("Stop", get_icon("Stop.gif")) 
																	
		{ 
			public void actionPerformed(ActionEvent e)
			{
				setEnabled(false);
				play.putValue(Action.SMALL_ICON, play_icon);
				
				// Only the crt.read call depends on started; the four lines under it always run,
				// whatever their indentation suggests.
				if (started)	memory.crt.read(new int[0]);
								playing = started = false;
								timer.cancel();
								memory.clock_signal.pause(false);
								settings.set_sid2(0);
			}
		};
		
		Action previous = new AbstractAction("StepBack", get_icon("StepBack.gif")) 
																				
		{
			public void actionPerformed(ActionEvent e)
			{}
		};
		
		previous.setEnabled(false);
		
		back = new AbstractAction("back", get_icon("Rewind.gif"))
							
			{ public void actionPerformed(ActionEvent e)
				{	update_icons(current_song - 1);
					// Before a tune has started, this only moves the table marker; afterwards it
					// restarts the player on the new song.
					if (started)	memory.clock_signal.execute_now(start_player);
				}			
			};		
				
		play = new AbstractAction("Play", play_icon)
			 { public void actionPerformed(ActionEvent e)
				 {  
					playing = !playing;
					memory.clock_signal.pause(!playing);
					
					if (playing)
					{
						// The first play after loading or Stop refreshes the details and starts
						// the timer, and start_timer in turn launches start_player.
						if (!started)
						{
							int song = current_song; // the song chosen, which update() sets back to the start song
							update();
							update_icons(song);
							start_timer();
						}
					}		
					stop.setEnabled(true);
					putValue(Action.SMALL_ICON, playing ? pause_icon : play_icon);
				} 
			 };
			
		forward = new AbstractAction("forward", get_icon("FastForward.gif"))
						{ public void actionPerformed(ActionEvent e)
							{ update_icons(current_song + 1);
							
								if (started)	memory.clock_signal.execute_now(start_player);
							}			
						};
						
		Action next = new AbstractAction("StepForward", get_icon("StepForward.gif")) 
																		 { public void actionPerformed(ActionEvent e)
																		 {}
																		 };
																		 
		next.setEnabled(false);
		
		stop.setEnabled(false);
		
		Action[] actions = { stop, previous, back, play, forward, next};
		
		for(Action action : actions)
													
		{
			mainMenu.add(new JMenuItem(action));
			toolbar.add (action);
		}
		
		enable = new Support_Cycle()
			{ public void execute()
				{	frame.setVisible(true);
					update()			;
				}
			};
			
		// After a file auto-loads, Stop runs first so started and playing are false; the play call
		// then toggles playing on and takes the full start path.
		sid.auto_load_action = new Support_Cycle()
				{
					public void execute()
					{
						enable.execute();
						stop.actionPerformed(null);
						
						if (sid.songs > 0)
						{
							play.actionPerformed(null);
							
							comment.setText(sid.psid_info.sid_comment);
						}
					}
				};
				
		table.action_on_double_click = new Support_Cycle()
										{ public void execute()
											{
												// The hovered row is turned into a one-based song
												// number. Unlike the play action, playing is set
												// outright, so a double click during playback keeps
												// playing while the timer and player restart.
												update_icons(table.hover + 1);
												
												playing = true;
												start_timer()							;
												play.putValue(Action.SMALL_ICON, pause_icon);
												stop.setEnabled(true)					;
												memory.clock_signal.pause(false)		;
											}
										} ;
																	
		toolbar.setFloatable(false);
		JPanel player_panel = new JPanel(new FlowLayout());
		
		player_panel.add(play_time);
		player_panel.add(toolbar);
		player_panel.add(loop	 );
		
		frame.addWindowListener(new WindowAdapter()
			{ @Override
			  public void windowClosing(WindowEvent evt)
			  {	stop.actionPerformed(null);
			  }
			});
		
		// Row 0 holds the details panel, row 1 the song table, which alone takes the spare space
		// (weights 1.0), and row 2 the transport controls.
		JPanel box = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		box.add(panel, c);
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.gridx = 0;
		c.gridy = 1;
		box.add(new JScrollPane(table), c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0;
		c.weighty = 0;
		c.gridx = 0;
		c.gridy = 2;
		box.add(player_panel, c);
		
		frame.add(box);
		frame.pack();
		update();
		update_icons(current_song);
	}

	/**
	 * Each call drops the previous polling task, schedules a new one after 100 ms and every 100 ms
	 * after that, and queues start_player on the emulated clock.
	 */
	private void start_timer()
	{
		timer.cancel()								;
		timer = new Timer()							;
		TimerTask task = new TimerTask()
 		 { public void run()
 			 {
 		 		boolean song_on = started; // read before the clock, which start_player resets before it sets started
 		 		// Master clock ticks divided by the VIC-II frequency give seconds; a
 		 		// clock_modifier of 1 halves the count.
 		 		time = memory.cpu.clock_signal.master_clock.tick / memory.vicii.model.get_frequency() / (memory.clock_modifier() + 1);
   		 
 		 		// Listed length of the playing song in seconds; 0 means unknown and never triggers
 		 		// advancing.
 		 		int max = sid.psid_info.song_lengths[current_song - 1];
   		 
 		 		// started is cleared before queuing start_player, so later ticks fail this test
 		 		// until start_player sets it again. After the last song, update_icons wraps to
 		 		// song 1.
 		 		if (!loop.isSelected() && max > 0 && time >= max && song_on)
 		 		{
 					update_icons(current_song + 1);
 					started = false;	memory.clock_signal.execute_now(start_player); // once, till the next song starts
 		 		 }
   				play_time.setText(current_song + " / "+ number_of_songs + "  " + timer_output(time, false));
 			 }
 		 }				;
		timer.scheduleAtFixedRate(task, 100, 100)	;
		memory.clock_signal.execute_now(start_player)	;
	}
	
	/**
	 * Used when a tune has no init or play address. It loads the raw tune data and writes the
	 * zero-based song index to address 780.
	 */
	public Support_Cycle auto_load_cycle()
	{
		return(new Support_Cycle()
				{ public void execute()
					{ memory.loadfile(sid.data, true, 0, true);
					  memory.updateRAM(780, current_song - 1)  ;
					}
				});
	}
	
	private final Support_Cycle start_player = new Support_Cycle()
		{
			public void execute()
			{
				if ((sid.initAddress | sid.playAddress) == 0)
				{
					memory.cpu.execute_at_idle(auto_load_cycle());
					timing_method.setText("N/A");
				}
				else
				{
					// Eleven parameter bytes, 0x2040 to 0x204A: song index, init low/high, play
					// low/high, speed bit, 0 or 129 depending on whether a play address exists,
					// video flag, load address low/high.
					int offset = 0x2040	;
					cart[offset++] = current_song - 1					;
					cart[offset++] = sid.initAddress & 255				;
					cart[offset++] = sid.initAddress >> 8				;
					cart[offset++] = sid.playAddress & 255				;
					cart[offset++] = sid.playAddress >> 8				;
					
					// Shift binds tighter than &, so this picks bit (song - 1) of sid.speed, and
					// songs above 32 all use bit 31. Song 3 with speed 0b100 gives 1, shown as
					// CIA1.
					int speed = sid.speed >> (current_song > 32 ? 31 : (current_song - 1)) & 1;
										
					String[] timing_methods = { "VIC-II", "CIA1" }		;
					timing_method.setText(sid.playAddress == 0 ? "N/A" : timing_methods[speed]);
					cart[offset++] = speed;
					cart[offset++] = sid.playAddress == 0 ? 0 : 129		;
					cart[offset++] = (sid.flags >> 2 & 3) == 2 ? 0 : 1	; // 0 for NTSC only, otherwise 1 (PAL)
					// The first two data bytes form a little-endian load address: 0x00 then 0x10
					// give 0x1000.
					int code  = (sid.data[0] | (sid.data[1] << 8))		; // start address of code
					cart[offset++] = code & 0xff						; // low byte
					cart[offset++] = code >> 8							; // high byte
					
					// The cart image is installed and initialised before the hard reset, so the
					// machine restarts with it attached. The tune data is placed only after the
					// reset.
					memory.crt.init(cart)													;
					memory.c64_cartridge.init_cart.execute()								;
					memory.hard_reset()														;
					memory.quick_load(sid.data)												;
				}
				update_icons(current_song)													;
				started = true;
			}
		};
	
	/**
	 * The parameter shadows the field. The old row's marker is cleared first, then a request past
	 * the last song wraps to 1. With 3 songs, asking for 4 selects song 1, which disables back and
	 * enables forward.
	 */
	private void update_icons(int current_song)
	{
		if   (this.current_song > 0)	table.tablemodel.setValueAt(" ",            this.current_song - 1, 0);
		if	 (current_song		> sid.songs)
										current_song = 1;
										this.current_song = current_song;
		if   (this.current_song > 0)	table.tablemodel.setValueAt("\u25B6", this.current_song - 1, 0);
		play.setEnabled			(number_of_songs > 0)		;
		back.setEnabled			(current_song > 1)			;
		forward.setEnabled		(current_song < number_of_songs);
		play_time.setText(current_song + " / "+ number_of_songs + "  "+ timer_output(0, false));
	}
	
	/**
	 * Declared after the constructor, but field initialisers run before the constructor body, so
	 * the constructor can already add it to the panel.
	 */
	final JLabel play_time = resized_label("");

	public void update()
	{
		name.setText	(sid.name)	  	;
		author.setText	(sid.author)	;
		copyright.setText(sid.released) ;
		String[] video_types = { "Unknown", "PAL", "NTSC", "PAL & NTSC" };
		
		// Flags bits 2-3 choose the video label and bits 4-5 the SID model. Flags 0x14 give
		// (0x14>>2)&3 = 1, PAL, and (0x14>>4)&3 = 1, MOS6581, which also configures the engine
		// value 256.
		video_standard.setText(video_types[(sid.flags >> 2) & 3])	;
		String[] sid_models	= { "Unknown","MOS6581","MOS8580","MOS6581 & MOS8580"};
		final   int sid1 	= ((sid.flags >> 4) & 3);
		sid_model.setText(sid_models[sid1]);
		
		settings.configure(new String[] { "-sidenginemodel", 255 + sid1 + "" });
		
		settings.set_sid2(sid.secondSIDAddress);
			
		this.sid2.setText(memory.sid2.get_register_address());
		
		if (memory.sid2.enabled)
		{
			// Bits 6-7 of the flags give the second SID's model, shown only when the second SID is
			// enabled.
			final   int sid2 = ((sid.flags >> 6) & 3);
			sid2_model.setText(sid_models[sid2]);
		}			
		else
			sid2_model.setText("N/A");
		
		// The data begins with its two-byte load address, so the end address is start + length -
		// 3: 0x102 bytes loaded at 0x1000 show $1000-$10FF.
		if (sid.data.length > 2)
		{
			int start = (sid.data[0] | (sid.data[1] << 8));
			image_label.setText("$" + memory.cpu.hex(4, start) +"-$"+ memory.cpu.hex(4, start + sid.data.length - 3));
		}
		else
		{
			image_label.setText(" ");
		}
		init_label	.setText  ("$" + memory.cpu.hex(4, sid.initAddress))	;
		play_label	.setText  ("$" + memory.cpu.hex(4, sid.playAddress))	;
		checksum	.setText  (sid.checksum)	;
				
		// current_song is reset to the file's start song here, which is why the play action saves
		// the chosen song before calling update.
		number_of_songs = sid.songs	 ;this.current_song = sid.startSong;
		
		// Loop can only be toggled when HVSC is installed.
		loop.setEnabled(PSID.HVSC_installed);
		
		Object[][] siddata = new Object[sid.songs][6] ;
		
		for (int tune = 0; tune < siddata.length; tune++)
		{
			siddata[tune][0] = " ";
			siddata[tune][1] = 	sid.psid_info.titles[tune];
			siddata[tune][2] = 	timer_output(sid.psid_info.song_lengths[tune], false);
			siddata[tune][3] = 	sid.psid_info.authors[tune];
			// An empty per-song STIL author falls back to the file's author.
			if (siddata[tune][3].equals("")) siddata[tune][3] = sid.author;
			siddata[tune][4] = "";
			siddata[tune][5] = "";
		}
		
		table.tablemodel.setDataVector(siddata, column_names);		
	}
	
	@Override
	protected ImageIcon get_icon(String filename)
	{
		// Screens narrower than 1920 use the 16-pixel icon set, wider ones the 24-pixel set. A
		// read failure prints the trace and returns an empty icon.
		String url = "assets/images/icons/size" + ((VDU.screen_width < 1920.0) ? "16" : "24" ) + "/media/";
		
		try (InputStream stream = getClass().getClassLoader().getResourceAsStream(url + filename))
		{
			return(new ImageIcon(ImageIO.read(stream)));
		}
		catch (IOException e1)
		{
			e1.printStackTrace();
			return(new ImageIcon());
		}
	}	
}
