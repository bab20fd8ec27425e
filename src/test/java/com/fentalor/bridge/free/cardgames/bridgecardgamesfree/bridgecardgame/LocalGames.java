package com.fentalor.bridge.free.cardgames.bridgecardgamesfree.bridgecardgame;

import gamesserver.GamesServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The stand-in games server on loopback for the tests, serving a temporary folder's games file
 * and files, with the app pointed at it as the README says.
 */
final class LocalGames {
    static final Path FOLDER;
    static final GamesServer SERVER;

    static {
        try {
            FOLDER = Files.createTempDirectory("games");
            Files.copy(Path.of("src/main/res/drawable-mdpi/logo.png"), FOLDER.resolve("thumb.png"));
            SERVER = new GamesServer(0, FOLDER.resolve("games.json"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("games.status.url", SERVER.statusUrl());
        System.setProperty("games.api.url", SERVER.apiUrl());
    }

    private LocalGames() {
    }

    /** The address at which the server serves the thumb. */
    static String thumb() {
        return SERVER.apiUrl().replace("/api/", "/thumb.png");
    }

    /** Makes the server's games the given JSON text; null makes it answer the games call with 500. */
    static void games(String json) throws IOException {
        Files.deleteIfExists(FOLDER.resolve("games.json"));
        if (json != null) {
            Files.writeString(FOLDER.resolve("games.json"), json);
        }
    }
}
