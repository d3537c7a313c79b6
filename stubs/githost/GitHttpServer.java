/*
 * Stand-in for a git host: serves one bare repository on 127.0.0.1 as git's dumb HTTP protocol
 * does (plain GETs of the repository's files) and hands pushes to Debian's
 * `git receive-pack --stateless-rpc`. The app reads loose objects only, so pushed objects are kept
 * loose. Only the JDK's own HTTP server is used.
 *
 * Start: java stubs/githost/GitHttpServer.java <bare repository> <port>
 * and set the app's git URL to the address it prints.
 */
package githost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GitHttpServer {
    private final File fRepository;
    private final HttpServer fServer;

    public GitHttpServer(File repository, int port) throws IOException {
        fRepository = repository.getCanonicalFile();
        fServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        fServer.createContext("/" + fRepository.getName() + "/", this::Handle);
        fServer.start();
    }

    /** The repository's address, e.g. http://127.0.0.1:8080/store.git */
    public String GetUrl() {
        return "http://127.0.0.1:" + fServer.getAddress().getPort() + "/" + fRepository.getName();
    }

    public void Stop() {
        fServer.stop(0);
    }

    private void Handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(fRepository.getName().length() + 2);
        try {
            if ("POST".equals(exchange.getRequestMethod()) && "git-receive-pack".equals(path)) {
                byte[] result = Git(exchange.getRequestBody().readAllBytes(),
                        "-c", "receive.unpackLimit=2147483647", "-c", "receive.autogc=false",
                        "receive-pack", "--stateless-rpc", fRepository.getPath());
                Git(new byte[0], "--git-dir=" + fRepository.getPath(), "update-server-info");
                Send(exchange, 200, result);
            } else if ("GET".equals(exchange.getRequestMethod()) && new File(fRepository, path).isFile()) {
                Send(exchange, 200, Files.readAllBytes(new File(fRepository, path).toPath()));
            } else {
                Send(exchange, 404, new byte[0]);
            }
        } catch (IOException | InterruptedException e) {
            Send(exchange, 500, e.toString().getBytes());
        } finally {
            exchange.close();
        }
    }

    private static void Send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs git with the input on its standard input; its standard output, or an error. */
    private static byte[] Git(byte[] input, String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of("git"));
        command.addAll(List.of(args));
        Process git = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        try (OutputStream in = git.getOutputStream()) {
            in.write(input);
        }
        byte[] output = git.getInputStream().readAllBytes();
        if (git.waitFor() != 0) {
            throw new IOException(String.join(" ", command) + " failed");
        }
        return output;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Serving " + new GitHttpServer(new File(args[0]), Integer.parseInt(args[1])).GetUrl());
    }
}
