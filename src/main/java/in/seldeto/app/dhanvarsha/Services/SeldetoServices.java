/*
 * Every request sends exactly two URL-encoded form fields, mobile and password, and returns the
 * trimmed answer. Each of the three inner classes calls one service method and turns an
 * IOException into its own failure value. They are inner, not static, classes, so each is created
 * from an enclosing instance, as in new SeldetoServices().new BankDetailService().
 */
package in.seldeto.app.dhanvarsha.Services;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Client of Seldeto's web service: form fields POSTed to SERVICE_URL/<method>, the answer's body read as text
public class SeldetoServices {

    /**
     * Read on each post and not kept, so assigning it redirects every later request; the test
     * points it at the address its local server reports.
     */
    public static String SERVICE_URL = "http://localhost:8080/SeldetoServices";

    private String post(String method, String mobile, String password) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVICE_URL + "/" + method).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Encoding keeps a password containing & or = as one field; HelloWorld sends both
            // values empty, giving "mobile=&password=".
            String form = "mobile=" + URLEncoder.encode(mobile, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
            // Closing the output ends the request body; getInputStream then waits for the answer
            // and throws an IOException for an error status, which the callers turn into their
            // failure values.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8").trim();
        } finally {
            connection.disconnect();
        }
    }

    public class HelloWorld {
        public String HelloWorld() throws IOException {
            return post("HelloWorld", "", "");
        }
    }

    public class SeldetoLoginService {
        // [0] "1" when accepted, [1] the role, [2] the one-time code
        public String[] doLogin(String mobile, String password) {
            try {
                // Example: "1,Customer,4821" gives {"1","Customer","4821"}; a refusal "0" gives
                // one element, the same shape as the failure value, so check [0] before reading
                // [1] or [2].
                return post("Login", mobile, password).split(",");
            } catch (IOException ex) {
                return new String[]{"0"};
            }
        }
    }

    public class BankDetailService {
        // {"banks":[{"ID":..,"BankName":..,"AccountNo":..}]}, or "-1" when refused
        public String getBankDetail(String mobile, String password) {
            try {
                return post("GetBankDetail", mobile, password);
            } catch (IOException ex) {
                // The same value as a refusal, so a caller can't tell a network failure from
                // refused details.
                return "-1";
            }
        }
    }
}
