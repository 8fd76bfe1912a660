package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Server;

/**
 * The stand-in server program (the real host, a Paper server, cannot be had here). Run it in a
 * folder with a plugins/ folder: the players named on its command line are online ("op:Name" for
 * an op), and each line typed is a player's chat ("<Name> text"), a player's command
 * ("<Name> /gm status"), a console command ("gm status") or "stop".
 */
public final class StandInServer {
    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        Server server = Server.start(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            server.type(line);
        }
        server.stop();
    }
}
