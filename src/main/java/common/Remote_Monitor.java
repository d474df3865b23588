/*
 * Runs a small line-based TCP command server controlled by Swing actions. start reads the port
 * from the text field and checks that it is free. It then spawns a thread that accepts one client
 * at a time, prompts with READY., and passes each received line, split on spaces, to
 * listener_action. stop closes the streams and the server socket and re-enables start. The enabled
 * state of start_remote doubles as the loop's running flag, shared between the Swing thread and
 * the server thread.
 */
package common;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JTextField;

/*---------------------------------------------------------------------------*/
/* creates a socket. Monitor commands received over this socket call a custom */
/* function passing the list of arguments */
/*---------------------------------------------------------------------------*/
public class Remote_Monitor {
  public final JTextField status;
  public final JCheckBox keep_alive=new JCheckBox("Keep Alive");
  public final JTextField port;
  private int port_number;
  public final Action start_remote, stop_remote;
  /*-------------------------------------------------------------------------*/
  /* This function is executed when a command is received over the socket.  */
  /* The list of arguments follows the command. It is up to the function to */
  /* decide what to do with the arguments. */
  /*-------------------------------------------------------------------------*/
  public Support_Cycle listener_action = new Support_Cycle();

  public Remote_Monitor(int port_number) {
    this.port_number=port_number;
    // The field starts with the constructor's port; start parses it again on every call.
    this.port       = new JTextField(""+port_number,5);
    this.status     = new JTextField("",20);
    this.status.setEditable(false);

    start_remote = new AbstractAction("start") {
      @Override
      public void actionPerformed(ActionEvent e) {start();
      }
    };

    stop_remote = new AbstractAction("stop") {
      @Override
      public void actionPerformed(ActionEvent e) {stop();
      }
    };
    // Exactly one of start and stop is enabled at a time, beginning with start.
    stop_remote.setEnabled(false);

    keep_alive.addItemListener(new ItemListener() {
      @Override
      public void itemStateChanged(ItemEvent e) {
        // Unticking closes the current client's streams, which can end the session in progress.
        if (!keep_alive.isSelected()) {
          try {
            if(out!=null) out.close();
            if(in!=null)  in.close();
          } catch(IOException e1) {e1.printStackTrace();}
        }
      }
    });
  }

  private BufferedReader in;
  private PrintWriter     out;
  private ServerSocket    listener;

  /*--------------------------------------------------------------------------*/
  /*--------------------------------------------------------------------------*/
  private void start() {
    try
    {
      port_number = Integer.parseInt(port.getText());
      if (available(port_number)) {
        Runnable telnet = new Runnable() {
          @Override
          public void run() {
            try {
              // Requests a backlog of 1; the loop below serves clients one after another, never in
              // parallel.
              listener = new ServerSocket(port_number,1);
              port.setEnabled(false);
              start_remote.setEnabled(false);
              stop_remote.setEnabled(true);

              // Loops while start is disabled, that is until stop re-enables it; stop also closes
              // the listener, so a blocked accept throws and the outer catch ends the thread.
              while(!start_remote.isEnabled()) {
                Socket client = listener.accept();
                try {
                  in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                  out = new PrintWriter(client.getOutputStream(), true);
                  String line;
                  while (true) {
                    out.println("READY.");
                    line = in.readLine();
                    if (line == null) break;
                    if (line.equals("quit")) break;
                    // Example: the line "mem 1000 2000" reaches listener_action as the array
                    // {"mem", "1000", "2000"}.
                    listener_action.execute(line.split(" "));
                    // A non-short-circuit & of both conditions. Without Keep Alive, each
                    // connection handles one command and is then closed; with it, the session
                    // lasts until quit, end of stream or stop.
                    if (!(keep_alive.isSelected()&!start_remote.isEnabled())) break;
                  }
                } catch(IOException e) {
                } finally {
                  try {client.close();}
                  catch(IOException e) {}
                }
              }} catch(IOException e) {}
          }
        };
        new Thread(telnet).start();
        status.setText("listening on port "+port_number);
      } else status.setText("port "+port_number+" not available");} catch (NumberFormatException ex) {
      // Non-numeric text leaves the server stopped and only reports the error.
      status.setText("Invalid port number");
    }
  }

  /*--------------------------------------------------------------------------*/
  /*--------------------------------------------------------------------------*/
  private void stop()
  {
    port.setEnabled(true);
    try
    {
      if(out!=null) out.close();
      if(in!=null)  in.close();
      listener.close();
    } catch(IOException e) {e.printStackTrace();}
    status.setText("listening on port "+port_number+" terminated");
    start_remote.setEnabled(true);
    stop_remote.setEnabled(false);
  }

  /*----------------------------------------------*/
  /* determines if the TCP port is available      */
  /*----------------------------------------------*/
  private static boolean available(int port) {
    ServerSocket ss = null;
    DatagramSocket ds = null;
    try {
      ss = new ServerSocket(port);
      ss.setReuseAddress(true);
      ds = new DatagramSocket(port);
      ds.setReuseAddress(true);
      return true;
    } catch (IOException e) {
    } finally {
      if (ds != null) ds.close();
      if (ss != null) {
        try {ss.close();}
        catch (IOException e) {/* should never happen */} 
      }}
    return false;
  }
}
