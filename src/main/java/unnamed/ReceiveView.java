/*
 * Shows received messages as a form with three screens: inbox messages listed newest first, one
 * message decoded from its binary parts, and the sender, date and size. commandAction stores the
 * command, clears the form and builds the matching screen. refresh calls populate, which rebuilds
 * whatever screen currentCommand selects, so a session change reported to onChange redraws the
 * current screen. Three vectors run parallel to the choice list and map each list position to a
 * message key, an inbox index and an attachment. While audio plays, the command listener is
 * removed until playerUpdate sees the player finish.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Inbox form with three screens (message list, message content, details); populate() builds the
 * one matching the last command. It is also the session's server handler, so onChange rebuilds it.
 */
public class ReceiveView extends ScreenBase implements PlayerListener, MessageListener {

    private Inbox inbox;

    private final static Command viewCommand = new Command(Strings.lookup("cmd.view"), Command.OK, 1);
    private final static Command deleteCommand = new Command(Strings.lookup("cmd.delete"), Command.SCREEN, 3);
    private final static Command replyCommand = new Command(Strings.lookup("cmd.reply"), Command.SCREEN, 4);
    private final static Command detailsCommand = new Command(Strings.lookup("cmd.details"), Command.SCREEN, 6);

    /**
     * Decides which screen populate rebuilds: view, details, or otherwise the list.
     */
    private Command currentCommand = null;
    /**
     * The command in force before the latest one, checked when Cancel arrives.
     */
    private Command previousCommand = null;

    private ChoiceGroup msgList;
    /**
     * Element i of this vector and the next two belongs to choice i of msgList, and showList fills
     * all three together.
     */
    private final Vector msgKeys = new Vector();
    private final Vector msgIndexes = new Vector();
    private final Vector msgRefs = new Vector();
    /**
     * The message used by the view screen, the details screen and Reply, reloaded from the inbox
     * for each view or details.
     */
    private BinaryMessage selected;

    private final String msgLabel = Strings.lookup("view.recv.msg");
    private final String fromLabel = Strings.lookup("view.recv.from");
    private final String sizeLabel = Strings.lookup("view.recv.sz");
    private final String dateLabel = Strings.lookup("view.recv.date");

    /**
     * Form index of audioItem, or -1 while it has not been appended, so a second sound part does
     * not add a second item.
     */
    private int audioItemIndex = -1;
    private StringItem audioItem = new StringItem("", "");

    public ReceiveView(final Controller app, final Inbox ib) {
        super(Strings.lookup("view.recv.title"), app);
        inbox = ib;

        msgList = new ChoiceGroup(Strings.lookup("view.recv.msgs"), ChoiceGroup.EXCLUSIVE);

        addCommand(Controller.CANCEL_COMMAND);

        // set the message listener to trigger a refresh
        try {
            // If registration fails, the IOException is dropped and the form rebuilds only on its
            // own commands.
            app.getSession().setServerHandler(this);
        } catch (IOException e) {
        }
    }

    /**
     * Called by refresh after the form is cleared. Any failure is logged, not rethrown.
     */
    public void populate() {
        try {
            if (currentCommand == viewCommand) {
                viewMessage();
            } else if (currentCommand == detailsCommand) {
                showDetails();
            } else if (inbox.count() == 0) {
                // An empty inbox leaves this view by sending Back to the controller.
                app.commandAction(Controller.BACK_COMMAND, this);
            } else {
                showList();
            }
        } catch (Exception e) {
            Util.log(-2, "ReceiveView", "display", e);
        }
    }

    private void showList() throws AppException, IOException {
        int cnt = inbox.count();

        // Added on every rebuild to restore the commands that the view and details screens
        // removed; MIDP ignores a command that is already present.
        addCommand(viewCommand);
        addCommand(deleteCommand);
        addCommand(detailsCommand);
        addCommand(Controller.CANCEL_COMMAND);

        if (cnt == 0) {
            app.commandAction(Controller.BACK_COMMAND, this);

        } else {
            // The reused choice group is emptied so that positions line up again with the three
            // vectors cleared next.
            while (msgList.size() > 0) {
                msgList.delete(0);
            }

            msgKeys.removeAllElements();
            msgIndexes.removeAllElements();
            msgRefs.removeAllElements();
            // newest messages first
            for (int i = cnt - 1; i >= 0; --i) {
                BinaryMessage m = loadMessage(i);
                if (m == null) {
                    // A message of another type was deleted, which moves the positions listed so far:
                    // list anew.
                    refresh();
                    return;
                }
                // Each row shows the short date from formatDate, then the sender property.
                msgList.append(formatDate(m, false) + " " + m.getProperty("vip.ss.from"), null);
                msgKeys.addElement(m.getName());
                // The inbox index is stored because the list runs backwards: with 3 messages, list
                // positions 0, 1 and 2 hold inbox indexes 2, 1 and 0.
                msgIndexes.addElement(new Integer(i));
                msgRefs.addElement(m.getAttachment());
            }
            append(msgList);

        }
    }

