/*
 * Converts between a track's raw GCR byte stream and an array of 256-byte sectors. sectors_gcr
 * clears the track. For each sector it writes sync bytes, an eight-byte header and a 260-byte data
 * block, packing each four bytes into five through gcr_conv4 and encode, and then fills the rest
 * of the track with 85. gcr_sectors reads the raw bytes bit by bit and finds the header and data
 * marks that follow a sync run. It decodes ten-bit groups through get_nibble and passes each full
 * data block to check_and_store_sector, which copies it into the sector named by the last header
 * read.
 */
package device.floppy_disk;

//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
//--- GCR encoding --------------------------------------------------------------------------------------------------------------------------------------------
//-----------------------------------------------------------------------------------------------------------------------------------------------------------------
public class GCR
{
   /**
    * Maps each 4-bit nibble to a 5-bit code; encode joins two of these codes into one 10-bit
    * value.
    */
   private static final int[] gcr_table =
   {
      10, 11, 18, 19, 14, 15, 22, 23,
       9, 25, 26, 27, 13, 29, 30, 21
   };

   /**
    * Reverse lookup indexed by a 5-bit code; 255 marks codes that gcr_table never produces.
    */
   private static final int[] byte_table =
   {
      255, 255, 255, 255, 255, 255, 255, 255,
      255, 8,0,1, 255, 12,4,5, 255,
      255, 2,3, 255, 15,6,7, 255,
      9,10,11, 255, 13,14, 255
   };


   /**
    * Codify the sectors into GCR encoding, applying the given error code of each sector.
    */
   public static void sectors_gcr (int track_number, int id1, int id2, int sync_marks, int gap_marks1,int gap_marks2, Disk_Track track, int[][] sectors, int[] error_bytes)
   {
      int[] buf = new int[4];
      track.reset_to_zero();

      for (int sector = 0; sector < sectors.length; sector++)
      {
         // Error code of this sector
         int error_code = error_bytes[sector];
         int[] block = sectors[sector];

         // XOR of all 256 data bytes; it is written after the block and recomputed by
         // check_and_store_sector.
         int checksum = 0;
         for (int d: block) checksum^=d;

         // 0. Write Sync
         int sync_mark = (error_code == 3) ? 0 : 255;
         for (int loop = 0; loop < sync_marks; loop++)
            track.write_and_rotate(sync_mark);

         // 1. Write Header
         buf[0] = (error_code == 2) ? 0 : 8;
         // The header checksum is the XOR of the sector, track and both IDs, the same sum
         // check_and_store_sector rebuilds from header_bytes[1..4]. Error code 9 lowers it by one,
         // masked so that 0 becomes 255.
         buf[1] = sector ^ track_number ^ id2 ^ id1;
         if (error_code == 9)
         {
            buf[1]--;
            buf[1] &= 0xff;
         }
         buf[2] = sector;
         buf[3] = track_number;
         gcr_conv4(buf,track);

         // 2. Write Disk Label
         buf[0] = (error_code == 11) ? ((id2 - 1) & 0xff) : id2;
         // Error code 11 lowers both IDs by one, so the label no longer matches the header
         // checksum.
         buf[1] = (error_code == 11) ? ((id1 - 1) & 0xff) : id1;
         // The two 15s fill out the second four-byte group of the header.
         buf[2] = 15;
         buf[3] = 15;
         gcr_conv4 (buf, track);

         // 3. Write Gap Marks 1
         for (int loop = 0; loop < gap_marks1; loop++)
            track.write_and_rotate(85);

         // 4. Write Sync
         for (int loop = 0; loop < sync_marks; loop++)
            track.write_and_rotate(sync_mark);

         // 5. Write Data
         // 5.1 Write Data ID
         buf[0] = (error_code == 4) ? 0 : 7;

         // 5.2 Write the 256 bytes + XOR
         buf[1] = block[0];
         buf[2] = block[1];
         buf[3] = block[2];
         gcr_conv4 (buf, track);
         // The mark and block[0..2] fill the first group. Then i = 3, 7, ..., 251 covers bytes 3
         // to 254 in 63 groups, and block[255] goes out with the checksum and two zeros, 260 bytes
         // in all.
         for (int i = 3; i < 255; i = i + 4)
         {
            System.arraycopy(block,i,buf,0,4);
            gcr_conv4(buf, track);
         }

         buf[0] = block[255];
         buf[1] = (error_code == 5) ? ((checksum-1) & 0xFF): checksum;
         buf[2] = 0;
         buf[3] = 0;
         gcr_conv4(buf, track);

         // 6. Write Gap Marks 2
         for (int loop = 0; loop < gap_marks2; loop++)
            track.write_and_rotate(85);
      }

      // Complete track with GAPs
      while (!track.overflow)
         track.write_and_rotate(85);
   }


