// A plain stand-in for the billing server, for the tests and the start; not the real server. It
// serves the service data files under services/ (one per service id), answers status, purchase and
// history queries from the payments it has heard of, takes reports, form and card posts, and serves
// the widget page (plain HTML naming the product), which opens a payment. Every payment stays
// pending until a test's own call to markBilled.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

public final class BillingServer {
    /** The private half of the key whose public half the card service's data gives as client token. */
    private static final String CARD_KEY = "MIICdgIBADANBgkqhkiG9w0BAQEFAASCAmAwggJcAgEAAoGBALmrYaZ2utXJe0gIimdvWy4Nk5bAlYYO6tb0+wSC52GUmmPTrNbg21HNXBg0MxCwSjkzeIhcW4yOEaZFDrnfpFA8vmth+OX8UGN9Cv1SHRAqBzqdRni1TW64FuMG6lpaApOJNsyFqQKse4G7eF3z99XaiN+Wqj5TRprjjnDViTVfAgMBAAECgYAk1dV3uxJyG5jzv44F21fRmSvwuqBvikIZB11NldLlzx+aMoKV1uJsJjvhKWoAI5l2I7oEA56+Eel6fTTgt3fXhMF9BHoPgS47ONzZGho9ynqWFDVTnfXzzrvAUefyCQyn+kmf0xFIBbu4QVYCnT2HdgqI4jX9m2RRIOEshk26kQJBAOMUA4l5BWnul4F9UdSN8TAERbPWAlZvs6dV2brxdAxo/8nMzYVgKJpmYDqApQrWKfrvJGpQBMCiwQl/JRGKbSMCQQDRUTe5zWn6gQ4yIXVThASyafXDNuT1p7U5UpkdL3Co57ktmmPgFyyMeeacr1hyrZHQNB3DMcllPPHPTa7uXJCVAkEAz1QNqq35mG/EmvEODtEOfrXX4kuq1LqmQEltQ3eDanVP3jOFDpruV5LTl3avugYyTC+egwbOYAf50i7pbGuEGwJAZSP8bEAwTEXdySVXntI0vszqXriAq56st5UMvQh2RHcriDiIt/gao4onf2BOuaLaySLVmsLM0KlBIm0j8LMzfQJAR3SIVAxkKc4NQYgycAl6XLfoKuT+MHL3wTesYV4RYOqTuPWTorJ2hAcvRvRYTd/hqCjWshmX4AJ0uDO6AEtuMg==";

    private final HttpServer server;
    private final Map<String, Map<String, String>> payments = new LinkedHashMap<String, Map<String, String>>();
    private final Set<String> billed = new HashSet<String>();
    private final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
    private int codes;

    public BillingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address to give the library as its server address. */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** From now on, payments of that service and product (any product when null) are billed. */
    public synchronized void markBilled(String serviceId, String productName) {
        billed.add(serviceId + "/" + productName);
    }

    /** Records a payment of that device made earlier, as by SMS, and returns its tag. */
    public synchronized String addPayment(String serviceId, String productName, String device, String amount, String currency) {
        Map<String, String> p = new HashMap<String, String>();
        p.put("sid", serviceId);
        p.put("product", productName);
        p.put("device", device);
        p.put("amount", amount);
        p.put("currency", currency);
        p.put("tag", "past" + (codes + 1));
        payment(p);
        return p.get("tag");
    }

    /** The reports taken so far. */
    public synchronized List<Map<String, String>> reports() {
        return new ArrayList<Map<String, String>>(reports);
    }

