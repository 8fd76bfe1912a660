package dev.tallano.gamemastermc;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import com.sun.net.httpserver.HttpServer;

import standin.StandInLlmServer;

/**
 * Starts the stand-in LLM server on a free port and the stand-in server with the packaged plug-in
 * jar in plugins/ (op Alex and Steve online), points config.yml at the LLM server and reloads it.
 */
abstract class StandInServerTest {
    static final Path CONFIG = Path.of("plugins", "GameMasterMC", "config.yml");

    final List<String> llm = new CopyOnWriteArrayList<>();
    HttpServer llmServer;
    Server server;
    private int seen;

    @BeforeEach
    void start() throws Exception {
        llmServer = StandInLlmServer.start(0, llm::add);
        if (Files.exists(Path.of("plugins"))) {
            try (Stream<Path> files = Files.walk(Path.of("plugins"))) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        Files.createDirectories(Path.of("plugins"));
        Files.copy(Path.of(System.getProperty("pluginJar")), Path.of("plugins", "GameMasterMC.jar"));
        server = Server.start("op:Alex", "Steve");
        config("11434", String.valueOf(llmServer.getAddress().getPort()));
    }

    @AfterEach
    void stop() throws Exception {
        server.stop();
        llmServer.stop(0);
    }

    /** Edits config.yml as a user would and reloads it from the console. */
    void config(String from, String to) throws IOException {
        Files.writeString(CONFIG, Files.readString(CONFIG).replace(from, to));
        server.type("gm reload");
        await("[console] GameMasterMC reloaded.");
    }

    /** Waits for a printed line, after the last one awaited, that starts with the text. */
    String await(String text) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            List<String> lines = server.getTranscript();
            for (int i = seen; i < lines.size(); i++) {
                if (lines.get(i).startsWith(text)) {
                    seen = i + 1;
                    return lines.get(i);
                }
            }
            Thread.onSpinWait();
        }
        return fail("No line with '" + text + "' in:\n" + String.join("\n", server.getTranscript()));
    }

    /** A player types the actions after the prefix, as the model would answer them; returns the results shown. */
    List<String> act(String player, String... actions) {
        server.type("<" + player + "> @gm {\"actions\":[" + String.join(",", actions) + "]}");
        String prefix = "[" + player + "] [GameMaster action] ";
        return Stream.of(actions).map(action -> await(prefix).substring(prefix.length())).toList();
    }

    /** Alex asks again, and the snapshot that reached the LLM server is returned. */
    String snapshot() {
        server.type("<Alex> @gm look");
        await("[Alex] [GameMaster] Alex: look");
        return llm.stream().filter(line -> line.startsWith("system: Current server snapshot")).reduce((first, last) -> last).orElseThrow();
    }
}
