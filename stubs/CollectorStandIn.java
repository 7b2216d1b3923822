/*
 * Stand-in for the collector (the eG agent that the monitored JVMs report to), which cannot be had
 * here. It speaks the agent's side of the collector protocol over TCP, one request line and one
 * reply line per connection, fields joined by "!;-;!", and prints every request it gets, one line
 * each:
 *   DISCOVERY guid node app tier properties -> COMPONENT_DISCOVERD_<guid> (a GUID per JVM; a JVM
 *                                               that sends its GUID keeps it), or UNMONITORED HOST
 *                                               for a refused node id
 *   OFFLOAD - PING guid                      -> OFFLOAD - PONG
 *   DATA guid payload                        -> ACK4BTM_!;-;!<guid>
 *
 * Run: java stubs/CollectorStandIn.java [port] [node id to refuse ...]   (port 0 picks a free one)
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class CollectorStandIn {
    private static final String SEPARATOR = "!;-;!";

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 13700;
        Set<String> refused = new HashSet<>(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        print("LISTENING " + server.getLocalPort() + (refused.isEmpty() ? "" : " refusing " + refused));
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> answer(socket, refused)).start();
        }
    }

    private static void answer(Socket socket, Set<String> refused) {
        try (Socket client = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String request = in.readLine();
            if (request == null) {
                return;
            }
            String[] fields = request.split(java.util.regex.Pattern.quote(SEPARATOR), request.startsWith("DATA") ? 3 : -1);
            String reply;
            if (fields[0].equals("DISCOVERY") && fields.length > 2) {
                String guid = fields[1].equals("NONE") || fields[1].isEmpty() || fields[1].equals("null") ? UUID.randomUUID().toString() : fields[1];
                reply = refused.contains(fields[2]) ? "UNMONITORED HOST" : "COMPONENT_DISCOVERD_" + guid;
                print("DISCOVERY node=" + fields[2] + " app=" + field(fields, 3) + " tier=" + field(fields, 4) + " properties=" + field(fields, 5) + " -> " + reply);
            } else if (fields[0].equals("OFFLOAD - PING")) {
                reply = "OFFLOAD - PONG";
                print("PING guid=" + field(fields, 1) + " on port " + client.getLocalPort() + " -> " + reply);
            } else if (fields[0].equals("DATA")) {
                reply = "ACK4BTM_" + SEPARATOR + field(fields, 1);
                print("DATA guid=" + field(fields, 1) + " " + field(fields, 2));
            } else {
                reply = "UNKNOWN REQUEST";
                print("UNKNOWN " + request);
            }
            OutputStream out = client.getOutputStream();
            out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (Exception e) {
            print("ERROR " + e);
        }
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
