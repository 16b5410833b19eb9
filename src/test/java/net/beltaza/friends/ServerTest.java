package net.beltaza.friends;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the plug-in from the build's classes in the stand-in server and drives it by console lines. */
abstract class ServerTest {

    @TempDir
    File folder;
    private final List<String> out = new ArrayList<>();
    private StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(folder, out::add);
        server.load(new URL(getClass().getResource("/plugin.yml"), "."));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    void restart() throws Exception {
        stop();
        start();
    }

    /** Runs console lines and returns what they printed. */
    List<String> run(String... lines) throws Exception {
        out.clear();
        for (String line : lines) server.run(line);
        return List.copyOf(out);
    }

    void befriend(String one, String other) throws Exception {
        run(one + " /friend add " + other, other + " /friend accept " + one);
    }

    File file(String path) {
        return new File(folder, "plugins/SKFriends/" + path);
    }

    /** Changes a line of settings.yml and reloads it from the console. */
    void setting(String from, String to) throws Exception {
        File settings = file("lang/EN/settings.yml");
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace(from, to));
        run("console /friend reload");
    }

    /** A plug-in message as the console shows it. */
    static String to(String who, String text) {
        return "[" + who + "] [Friends] " + text;
    }
}
