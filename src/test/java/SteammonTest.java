/*
 * Checks the window that Steammon.addComponentsToPane builds, placed in a bare JPanel so no frame
 * is needed. Controls are picked from the pane's direct children by type, in the order they were
 * added, so the first text field is the host and the second the port. The connect test lets a
 * loopback ServerSocket accept the client Steammon opens, twice, so it also checks a second
 * connect after a disconnect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.junit.Assume;
import org.junit.Test;

public class SteammonTest {

  /**
   * Looks only at the pane's direct children, never inside nested containers, and keeps the order
   * getComponents gives.
   */
  private static <T> List<T> find(Container pane, Class<T> type)
  {
    List<T> found = new ArrayList<T>();
    for(Component component : pane.getComponents())
    {
      if(type.isInstance(component))
      {
        found.add(type.cast(component));
      }
    }
    return found;
  }

  static String paneText(MessageView messageView) throws Exception
  {
    // Relies on the viewport holding a JEditorPane and reads its document's content, which is the
    // text shown to the user rather than any markup.
    JEditorPane editorPane = (JEditorPane) messageView.getViewport().getView();
    return editorPane.getDocument().getText(0, editorPane.getDocument().getLength());
  }

  @Test
  public void startShowsFieldWelcomeAndConnectControls() throws Exception
  {
    JPanel pane = new JPanel();
    Steammon.addComponentsToPane(pane);

    assertEquals(1, find(pane, GameView.class).size());
    assertTrue(paneText(find(pane, MessageView.class).get(0))
        .contains("> Welcome to PokeJouki! Please connect to a game server."));
    List<JTextField> fields = find(pane, JTextField.class);
    assertEquals("localhost", fields.get(0).getText());
    assertEquals("10501", fields.get(1).getText());
    assertEquals("Connect", find(pane, JButton.class).get(0).getText());
  }

  @Test
  public void connectDisablesFieldsAndDisconnectReadiesTheNextConnect() throws Exception
  {
    JPanel pane = new JPanel();
    Steammon.addComponentsToPane(pane);
    List<JTextField> fields = find(pane, JTextField.class);
    JButton button = find(pane, JButton.class).get(0);
    try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      fields.get(1).setText(String.valueOf(server.getLocalPort()));
      for(int round = 0; round < 2; round++)
      {
        // The test expects the click itself to open the connection, which then waits in the
        // backlog until accept() takes it.
        button.doClick();
        try (Socket client = server.accept())
        {
          assertEquals("Disconnect", button.getText());
          assertFalse(fields.get(0).isEnabled() || fields.get(1).isEnabled());
          assertTrue(paneText(find(pane, MessageView.class).get(0))
              .contains("> Connected to game server. Waiting for next game to start."));

          button.doClick();
          assertEquals("Connect", button.getText());
          assertTrue(fields.get(0).isEnabled() && fields.get(1).isEnabled());
          // A result of -1 means the client closed its end when Disconnect was clicked.
          assertEquals(-1, client.getInputStream().read());
        }
      }
    }
  }

  @Test
  public void aPortThatIsNotANumberEndsInTheConnectErrorDialog() throws Exception
  {
    // Headless, the error dialog throws HeadlessException, so reaching it shows the error was caught.
    Assume.assumeTrue(GraphicsEnvironment.isHeadless());
    JPanel pane = new JPanel();
    Steammon.addComponentsToPane(pane);
    find(pane, JTextField.class).get(1).setText("abc");
    try
    {
      find(pane, JButton.class).get(0).doClick();
      fail("no error dialog");
    }
    catch (HeadlessException expected)
    {
    }
  }
}