    public void commandAction(final Command c, final Displayable d) {

        previousCommand = currentCommand;
        currentCommand = c;
        clear();

        try {
            if (c == viewCommand) {
                // getSelectedIndex returns -1 when nothing is chosen, and then nothing is shown.
                if (msgList.getSelectedIndex() >= 0) {
                    selected = loadMessage(indexAt(msgList.getSelectedIndex()));
                    viewMessage();
                }
                return;
            }

            if (c == detailsCommand) {
                showDetails();
                return;
            }

            if (c == deleteCommand) {
                final int pos = msgList.getSelectedIndex();
                if (pos < 0) {
                    return;
                }
                // The inbox changes first. Then the row and its entries are removed, and refresh
                // rebuilds the list from the inbox, or leaves the view if the inbox is now empty.
                inbox.deleteMessage((String) msgKeys.elementAt(pos), msgRefs.elementAt(pos));
                msgList.delete(pos);
                msgKeys.removeElementAt(pos);
                msgRefs.removeElementAt(pos);
                refresh();
                return;
            }

            if (c == Controller.CANCEL_COMMAND) {
                // Cancel goes to the controller only when the previous command was neither View
                // nor Details.
                if (previousCommand != viewCommand && previousCommand != detailsCommand) {
                    app.commandAction(c, d);
                }
                return;
            }

            if (c == replyCommand) {
                final Vector recipients = new Vector();
                // The reply goes to the sender property when there is one, and otherwise to the
                // message source.
                final String from = (String) selected.getProperties().get("vip.ss.from");
                recipients.addElement(from == null ? selected.getSource() : from);
                final SendView v = new SendView(app, this, recipients);
                app.setView(v);
                return;
            }

            if (c == Controller.OK_COMMAND) {
                // OK leaves the view or details screen: with currentCommand now OK, populate falls
                // through to the list, or to Back if the inbox is empty.
                removeCommand(Controller.OK_COMMAND);
                refresh();
            }

        } catch (Exception e) {
            // Any failure, such as an IOException from the inbox or a MediaException from audio,
            // is logged as a warning and the command ends.
            Util.log(-2, "ReceiveView", "commandAction", e);
        }
        return;
    }


