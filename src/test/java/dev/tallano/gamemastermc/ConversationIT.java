package dev.tallano.gamemastermc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConversationIT extends StandInServerTest {
    @Test
    void gmAloneAnswersWithTheUsage() {
        server.type("gm");
        await("[console] Usage: /gm <message|reload|status>");
    }
}
