/*
 * Converts between G64 image bytes and the raw track surfaces of the emulated disk. read parses
 * the header, a table of track offsets and a table of speed zones, clears the DOS image, then
 * copies each track's length-prefixed bytes into disk.surface and fires the load action. The get_
 * calls consume the buffer in order from the position set by reset or set_pointer, so their
 * sequence matters. write lays out the header, both tables and the track data for even-indexed
 * surfaces only, writes the file and fires the save action.
 */
package device.floppy_disk;

import device.drive.disk.File_format;

import output.VDU;

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
//--- G64 disk files -----------------------------------------------------------------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
public class G64 extends File_format
{
   private final String signature = "GCR-1541";
   /**
    * Written into the header as two bytes, low byte first.
    */
   private final int track_size=7928;     // Max track size written in the header

   private final DS_DD_5_25 disk;
   private final DOS dos;

   public G64 (DS_DD_5_25 disk, DOS dos)
   {
      super ("g64");
      this.disk = disk;
      this.dos = dos;
   }

   @Override
   public void read (int[] buffer)
   {
      this.buffer = buffer;
      reset();

      // Read header
      header = get_String(8);
      version = get_byte();
      int number_of_tracks = get_byte();
      int size_track = get_word();
      System.out.println (header+","+version+","+number_of_tracks+","+size_track);
      // Each track needs 8 table bytes after the 12-byte header, so a 600-byte buffer allows at
      // most (600-12)/8 = 73 tracks.
      number_of_tracks = Math.max(0, Math.min(number_of_tracks, (buffer.length-12)/8));

      System.out.println ("Offsets");
      int[] offsets = new int[number_of_tracks];
      for (int i=0; i<number_of_tracks; i++)
         offsets[i] = get_dword();

      int[] speed_zones = new int[number_of_tracks];
      for (int i=0; i<number_of_tracks; i++)
         speed_zones[i] = get_dword();

      dos.clear_disk_image();

      // Copy read tracks into disk
      int tracks = Math.min(number_of_tracks, disk.surface.length);
      for (int i=0; i<tracks; i++)
      {
         // An offset of zero means the track is absent, and the upper bound leaves room for the
         // 2-byte length word.
         if (offsets[i]>0 && offsets[i]<=buffer.length-2)
         {
            set_pointer (offsets[i]);
            int end_of_track = get_word();
            if (end_of_track>=8100)
            {
System.out.println(end_of_track);
               end_of_track = 8100;
            }
            // The length is also capped by the surface's capacity and by the bytes left after the
            // length word.
            end_of_track = Math.min(end_of_track, disk.surface[i].raw_data.length);
            end_of_track = Math.min(end_of_track, buffer.length-offsets[i]-2);

            if (end_of_track!=0)
            {
               disk.surface[i].end_of_track = end_of_track;
               disk.surface[i].changed = true;
               // Maps the speed zone to cycles per bit: zone 3 gives 26 and zone 0 gives 32.
               disk.surface[i].default_cycles_per_bit = 32-(speed_zones[i]<<1);
               for (int b=0; b<end_of_track; b++) disk.surface[i].raw_data[b] = get_byte();
            }
         }
      }
      disk.changed = true;
      disk.action_on_load.execute();
   }


   @Override
   public void write (String filename)
   {
      // Create file
      String[] temp = filename.split("\\.(?=[^\\.]+$)");
      // 12 header bytes plus 84 offset and 84 speed entries of 4 bytes each make 684, followed by
      // each even surface's data plus its 2-byte length.
      int size = 12+8*84;
      for (int i=0; i<disk.surfaces[0].length; i+=2)
         size += disk.surfaces[0][i].end_of_track+2;
      byte[] data = new byte[size];

      // Generate header
      int pos=0;
      for (int i=0; i<signature.length(); i++)
         data[pos++] = (byte) signature.charAt(i);
      data[pos++] = 0;
      // Counts half tracks, so a last_valid_track of 34 is written as 70.
      data[pos++] = (byte)((disk.last_valid_track+1)<<1);
      data[pos++] = (byte)(track_size&0xFF);
      data[pos++] = (byte)(track_size>>8);

      // Generate track offsets and track data
      int offset = 12+8*84;
      for (int i=0; i<(disk.last_valid_track+1)<<1; i+=2)
      {
         int o = offset;
         data[pos++] = (byte)(o&0xFF); o>>=8;
         data[pos++] = (byte)(o&0xFF); o>>=8;
         data[pos++] = (byte)(o&0xFF); o>>=8;
         data[pos++] = (byte)(o&0xFF);

         size = disk.surfaces[0][i].end_of_track;
         data[offset++] = (byte)(size&0xFF);
         data[offset++] = (byte)(size>>8);
         for (int d=0; d<size; d++)
            data[offset++] = (byte) disk.surfaces[0][i].raw_data[d];

         // The half-track entry that follows each whole track gets offset zero.
         data[pos++] = 0;
         data[pos++] = 0;
         data[pos++] = 0;
         data[pos++] = 0;
      }

      // Generate Speed data
      for (int i=0; i<(disk.last_valid_track+1)<<1; i+=2)
      {
         // Inverts read's mapping: a value of 26 cycles per bit gives zone (32-26)>>1 = 3.
         int d = (32-dos.get_default_zone_size(i>>1)[1])>>1;
         data[pos++] = (byte)(d&0xFF); d>>=8;
         data[pos++] = (byte)(d&0xFF); d>>=8;
         data[pos++] = (byte)(d&0xFF); d>>=8;
         data[pos++] = (byte)(d&0xFF);

         data[pos++] = 0;
         data[pos++] = 0;
         data[pos++] = 0;
         data[pos++] = 0;
      }

      VDU.writefile(temp[0]+".g64",data);
      disk.changed = false;
      disk.action_on_save.execute();
   }
}
