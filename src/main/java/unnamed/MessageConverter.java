/*
 * Converts between application messages and wire Message objects. encode picks the wire type from
 * the message's subclass, and decode picks the subclass from the first byte of the wire type. Both
 * directions write and read the same shared fields, including the ack, persistent and retained
 * flags, which are carried as the letters A, P and R.
 */
package unnamed;

import java.io.IOException;

public class MessageConverter
{
    public static Message encode(AppMessage source) throws IOException
    {
        if (source instanceof BinaryMessage)
        {
            return encodeBinary((BinaryMessage) source);
        }
        if (source instanceof TextPart)
        {
            return encodeText((TextPart) source);
        }

        // An application message of any other class becomes a typeHA message that carries only
        // headers and no payload.
        Message dest = new Message(Message.typeHA);
        copyHeaders(dest, source);
        return dest;
    }


    private static Message encodeBinary(BinaryMessage source) throws IOException
    {
        Message dest = new Message(Message.typeBB);
        copyHeaders(dest, source);
        dest.payload = source.getData();
        // Missing data becomes an empty array, and missing text below becomes an empty string, so
        // payload is never null after encoding.
        if (dest.payload == null)
        {
            dest.payload = new byte[0];
        }
        return dest;
    }


    private static Message encodeText(TextPart source) throws IOException
    {
        Message dest = new Message(Message.typeTU);
        copyHeaders(dest, source);
        dest.payload = source.getText();
        if (dest.payload == null)
        {
            dest.payload = "";
        }
        return dest;
    }


    private static void copyHeaders(Message dest, AppMessage source)
        throws IOException
    {
        dest.source = source.getSource();
        dest.target = source.getTarget() == null ? "*/*" : source.getTarget();
        dest.route = "" + source.getRoute();
        // The route is sent as decimal text, and the flags as letters: an acknowledged, retained
        // message gets "AR".
        dest.flags = "" +
            (source.isAck() ? "A" : "") +
            (source.isPersistent() ? "P" : "") +
            (source.isRetained() ? "R" : "");

        dest.setName(source.getName());
        dest.properties = source.getProperties();
    }


    public static AppMessage decode(Message source) throws IOException
    {
        byte[] type = source.type;
        // Only the first byte of the type is compared; an unrecognized type decodes to a plain
        // AppMessage.
        if (type[0] == Message.typeBB[0])
        {
            return decodeBinary(source);
        }
        if (type[0] == Message.typeTU[0])
        {
            return decodeText(source);
        }
        if (type[0] == Message.typeXU[0])
        {
            // An XU-typed message is rejected with IOException.
            throw new IOException("XmlMessage not impl");
        }

        AppMessage dest = new AppMessage();
        copyFields(source, dest);
        return dest;
    }


    private static BinaryMessage decodeBinary(Message source) throws IOException
    {
        BinaryMessage dest = new BinaryMessage();
        copyFields(source, dest);
        dest.setData((byte[]) source.payload);
        return dest;
    }


    private static TextPart decodeText(Message source) throws IOException
    {
        TextPart dest = new TextPart();
        copyFields(source, dest);
        // The text comes from the payload's toString.
        dest.setText(source.payload.toString());
        return dest;
    }


    private static void copyFields(Message source, AppMessage dest)
        throws IOException
    {
        dest.setSource(source.source);
        dest.setName(source.getName());
        dest.setTarget(source.target);
        // The route has to be decimal text; anything else makes parseInt throw
        // NumberFormatException.
        dest.setRoute(Integer.parseInt(source.route));
        String flags = source.flags;
        dest.setAck(flags.indexOf('A') >= 0);
        dest.setPersistent(flags.indexOf('P') >= 0);
        dest.setRetained(flags.indexOf('R') >= 0);

        dest.setAttachment(source.getAttachment());
        dest.setProperties(source.properties);
    }
}