    /**
     * At END_OF_MEDIA, an error or a stop, mark the audio item done, restore the command listener
     * cleared in renderMessage, release the player and reset currentCommand.
     */
    public void playerUpdate(final Player player, final String event, final Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)
                || PlayerListener.STOPPED.equals(event)) {
            if (audioItemIndex != -1) {
                audioItem.setText(Strings.lookup("view.recv.audio") + " " + Strings.lookup("cmd.done") + "\n");
                audioItemIndex = -1;
            }
            player.removePlayerListener(this);
            setCommandListener(this);
            player.close();
            // Without this reset, a later refresh would still see viewCommand and render the
            // message again, restarting its audio; null makes populate build the list.
            currentCommand = null;
        }
    }


    /**
     *
     * re-render view when data changes
     *
     */
    public void onChange(final TypedConnection connection) {
        refresh();
    }


    /**
     * Returns null both when the inbox has nothing at pos and when the decoded message is not a
     * BinaryMessage. In the second case the message is deleted, which shifts later positions.
     */
    private BinaryMessage loadMessage(final int pos) throws AppException, IOException {
        AppMessage r = null;
        Message m = null;
        if ((m = inbox.getMessage(0, pos)) == null) {
            return null;
        }

        r = MessageConverter.decode(m);
        // The raw message size is recorded as a string property, which showDetails prints.
        r.setProperty("vip.ss.sz", "" + m.size());

        if (!(r instanceof BinaryMessage)) {
            Util.log(-2, "ReceiveView", "loadMsg", "wrong type");
            inbox.deleteMessage(r.getName(), r.getAttachment());
            return null;
        }

        return (BinaryMessage) r;
    }

    /**
     * Maps a list position to an inbox index; -1 throws ArrayIndexOutOfBoundsException.
     */
    private int indexAt(final int pos) {
        return ((Integer) msgIndexes.elementAt(pos)).intValue();
    }

    private void showDetails() throws AppException, IOException {
        // The chosen message is reloaded from the inbox. With no selection, indexAt throws and the
        // caller's catch logs it.
        selected = loadMessage(indexAt(msgList.getSelectedIndex()));

        Object o;
        o = selected.getProperties().get("vip.ss.from");

        // List and view commands are stripped, so OK is the only way back to the list.
        removeCommand(viewCommand);
        removeCommand(detailsCommand);
        removeCommand(deleteCommand);
        removeCommand(replyCommand);
        removeCommand(Controller.CANCEL_COMMAND);

        addCommand(Controller.OK_COMMAND);

        if (o == null) {
            o = "?";
        }

        append(fromLabel + ": " + o + "\n");
        append(dateLabel + ": " + formatDate(selected, true) + "\n");
        append(sizeLabel + ": " + selected.getProperty("vip.ss.sz") + "\n");
    }


    private String formatDate(AppMessage m, boolean useFull) {
        // format date
        final Calendar cal = Calendar.getInstance();
        Date d = m.getDate();
        cal.setTime(d == null ? new Date(System.currentTimeMillis()) : d);
        // Day and month are not padded, and the month gets 1 added because Calendar counts months
        // from 0: the fifth of March gives "5.3".
        String date = cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1);
        String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
        // Hours and minutes are padded to two digits, so 9:07 prints as "09:07".
        if (hour.length() == 1) {
            hour = "0" + hour;
        }
        String minute = "" + cal.get(Calendar.MINUTE);
        if (minute.length() == 1) {
            minute = "0" + minute;
        }
        if (useFull) {
            return hour + ":" + minute + " " + date + "." + cal.get(Calendar.YEAR);
        } else {
            final Calendar ref = Calendar.getInstance();
            ref.setTime(new Date());
            // In the list, messages dated today by day and month show only the time; all others
            // show only "day.month".
            if (date.equals(ref.get(Calendar.DAY_OF_MONTH) + "." + (ref.get(Calendar.MONTH) + 1))) {
                // display hh:mm
                return hour + ":" + minute;
            }
            return date;
        }
    }

    private void viewMessage() throws IOException, MediaException {
        // The message is rendered before the commands are swapped, so if rendering throws, the
        // commands stay as they were.
        renderMessage(selected);
        removeCommand(viewCommand);
        removeCommand(detailsCommand);
        removeCommand(Controller.CANCEL_COMMAND);
        addCommand(replyCommand);
        addCommand(Controller.OK_COMMAND);
    }

    /**
     * Rejects a part length that is negative or larger than the bytes left (12 with 10 available,
     * for example), which keeps image creation and the audio stream inside the array.
     */
    private static int checkLength(final int len, final ByteArrayInputStream in) throws IOException {
        if (len < 0 || len > in.available()) {
            throw new IOException("invalid part length: " + len);
        }
        return len;
    }

    /**
     * Reads the data as tagged parts. Image (0x01) and sound (0x04) carry a UTF encoding name, an
     * int length and that many bytes; text (0x03) carries one UTF string; 0x7F ends the data. Any
     * other tag, including -1 at the end of the array, is logged and stops the loop.
     */
    private void renderMessage(final BinaryMessage msg) throws IOException, MediaException {
        final byte[] all = msg.getData();
        // exposes the read position and the backing buffer of the stream
        class MessageStream extends ByteArrayInputStream {
            MessageStream(final byte[] data) {
                super(data);
            }

            public final int getPosition() {
                return pos;
            }

            public final byte[] getBuffer() {
                return buf;
            }
        }
        final MessageStream bais = new MessageStream(all);
        // DataInputStream reads straight from bais, so after readInt the position of bais is
        // exactly where the part's bytes start.
        DataInputStream in = new DataInputStream(bais);

        // Stays true until a part has been rendered, so an end marker on its own shows the
        // empty-message text.
        boolean end = true;
        while (true) {
            final int c = in.read();
            switch (c) {
                case 0x7F: {
                    // end marker
                    if (end) {
                        append(Strings.lookup("view.recv.empty"));
                    }
                    return;
                }
                case 0x01: {
                    // image
                    final String enc = in.readUTF();
                    final int len = checkLength(in.readInt(), bais);
                    // The image is decoded straight from the backing array at the current
                    // position. createImage does not move the stream, which is why skip follows.
                    final Image i = Image.createImage(bais.getBuffer(), bais.getPosition(), len);
                    final ImageItem ii = new ImageItem(null, i, ImageItem.LAYOUT_CENTER, Strings.lookup("view.recv.err.cantdisp"));
                    bais.skip(len);
                    append(ii);
                    append(" \n");
                    end = false;
                    break;
                }
                case 0x03: {
                    // text
                    final String text = in.readUTF();
                    append(text + "\n");
                    end = false;
                    break;
                }
                case 0x04: {
                    // sound
                    final String enc = in.readUTF();
                    // Commands are disabled while audio plays; playerUpdate restores the listener
                    // when it ends, and a player that cannot be made or started restores it here.
                    setCommandListener(null);
                    if (audioItemIndex == -1) {
                        audioItem.setText(Strings.lookup("view.recv.audio") + "\n");
                        audioItemIndex = append(audioItem);
                    }
                    final int len = checkLength(in.readInt(), bais);
                    Player p = null;
                    boolean started = false;
                    try {
                        // The player reads its own stream over the same slice of the array, so
                        // bais is moved on separately by the skip below.
                        p = Manager.createPlayer(new ByteArrayInputStream(all, bais.getPosition(), len), enc);
                        p.addPlayerListener(this);
                        p.start();
                        started = true;
                    } finally {
                        if (!started) {
                            if (p != null) {
                                p.close();
                            }
                            setCommandListener(this);
                        }
                    }
                    bais.skip(len);
                    end = false;
                    break;
                }
                default: {
                    Util.log(-2, "ReceiveView", "ReceiveView", "not supported: " + c);
                    return;
                }
            }
        }
    }

}
