/*
 * Builds an MFM track image from sectors of 128<<sector_size bytes and computes the 16-bit CRC
 * that ends each ID and data field. A static block fills crc1021 with one table entry per possible
 * high byte for the polynomial 0x1021, and fdd_crc applies one table step per byte. sectors_mfm
 * writes a track preamble, then for each sector an ID field, a gap, a data field and a gap taken
 * from gap_3, updating the CRC as each byte is written.
 */
package device.floppy_disk;

public class MFM
{
   /**
    * crc1021[i] is the CRC of i placed in the high byte, worked out bit by bit in the static
    * block.
    */
   private static int[] crc1021 = new int [256];
   /**
    * Gap length after each data field, indexed by sector_size, so sector_size must be 0 to 3.
    */
   private static final int[] gap_3 = {7,12,23,44};

   static
   {
      for (int i=0; i<256; i++)
      {
         int w = i<<8;
         for (int j=0; j<8; j++)
            if ((w&0x08000)==0x08000)
            {
               w <<= 1;
               w ^= 0x1021;
            }
            else
               w <<= 1;
         crc1021[i] = w&0xFFFF;
      }
   }


   public static void sectors_mfm (int track_number, int side, int sector_size, int gap_marks2, Disk_Track track, int[][] sectors)
   {
      int crc=0;
      track.reset_to_zero();

      // Pre-fills the whole buffer with 0x4E, so any space left after the last sector reads as
      // gap.
      for (int i=0; i<track.raw_data.length; i++)
         track.raw_data[i] = 0x4E;

      for (int i=0; i<80; i++)
         track.write_and_rotate(0x4E);

      for (int i=0; i<12; i++)
         track.write_and_rotate(00);

      for (int i=0; i<3; i++)
         track.write_and_rotate(0x01A1&0x01FF);
      track.write_and_rotate(0xFC);

      for (int i=0; i<50; i++)
         track.write_and_rotate(0x4E);

      for (int sector = 0; sector < sectors.length; sector++)
      {
         int[] block = sectors[sector];

         // Writing ID
         for (int i=0; i<12; i++)
            track.write_and_rotate(0);
         for (int i=0; i<3; i++)
            track.write_and_rotate(0x01A1&0x01FF);
         track.write_and_rotate(0x00FE);

         // CRC start value already includes the A1 A1 A1 FE marks
         track.write_and_rotate(track_number);
         crc = fdd_crc(0xB230, (byte) track_number);

         track.write_and_rotate(side);
         crc = fdd_crc(crc, (byte) side);

         // Sector numbers on the track start at 1.
         track.write_and_rotate(sector+1);
         crc = fdd_crc(crc, (byte) (sector+1));

         track.write_and_rotate(sector_size);
         crc = fdd_crc(crc, (byte) sector_size);

         track.write_and_rotate(crc >> 8);
         track.write_and_rotate(crc & 0xff);

         for (int i=0; i<gap_marks2; i++)
            track.write_and_rotate(0x4E);

         // Writing the data field
         // Generate CRC (start value includes the A1 A1 A1 FB marks) and write bytes
         crc = 0xE295;

         // Walks the sector in 128-byte chunks. For sector_size 2 that gives j = 0, 128, 256, 384,
         // or 512 bytes, and the sync and 0xFB mark are written only before the first chunk.
         for (int j=0; j<(128<<sector_size);j+=128)
         {
            if (j==0)
            {
               for (int i=0; i<12; i++)
                  track.write_and_rotate(0);
               for (int i=0; i<3; i++)
                  track.write_and_rotate(0x01A1&0x01FF);
               track.write_and_rotate(0xFB);
            }

            for (int i = j; i < j+128; i++)
            {
               track.write_and_rotate(block[i]);
               crc = fdd_crc(crc, (byte) block[i]);
            }
         }
         track.write_and_rotate(crc >> 8);
         track.write_and_rotate(crc & 0xff);

         for (int i=0; i<gap_3[sector_size]; i++)
            track.write_and_rotate(0x4E);
      }
   }


   // Updates the CRC given CRC and Data
   public static int fdd_crc(int crc, byte b)
   {
      // The high CRC byte XORed with the data byte picks the table entry, which is XORed with the
      // CRC shifted left by 8 and cut to 16 bits. The & 0xff also removes the sign extension of
      // bytes above 127.
      return (crc1021[((crc >> 8) ^ b) & 0xff] ^ (crc << 8)) & 0xffff;
   }
}
