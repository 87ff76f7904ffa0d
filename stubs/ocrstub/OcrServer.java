/*
 * Stand-in for the cloud OCR web service that com.BRABETOR.smartSCAN.AbbyCloudOcr.Sdk.Client talks
 * to (searchable-PDF export). A small local HTTP server that keeps tasks in memory, stores the
 * submitted page images in a temp dir and recognises them with Debian's tesseract CLI into one
 * PDF with a text layer. It checks no credentials: it keeps the Authorization header of the latest
 * request in lastAuthorization, so that a run can see who called.
 *
 * Protocol (task answers are plain text lines "id=..." and "status=..."; errors are non-200 with
 * the message as body):
 *   POST /submitImage?taskId=ID   body: image bytes; no or empty ID starts a new task (Submitted)
 *   POST /processDocument?taskId=ID&language=English&exportFormat=pdfSearchable   -> Queued, then
 *        InProgress, then Completed or ProcessingFailed
 *   GET  /getTaskStatus?taskId=ID
 *   GET  /result?taskId=ID        body: the PDF
 *
 * Run: java -cp <classes> ocrstub.OcrServer [port]   (default 8765; the client reads the system
 * property smartscan.ocr.server, default http://localhost:8765). Tests: start(port) / stop().
 */
package ocrstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class OcrServer {

    public static final int DEFAULT_PORT = 8765;

    private static HttpServer server;
    private static ExecutorService worker;
    private static File workDir;
    private static final Map<String, OcrTask> tasks = new ConcurrentHashMap<String, OcrTask>();
    public static volatile String lastAuthorization;

    private static class OcrTask {
        final String id;
        final File dir;
        final List<File> images = new ArrayList<File>();
        volatile String status = "Submitted";
        volatile File result;

        OcrTask(String id, File dir) {
            this.id = id;
            this.dir = dir;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("OCR stand-in listening on http://localhost:" + port);
    }

    /** Starts the server on the loopback address; port 0 picks a free port. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        workDir = Files.createTempDirectory("ocrstub").toFile();
        worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ocrstub-worker");
                t.setDaemon(true);
                return t;
            }
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (Exception e) {
                    send(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        worker.shutdownNow();
        server = null;
        tasks.clear();
    }

    //==============================================================================================
    // Requests

    private static void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String taskId = query.get("taskId");
        String method = ex.getRequestMethod();
        lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");

        if (path.equals("/submitImage") && method.equals("POST")) {
            byte[] image = ex.getRequestBody().readAllBytes();
            if (image.length == 0) {
                sendError(ex, 400, "empty image");
                return;
            }
            OcrTask task;
            if (taskId == null || taskId.length() == 0) {
                String id = UUID.randomUUID().toString();
                File dir = new File(workDir, id);
                dir.mkdirs();
                task = new OcrTask(id, dir);
                tasks.put(id, task);
            } else {
                task = tasks.get(taskId);
                if (task == null) {
                    sendError(ex, 404, "no such task");
                    return;
                }
            }
            synchronized (task) {
                if (!task.status.equals("Submitted")) {
                    sendError(ex, 409, "task is " + task.status);
                    return;
                }
                File f = new File(task.dir, String.format("page-%03d.img", task.images.size() + 1));
                FileOutputStream fos = new FileOutputStream(f);
                try {
                    fos.write(image);
                } finally {
                    fos.close();
                }
                task.images.add(f);
            }
            sendTask(ex, task);

        } else if (path.equals("/processDocument") && method.equals("POST")) {
            ex.getRequestBody().readAllBytes();
            final OcrTask task = taskId == null ? null : tasks.get(taskId);
            if (task == null) {
                sendError(ex, 404, "no such task");
                return;
            }
            String format = query.get("exportFormat");
            // Only searchable-PDF export is served here, and a missing exportFormat is taken as
            // that; the real cloud service also exports other formats, such as plain text, RTF or
            // DOCX, which get a 400 here.
            if (format != null && !format.equals("pdfSearchable")) {
                sendError(ex, 400, "unsupported exportFormat " + format);
                return;
            }
            final String lang = tesseractLanguage(query.get("language"));
            if (lang == null) {
                sendError(ex, 400, "unsupported language " + query.get("language"));
                return;
            }
            synchronized (task) {
                if (!task.status.equals("Submitted")) {
                    sendError(ex, 409, "task is " + task.status);
                    return;
                }
                task.status = "Queued";
            }
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    recognise(task, lang);
                }
            });
            sendTask(ex, task);

        } else if (path.equals("/getTaskStatus") && method.equals("GET")) {
            OcrTask task = taskId == null ? null : tasks.get(taskId);
            if (task == null) {
                sendError(ex, 404, "no such task");
                return;
            }
            sendTask(ex, task);

        } else if (path.equals("/result") && method.equals("GET")) {
            OcrTask task = taskId == null ? null : tasks.get(taskId);
            if (task == null || task.result == null) {
                sendError(ex, 404, "no result");
                return;
            }
            send(ex, 200, "application/pdf", Files.readAllBytes(task.result.toPath()));

        } else {
            sendError(ex, 404, "unknown call " + method + " " + path);
        }
    }

    /** Runs tesseract over all the task's images into one searchable PDF. */
    private static void recognise(OcrTask task, String lang) {
        task.status = "InProgress";
        try {
            File list = new File(task.dir, "list.txt");
            PrintWriter pw = new PrintWriter(list, "UTF-8");
            try {
                for (File f : task.images) {
                    pw.println(f.getAbsolutePath());
                }
            } finally {
                pw.close();
            }
            File outBase = new File(task.dir, "result");
            File log = new File(task.dir, "tesseract.log");
            Process p = new ProcessBuilder("tesseract", list.getAbsolutePath(),
                    outBase.getAbsolutePath(), "-l", lang, "pdf")
                    .redirectErrorStream(true)
                    .redirectOutput(log)
                    .start();
            if (!p.waitFor(10, TimeUnit.MINUTES)) {
                p.destroyForcibly();
                throw new IOException("tesseract timed out");
            }
            File pdf = new File(task.dir, "result.pdf");
            if (p.exitValue() != 0 || !pdf.isFile() || pdf.length() == 0) {
                throw new IOException("tesseract failed: "
                        + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
            }
            task.result = pdf;
            task.status = "Completed";
        } catch (Exception e) {
            System.err.println("ocrstub: task " + task.id + ": " + e);
            task.status = "ProcessingFailed";
        }
    }

    /** The client's language names (utils/Languages) to tesseract's; null for any other. */
    private static String tesseractLanguage(String name) {
        // Only English and Spanish can be recognised here, unlike the real cloud service, which
        // accepts many more recognition languages; any other name, and a missing language
        // parameter, ends with a 400 from processDocument.
        if ("English".equals(name)) return "eng";
        if ("Spanish".equals(name)) return "spa";
        return null;
    }

    //==============================================================================================
    // Helpers

    private static Map<String, String> parseQuery(String raw) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                    URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void sendTask(HttpExchange ex, OcrTask task) throws IOException {
        String body = "id=" + task.id + "\nstatus=" + task.status + "\n";
        send(ex, 200, "text/plain; charset=utf-8", body.getBytes("UTF-8"));
    }

    private static void sendError(HttpExchange ex, int code, String msg) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", msg.getBytes("UTF-8"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        try {
            os.write(body);
        } finally {
            os.close();
        }
    }
}
