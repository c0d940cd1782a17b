/*
 * Stand-in for the Nukkit game server and its Bedrock clients: the real server does not start here (its network
 * library is not served) and no game client exists. It uses the real server classes wherever they run without a
 * live server (PluginManager, JavaPluginLoader, ServerScheduler, ConsoleCommandSender, forms, events) and Mockito
 * for Server, SimpleCommandMap, Player, Level and LoginChainData. It loads the plugin as the server does, ticks the
 * scheduler (20 ticks a second), and prints what the players and the console see.
 *
 * One action a line on standard input:
 *   join NAME IP DEVICE [ID] [air [X Z]]   a client joins (uuid from ID, NAME by default; air: not on the ground)
 *   form NAME JSON                          answers the form NAME sees (custom: a JSON array; modal: true or false)
 *   close NAME                              closes that form
 *   op NAME | player NAME LINE | console LINE | wait SECONDS | stop
 */
package standin;

import cn.nukkit.Player;
import cn.nukkit.Server;
import cn.nukkit.command.Command;
import cn.nukkit.command.CommandSender;
import cn.nukkit.command.ConsoleCommandSender;
import cn.nukkit.command.SimpleCommandMap;
import cn.nukkit.event.player.PlayerJoinEvent;
import cn.nukkit.form.handler.FormResponseHandler;
import cn.nukkit.form.window.FormWindow;
import cn.nukkit.lang.BaseLang;
import cn.nukkit.level.Level;
import cn.nukkit.level.Position;
import cn.nukkit.plugin.JavaPluginLoader;
import cn.nukkit.plugin.PluginBase;
import cn.nukkit.plugin.PluginDescription;
import cn.nukkit.plugin.PluginManager;
import cn.nukkit.plugin.service.NKServiceManager;
import cn.nukkit.scheduler.AsyncPool;
import cn.nukkit.scheduler.ServerScheduler;
import cn.nukkit.utils.LoginChainData;
import cn.nukkit.utils.TextFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class StandInServer {
    /** The level: stone up to GROUND on an island of |x|, |z| <= ISLAND, nothing around it. */
    private static final int GROUND = 64, ISLAND = 16;

    private final PrintStream out;
    private final Thread serverThread = Thread.currentThread(); // the thread that ticks, as the server's main thread
    private final Server server = mock(Server.class);
    private final ServerScheduler scheduler;
    private final AtomicLong started = new AtomicLong();
    private final AtomicInteger running = new AtomicInteger();
    private final PluginManager pluginManager;
    private final ConsoleCommandSender console;
    private final Level level = mock(Level.class);
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, Client> clients = new HashMap<>();
    private final PluginBase plugin;
    private int tick, formIds;

    private static class Client {
        final String name;
        final Player player = mock(Player.class);
        FormWindow form;
        int formId;
        Position position;
        boolean online = true, op, interact = true, modifyWorld = true;

        Client(String name) {
            this.name = name;
        }
    }

    public StandInServer(File dataFolder, PrintStream out) throws Exception {
        this.out = out;
        Field instance = Server.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, server);
        scheduler = new ServerScheduler();
        Field pool = ServerScheduler.class.getDeclaredField("asyncPool");
        pool.setAccessible(true);
        pool.set(scheduler, new AsyncPool(server, ServerScheduler.WORKERS) { // counts the tasks, so ticks wait for them
            @Override
            public void execute(Runnable task) {
                started.incrementAndGet();
                running.incrementAndGet();
                super.execute(task);
            }

            @Override
            protected void afterExecute(Runnable task, Throwable thrown) {
                super.afterExecute(task, thrown);
                running.decrementAndGet();
            }
        });

        SimpleCommandMap commandMap = mock(SimpleCommandMap.class);
        when(commandMap.register(anyString(), any(Command.class)))
                .thenAnswer(i -> commands.put(i.<Command>getArgument(1).getName(), i.getArgument(1)) == null);
        pluginManager = new PluginManager(server, commandMap);
        when(server.getLanguage()).thenReturn(new BaseLang("eng"));
        when(server.getScheduler()).thenReturn(scheduler);
        when(server.getPluginManager()).thenReturn(pluginManager);
        when(server.getCommandMap()).thenReturn(commandMap);
        when(server.getServiceManager()).thenReturn(new NKServiceManager());
        console = new ConsoleCommandSender() {
            @Override
            public void sendMessage(String message) {
                print("console", message);
            }
        };
        when(server.getConsoleSender()).thenReturn(console);
        when(level.getBlockIdAt(anyInt(), anyInt(), anyInt())).thenAnswer(i -> {
            int x = i.getArgument(0), y = i.getArgument(1), z = i.getArgument(2);
            return Math.abs(x) <= ISLAND && Math.abs(z) <= ISLAND && y <= GROUND ? 1 : 0; // stone or air
        });
        when(level.getSpawnLocation()).thenReturn(new Position(0.5, GROUND + 1, 0.5, level));

        // as the server loads a plugin: plugin.yml, its main class, init with the data folder, onLoad, enable
        String yml = new String(getClass().getClassLoader().getResourceAsStream("plugin.yml").readAllBytes(),
                StandardCharsets.UTF_8);
        PluginDescription description = new PluginDescription(yml);
        Class<?> main = Class.forName(description.getMain());
        File file = new File(main.getProtectionDomain().getCodeSource().getLocation().toURI());
        plugin = (PluginBase) main.getDeclaredConstructor().newInstance();
        plugin.init(new JavaPluginLoader(server), server, description, dataFolder, file);
        plugin.onLoad();
        pluginManager.enablePlugin(plugin);
        settle();
    }

    /** Runs one action; false once the server has stopped. */
    public boolean run(String line) throws Exception {
        String[] w = line.trim().split("\\s+", 3);
        Client c = w.length > 1 ? clients.get(w[1]) : null;
        if (c == null && !w[0].matches("join|console|wait|stop|") || w[0].matches("form|close") && c.form == null) {
            print("stand-in", "no such player or form: " + line);
            return true;
        }
        switch (w[0]) {
            case "join" -> join(line.trim().split("\\s+"));
            case "form", "close" -> {
                FormWindow form = c.form;
                c.form = null;
                form.setResponse(w[0].equals("close") ? "null" : w[2]);
                for (FormResponseHandler handler : form.getHandlers()) handler.handle(c.player, c.formId);
            }
            case "op" -> c.op = true;
            case "player" -> command(c.player, w[2]);
            case "console" -> command(console, line.trim().substring("console".length()));
            case "wait" -> {
                for (int t = 0; t < Integer.parseInt(w[1]) * 20; t++) tick();
            }
            case "stop" -> {
                pluginManager.disablePlugin(plugin);
                scheduler.close();
                return false;
            }
            case "" -> { }
            default -> print("stand-in", "unknown action: " + w[0]);
        }
        settle();
        return true;
    }

    private void join(String[] w) {
        String name = w[1], ip = w[2], device = w[3];
        int rest = w.length > 4 && !w[4].equals("air") ? 5 : 4; // after the optional ID
        String id = rest == 5 ? w[4] : name;
        boolean air = w.length > rest && w[rest].equals("air");
        double x = air && w.length > rest + 2 ? Double.parseDouble(w[rest + 1]) : 0.5;
        double z = air && w.length > rest + 2 ? Double.parseDouble(w[rest + 2]) : 0.5;
        Client old = clients.get(name);
        if (old != null) old.online = false; // the same name joins again: the old session ends
        Client c = new Client(name);
        clients.put(name, c);
        c.position = new Position(x, GROUND + (air ? 20 : 1), z, level);
        UUID uuid = UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8));

        LoginChainData chain = mock(LoginChainData.class);
        when(chain.getUsername()).thenReturn(name);
        when(chain.getClientUUID()).thenReturn(uuid);
        when(chain.getDeviceId()).thenReturn(device);
        when(chain.getDeviceModel()).thenReturn("stand-in client");
        Player p = c.player;
        when(p.getName()).thenReturn(name);
        when(p.getUniqueId()).thenReturn(uuid);
        when(p.getAddress()).thenReturn(ip);
        when(p.getLoginChainData()).thenReturn(chain);
        when(p.getLevel()).thenReturn(level);
        when(p.isPlayer()).thenReturn(true);
        when(p.isOnGround()).thenReturn(!air);
        when(p.isOnline()).thenAnswer(i -> c.online);
        when(p.isOp()).thenAnswer(i -> c.op);
        when(p.getPosition()).thenAnswer(i -> new Position(c.position.x, c.position.y, c.position.z, level));
        doAnswer(i -> {
            c.position = i.getArgument(0);
            return print(c, String.format("teleported%s to %.1f %.1f %.1f", offThread(), c.position.x, c.position.y,
                    c.position.z));
        }).when(p).teleport(any(Position.class));
        doAnswer(i -> print(c, i.getArgument(0))).when(p).sendMessage(anyString());
        doAnswer(i -> {
            print(c, "kicked" + offThread() + ": " + i.getArgument(0));
            c.online = false;
            return true;
        }).when(p).kick(anyString(), anyBoolean());
        doAnswer(i -> {
            c.form = i.getArgument(0);
            print(c, "form " + c.form.getJSONData());
            return c.formId = ++formIds;
        }).when(p).showFormWindow(any(FormWindow.class));
        doAnswer(i -> c.interact = i.getArgument(0)).when(p).setAllowInteract(anyBoolean());
        doAnswer(i -> c.modifyWorld = i.getArgument(0)).when(p).setAllowModifyWorld(anyBoolean());
        doAnswer(i -> print(c, "can move: " + !i.<Boolean>getArgument(0) + ", interact: " + c.interact
                + ", change the world: " + c.modifyWorld)).when(p).setImmobile(anyBoolean());

        print(c, "joins from " + ip + " on device " + device + String.format(" at %.1f %.1f %.1f", x, c.position.y, z));
        pluginManager.callEvent(new PlayerJoinEvent(p, name + " joined the game"));
    }

    private void command(CommandSender sender, String line) {
        String[] words = line.trim().replaceFirst("^/", "").split("\\s+");
        Command command = commands.get(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + words[0]);
        } else if (!command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage("Usage: " + command.getUsage());
        }
    }

    /** One server tick: the tasks due run, and the async ones are waited for. */
    private void tick() throws InterruptedException {
        scheduler.mainThreadHeartbeat(++tick);
        while (running.get() > 0) Thread.sleep(2);
    }

    /** Ticks until a tick starts no async task: those scheduled, and those they schedule in turn, have run. */
    private void settle() throws InterruptedException {
        long before;
        do {
            before = started.get();
            tick();
        } while (started.get() != before);
    }

    /** Marks a kick or teleport from another thread: on the real server it would race with the tick. */
    private String offThread() {
        return Thread.currentThread() == serverThread ? "" : " off the server thread";
    }

    private boolean print(Client c, String text) {
        if (c.online) print(c.name, text); // a player who left sees nothing more
        return true;
    }

    private synchronized void print(String who, String text) {
        out.println("[" + who + "] " + TextFormat.clean(text));
    }

    public static void main(String[] args) throws Exception {
        File dataFolder = new File(args.length > 0 ? args[0] : "target/stand-in/plugins/StarrySkyAuth");
        StandInServer server = new StandInServer(dataFolder, System.out);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        do {
            line = in.readLine();
            if (line == null) line = "stop";
            System.out.println("> " + line);
        } while (server.run(line));
    }
}
