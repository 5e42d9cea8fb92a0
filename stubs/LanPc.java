// Stand-in for the PC program that the app finds on the LAN (not part of this repository).
// Run: java stubs/LanPc.java   It answers "RALROVEX_LAN_DISCOVER" on UDP 8099 with
// "RALROVEX_LAN:<ip>:<port>" of its own HTTP server, which serves /status and /player.html.
import com.sun.net.httpserver.HttpServer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class LanPc {
    public static void main(String[] args) throws Exception {
        InetAddress host = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        http.createContext("/status", x -> reply(x, "text/plain", "ok"));
        http.createContext("/player.html", x -> reply(x, "text/html; charset=utf-8",
                "<html><body><h1>LanPc stand-in: live player page</h1></body></html>"));
        http.start();
        InetSocketAddress at = http.getAddress();
        byte[] answer = ("RALROVEX_LAN:" + at.getAddress().getHostAddress() + ":" + at.getPort()).getBytes();
        try (DatagramSocket udp = new DatagramSocket(8099, host)) {
            System.out.println("LanPc: http://" + at.getAddress().getHostAddress() + ":" + at.getPort() + "/player.html");
            byte[] buf = new byte[96];
            while (true) {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                if (new String(in.getData(), 0, in.getLength()).equals("RALROVEX_LAN_DISCOVER"))
                    udp.send(new DatagramPacket(answer, answer.length, in.getSocketAddress()));
            }
        }
    }

    static void reply(com.sun.net.httpserver.HttpExchange x, String type, String body) throws java.io.IOException {
        byte[] b = body.getBytes("UTF-8");
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }
}
