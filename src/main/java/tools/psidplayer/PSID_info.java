/*
 * Holds per-file tune metadata (song count, checksum, STIL text) and turns it into per-song
 * titles, authors, lengths in seconds and a file-wide comment. init must run first, because it
 * stores the length strings and fixes number_of_songs, which sizes every array built later.
 * process_stil builds those arrays on its first call only. It fills defaults, parses the lengths,
 * then walks the STIL lines, using current_song to track which tune each NAME or AUTHOR line
 * belongs to.
 */
package tools.psidplayer;

public class PSID_info
{
	public  int    		number_of_songs;
	/**
	 * Set once process_stil has run, so later calls keep the arrays and comment built the first
	 * time.
	 */
	private boolean 	processed	= false;
	public	String		md5;
	private String[]	song_length_texts;
		
	public 	String   	filename;
	public 	String 		stil		= "";
	public 	String[]	titles;
	public 	String[]	authors;
	public 	int[]		song_lengths;
	public 	String 		sid_comment	= "";
			
	/**
	 * One-based tune that following STIL lines describe; 0 means lines before any tune marker,
	 * which hold the file-wide comment.
	 */
	private int 		current_song	= 0;
	
	public void process_stil()
	{		
		if (!processed)
		{
			String[] lines;
			titles			= new String[number_of_songs];
			authors			= new String[number_of_songs];
			song_lengths	= new int   [number_of_songs];
			
			for (int t = 0; t < number_of_songs; t++)
			{
				titles			[t] = "Tune "+ (t + 1);
				authors			[t] = "";
				
				if (song_length_texts == null)
				{
					song_lengths[t] = 0;
				}
				else
				{
					String[] time = song_length_texts[t].split(":");
					
					try
					{
						int minutes = Integer.parseInt(time[0]);
						// Only the first two characters after the colon are read, so "3:25(G)"
						// gives 3*60 + 25 = 205 seconds; if parsing fails the slot stays 0.
						int seconds = Integer.parseInt(time[1].substring(0, 2));
						
						song_lengths[t] = (minutes * 60) + seconds;
					}
					catch (NumberFormatException nfe)
					{
						System.out.println("NumberFormatException: " + nfe.getMessage());
					}
				}
			}
			
			lines = stil.split("\n");
			
			if (!stil.equals(""))
			{
				// 1 while COMMENT continuation lines should be appended to sid_comment, 0
				// otherwise; every other recognised keyword resets it.
				int mode = 0;
				
				for (String line : lines)
				{
					if (line.charAt(0) == '(' && line.charAt(1) == '#' && line.charAt(line.length() - 2) == ')') // check for this line: #0: (#1): --> Set the song number.
					{
						mode = 0;
						
						try
						{
							current_song = Integer.parseInt(line.substring(2, line.length() - 2));
							
							// A tune number beyond the song count is redirected to tune 1, so its
							// NAME and AUTHOR land in slot 0 instead of past the arrays.
							if (current_song > number_of_songs)	current_song = 1;
						}
						catch (NumberFormatException nfe)
						{
							System.out.println("NumberFormatException: " + nfe.getMessage());
						}
					}
					else if (line.length() > 9)
					{
						// The keyword is the first eight characters, and the value starts after
						// the character at index 8, so "   NAME: Foo" gives the value "Foo".
						String command	= line.substring(0, 8);
						String value 	= line.substring(9);
						
						if (command.equals("   NAME:"))
						{
							mode = 0;
							if (current_song > 0)
							{
								 titles[current_song - 1] = value;
							}
						}
						else if (command.equals(" AUTHOR:"))
						{
							mode = 0;
							if (current_song > 0)
							{
								 authors[current_song - 1] = value;
							}
						}
						else if (command.equals("COMMENT:"))
						{
							// Only comments seen before any tune marker go into the file-wide
							// comment; per-tune comments are skipped.
							if (current_song != 0) continue;
	
							mode = 1;
							sid_comment = value + ' ';
						}
						else if (command.equals("        "))
						{
							switch (mode)
							{
								case 1:
									sid_comment += value + ' ';
									break;
							}
						}
						else
							mode = 0;
					}
				}
			}
			processed = true;
		}
	}
	
	/**
	 * Must run before process_stil: the array length becomes the song count, and each entry is
	 * read later as "minutes:seconds".
	 */
	public void init(String[] song_lengths)
	{
		song_length_texts	= song_lengths;
		number_of_songs	= song_lengths.length;		
	}	
}
