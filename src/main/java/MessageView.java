import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * Class responsible for display of text side of Steammon game. Formats
 * messages in html and displays them in a nice scrolling pane.
 *
 */
public class MessageView extends JScrollPane {
	private static final long serialVersionUID = 1L;
	/**
	 * This is a CSS font shorthand, inserted into the style of every message span.
	 */
	public static final String FONT = "10px courier,monospace";

	private JEditorPane editorPane;
	private StringBuilder messages;

	private MessageView(JEditorPane editorPane, StringBuilder messages) {
		super(editorPane);
		this.editorPane = editorPane;
		this.messages = messages;
		setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		setPreferredSize(new Dimension(100, 100));
	}

	/**
	 * Adds a game system message to the text display
	 * 
	 * @param message
	 *            Message to add to text display
	 */
	public void addSystemMessage(String message) {
		// add a line break if there are already messages in the display
		if (messages.length() != 0)
			messages.append("<br />");

		// append the message to the display
		messages.append("<span style=\"font:" + FONT
				+ "; color:white \">" + escapeHtml(message) + "</span>");
		// messages holds the full HTML history, which replaces the document on every call.
		editorPane.setText(messages.toString());

		// go the the end of the text (puts most recent message onscreen)
		editorPane.setCaretPosition(editorPane.getDocument().getLength());
	}

	// Message text is shown as plain text, not interpreted as markup
	private static String escapeHtml(String text) {
		// A null message passes through and is appended as the text "null".
		if (text == null)
			return null;
		// '&' is replaced first so the entities added afterwards are not escaped twice. For
		// example, "<b>" becomes "&lt;b&gt;".
		return text.replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Resets the text display (erases all displayed text) */
	public void reset() {
		// Both are cleared so the next message starts without a leading line break.
		messages.setLength(0);
		editorPane.setText("");
	}

	/**
	 * Builds and returns a text view using the given initial text
	 * 
	 * @param initialText
	 *            Initial text to display in the text view
	 * @return The instantiated text view
	 */
	public static MessageView buildMessageView(String initialText) {
		JEditorPane editorPane = new JEditorPane("text/html", initialText);
		editorPane.setEditable(false);
		editorPane.setBackground(Color.BLACK);
		// messages starts with initialText, so the first added message gets a line break if
		// initialText is non-empty. initialText is not escaped, and it is lost on reset().
		return new MessageView(editorPane, new StringBuilder(initialText));
	}
}
