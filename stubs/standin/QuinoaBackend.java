// Stand-in for the quinoa SDK's backend (config download, notification-event upload, error upload
// and the S3 bucket its event files are posted to), served by StandInServer. State in memory.
// The SDK reaches it through the system properties quinoa.configurationEndpoint,
// quinoa.notificationEventUploadEndpoint and quinoa.eventUploadEndpoint (QuinoaSettingsManager),
// and the error upload through the "url" of the config's GENERAL.ERROR_UPLOADING section.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The quinoa backend's protocol:
 * <ul>
 * <li>GET /quinoa/config?user_id=&amp;app_id=&amp;... → the config response given to the server
 * ({"config": {id, name, settings: {COMPONENTS, GENERAL, DATA_COLLECTION}}, "notification": {...},
 * "is_sdk_active": bool}); 404 while none is given. Each request's parameters are kept;</li>
 * <li>POST /quinoa/config (input for runs and tests): the config response to answer from now on;</li>
 * <li>GET /quinoa/notification_events?p=&amp;ts=&amp;act=&amp;nid=&amp;user_id=&amp;app_id=: one
 * notification event, kept;</li>
 * <li>POST /quinoa/errors?user_id=&amp;app_id=: one error notice {"error", "notifier", "request":
 * {"context"}, "server"} with the X-API-Key header, kept;</li>
 * <li>POST /s3/&lt;bucket&gt;: an S3-style signed form upload (AWS signature version 4 of a base64
 * policy; fields x-amz-algorithm, x-amz-credential, x-amz-date, x-amz-expires, x-amz-signature,
 * acl, key, policy, then the file). Every field must meet the policy's conditions, the policy must
 * not have expired and the signature must be the policy's, signed with the secret key of the
 * credential's access key; the file is kept under its key. 200 {"key"} when stored, 403 otherwise.</li>
 * </ul>
 */
public class QuinoaBackend {

    /** The upload bucket's access keys: access key id → secret key (the SDK's placeholders). */
    private static final Map<String, String> ACCESS_KEYS = Collections.singletonMap("YOUR_S3_ACCESS_KEY_ID", "YOUR_S3_SECRET_ACCESS_KEY");
    private static final String ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String[] SIGNED_FIELDS = {"x-amz-algorithm", "x-amz-credential", "x-amz-date", "x-amz-expires", "acl", "key"};

    private JsonObject config;
    private final List<Map<String, String>> configRequests = new ArrayList<>();
    private final List<Map<String, String>> notificationEvents = new ArrayList<>();
    private final List<JsonObject> errors = new ArrayList<>();
    private final Map<String, byte[]> files = new LinkedHashMap<>();

    synchronized StandInServer.Response getConfig(final StandInServer.Request request) {
        if (!request.query.containsKey("user_id") || !request.query.containsKey("app_id")) {
            return StandInServer.Response.error(400, "user_id and app_id are required");
        }
        configRequests.add(request.query);
        if (config == null) {
            return StandInServer.Response.error(404, "no config");
        }
        return StandInServer.Response.ok(config);
    }

    synchronized StandInServer.Response putConfig(final StandInServer.Request request) {
        setConfig(request.json());
        return StandInServer.Response.ok(new JsonObject());
    }

    synchronized StandInServer.Response addNotificationEvent(final StandInServer.Request request) {
        for (final String name : new String[]{"p", "ts", "act", "nid", "user_id", "app_id"}) {
            if (!request.query.containsKey(name)) {
                return StandInServer.Response.error(400, name + " is required");
            }
        }
        Long.parseLong(request.query.get("ts"));
        Integer.parseInt(request.query.get("act"));
        notificationEvents.add(request.query);
        return StandInServer.Response.ok(new JsonObject());
    }

    synchronized StandInServer.Response addError(final StandInServer.Request request) {
        if (request.header("X-API-Key") == null) {
            return StandInServer.Response.error(403, "X-API-Key is required");
        }
        final JsonObject notice = request.json();
        if (!notice.has("error") || !notice.has("notifier")
                || !notice.has("request") || !notice.getAsJsonObject("request").has("context")) {
            return StandInServer.Response.error(400, "error, notifier and request.context are required");
        }
        errors.add(notice);
        final JsonObject answer = new JsonObject();
        answer.addProperty("id", String.valueOf(errors.size()));
        return StandInServer.Response.ok(answer);
    }

    synchronized StandInServer.Response uploadFile(final StandInServer.Request request) {
        final String bucket = request.segments[1];
        final Map<String, byte[]> form = Multipart.parse(request.header("Content-Type"), request.bytes);
        final String refusal = checkForm(bucket, form);
        if (refusal != null) {
            // S3 answers refusals with an XML error document, but this stub sends a JSON body.
            return StandInServer.Response.error(403, refusal);
        }
        // S3 replaces ${filename} in the key with the uploaded file's name, but this stub stores
        // the object under the key exactly as sent.
        files.put(field(form, "key"), form.get("file"));
        final JsonObject answer = new JsonObject();
        answer.addProperty("key", field(form, "key"));
        // S3 answers a successful form upload with 204 and an empty body unless
        // success_action_status asks otherwise, but this stub always answers 200 with the key.
        return StandInServer.Response.ok(answer);
    }

