/*
 * Stand-in for the Steammon game server, which is not part of this project. It plays no game of
 * its own: it listens on a port of this machine, accepts one client, sends it each line of its
 * standard input followed by '$' (the message delimiter), and closes the connection at the end
 * of its input. Run from the project's root: java stubs/GameServer.java [port] (default 10501).
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer {

  public static void main(String[] args) throws Exception
  {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 10501;
    try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress()))
    {
      System.err.println("Waiting for a client on port " + port);
      try (Socket client = server.accept())
      {
        // ISO-8859-1 passes every byte through unchanged, as the client reads one char a byte.
        BufferedReader input = new BufferedReader(
            new InputStreamReader(System.in, StandardCharsets.ISO_8859_1));
        OutputStream output = client.getOutputStream();
        String line;
        while((line = input.readLine()) != null)
        {
          output.write((line + "$").getBytes(StandardCharsets.ISO_8859_1));
          output.flush();
        }
      }
    }
  }
}
