package be.zalnedex.pimonitorfx;

import be.zalnedex.pimonitorfx.entity.Balie;
import be.zalnedex.pimonitorfx.entity.CardSystem;
import be.zalnedex.pimonitorfx.entity.Cid;
import be.zalnedex.pimonitorfx.entity.CultureEvent;
import be.zalnedex.pimonitorfx.entity.Event;
import be.zalnedex.pimonitorfx.entity.Pi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;

/**
 * Client of the monitor server, found at the system property monitor.url. Each call runs as a
 * task on a daemon thread; a list handed in is filled on the FX thread before the task succeeds.
 */
public final class MonitorDataClient {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * The task that streams raw data, ended when a new stream starts.
     */
    private static Task<Void> rawDataTask;

    private MonitorDataClient() {
    }

    /**
     * Adds each raw line that the server receives from now on to rawList.
     */
    public static Worker<Void> getRawData(ObservableList<String> rawList) {
        if (rawDataTask != null) {
            rawDataTask.cancel();
        }
        Task<Void> task = new Task<>() {
            private volatile InputStream body;

            @Override
            protected Void call() throws Exception {
                body = send(request("/raw").build(), HttpResponse.BodyHandlers.ofInputStream()).body();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
                    // Checked on the FX thread, so no line reaches rawList once a new stream started.
                    reader.lines().forEach(line -> Platform.runLater(() -> {
                        if (!isCancelled()) rawList.add(line);
                    }));
                }
                return null;
            }

            /**
             * Closes the stream first: an interrupt alone does not end a read that waits for a line.
             */
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                try {
                    if (body != null) body.close();
                } catch (IOException ex) {
                    Logger.getLogger(MonitorDataClient.class.getName()).log(Level.WARNING, null, ex);
                }
                return super.cancel(mayInterruptIfRunning);
            }
        };
        rawDataTask = task;
        return start(task);
    }

    /**
     * A Pi for the newest ONLINE event of each CID.
     */
    public static Worker<Void> getPiSnapshot(ObservableList<Pi> pis) {
        return fill(request("/snapshot"), pis, line -> {
            Event event = new Event(line);
            Pi pi = new Pi(event.getCid());
            pi.setHostName(event.getHost());
            pi.setAddress(event.getAddress());
            pi.setLastBoot(event.getDate());
            pi.touch(event.getDate());
            String message = event.getMessage();
            pi.setCidType(Pi.CidType.valueOf(message.substring(0, message.indexOf("|"))));
            pi.setConfig(message.substring(message.indexOf("|") + 1));
            return pi;
        });
    }

    /**
     * The events of a CID from "from" up to "to" (null: no end), and those that the includes
     * ("{LEVEL}:{from date}") ask for.
     */
    public static Worker<Void> getLogs(String consumerKey, long from, Long to, ObservableList<Event> events, List<String> includes) {
        String query = "/logs?cid=" + URLEncoder.encode(consumerKey, StandardCharsets.UTF_8) + "&from=" + from
                + (to == null ? "" : "&to=" + to)
                + includes.stream().map(include -> "&include=" + include).collect(Collectors.joining());
        return fill(request(query), events, Event::new);
    }

    public static Worker<Void> pushCommand(String cid, String command) {
        HttpRequest.Builder request = request("/command?cid=" + URLEncoder.encode(cid, StandardCharsets.UTF_8))
                .POST(HttpRequest.BodyPublishers.ofString(command));
        Worker<Void> worker = start(task(() -> {
            send(request.build(), HttpResponse.BodyHandlers.discarding());
            return null;
        }));
        worker.exceptionProperty().addListener((obs, ov, ex) -> Logger.getLogger(MonitorDataClient.class.getName()).log(Level.SEVERE, "Could not push command to cid " + cid, ex));
        return worker;
    }

    /**
     * The CIDs that the user may watch, each card system shared by its CIDs. Wrong credentials
     * fail the worker with a SecurityException.
     */
    public static Worker<Void> getCids(String user, String password, ObservableList<Cid> cids) {
        String credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        Map<Integer, CardSystem> cardSystems = new HashMap<>();
        return fill(request("/cids").header("Authorization", "Basic " + credentials), cids, line -> {
            // {card system id}|{card system name}|{consumer key}|{CID name}|{balies}|{cdbid}|{title}
            String[] fields = line.split("\\|", -1);
            CardSystem cardSystem = cardSystems.computeIfAbsent(Integer.parseInt(fields[0]), id -> new CardSystem(id, fields[1]));
            List<Balie> balies = Arrays.stream(fields[4].split(",")).filter(name -> !name.isEmpty()).map(Balie::new).collect(Collectors.toList());
            CultureEvent actualEvent = fields[5].isEmpty() ? null : new CultureEvent(fields[5], 0, false, 0, fields[6]);
            return new Cid(fields[2], fields[3], cardSystem, balies, actualEvent);
        });
    }

    private static HttpRequest.Builder request(String pathAndQuery) {
        return HttpRequest.newBuilder(URI.create(System.getProperty("monitor.url", "http://localhost:8080") + pathAndQuery));
    }

    private static <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
        HttpResponse<T> response = CLIENT.send(request, handler);
        if (response.statusCode() == 401) {
            throw new SecurityException("Wrong user or password");
        }
        if (response.statusCode() != 200) {
            throw new IOException("Monitor server answered " + response.statusCode() + " to " + request.uri());
        }
        return response;
    }

    /**
     * Gets the lines of a request and adds each, parsed, to list.
     */
    private static <T> Worker<Void> fill(HttpRequest.Builder request, ObservableList<T> list, Function<String, T> parse) {
        return start(task(() -> {
            List<T> items = send(request.build(), HttpResponse.BodyHandlers.ofLines()).body().map(parse).collect(Collectors.toList());
            Platform.runLater(() -> list.addAll(items));
            return null;
        }));
    }

    private static Task<Void> task(Callable<Void> call) {
        return new Task<>() {
            @Override
            protected Void call() throws Exception {
                return call.call();
            }
        };
    }

    private static Worker<Void> start(Task<Void> task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return task;
    }
}