    /** The payments heard of so far, with what was posted for each. */
    public synchronized List<Map<String, String>> payments() {
        return new ArrayList<Map<String, String>>(payments.values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = form(exchange.getRequestBody());
        if (exchange.getRequestURI().getRawQuery() != null) {
            p.putAll(form(new ByteArrayInputStream(exchange.getRequestURI().getRawQuery().getBytes(StandardCharsets.UTF_8))));
        }
        String answer;
        try {
            answer = answer(exchange.getRequestURI().getPath(), p);
        } catch (Exception e) {
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 500 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized String answer(String path, Map<String, String> p) throws Exception {
        switch (path) {
            case "/service":
                return service(p);
            case "/status":
                return "<payment" + attributes(payment(p), "status", "code") + "/>";
            case "/purchase":
                for (Map<String, String> payment : payments.values()) {
                    payment.put("status", status(payment));
                    if (Objects.equals(payment.get("sid"), p.get("sid")) && Objects.equals(payment.get("product"), p.get("product"))
                            && Objects.equals(payment.get("device"), p.get("device")) && payment.get("status").equals("billed")) {
                        return "<payment" + attributes(payment, "tag", "status", "product", "amount", "currency", "credit_name",
                                "credit_amount", "timestamp", "code") + "/>";
                    }
                }
                return "<payment status=\"not_sent\"/>";
            case "/history":
                StringBuilder list = new StringBuilder("<payments>");
                for (Map<String, String> payment : payments.values()) {
                    payment.put("status", status(payment));
                    if (Objects.equals(payment.get("sid"), p.get("sid")) && Objects.equals(payment.get("device"), p.get("device"))) {
                        list.append("<payment").append(attributes(payment, "tag", "status", "product", "amount", "currency",
                                "credit_name", "credit_amount", "timestamp", "code")).append("/>");
                    }
                }
                return list.append("</payments>").toString();
            case "/widget":
                return "<html><body><p>Pay for " + escape(payment(p).get("product")) + "</p></body></html>";
            case "/report":
                reports.add(p);
                return "<ok/>";
            case "/charge":
            case "/card/capture":
                return "<reply" + attributes(payment(p), "status", "code") + "/>";
            case "/card":
                return card(p);
            default:
                return null;
        }
    }

    /** The service's data file, or the refusal its rules give for the caller's carrier. */
    private String service(Map<String, String> p) throws Exception {
        String data = resource(p.get("sid"));
        if (data == null) {
            return "<response code=\"1\" message=\"Unknown service\"/>";
        }
        if (data.trim().isEmpty()) {
            return "";
        }
        Element root = parse(data);
        if (root.getTagName().equals("response")) {
            return data;
        }
        String mcc = p.get("mcc");
        if (!root.getAttribute("secret").equals(p.get("secret"))) {
            return "<response code=\"2\" message=\"Wrong app secret\"/>";
        } else if (listed(root, "disabled_countries", mcc)) {
            return "<response code=\"-9\" message=\"Disabled country\" details=\"" + root.getAttribute("disabled_details") + "\"/>";
        } else if (root.hasAttribute("countries") && !listed(root, "countries", mcc)) {
            return "<response code=\"5\" message=\"Unsupported country\"/>";
        } else if (root.hasAttribute("networks") && !listed(root, "networks", mcc + p.get("mnc"))) {
            return "<response code=\"7\" message=\"Unsupported network\"/>";
        }
        return "<response code=\"0\">" + data + "</response>";
    }

    /** Declines a card whose number fails the Luhn check; a payment above capture_above takes a second step. */
    private String card(Map<String, String> p) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(CARD_KEY)));
        cipher.init(Cipher.DECRYPT_MODE, key);
        String number = new String(cipher.doFinal(Base64.getDecoder().decode(p.get("card_number"))), StandardCharsets.UTF_8);
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        if (sum % 10 != 0) {
            return "<reply error=\"Card declined\"/>";
        }
        String limit = parse(resource(p.get("sid"))).getAttribute("capture_above");
        if (!limit.isEmpty() && Double.parseDouble(p.get("amount")) > Double.parseDouble(limit)) {
            return "<reply><action kind=\"http\" name=\"capture\" url=\"/card/capture\"/></reply>";
        }
        Map<String, String> payment = payment(p);
        String message = status(payment).equals("billed") ? "Payment accepted" : "Payment is being processed";
        return "<reply" + attributes(payment, "status", "code") + " message=\"" + message + "\"/>";
    }

    /** The payment with the posted tag, made on first hearing of it. */
    private Map<String, String> payment(Map<String, String> p) {
        Map<String, String> payment = payments.get(p.get("tag"));
        if (payment == null) {
            payment = new HashMap<String, String>(p);
            payment.put("timestamp", String.valueOf(System.currentTimeMillis()));
            payment.put("code", "PC" + (++codes));
            payments.put(p.get("tag"), payment);
        }
        payment.put("status", status(payment));
        return payment;
    }

    private String status(Map<String, String> payment) {
        String sid = payment.get("sid");
        return billed.contains(sid + "/null") || billed.contains(sid + "/" + payment.get("product")) ? "billed" : "pending";
    }

    private static boolean listed(Element root, String name, String value) {
        return root.hasAttribute(name) && (" " + root.getAttribute(name) + " ").contains(" " + value + " ");
    }

    private static String attributes(Map<String, String> values, String... names) {
        StringBuilder s = new StringBuilder();
        for (String name : names) {
            if (values.get(name) != null) {
                s.append(' ').append(name).append("=\"").append(escape(values.get(name))).append('"');
            }
        }
        return s.toString();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String resource(String serviceId) throws IOException {
        InputStream in = serviceId == null || !serviceId.matches("[a-z0-9_]+") ? null
                : BillingServer.class.getResourceAsStream("/services/" + serviceId + ".xml");
        return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static Map<String, String> form(InputStream in) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
