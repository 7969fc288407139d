// Stand-in for Seldeto's web service, which can't be had here, and for its SMS of the one-time code:
// the code is printed on this console instead. It checks logins against the accounts file and answers
// each account's banks. Run from the project's root: java stubs/SeldetoServer.java [port] [accounts file]
// (defaults 8080 and stubs/accounts.txt; port 0 takes a free one). The accounts file has one account a line,
// mobile,password,role then each bank account as ID|BankName|AccountNo, comma-separated; # starts a comment.
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class SeldetoServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, String[]> accounts = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/accounts.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] fields = line.trim().split(",");
                accounts.put(fields[0], fields);
            }
        }
        SecureRandom random = new SecureRandom();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/SeldetoServices/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            System.out.println(exchange.getRequestMethod() + " " + path);
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
                }
            }
            String[] account = accounts.get(form.get("mobile"));
            boolean known = account != null && account[1].equals(form.get("password"));
            String answer;
            switch (path.substring(path.lastIndexOf('/') + 1)) {
                case "HelloWorld":
                    answer = "Hello World";
                    break;
                case "Login":
                    answer = "0";
                    if (known) {
                        String code = String.valueOf(1000 + random.nextInt(9000));
                        System.out.println("OTP for " + account[0] + ": " + code);
                        answer = "1," + account[2] + "," + code;
                    }
                    break;
                case "GetBankDetail":
                    answer = known ? banks(account) : "-1";
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("SeldetoServer listening on http://localhost:" + server.getAddress().getPort() + "/SeldetoServices");
    }

    private static String banks(String[] account) {
        StringBuilder json = new StringBuilder("{\"banks\":[");
        for (int i = 3; i < account.length; i++) {
            String[] bank = account[i].split("\\|");
            json.append(i > 3 ? "," : "").append("{\"ID\":\"").append(bank[0]).append("\",\"BankName\":\"")
                    .append(bank[1]).append("\",\"AccountNo\":\"").append(bank[2]).append("\"}");
        }
        return json.append("]}").toString();
    }
}
