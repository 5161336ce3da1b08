// Stand-in for the monitor server, which can't be had here: it keeps the raw lines posted to it in
// memory and answers every call from them and from the files users.properties and cids.txt of its
// folder. Start: java stubs/MonitorServer.java [port] [folder] (defaults 8080 and stubs).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class MonitorServer {

    private static final List<String> LINES = new CopyOnWriteArrayList<>();
    private static final List<OutputStream> RAW_STREAMS = new CopyOnWriteArrayList<>();
    private static Path folder;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        folder = Path.of(args.length > 1 ? args[1] : "stubs");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/raw", MonitorServer::raw);
        server.createContext("/snapshot", exchange -> answer(exchange, 200, snapshot()));
        server.createContext("/logs", exchange -> answer(exchange, 200, logs(query(exchange))));
        server.createContext("/command", exchange -> {
            String command = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("command for " + query(exchange).get("cid").get(0) + ": " + command);
            answer(exchange, 200, List.of());
        });
        server.createContext("/cids", MonitorServer::cids);
        server.start();
        System.out.println("Monitor server stand-in listening on port " + port);
    }

    private static synchronized void raw(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String line : body.split("\n")) {
                if (line.isBlank()) continue;
                LINES.add(line);
                for (OutputStream stream : RAW_STREAMS) {
                    try {
                        stream.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        stream.flush();
                    } catch (IOException ex) {
                        RAW_STREAMS.remove(stream);
                    }
                }
            }
            answer(exchange, 200, List.of());
        } else {
            // Stays open: the lines posted from now on are written to it.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().flush();
            RAW_STREAMS.add(exchange.getResponseBody());
        }
    }

    /**
     * The newest ONLINE line of each CID.
     */
    private static List<String> snapshot() {
        Map<String, String> newest = new LinkedHashMap<>();
        for (String line : LINES) {
            String[] fields = line.split("\\|", 7);
            String known = newest.get(fields[1]);
            if (fields[5].equals("ONLINE") && (known == null || date(known) <= date(line))) {
                newest.put(fields[1], line);
            }
        }
        return new ArrayList<>(newest.values());
    }

    /**
     * The lines of a CID from "from" up to "to", and those of a level from a date on that an
     * "include" ("{LEVEL}:{date}") asks for.
     */
    private static List<String> logs(Map<String, List<String>> query) {
        long from = Long.parseLong(query.get("from").get(0));
        long to = query.containsKey("to") ? Long.parseLong(query.get("to").get(0)) : Long.MAX_VALUE;
        List<String> includes = query.getOrDefault("include", List.of());
        return LINES.stream().filter(line -> {
            String[] fields = line.split("\\|", 7);
            long date = date(line);
            return fields[1].equals(query.get("cid").get(0))
                    && ((from <= date && date <= to) || includes.stream().anyMatch(include -> {
                        String[] levelAndDate = include.split(":");
                        return levelAndDate[0].equals(fields[4]) && date >= Long.parseLong(levelAndDate[1]);
                    }));
        }).collect(Collectors.toList());
    }

    private static void cids(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Properties users = new Properties();
        try (FileReader reader = new FileReader(folder.resolve("users.properties").toFile(), StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        if (authorization != null && authorization.startsWith("Basic ")) {
            String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
            if (credentials.length == 2 && credentials[1].equals(users.getProperty(credentials[0]))) {
                answer(exchange, 200, Files.readAllLines(folder.resolve("cids.txt")).stream().filter(line -> !line.isBlank()).collect(Collectors.toList()));
                return;
            }
        }
        answer(exchange, 401, List.of());
    }

    private static long date(String line) {
        return Long.parseLong(line.substring(0, line.indexOf('|')));
    }

    private static Map<String, List<String>> query(HttpExchange exchange) {
        Map<String, List<String>> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] keyAndValue = pair.split("=", 2);
            query.computeIfAbsent(keyAndValue[0], key -> new ArrayList<>()).add(URLDecoder.decode(keyAndValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, List<String> lines) throws IOException {
        byte[] body = lines.stream().map(line -> line + "\n").collect(Collectors.joining()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
