/*
 * Stand-in for the water tank controller, a device on the home Wi-Fi. The tests start it
 * in-process inside the test LAN (stubs/test-lan). It answers "KHAZZANI_DISCOVER <id>" on UDP
 * 40404 with "KHAZZANI_HERE <id> <address> 8080" (unless started without discovery), and serves
 * HTTP/1.1 on <address>:8080 for its own X-Device-Id: GET /api/local/state reports its id and the
 * water level it was started with; GET /api/local/settings returns the settings it keeps, and
 * POST /api/local/settings stores a JSON object and returns it.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class TankController implements Closeable {
  private final String id;
  private final InetAddress address;
  private final int waterLevel;
  private final ServerSocket http = new ServerSocket();
  private final DatagramSocket discovery;
  private volatile String settings = "{}";

  public TankController(String id, String address, int waterLevel, boolean answersDiscovery)
      throws IOException {
    this.id = id;
    this.address = InetAddress.getByName(address);
    this.waterLevel = waterLevel;
    http.setReuseAddress(true);
    http.bind(new InetSocketAddress(this.address, 8080));
    discovery = answersDiscovery ? new DatagramSocket(40404) : null;
    start(this::serveHttp);
    if (discovery != null) start(this::answerDiscovery);
  }

  private static void start(Runnable loop) {
    Thread thread = new Thread(loop, "tank-controller");
    thread.setDaemon(true);
    thread.start();
  }

  private void answerDiscovery() {
    byte[] buffer = new byte[160];
    while (!discovery.isClosed()) {
      try {
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        discovery.receive(packet);
        String query = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII);
        if (!query.trim().equals("KHAZZANI_DISCOVER " + id)) continue;
        byte[] reply = ("KHAZZANI_HERE " + id + " " + address.getHostAddress() + " 8080")
            .getBytes(StandardCharsets.US_ASCII);
        discovery.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
      } catch (IOException closed) {
        return;
      }
    }
  }

  private void serveHttp() {
    while (!http.isClosed()) {
      try (Socket client = http.accept()) {
        client.setSoTimeout(2000);
        exchange(client.getInputStream(), client.getOutputStream());
      } catch (Exception ignored) {
        // A probe that connects and leaves, or the server closing.
      }
    }
  }

  private void exchange(InputStream input, OutputStream output) throws Exception {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
      int next = input.read();
      if (next < 0) throw new IOException("request ended in its headers");
      head.write(next);
    }
    String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
    String[] requestLine = lines[0].split(" ");
    String deviceId = null;
    int length = 0;
    for (String line : lines) {
      int colon = line.indexOf(':');
      if (colon <= 0) continue;
      String name = line.substring(0, colon).trim();
      String value = line.substring(colon + 1).trim();
      if (name.equalsIgnoreCase("X-Device-Id")) deviceId = value;
      if (name.equalsIgnoreCase("Content-Length")) length = Integer.parseInt(value);
    }
    String body = new String(input.readNBytes(length), StandardCharsets.UTF_8);
    String route = requestLine[0] + " " + requestLine[1];
    int status = 200;
    String reply;
    if (!id.equals(deviceId)) {
      status = 404;
      reply = "{\"error\":\"unknown device\"}";
    } else if (route.equals("GET /api/local/state")) {
      reply = new JSONObject().put("id", id).put("waterLevel", waterLevel).toString();
    } else if (route.equals("GET /api/local/settings")) {
      reply = settings;
    } else if (route.equals("POST /api/local/settings")) {
      try {
        settings = reply = new JSONObject(body).toString();
      } catch (Exception notAnObject) {
        status = 400;
        reply = "{\"error\":\"settings must be a JSON object\"}";
      }
    } else {
      status = 404;
      reply = "{\"error\":\"not found\"}";
    }
    byte[] payload = reply.getBytes(StandardCharsets.UTF_8);
    String reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : "Not Found";
    output.write(("HTTP/1.1 " + status + " " + reason + "\r\n" +
        "Content-Type: application/json\r\n" +
        "Content-Length: " + payload.length + "\r\n" +
        "Connection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
    output.write(payload);
    output.flush();
  }

  @Override
  public void close() throws IOException {
    http.close();
    if (discovery != null) discovery.close();
  }
}
