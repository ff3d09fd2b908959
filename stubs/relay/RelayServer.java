/*
 * Stand-in (stubs/): the relay server, registry and message relay, which can't be had here. It
 * serves localhost on HTTP 8080 (/netreg/reg, /servlets/hcs) and TCP 12012 (the socket
 * transport) and keeps users and queues in memory. Messages for mailto:, skype: and invitations
 * go to services that can't be had either: it prints a line for each.
 */
package relay;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.AppException;
import unnamed.Message;
import unnamed.Util;

public class RelayServer {

    static class User {
        final String nickname;
        final String sender;
        final String hash;
        final Vector<Message> queue = new Vector<Message>();

        User(String nickname, String sender, String hash) {
            this.nickname = nickname;
            this.sender = sender;
            this.hash = hash;
        }
    }

    static class Reply {
        int status;
        final Hashtable<String, String> headers = new Hashtable<String, String>();
        byte[] body = new byte[0];
    }

    private final Map<String, User> byNickname = new HashMap<String, User>();
    private final Map<String, User> bySender = new HashMap<String, User>();
    private int messageCount = 0;
    private int sessionCount = 0;
    private HttpServer http;
    private ServerSocket socket;
    private Thread acceptor;

    public static void main(String[] args) throws IOException {
        new RelayServer().start(8080, 12012);
        System.out.println("relay: listening on localhost, HTTP 8080 and TCP 12012");
    }

    public void start(int httpPort, int tcpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", httpPort), 0);
        http.createContext("/netreg/reg", ex -> {
            Reply r = new Reply();
            r.status = 200;
            r.body = register(ex.getRequestBody());
            respond(ex, r);
        });
        http.createContext("/servlets/hcs", ex -> respond(ex, exchange(ex.getRequestHeaders()::getFirst, readAll(ex.getRequestBody()))));
        http.start();
        socket = new ServerSocket(tcpPort, 50, InetAddress.getByName("localhost"));
        acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    new Thread(() -> serve(client)).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        socket.close();
        acceptor.join();
    }

    /** Registers a nickname: byte 0 and the sender id, or a negative code. */
    synchronized byte[] register(InputStream body) throws IOException {
        DataInputStream in = new DataInputStream(body);
        in.readShort();
        String nickname = in.readUTF();
        String password = in.readUTF();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        User user = byNickname.get(nickname);
        String hash = "" + Util.hash(password);
        if (!nickname.matches("[A-Za-z0-9._-]{1,32}")) {
            out.writeByte(-4);
        } else if (password.trim().length() == 0) {
            out.writeByte(-3);
        } else if (user != null && !user.hash.equals(hash)) {
            out.writeByte(-2);
        } else {
            if (user == null) {
                user = new User(nickname, "u" + (1000000 + byNickname.size()), hash);
                byNickname.put(nickname, user);
                bySender.put(user.sender, user);
                System.out.println("relay: registered " + nickname + " as " + user.sender);
            }
            out.writeByte(0);
            out.writeUTF(user.sender);
        }
        return bytes.toByteArray();
    }

    /**
     * One request of a client session: takes its messages, answers the acknowledged one with an
     * RA 100, and replies with the user's queue up to and with the first message to acknowledge,
     * which stays queued until the client acknowledges it.
     */
    synchronized Reply exchange(Function<String, String> header, byte[] body) throws IOException {
        Reply reply = new Reply();
        User user = authorize(header.apply("Authorization"));
        if (user == null) {
            reply.status = 401;
            return reply;
        }
        if (header.apply("Cookie") == null && !"2".equals(header.apply("vip.ver"))) {
            reply.status = 499;
            return reply;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        in.read();
        Vector<Message> out = new Vector<Message>();
        try {
            while (in.available() > 0) {
                Message m = new Message();
                m.readMessage(in);
                if (m.isRaType()) {
                    for (int i = 0; i < user.queue.size(); i++) {
                        if (user.queue.elementAt(i).equals(m.headers.get("mid"))) {
                            user.queue.removeElementAt(i--);
                        }
                    }
                } else if (m.isTyped()) {
                    deliver(user, m);
                    if (m.flags.indexOf('A') >= 0) {
                        Hashtable<String, String> mid = new Hashtable<String, String>();
                        mid.put("mid", m.getName());
                        out.addElement(Message.createRa("100", mid));
                    }
                }
            }
        } catch (AppException e) {
            throw new IOException(e.getMessage());
        }
        for (int i = 0; i < user.queue.size(); i++) {
            Message m = user.queue.elementAt(i);
            out.addElement(m);
            if (m.flags.indexOf('A') >= 0) {
                break;
            }
            user.queue.removeElementAt(i--);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.write(out.isEmpty() ? 0 : 1);
        for (Message m : out) {
            m.write(data);
        }
        reply.status = 200;
        reply.headers.put("Set-Cookie", "s" + (++sessionCount) + "; Path=/");
        reply.body = bytes.toByteArray();
        return reply;
    }

    private User authorize(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim())).split(":", 2);
        User user = bySender.get(pair[0]);
        return user != null && pair.length == 2 && user.hash.equals(pair[1]) ? user : null;
    }

    /** Queues a copy for each relay recipient in "dest", under a name unique here. */
    private void deliver(User from, Message m) throws IOException, AppException {
        String dest = (String) m.properties.get("dest");
        if (dest == null || dest.length() == 0) {
            String number = m.payload instanceof byte[] ? new String((byte[]) m.payload) : "" + m.payload;
            System.out.println("relay: invitation for " + number + ", " + m.target + ", " + m.size() + " bytes");
            return;
        }
        for (String to : dest.split(",")) {
            User user = null;
            if (to.startsWith("fenlenix:") || to.startsWith("relay:")) {
                user = byNickname.get(to.substring(to.indexOf(':') + 1));
            }
            if (user == null) {
                System.out.println("relay: message for " + to + ", " + m.target + ", " + m.size() + " bytes");
                continue;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            m.write(new DataOutputStream(bytes));
            Message copy = new Message();
            copy.readMessage(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
            copy.setName("r:" + (++messageCount));
            copy.properties.put("vip.ss.from", "fenlenix:" + from.nickname);
            user.queue.addElement(copy);
            System.out.println("relay: queued " + copy.getName() + " from " + from.nickname + " for " + to + ", " + m.target);
        }
    }

    /** The socket transport: an SA message with the request headers, then the body. */
    private void serve(Socket client) {
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            Message request = new Message();
            request.readMessage(in);
            byte[] body = new byte[Integer.parseInt((String) request.headers.get("Content-Length"))];
            in.readFully(body);
            Reply r = exchange(k -> (String) request.headers.get(k), body);
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            Message.createRa("" + r.status, r.headers).write(out);
            out.write(r.body);
            out.flush();
        } catch (Exception e) {
            System.out.println("relay: socket request failed: " + e);
        } finally {
            try {
                client.close();
            } catch (IOException e) {
            }
        }
    }

    private static void respond(HttpExchange ex, Reply r) throws IOException {
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        OutputStream os = ex.getResponseBody();
        os.write(r.body);
        os.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
