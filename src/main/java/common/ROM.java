/*
 * Static helpers that load a whole stream or file into memory, either as raw bytes or as int
 * arrays holding each byte as a value from 0 to 255.
 */
package common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ROM {

  /*----------------------------------------------------------------------------*/
  /* reads the whole inputStream into an array of unsigned byte values */
  /*----------------------------------------------------------------------------*/
  public static int[] getROM(InputStream ROM) {
    // Reads in 8 KB chunks until read returns -1, then closes the stream; an IOException is
    // printed, and any bytes read before it are still returned.
    byte[] data = new byte[8192];
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    int bytesread;
    try {
      while ((bytesread=ROM.read(data)) != -1) buffer.write(data, 0, bytesread);
      ROM.close();}
    catch (IOException e) {e.printStackTrace();}
    data = buffer.toByteArray();
    int[] address = new int[data.length];
    // The &0xff mask turns signed bytes into unsigned values, e.g. byte -1 becomes 255.
    for (int count=0; count<data.length; count++) address[count] = data[count]&0xff;
    return address;  
  }

/**
 * Uses the same read loop as getROM but returns the bytes unconverted.
 */
public static byte[] get_bytes(InputStream ROM) {
  byte[] data = new byte[8192];
  ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  int bytesread;
  try {
    while ((bytesread=ROM.read(data)) != -1) buffer.write(data, 0, bytesread);
    ROM.close();}
  catch (IOException e) {e.printStackTrace();}
  return  buffer.toByteArray();  
}

  /*----------------------------------------------------------------------------*/
  /* reads in a file into an integer array */
  /*----------------------------------------------------------------------------*/
  public static int[] read(String prg) {
    byte[] data = read_bytes(prg);
    int [] ram = new int [data.length];
    for (int loop=0 ; loop<ram.length; loop++) ram[loop]=data[loop]&0xff;
    return ram;
  }

  public static byte[] read_bytes(String prg) {return read_file_bytes(new File(prg));}

  public static byte[] read_file_bytes(File input) {
    // The array is sized from File.length before the file is opened; a missing file has length 0,
    // so the result is an empty array and a message is printed.
    byte[] data = new byte[(int) input.length()];
        try {
            FileInputStream in = new FileInputStream(input);
            in.read(data);
            in.close();
        } catch(IOException e) {System.out.println("File not found :"+input);}
    return data;
  }
}