    /** Why S3 would refuse the form, or null when it takes it. */
    private static String checkForm(final String bucket, final Map<String, byte[]> form) {
        for (final String name : new String[]{"x-amz-algorithm", "x-amz-credential", "x-amz-date", "x-amz-signature", "key", "policy", "file"}) {
            if (!form.containsKey(name)) {
                return "missing field " + name;
            }
        }
        if (!ALGORITHM.equals(field(form, "x-amz-algorithm"))) {
            return "unsupported algorithm";
        }
        // <access key id>/<yyyyMMdd>/<region>/s3/aws4_request
        final String[] credential = field(form, "x-amz-credential").split("/");
        final String secret = ACCESS_KEYS.get(credential[0]);
        if (credential.length != 5 || secret == null || !"s3".equals(credential[3]) || !"aws4_request".equals(credential[4])) {
            return "invalid credential";
        }
        final String policy = field(form, "policy");
        byte[] key = hmac(("AWS4" + secret).getBytes(StandardCharsets.UTF_8), credential[1]);
        for (final String scope : new String[]{credential[2], credential[3], credential[4]}) {
            key = hmac(key, scope);
        }
        if (!MessageDigest.isEqual(hex(hmac(key, policy)).getBytes(StandardCharsets.UTF_8),
                field(form, "x-amz-signature").getBytes(StandardCharsets.UTF_8))) {
            return "signature does not match";
        }

        final JsonObject document;
        final Instant expiration;
        try {
            document = JsonParser.parseString(new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8)).getAsJsonObject();
            expiration = Instant.parse(document.get("expiration").getAsString());
        } catch (final RuntimeException e) {
            return "malformed policy";
        }
        if (!expiration.isAfter(Instant.now())) {
            return "policy expired";
        }
        final Map<String, String> values = new HashMap<>();
        values.put("bucket", bucket);
        for (final String name : SIGNED_FIELDS) {
            values.put(name, field(form, name));
        }
        final Map<String, Boolean> met = new HashMap<>();
        for (final JsonElement element : document.getAsJsonArray("conditions")) {
            final String name;
            final boolean holds;
            if (element.isJsonArray()) {
                final JsonArray condition = element.getAsJsonArray();
                name = condition.get(1).getAsString().substring(1);
                final String value = values.get(name);
                final String operand = condition.get(2).getAsString();
                holds = value != null && ("eq".equals(condition.get(0).getAsString()) ? value.equals(operand) : value.startsWith(operand));
            } else {
                final Map.Entry<String, JsonElement> condition = element.getAsJsonObject().entrySet().iterator().next();
                name = condition.getKey();
                holds = condition.getValue().getAsString().equals(values.get(name));
            }
            if (!holds) {
                return "policy condition failed: " + name;
            }
            met.put(name, true);
        }
        // Only the bucket and SIGNED_FIELDS must be covered by a condition in this stub, so any
        // other form field goes unchecked. S3 requires every form field except x-amz-signature,
        // policy, file and fields prefixed x-ignore- to appear in the policy's conditions.
        for (final String name : values.keySet()) {
            if (values.get(name) != null && !met.containsKey(name)) {
                return "field not covered by the policy: " + name;
            }
        }
        return null;
    }

    private static String field(final Map<String, byte[]> form, final String name) {
        final byte[] value = form.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static byte[] hmac(final byte[] key, final String data) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (final GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(final byte[] bytes) {
        final StringBuilder hex = new StringBuilder();
        for (final byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The config response answered from now on; null answers 404. */
    public synchronized void setConfig(final JsonObject config) {
        this.config = config;
    }

    /** The query parameters of each config download, oldest first. */
    public synchronized List<Map<String, String>> configRequests() {
        return new ArrayList<>(configRequests);
    }

    /** The query parameters of each notification event received, oldest first. */
    public synchronized List<Map<String, String>> notificationEvents() {
        return new ArrayList<>(notificationEvents);
    }

    /** The error notices received, oldest first. */
    public synchronized List<JsonObject> errors() {
        return new ArrayList<>(errors);
    }

    /** The files uploaded, by object key, oldest first. */
    public synchronized Map<String, byte[]> files() {
        return new LinkedHashMap<>(files);
    }

    /** A multipart/form-data body of an S3 form upload split into its parts, by field name, up to the file. */
    static final class Multipart {
        static final String FILE_FIELD = "file";

        private Multipart() {
        }

        static Map<String, byte[]> parse(final String contentType, final byte[] body) {
            final int at = contentType == null ? -1 : contentType.indexOf("boundary=");
            if (at < 0) {
                throw new IllegalArgumentException("not a multipart form");
            }
            final byte[] delimiter = ("\r\n--" + contentType.substring(at + 9).replace("\"", "").trim()).getBytes(StandardCharsets.ISO_8859_1);
            // The body starts with the delimiter without its leading line break.
            final byte[] text = new byte[body.length + 2];
            text[0] = '\r';
            text[1] = '\n';
            System.arraycopy(body, 0, text, 2, body.length);

            final Map<String, byte[]> parts = new LinkedHashMap<>();
            int start = indexOf(text, delimiter, 0);
            while (start >= 0) {
                final int partStart = start + delimiter.length + 2;
                final int end = indexOf(text, delimiter, partStart);
                if (end < 0) {
                    break;
                }
                final int headersEnd = indexOf(text, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                if (headersEnd < 0 || headersEnd > end) {
                    throw new IllegalArgumentException("malformed part");
                }
                final String headers = new String(text, partStart, headersEnd - partStart, StandardCharsets.ISO_8859_1);
                final int nameAt = headers.indexOf("name=\"");
                if (nameAt < 0) {
                    throw new IllegalArgumentException("malformed part");
                }
                final String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                final byte[] content = new byte[end - headersEnd - 4];
                System.arraycopy(text, headersEnd + 4, content, 0, content.length);
                parts.put(name, content);
                if (name.equals(FILE_FIELD)) {
                    // S3 ignores the fields that follow the file.
                    break;
                }
                start = end;
            }
            return parts;
        }

        private static int indexOf(final byte[] data, final byte[] pattern, final int from) {
            outer:
            for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }
}
