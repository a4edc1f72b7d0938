// Stand-in for the app's lightning server (strikes, radar frame time, device registration and the
// location and radius alerts are measured from), served by StandInServer. State in memory.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The lightning server's protocol:
 * <ul>
 * <li>POST /devices → {"token"}: registers a device;</li>
 * <li>POST /devices/&lt;token&gt;/location {latitude, longitude, radius (m)}: where alerts are
 * measured from and how far; without latitude and longitude only the radius changes;</li>
 * <li>GET /strikes?token=&amp;minutes= → {"radarTimestamp" (s), "alertTime" (s), "strikes":
 * [{latitude, longitude, time (ms)}]}: the strikes of the last minutes, the newest radar frame and
 * the device's last alert (0 when none);</li>
 * <li>POST /strikes {"strikes": [{latitude, longitude, time (ms, now when left out)}]} (input for
 * runs and tests): adds strikes; a strike within a device's radius of its location sets that
 * device's alert time to the strike's time;</li>
 * <li>POST /radar {"timestamp" (s)} (input): a new radar frame.</li>
 * </ul>
 */
public class LightningBackend {
    private static final double EARTH_RADIUS_METERS = 6371008.8;

    public static class Device {
        public Double latitude;
        public Double longitude;
        public int radius;
        public long alertTime;
    }

    public static class Strike {
        public final double latitude;
        public final double longitude;
        public final long time;

        Strike(final double latitude, final double longitude, final long time) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.time = time;
        }
    }

    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final List<Strike> strikes = new ArrayList<>();
    private long radarTimestamp;

    synchronized StandInServer.Response registerDevice(final StandInServer.Request request) {
        final String token = UUID.randomUUID().toString();
        devices.put(token, new Device());
        final JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        return StandInServer.Response.ok(answer);
    }

    synchronized StandInServer.Response setLocation(final StandInServer.Request request) {
        final Device device = devices.get(request.segments[1]);
        if (device == null) {
            return StandInServer.Response.error(404, "unknown device");
        }
        final JsonObject body = request.json();
        if (body.has("latitude") && body.has("longitude")) {
            device.latitude = body.get("latitude").getAsDouble();
            device.longitude = body.get("longitude").getAsDouble();
        }
        if (body.has("radius")) {
            device.radius = body.get("radius").getAsInt();
        }
        return StandInServer.Response.ok(new JsonObject());
    }

    synchronized StandInServer.Response getStrikes(final StandInServer.Request request) {
        final String minutes = request.query.get("minutes");
        final long since = System.currentTimeMillis() - 60000L * Integer.parseInt(minutes == null ? "0" : minutes);
        final JsonArray list = new JsonArray();
        for (final Strike strike : strikes) {
            if (strike.time >= since) {
                final JsonObject json = new JsonObject();
                json.addProperty("latitude", strike.latitude);
                json.addProperty("longitude", strike.longitude);
                json.addProperty("time", strike.time);
                list.add(json);
            }
        }
        final Device device = devices.get(request.query.get("token"));
        final JsonObject answer = new JsonObject();
        answer.addProperty("radarTimestamp", radarTimestamp);
        answer.addProperty("alertTime", device == null ? 0 : device.alertTime);
        answer.add("strikes", list);
        return StandInServer.Response.ok(answer);
    }

    synchronized StandInServer.Response addStrikes(final StandInServer.Request request) {
        int added = 0;
        for (final JsonElement element : request.json().getAsJsonArray("strikes")) {
            final JsonObject json = element.getAsJsonObject();
            addStrike(json.get("latitude").getAsDouble(), json.get("longitude").getAsDouble(),
                    json.has("time") ? json.get("time").getAsLong() : System.currentTimeMillis());
            added++;
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("added", added);
        return StandInServer.Response.ok(answer);
    }

    synchronized StandInServer.Response addRadarFrame(final StandInServer.Request request) {
        radarTimestamp = Math.max(radarTimestamp, request.json().get("timestamp").getAsLong());
        return StandInServer.Response.ok(new JsonObject());
    }

    /** Adds one strike (time in epoch ms) and alerts every device it is near. */
    public synchronized void addStrike(final double latitude, final double longitude, final long time) {
        strikes.add(new Strike(latitude, longitude, time));
        for (final Device device : devices.values()) {
            if (device.latitude != null && distance(device.latitude, device.longitude, latitude, longitude) <= device.radius) {
                device.alertTime = Math.max(device.alertTime, time / 1000);
            }
        }
    }

    /** The device registered under a token, or null. */
    public synchronized Device device(final String token) {
        return devices.get(token);
    }

    /** Great-circle distance in metres. */
    private static double distance(final double lat1, final double lon1, final double lat2, final double lon2) {
        final double dLat = Math.toRadians(lat2 - lat1);
        final double dLon = Math.toRadians(lon2 - lon1);
        final double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS_METERS * Math.asin(Math.min(1, Math.sqrt(a)));
    }
}
