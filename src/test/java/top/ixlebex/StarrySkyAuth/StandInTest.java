package top.ixlebex.StarrySkyAuth;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

import standin.StandInServer;
import top.ixlebex.StarrySkyAuth.entity.User;

/** Starts the plugin in the stand-in server before each test, stops it after; all tests share one data folder. */
abstract class StandInTest {
    static final File DATA = new File("target/test-server/plugins/StarrySkyAuth");

    static {
        try (var files = Files.walk(DATA.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        } catch (java.io.IOException e) {
            // no data folder yet
        }
    }

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    StandInServer server;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(DATA, new PrintStream(bytes, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stop() throws Exception {
        server.run("stop");
    }

    /** Runs the actions and returns what they printed. */
    String run(String... lines) throws Exception {
        bytes.reset();
        for (String line : lines) server.run(line);
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** NAME joins from IP on device dev-NAME, registers with abc123 and logs in. */
    void register(String name, String ip) throws Exception {
        run("join " + name + " " + ip + " dev-" + name, "form " + name + " [null,\"abc123\",\"abc123\"]",
                "form " + name + " [null,\"abc123\"]");
    }

    static User user(String name) throws Exception {
        List<User> users = StarrySkyAuthMain.db.userDao.queryForEq("name", name);
        return users.isEmpty() ? null : users.get(0);
    }
}
