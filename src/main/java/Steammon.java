/*
 * Builds the Swing window: a game view on top, a message log below it, and a bottom row with
 * hostname and port fields and one button. That button toggles between connecting and
 * disconnecting. Connecting creates a GameConnection and starts a background thread that runs its
 * read loop. Disconnecting closes the connection and joins that thread. The click handler and the
 * reader thread share the static fields, and the disconnecting flag tells the reader thread
 * whether the user asked for the end. main picks the constants file, then builds the window on the
 * Swing event thread.
 */
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class Steammon {

  private static JTextField hostnameField;
  private static JTextField portField;
  private static GameView gameView;
  private static MessageView messageView;
  private static GameConnection gameConnection;
  private static JFrame frame;
  /**
   * Set true before close so that the GameException raised in the reader thread is not shown to
   * the user as an error.
   */
  private static boolean disconnecting;
  private static Thread connectionThread = null;
  /**
   * Assigned in main before the GUI is built.
   */
  public static File CONSTANTS_FILE;

  public static void addComponentsToPane(final Container pane) throws IOException
  {
    pane.setLayout(new GridBagLayout());
    final GridBagConstraints c = new GridBagConstraints();
    gameView = new GameView();
    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.PAGE_END;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1.0;
    // With 0.3 for the log, extra vertical space is split 70/30 between the view and the log.
    c.weighty = 0.7;
    // Spans the view over every column the bottom row uses (0 to 4).
    c.gridwidth = 100;
    pane.add(gameView, c);

    messageView = MessageView.buildMessageView("");

    c.fill = GridBagConstraints.BOTH;
    c.anchor = GridBagConstraints.PAGE_END;
    c.gridx = 0;
    c.weightx = 1.0;
    c.weighty = 0.3;
    // Puts the log below the view and above the control row at gridy 5.
    c.gridy =4;
    c.gridwidth = 100;
    messageView.addSystemMessage("> Welcome to PokeJouki! Please connect to a game server.");
    pane.add(messageView, c);

    hostnameField = new JTextField("localhost", 15);
    JLabel hostNameLabel = new JLabel("Hostname:");
    hostNameLabel.setLabelFor(hostnameField);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    // The constraints object is reused, so the weights must be reset to zero here or the labels
    // and fields would stretch.
    c.weightx = 0;
    c.weighty = 0;
    c.gridx = 0;
    c.gridy = 5;
    c.gridwidth = 1;
    pane.add(hostNameLabel, c);
    c.gridx = 1;
    pane.add(hostnameField, c);

    portField = new JTextField("10501", 5);
    JLabel portLabel = new JLabel("Port:");
    portLabel.setLabelFor(portField);
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    c.gridx = 2;
    c.gridy = 5;
    c.gridwidth = 1;
    pane.add(portLabel, c);
    c.gridx = 3;
    pane.add(portField, c);

    final JButton button = new JButton("Connect");
    button.addActionListener(new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e)
        {
          // Disabled while work is in progress so a second click cannot start another connect or
          // disconnect.
          button.setEnabled(false);
          try
          {
            if(gameConnection != null)
            {
              // disconnect
              button.setText("Disconnecting...");
              disconnecting = true;
              gameConnection.close();
              // Waits for the reader thread to finish before the state is cleared and the fields
              // are re-enabled.
              connectionThread.join();
              button.setText("Connect");
              button.setEnabled(true);
              portField.setEnabled(true);
              hostnameField.setEnabled(true);
              gameConnection = null;
              disconnecting = false;
              return;
            }
            button.setText("Connecting...");
            // A port such as "abc" makes Integer.parseInt throw NumberFormatException, a subclass
            // of IllegalArgumentException, so it is shown in the error dialog below.
            gameConnection = new GameConnection(hostnameField.getText(),Integer.parseInt(portField.getText()), gameView, messageView, frame);
            hostnameField.setEnabled(false);
            portField.setEnabled(false);
            button.setText("Disconnect");
          }
          catch (GameException | IllegalArgumentException ex)
          {
            JOptionPane.showMessageDialog(frame,
                    "Error connecting: " + ex.getMessage(),
                    "Error connecting",
                    JOptionPane.ERROR_MESSAGE);
            // The fields never need re-enabling here, because they are disabled only after the
            // constructor returns.
            button.setText("Connect");
          }
          catch (InterruptedException ex)
          {
          }
          button.setEnabled(true);
          // The views are reset and the reader thread is started only when a connection was made;
          // a failed connect leaves gameConnection null.
          if(gameConnection != null)
          {
            gameView.resetState();
            messageView.reset();
            messageView.addSystemMessage("> Connected to game server. Waiting for next game to start.");
            connectionThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                  try
                  {
                    gameConnection.read();
                  }
                  catch (GameException ex)
                  {
                    System.out.println(ex);
                    // During a user-requested disconnect, the click handler clears gameConnection
                    // itself after the join.
                    if(!disconnecting)
                    {
                      // Cleared here, as the user did not ask for this end, so the next click
                      // connects.
                      gameConnection.close();
                      gameConnection = null;
                      JOptionPane.showMessageDialog(frame,
                              "Error: " + ex.getMessage(),
                              "Steammon Error",
                              JOptionPane.ERROR_MESSAGE);
                    }
                    // Runs for both user-requested and unexpected ends, so the controls are ready
                    // for a new connection.
                    button.setText("Connect");
                    button.setEnabled(true);
                    hostnameField.setEnabled(true);
                    portField.setEnabled(true);
                  }
                }
              });
            connectionThread.start();
          }
        }

      });
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 0.5;
    c.gridx = 4;
    c.gridy = 5;
    c.gridwidth = 1;
    pane.add(button, c);
  }

  private static void createAndShowGUI() throws IOException
  {
    frame = new JFrame("Steammon");
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    addComponentsToPane(frame.getContentPane());
    frame.pack();
    // Stops the window from being shrunk below its packed layout size.
    frame.setMinimumSize(frame.getPreferredSize());
    frame.setVisible(true);
  }

  public static void main(String args[])
  {
    if(args.length > 0)
    {
      CONSTANTS_FILE = new File(args[0]);
    }
    else
    {
      // A relative path, resolved against the working directory.
      CONSTANTS_FILE = new File("../shared/constants.ml");
    }

    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          try
          {
            createAndShowGUI();
          }
          catch (IOException e)
          {
            // Runnable.run cannot throw a checked exception, so the IOException is wrapped in the
            // unchecked GameException.
            throw new GameException(e);
          }
        }
      });
  }

}
