/*
 * Runs one round trip to the billing server for a payment flow. execute merges the caller's data
 * with the stored attributes, adds the service's id and secret and the order's own parameters,
 * then post form-encodes them and parse stands an XML pull parser on the reply's root element. The
 * root's attributes fill the success and error texts and, when a status is present, the order's
 * status and payment code. A child element, if there is one, becomes the next action through
 * ActionUtils. Attributes survive a trip through toBundle and the Bundle constructor.
 */
package mobilepay.lib.model;

import android.os.Bundle;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import mobilepay.lib.ActionUtils;
import mobilepay.lib.AppConfig;
import mobilepay.lib.FetchException;
import mobilepay.lib.PaymentCode;

/**
 * Posts its URL on the billing server with the order, the data and its attributes. The reply
 * <pre>&lt;reply status="billed" code=".." message="success text" error="error text"&gt;[&lt;action ..&gt;]&lt;/reply&gt;</pre>
 * sets the order's status and gives the next action, the success text and the error text.
 */
public final class HttpAction implements GameAction {
    private final String name;
    /**
     * Keeps attributes in the order they were added, so toBundle writes them in that order; adding
     * an existing key replaces its value.
     */
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    /**
     * The results of the last execute. They are null before the first call, when the reply lacks
     * them, or when the call failed before they were read.
     */
    private GameAction nextAction;
    private String successText;
    private String errorText;

    public HttpAction(String name) {
        this.name = name;
    }

    public HttpAction(Bundle bundle) {
        this(bundle.getString("com.renberio.android.bundle.NAME"));
        // The bundle must carry an attributes sub-bundle, as toBundle writes it, because its keys
        // are read without a null check.
        Bundle attrs = bundle.getBundle("com.renberio.android.bundle.ATTRIBUTES");
        for (String key : attrs.keySet()) {
            attributes.put(key, attrs.getString(key));
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        // The type entry is written alongside name and attributes, but the Bundle constructor
        // reads back only name and attributes.
        bundle.putString("com.renberio.android.bundle.TYPE", "http");
        bundle.putString("com.renberio.android.bundle.NAME", name);
        Bundle attrs = new Bundle();
        for (Map.Entry<String, String> e : attributes.entrySet()) {
            attrs.putString(e.getKey(), e.getValue());
        }
        bundle.putBundle("com.renberio.android.bundle.ATTRIBUTES", attrs);
        return bundle;
    }

    /**
     * The "url" attribute is the address to post; every other attribute is posted with it.
     */
    @Override
    public void addCacheEntry(GameActionAttribute attrib) {
        // Entries with a null key or value are dropped.
        if (attrib != null && attrib.getKey() != null && attrib.getValue() != null) {
            attributes.put(attrib.getKey(), attrib.getValue());
        }
    }

    @Override
    public void execute(GameContext context, Navigator navigator, Map data, ModelCallback.Listener listener) {
        // Clears the last run's results first, so a failed call cannot leave an earlier reply's
        // texts or next action behind.
        nextAction = null;
        successText = null;
        errorText = null;
        Map<String, String> params = new HashMap<String, String>();
        if (data != null) {
            params.putAll(data);
        }
        // Later puts win. Attributes override caller data of the same key, then sid and secret
        // override both, and the order's parameters override everything. For example, data holding
        // amount 1 with an order amount of 0.99 posts 0.99.
        params.putAll(attributes);
        // The url attribute is the path of the request and is not sent in the body; kind is not
        // sent either.
        params.remove("url");
        params.remove("kind");
        params.put("sid", context.getServiceId());
        params.put("secret", context.getSecret());
        if (navigator != null) {
            navigator.putParams(params);
        }
        try {
            XmlPullParser parser = parse(post(attributes.get("url"), params));
            successText = parser.getAttributeValue(null, "message");
            errorText = parser.getAttributeValue(null, "error");
            String status = parser.getAttributeValue(null, "status");
            // Without a navigator or a status attribute the order is left untouched. With both,
            // the code attribute is copied even when it is absent, which sets the payment code to
            // null.
            if (navigator != null && status != null) {
                navigator.handlePaymentCode(PaymentCode.fromStatus(status));
                navigator.setPaymentCode(parser.getAttributeValue(null, "code"));
            }
            // After the root start tag, nextTag gives START_TAG for a child element and END_TAG
            // for an empty root. Text that is not whitespace makes it throw, which the generic
            // catch reports as NO_DATA after the texts were already set.
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                nextAction = ActionUtils.parseAction(parser);
            }
        } catch (FetchException e) {
            listener.onFetchError(e);
        } catch (Exception e) {
            listener.onFetchError(new FetchException(FetchException.NO_DATA, "No data", e.toString()));
        }
    }

    public GameAction getNextAction() {
        return nextAction;
    }

    /**
     * The text the server shows on success, or null.
     */
    public String getSuccessText() {
        return successText;
    }

    /**
     * The server's error text, or null.
     */
    public String getErrorText() {
        return errorText;
    }

    /**
     * Posts the parameters, form-encoded, to that path of the billing server and returns its
     * answer. No network or no answer throws.
     */
    public static String post(String path, Map<String, String> params) throws FetchException {
        // Pairs with a null value are skipped, and keys and values are URL-encoded as UTF-8, with
        // & only between pairs. For example, a mapped to "x y" and b mapped to null give the body
        // a=x+y.
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (e.getValue() != null) {
                    body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8"))
                            .append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
            // The path is appended to AppConfig.serverUrl as plain text, so it must carry its own
            // leading separator if the base URL has none.
            HttpURLConnection conn = (HttpURLConnection) new URL(AppConfig.serverUrl + path).openConnection();
            // Connecting may take up to 10 seconds and each read up to 20. A timeout is an
            // IOException, so it surfaces as a CONNECTION error.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (AppConfig.userAgent != null) {
                conn.setRequestProperty("User-Agent", AppConfig.userAgent);
            }
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any answer other than 200 throws with code -1, and the HTTP code goes into the
            // detail text.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new FetchException(-1, "Server error", "HTTP " + conn.getResponseCode());
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the stream ends, when read returns -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                answer.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return answer.toString("UTF-8");
        } catch (FetchException e) {
            throw e;
        } catch (IOException e) {
            throw new FetchException(FetchException.CONNECTION, "Connection error", e.toString());
        }
    }

    /**
     * A parser standing on the answer's first element.
     */
    public static XmlPullParser parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // Skips the XML declaration and whitespace up to the root start tag; anything else first
        // makes nextTag throw.
        parser.nextTag();
        return parser;
    }
}
