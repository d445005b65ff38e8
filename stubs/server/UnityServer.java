/*
 * Stand-in for the games' online score and community server, which is not rebuilt here.
 * A small HTTP server on loopback that speaks the protocol the games' clients write and read
 * (game/ui/ServerClient, ScoreService, ServerTask, NetworkTask; app/game/ServerLink,
 * HighScoreClient, NetworkWorker; unnamed/ScoreFont) when an operator JAD (UNITYDEPLOYED,
 * OPERATORCOMMUNITY) points UNITYENTRYPOINT at it. Its state lives in memory only: scores
 * ranked per game id (each player's best), user properties (the nickname among them) per user
 * id, registered names, ratings. No canned answers: what a client reads back is what earlier
 * requests put there.
 *
 * Request (POST body): int 90001, UTF user id, int device id, int game id, UTF client tag,
 * int 0, int kind, UTF command, then the command's arguments.
 * Response: long time, int 0, UTF command, int 0, then the command's answer.
 *
 * Run: java stubs/server/UnityServer.java [port]   (default 8765; http://localhost:PORT/unity)
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class UnityServer
{
    /** A player's best score in one game's ranking. */
    private static final class Entry
    {
        String user, name, tag;
        int score, order;
    }

    private final Map<Integer, List<Entry>> rankings = new HashMap<>();
    private final Map<String, Map<String, String>> props = new HashMap<>();
    /** Registered names: name -> { owner's user id, password }. */
    private final Map<String, String[]> accounts = new HashMap<>();
    private final Map<Integer, List<Integer>> ratings = new HashMap<>();
    private int scoresSet;

    public static void main(String[] args) throws IOException
    {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("UnityServer: http://localhost:" + server.getAddress().getPort() + "/unity");
    }

    /** Starts a server with empty state on the loopback port given (0: a free one). */
    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/unity", new UnityServer()::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try
        {
            InputStream request = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = request.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            if (in.readInt() != 90001)
            {
                throw new IOException("not a client request");
            }
            String user = in.readUTF();
            in.readInt();
            int game = in.readInt();
            in.readUTF();
            in.readInt();
            in.readInt();
            String command = in.readUTF();
            DataOutputStream out = new DataOutputStream(body);
            out.writeLong(System.currentTimeMillis());
            out.writeInt(0);
            out.writeUTF(command);
            out.writeInt(0);
            answer(command, user, game, in, out);
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
        }
        catch (IOException e)
        {
            exchange.sendResponseHeaders(400, -1);
        }
        exchange.close();
    }

    private void answer(String command, String user, int game, DataInputStream in, DataOutputStream out) throws IOException
    {
        List<Entry> ranking = rankings.computeIfAbsent(game, g -> new ArrayList<>());
        Map<String, String> mine = props.computeIfAbsent(user, u -> new HashMap<>());
        switch (command)
        {
            case "addHighScore":
            {
                // -> int rank, UTF message; a player's lower score leaves the best one standing
                int score = in.readInt();
                String name = in.readUTF();
                String tag = in.readUTF();
                Entry entry = find(ranking, user);
                if (entry == null || score > entry.score)
                {
                    if (entry == null)
                    {
                        entry = new Entry();
                        entry.user = user;
                        ranking.add(entry);
                    }
                    entry.score = score;
                    entry.name = name.isEmpty() ? mine.getOrDefault("nickname", "guest") : name;
                    entry.tag = tag;
                    entry.order = ++scoresSet;
                    // higher scores first; of equal ones, the one set first
                    ranking.sort((a, b) -> a.score != b.score ? Integer.compare(b.score, a.score) : a.order - b.order);
                }
                int rank = ranking.indexOf(entry) + 1;
                out.writeInt(rank);
                out.writeUTF("Rank " + rank + " of " + ranking.size());
                break;
            }
            case "getHighScore":
            {
                // -> int status, UTF player's name, int entries, int player's rank (0: none),
                //    int player's index in this page (-1: none), int n, n x (int rank, UTF name, int score, UTF tag);
                // first -1 is the page around the player's own entry
                int first = in.readInt();
                int count = in.readInt();
                int own = ranking.indexOf(find(ranking, user));
                int start = first >= 0 ? first : Math.max(0, Math.min(own - count / 2, ranking.size() - count));
                int n = Math.max(0, Math.min(ranking.size(), start + count) - start);
                out.writeInt(1);
                out.writeUTF(mine.getOrDefault("nickname", ""));
                out.writeInt(ranking.size());
                out.writeInt(own + 1);
                out.writeInt(own >= start && own < start + n ? own - start : -1);
                out.writeInt(n);
                for (int i = start; i < start + n; i++)
                {
                    Entry entry = ranking.get(i);
                    out.writeInt(i + 1);
                    out.writeUTF(entry.name);
                    out.writeInt(entry.score);
                    out.writeUTF(entry.tag);
                }
                break;
            }
            case "LookupUserProp":
            {
                // -> int 1 and the value, or -40 (for the nickname: register first) and ""
                String value = mine.get(in.readUTF());
                out.writeInt(value != null ? 1 : -40);
                out.writeUTF(value != null ? value : "");
                break;
            }
            case "SetUserProp":
                mine.put(in.readUTF(), in.readUTF());
                out.writeInt(1);
                break;
            case "REGISTERUSER":
            case "M7Register":
            {
                // name [, password] -> int 1 and the name, or -1000 and why: the name is another
                // user's and the password (if any) is not theirs
                String name = in.readUTF();
                String password = in.available() > 0 ? in.readUTF() : null;
                String[] account = accounts.get(name);
                if (account != null && !account[0].equals(user) && (password == null || !password.equals(account[1])))
                {
                    out.writeInt(-1000);
                    out.writeUTF("The name " + name + " is taken");
                }
                else
                {
                    accounts.putIfAbsent(name, new String[] { user, password });
                    mine.put("nickname", name);
                    out.writeInt(1);
                    out.writeUTF(name);
                }
                break;
            }
            case "RATEGAME":
            case "M7RateGame":
            {
                // rating [, comment] -> int number of ratings the game has
                List<Integer> list = ratings.computeIfAbsent(game, g -> new ArrayList<>());
                list.add(in.readInt());
                out.writeInt(list.size());
                break;
            }
            case "M7RecommendGame":
            {
                // -> int 1, int n, n x UTF: the other registered players it went to
                List<String> buddies = new ArrayList<>();
                for (Map.Entry<String, Map<String, String>> other : props.entrySet())
                {
                    if (!other.getKey().equals(user) && other.getValue().containsKey("nickname"))
                    {
                        buddies.add(other.getValue().get("nickname"));
                    }
                }
                out.writeInt(1);
                out.writeInt(buddies.size());
                for (String buddy : buddies)
                {
                    out.writeUTF(buddy);
                }
                break;
            }
            default:
                out.writeInt(-1);
                out.writeUTF("unknown command " + command);
        }
    }

    private static Entry find(List<Entry> ranking, String user)
    {
        for (Entry entry : ranking)
        {
            if (entry.user.equals(user))
            {
                return entry;
            }
        }
        return null;
    }
}