   /**
    * Encodes four bytes into five GCR bytes and writes them to the track
    * @param from
    * @param track
    */
   private static void gcr_conv4 (int[] from, Disk_Track track)
   {
      // Four 10-bit codes make 40 bits, which are written as five bytes. Each write joins the bits
      // left over from the previous code with the top bits of the next one.
      int g = encode (from[0]);
      track.write_and_rotate (g>>2);
      // Holds the low 2 bits of the first code in bits 7-6 of the next output byte; the later
      // steps carry 4 bits and then 6.
      int buf = (g<<6)&0xC0;

      g = encode (from[1]);
      track.write_and_rotate (buf | (g>>4)&0x3F);
      buf = (g<<4)&0xF0;

      g = encode (from[2]);
      track.write_and_rotate (buf | (g>>6)&0x0F);
      buf = (g<<2)&0xFC;

      g = encode (from[3]);
      track.write_and_rotate (buf | (g>>8)&0x03);
      track.write_and_rotate (g&0xFF);
   }


   private static int encode (int from)
   {
      // The high nibble's code goes in bits 9-5 and the low nibble's in bits 4-0. For 8,
      // gcr_table[0]=10 and gcr_table[8]=9 give 10<<5|9 = 0x149.
      return gcr_table[from>>4]<<5 | gcr_table[from&0x0F];
   }


   public static void gcr_sectors (Disk_Track track, int[][] sectors)
   {
      int bytes_read=0;
      int bits=0;
      int pointer=0;
      int data = 0;

      // The seven bytes after the header mark are the checksum, sector, track, id2, id1 and 15,
      // 15, so header_bytes[1] is the sector number.
      int[] header_bytes = new int[7];
      int[] buffer = header_bytes;
      // Holds 256 data bytes, the checksum and the two zero padding bytes.
      int[] data_buffer = new int[259];
      boolean find_sync = true;

      // Makes two passes over the track, with pointer wrapping at end_of_track, so a sector that
      // crosses the end of the raw data is still read whole.
      for (int i=0; i<track.end_of_track<<1; i++)
      {
         int d = track.raw_data[pointer];
         for (int b=0; b<8; b++)
         {
            data <<= 1;
            if ((d&0x80)==0x80) data |= 1;

            if (find_sync)    // SYNC
            {
               // Keeps 20 bits: ten 1 bits of sync followed by one 10-bit mark code.
               data &= 0x000FFFFF;     //20 bits

               // This is 0xFFC00 | encode(8), the header mark written by sectors_gcr; the mark is
               // matched here and not stored.
               if (data == 0x000FFD49) //ID
               {
                  find_sync=false;
                  bytes_read=0;
                  bits=0;
                  buffer = header_bytes;
               }

               else if (data == 0x000FFD57)
               {
                  // 0xFFD57 is sync plus encode(7) = 0x157, the data mark. The block is read only
                  // when the last header's sector number is below sectors.length, which keeps
                  // sectors[header_bytes[1]] in range.
                  if (header_bytes[1]<sectors.length)
                  {
                     find_sync=false;
                     bytes_read=0;
                     bits=0;
                     buffer = data_buffer;
                  }
               }
             }

            else  // DATA
            {
               data &= 0x000003FF;     //10 bits

               // Ten 1 bits in a row mean a new sync run, so the current block is abandoned and
               // the search restarts.
               if (data == 0x000003FF)
               {
                  find_sync = true;     // Sync signal found, data flow is stopped and anew sync search is started
               }
               else
               {
                  bits++;

                  if (bits == 10)
                  {
                     bits = 0;

                     buffer[bytes_read++] = (get_nibble(data>>5)<<4) | get_nibble(data&0x1F);

                     if (bytes_read >= buffer.length)
                     {
                        find_sync = true;
                        // Only a full data block is stored; a finished header waits for the next
                        // data mark.
                        if (buffer.length != header_bytes.length)
                           check_and_store_sector(header_bytes, buffer, sectors[header_bytes[1]]);
                     }
                  }
               }
             }
            d <<= 1;
         }
         pointer++;
         if (pointer>=track.end_of_track) pointer = 0;
      }
      track.changed = false;
   }


   /**
    * Prints a report when either recomputed XOR differs from the stored one, but copies the 256
    * bytes into sector in both cases.
    */
   private static void check_and_store_sector (int[] header_bytes, int[] sector_bytes, int[] sector)
   {
      // Calculate checksums
      int header_checksum = header_bytes[1]^header_bytes[2]^header_bytes[3]^header_bytes[4];
      int checksum = sector_bytes[0];
      for (int i=1; i<256; i++)
         checksum = checksum^sector_bytes[i];

      if (header_checksum!=header_bytes[0] | checksum!=sector_bytes[256])
      {
         System.out.println ("------------------------------------");
         System.out.println ("CHECKSUM ERROR");
         for (int d: header_bytes)
            System.out.print(d+" ");
         System.out.println ("Checksum="+header_checksum);
         System.out.println ("Data checksum="+checksum+","+sector_bytes[256]+"  "+sector_bytes[257]+","+sector_bytes[258]);
      }

      // Backup Data
      System.arraycopy(sector_bytes,0,sector,0,256);
   }


   private static int get_nibble (int gcr)
   {
      int t = byte_table[gcr];
      // An invalid code decodes to 0, so a damaged group gives a wrong byte instead of an
      // exception.
      return (t==255) ? 0 : t;
   }
}
