// Replacement for the fleet web server (tests and local runs): the in-memory fleet state and the logic of every /ajax endpoint.
package info.obvobex.startrackwebservices.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds the accounts loaded from seed.json (kept as org.json objects, close to the wire format) and answers
 * the app's requests from them. Every public entry point is synchronized on this object.
 */
final class FleetState {

    /** A logged-in user: the account (client) and the user entry of the seed. */
    static final class Session {
        /**
         * Both are live objects inside the clients array, not copies, so writes made through a
         * session change the shared state that every later request sees.
         */
        final JSONObject client;
        final JSONObject user;

        Session(JSONObject client, JSONObject user) {
            this.client = client;
            this.user = user;
        }
    }

    /**
     * Values stored under a history entry's "c": cmdSend queues an entry with CMD_WAITING, and
     * commandHistory later rewrites it to CMD_OK.
     */
    private static final int CMD_WAITING = -11;
    private static final int CMD_OK = -300;
    /** Seconds after which a queued command counts as sent. */
    private static final long CMD_DELIVERY_SECONDS = 5;

    /**
     * The seed's own array, changed in place by every write endpoint and by the simulation
     * methods; the same objects are handed to sessions and tests.
     */
    private final JSONArray clients;
    /** Uploaded pictures by image path. */
    private final Map<String, byte[]> uploads = new HashMap<String, byte[]>();

    /**
     * Seed times of zero or less are offsets in seconds from nowEpoch, so the data looks recent on
     * each run: a last report with d = -600 becomes nowEpoch - 600, while a positive time is kept
     * as an absolute epoch. Missing arrays are skipped, but a vehicle without "last" makes
     * getJSONObject throw.
     */
    FleetState(JSONObject seed, long nowEpoch) throws JSONException {
        clients = seed.getJSONArray("clients");
        for (int c = 0; c < clients.length(); c++) {
            JSONObject client = clients.getJSONObject(c);
            for (JSONObject v : list(client, "vehicles")) {
                relative(v.getJSONObject("last"), "d", nowEpoch);
            }
            for (JSONObject t : list(client, "trips")) {
                for (JSONObject p : list(t, "points")) {
                    relative(p, "d", nowEpoch);
                }
            }
            for (JSONObject a : list(client, "alerts")) {
                relative(a, "cd", nowEpoch);
            }
            for (JSONObject h : list(client, "cmdHist")) {
                relative(h, "q", nowEpoch);
                relative(h, "s", nowEpoch);
            }
            for (JSONObject rp : list(client, "refpoints")) {
                // A polygon reference point with no stored center gets the mean of its vertices as
                // x (longitude) and y (latitude), so the bounding-box search and refPointJson,
                // which read x and y, work for it too.
                if (rp.optString("v", "").length() > 0 && rp.isNull("x")) {
                    double[] c2 = centroid(vertices(rp.getString("v")));
                    rp.put("x", c2[0]);
                    rp.put("y", c2[1]);
                }
            }
        }
    }

    // ---------------------------------------------------------------- login

    synchronized Session login(String client, String username, String password) throws JSONException {
        // An account matches by exact id or by name ignoring case. The search goes on through
        // later accounts when no user of a matching account fits, and the first user whose
        // username and password both match exactly wins; null means no match.
        for (int c = 0; c < clients.length(); c++) {
            JSONObject cl = clients.getJSONObject(c);
            if (!client.equals(cl.getString("id")) && !client.equalsIgnoreCase(cl.optString("name"))) {
                continue;
            }
            for (JSONObject u : list(cl, "users")) {
                if (u.getString("username").equals(username) && u.getString("password").equals(password)) {
                    return new Session(cl, u);
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- dispatch

    /** Answers one /ajax call; throws (any exception) for a bad request, which the server turns into a failure. */
    synchronized JSONObject handle(Session s, String path, Map<String, String> q, Map<String, String> form)
            throws Exception {
        JSONObject cl = s.client;
        // Epoch seconds, the unit of every time in the state; stamped on queued commands and
        // tickets and compared with the command delivery delay.
        long now = System.currentTimeMillis() / 1000;
        // Paths are compared exactly, and an unknown one gives a failure reply rather than an
        // exception; unknown ids, missing required parameters and unparsable numbers throw
        // instead.
        if (path.equals("/ajax/prefs.php")) {
            return ok(prefs(s));
        } else if (path.equals("/ajax/fsupdate.php")) {
            JSONArray a = new JSONArray();
            for (JSONObject v : sortedVehicles(cl)) {
                a.put(fsEntry(cl, v));
            }
            return ok(a);
        } else if (path.equals("/ajax/redflags.php")) {
            // act=d first deletes the alerts whose ids are listed, then returns the whole
            // remaining list; blank entries are skipped, so "3,,5" deletes 3 and 5, and ids that
            // match nothing are ignored.
            if ("d".equals(q.get("act"))) {
                List<Long> ids = new ArrayList<Long>();
                for (String id : req(q, "ids").split(",")) {
                    if (id.trim().length() > 0) {
                        ids.add(num(id));
                    }
                }
                JSONArray alerts = cl.getJSONArray("alerts");
                JSONArray kept = new JSONArray();
                for (int i = 0; i < alerts.length(); i++) {
                    if (!ids.contains(alerts.getJSONObject(i).getLong("id"))) {
                        kept.put(alerts.get(i));
                    }
                }
                // The kept alerts replace the array under "alerts" rather than being removed from
                // it one by one.
                cl.put("alerts", kept);
            }
            return ok(alertList(cl, -1));
        } else if (path.equals("/ajax/alerts.php")) {
            // With pId the answer is the alerts at that trip point; otherwise it is a copy of the
            // receivers list stored for event id eId, or an empty array when none is stored.
            if (q.containsKey("pId")) {
                return ok(alertList(cl, num(q.get("pId"))));
            }
            JSONArray r = cl.getJSONObject("receivers").optJSONArray(String.valueOf(num(req(q, "eId"))));
            return ok(r == null ? new JSONArray() : new JSONArray(r.toString()));
        } else if (path.equals("/ajax/trips.php")) {
            // driverId wins over vehId when both are given. Trips without a driver count as driver
            // -1, so driverId=-1 lists exactly those trips.
            boolean byDriver = q.containsKey("driverId");
            long id = byDriver ? num(q.get("driverId")) : num(req(q, "vehId"));
            List<JSONObject> trips = new ArrayList<JSONObject>();
            for (JSONObject t : list(cl, "trips")) {
                if ((byDriver ? t.optLong("did", -1) : t.getLong("vid")) == id) {
                    trips.add(t);
                }
            }
            sortTripsNewestFirst(trips);
            JSONArray a = new JSONArray();
            int max = pageLength(q);
            // Newest trips first, cut to the pLen page length.
            for (int i = 0; i < trips.size() && i < max; i++) {
                a.put(tripSummary(cl, trips.get(i)));
            }
            return ok(a);
        } else if (path.equals("/ajax/trip.php")) {
            return ok(tripSummary(cl, trip(cl, num(req(q, "tid")))));
        } else if (path.equals("/ajax/tripPoints.php")) {
            JSONObject t = trip(cl, num(req(q, "tripId")));
            // vehId is optional here; when it names a vehicle other than the trip's, the reply is
            // a failure, not an exception.
            if (q.containsKey("vehId") && t.getLong("vid") != num(q.get("vehId"))) {
                return fail("trip of another vehicle");
            }
            JSONArray a = new JSONArray();
            for (JSONObject p : list(t, "points")) {
                a.put(pointJson(cl, p));
            }
            return ok(a);
        } else if (path.equals("/ajax/stops.php")) {
            long vid = num(req(q, "vehId"));
            // Called only so that an unknown vehicle id throws; the stop search itself filters on
            // vid.
            vehicle(cl, vid);
            return ok(stops(cl, vid, null, pageLength(q)));
        } else if (path.equals("/ajax/stopsAtRef.php")) {
            // Stops of any vehicle whose position lies inside the reference point.
            return ok(stops(cl, -1, refPoint(cl, num(req(q, "rpid"))), pageLength(q)));
        } else if (path.equals("/ajax/refpoints.php")) {
            return refPoints(s, q);
        } else if (path.equals("/ajax/cmdList.php")) {
            JSONObject v = vehicle(cl, num(req(q, "vehId")));
            JSONArray a = new JSONArray();
            // Each command name listed on the vehicle must exist in the account's commands object,
            // or getJSONObject throws.
            for (String name : strings(v.optJSONArray("cmds"))) {
                JSONObject c = cl.getJSONObject("commands").getJSONObject(name);
                a.put(new JSONObject().put("cmd_name", name).put("descr", c.getString("descr"))
                        .put("icon", c.getString("icon")));
            }
            return ok(a);
        } else if (path.equals("/ajax/cmdParams.php")) {
            JSONObject c = command(cl, vehicle(cl, num(req(q, "vehId"))), req(q, "cmdName"));
            return ok(new JSONArray(c.getJSONArray("params").toString()));
        } else if (path.equals("/ajax/cmdSend.php")) {
            JSONObject v = vehicle(cl, num(req(q, "vehId")));
            String name = req(q, "cmdName");
            JSONObject c = command(cl, v, name);
            // The history text is the command's description followed by each parameter's value
            // from the query, or its default "value" when the query lacks it: description D with
            // params a (query a=90) and b (default x) gives "D (a=90, b=x)". If sep is still " (",
            // there were no params, so no closing parenthesis is added.
            StringBuilder descr = new StringBuilder(c.getString("descr"));
            String sep = " (";
            for (JSONObject p : list(c, "params")) {
                String value = q.containsKey(p.getString("name")) ? q.get(p.getString("name")) : p.optString("value", "");
                descr.append(sep).append(p.getString("name")).append('=').append(value);
                sep = ", ";
            }
            if (!sep.equals(" (")) {
                descr.append(')');
            }
            // The new history id is one above the highest stored (1 for an empty history); the
            // entry has no sent time "s" until commandHistory marks it delivered.
            long id = 1;
            for (JSONObject h : list(cl, "cmdHist")) {
                id = Math.max(id, h.getLong("i") + 1);
            }
            cl.getJSONArray("cmdHist").put(new JSONObject().put("i", id).put("vid", v.getLong("id"))
                    .put("cmd", name).put("d", descr.toString()).put("c", CMD_WAITING)
                    .put("u", s.user.getString("username")).put("q", now));
            // This reply carries the new id at top level, not under "data".
            return new JSONObject().put("success", true).put("id", id);
        } else if (path.equals("/ajax/cmdHist.php")) {
            return ok(commandHistory(cl, vehicle(cl, num(req(q, "vehId"))).getLong("id"), pageLength(q), now));
        } else if (path.equals("/ajax/status.php")) {
            JSONObject v = vehicle(cl, num(req(q, "vehId")));
            // l=1 lists the statuses, and s=1 sets one after statusName has thrown for any id the
            // account doesn't define; otherwise the vehicle's status is returned. The vehicle id
            // is checked in all three cases.
            if ("1".equals(q.get("l"))) {
                return ok(new JSONArray(cl.getJSONArray("statuses").toString()));
            } else if ("1".equals(q.get("s"))) {
                int st = (int) num(req(q, "status"));
                statusName(cl, st);
                v.put("statId", st);
                return new JSONObject().put("success", true);
            }
            return ok(status(cl, v));
        } else if (path.equals("/ajax/drivers.php")) {
            return drivers(cl, q, form);
        } else if (path.equals("/ajax/vehicles.php")) {
            // Only update=1 is served. A blank description fails before anything is changed; a new
            // picture sets pic to "<id>_2" and is stored under the .jpg path that knownImage
            // derives from that last character, so vehicle 7 gets "7_2" and picture_7.jpg.
            if (!"1".equals(q.get("update"))) {
                return fail("unknown request");
            }
            JSONObject v = vehicle(cl, num(req(q, "vehicle_id")));
            if (form.containsKey("description")) {
                String d = form.get("description").trim();
                if (d.length() == 0) {
                    return fail("empty description");
                }
                v.put("vd", d);
            }
            if (form.containsKey("picture")) {
                byte[] img = picture(form.get("picture"));
                v.put("pic", v.getLong("id") + "_2");
                uploads.put("/images/attribs/vehicle/picture_" + v.getLong("id") + ".jpg", img);
            }
            JSONObject r = new JSONObject().put("success", true);
            if (!v.isNull("pic")) {
                r.put("picture", v.getString("pic"));
            }
            return r;
        } else if (path.equals("/ajax/tickets.php")) {
            // Only cmd=save is served. vid stays -1 without vehId; the screenshots are decoded,
            // which rejects bad or empty ones, but only their byte counts are kept in the ticket.
            if (!"save".equals(q.get("cmd"))) {
                return fail("unknown request");
            }
            long vid = -1;
            if (q.containsKey("vehId")) {
                vid = vehicle(cl, num(q.get("vehId"))).getLong("id");
            }
            JSONArray shots = new JSONArray();
            for (String k : new String[]{"screenshot_1", "screenshot_2"}) {
                if (form.containsKey(k)) {
                    shots.put(picture(form.get(k)).length);
                }
            }
            JSONArray tickets = cl.getJSONArray("tickets");
            // Ticket ids are the array length plus one, so the third ticket gets 3.
            tickets.put(new JSONObject().put("id", tickets.length() + 1).put("vid", vid)
                    .put("u", s.user.getString("username")).put("d", now)
                    .put("comment", form.containsKey("comment") ? form.get("comment") : "")
                    .put("screenshotBytes", shots));
            return new JSONObject().put("success", true);
        }
        return fail("unknown endpoint " + path);
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject prefs(Session s) throws JSONException {
        // A copy of the user's prefs, so the keys added below stay out of the seed: modo holds the
        // ids of vehicles flagged miles, and drvs maps each driver id, as a string, to the name
        // driverName builds.
        JSONObject p = new JSONObject(s.user.getJSONObject("prefs").toString());
        JSONArray modo = new JSONArray();
        for (JSONObject v : list(s.client, "vehicles")) {
            if (v.optBoolean("miles")) {
                modo.put(v.getLong("id"));
            }
        }
        p.put("modo", modo);
        JSONObject drvs = new JSONObject();
        for (JSONObject d : list(s.client, "drivers")) {
            drvs.put(String.valueOf(d.getLong("i")), driverName(d));
        }
        p.put("drvs", drvs);
        return p;
    }

    /**
     * One vehicle row of fsupdate, built from its last report. When the position lies inside a
     * reference point, p is that point's name and rpid and rpt are its id and type; otherwise p is
     * the stored address and both are 0. Absent fields default to did -1, statId 0 and b -1.
     */
    private JSONObject fsEntry(JSONObject cl, JSONObject v) throws JSONException {
        JSONObject last = v.getJSONObject("last");
        double y = last.getDouble("y");
        double x = last.getDouble("x");
        JSONObject rp = refPointAt(cl, y, x);
        return new JSONObject()
                .put("id", v.getLong("id"))
                .put("vd", v.getString("vd"))
                .put("y", y)
                .put("x", x)
                .put("h", last.optInt("h", 0))
                .put("s", last.optDouble("s", 0))
                .put("r", last.optInt("r", 0))
                .put("d", last.getLong("d"))
                .put("p", rp != null ? rp.getString("n") : last.optString("p", ""))
                .put("sd", last.optLong("sd", 0))
                .put("t", v.getInt("t"))
                .put("rpid", rp != null ? rp.getLong("id") : 0)
                .put("rpt", rp != null ? rp.getInt("t") : 0)
                .put("did", v.optLong("did", -1))
                .put("statId", v.optInt("statId", 0))
                .put("b", v.optInt("b", -1));
    }

    /** The account's alerts, newest first; only those at trip point {@code pointId} when it is not -1. */
    private JSONArray alertList(JSONObject cl, long pointId) throws JSONException {
        // An alert without pid reads as -1, so it appears only in the full list.
        List<JSONObject> alerts = new ArrayList<JSONObject>();
        for (JSONObject a : list(cl, "alerts")) {
            if (pointId == -1 || a.optLong("pid", -1) == pointId) {
                alerts.add(a);
            }
        }
        // Newest cd first. The sort is stable, so alerts with the same cd keep their seed order;
        // copies are returned so callers can't change the state.
        Collections.sort(alerts, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("cd"), a.optLong("cd"));
            }
        });
        JSONArray r = new JSONArray();
        for (JSONObject a : alerts) {
            r.put(new JSONObject(a.toString()));
        }
        return r;
    }

    private JSONObject tripSummary(JSONObject cl, JSONObject t) throws JSONException {
        // Needs at least one point, since an empty trip makes pts.get(0) throw. The distance sums
        // haversine legs in kilometres and rounds to one decimal: 12.345 km gives round(123.45) =
        // 123, so 12.3. du is the seconds from the first to the last point, and fc appears only
        // when the trip has it.
        List<JSONObject> pts = list(t, "points");
        JSONObject first = pts.get(0);
        JSONObject last = pts.get(pts.size() - 1);
        double km = 0;
        for (int i = 1; i < pts.size(); i++) {
            km += haversineMeters(pts.get(i - 1).getDouble("y"), pts.get(i - 1).getDouble("x"),
                    pts.get(i).getDouble("y"), pts.get(i).getDouble("x")) / 1000;
        }
        JSONObject r = new JSONObject()
                .put("id", t.getLong("id"))
                .put("vid", t.getLong("vid"))
                .put("did", t.optLong("did", -1))
                .put("sd", first.getLong("d"))
                .put("sp", place(cl, first))
                .put("ed", last.getLong("d"))
                .put("ep", place(cl, last))
                .put("d", Math.round(km * 10) / 10.0)
                .put("du", last.getLong("d") - first.getLong("d"));
        if (!t.isNull("fc")) {
            r.put("fc", t.getDouble("fc"));
        }
        return r;
    }

    private JSONObject pointJson(JSONObject cl, JSONObject p) throws JSONException {
        // The heading is brought into 0..359 even when negative: -90 gives -90 % 360 = -90, then
        // +360 = 270 and % 360 = 270; 450 gives 90.
        JSONObject r = new JSONObject()
                .put("id", p.getLong("id"))
                .put("x", p.getDouble("x"))
                .put("y", p.getDouble("y"))
                .put("p", place(cl, p))
                .put("d", p.getLong("d"))
                .put("r", p.getInt("r"))
                .put("s", p.optDouble("s", 0))
                .put("h", ((p.optInt("h", 0) % 360) + 360) % 360);
        if (!p.isNull("sd")) {
            r.put("sd", p.getLong("sd"));
        }
        // nae counts the alerts tied to this point and is left out when there are none.
        int nae = 0;
        for (JSONObject a : list(cl, "alerts")) {
            if (a.optLong("pid", -1) == p.getLong("id")) {
                nae++;
            }
        }
        if (nae > 0) {
            r.put("nae", nae);
        }
        return r;
    }

    /** Stops (trip points with a stop duration) of vehicle {@code vid} (-1 = any) inside {@code rp} (null = anywhere). */
    private JSONArray stops(JSONObject cl, long vid, JSONObject rp, int max) throws JSONException {
        // A stop is a point with sd above 0; each row takes the vehicle description, the start
        // time s, the duration d and the point's place.
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject t : list(cl, "trips")) {
            if (vid != -1 && t.getLong("vid") != vid) {
                continue;
            }
            // Looked up for every matching trip, so a trip naming a vehicle that isn't in the
            // account makes the call throw.
            JSONObject v = vehicle(cl, t.getLong("vid"));
            for (JSONObject p : list(t, "points")) {
                if (p.optLong("sd", 0) <= 0) {
                    continue;
                }
                if (rp != null && !contains(rp, p.getDouble("y"), p.getDouble("x"))) {
                    continue;
                }
                found.add(new JSONObject().put("id", p.getLong("id")).put("vd", v.getString("vd"))
                        .put("vid", v.getLong("id")).put("s", p.getLong("d")).put("d", p.getLong("sd"))
                        .put("p", place(cl, p)).put("spi", p.getLong("id")).put("sti", t.getLong("id")));
            }
        }
        // Newest start first, then cut to max rows.
        Collections.sort(found, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("s"), a.optLong("s"));
            }
        });
        JSONArray r = new JSONArray();
        for (int i = 0; i < found.size() && i < max; i++) {
            r.put(found.get(i));
        }
        return r;
    }

    private JSONObject refPoints(Session s, Map<String, String> q) throws Exception {
        JSONObject cl = s.client;
        // s=1 saves. With id it renames and retypes an existing point and leaves its geometry as
        // is; without id it creates one from corners (a polygon) or from x, y and radius (a
        // circle). type must be 0 to 4, and uaa is stored as 0 or 1, so use_as_address=5 gives 1.
        if ("1".equals(q.get("s"))) {
            String name = req(q, "name").trim();
            int type = (int) num(req(q, "type"));
            if (name.length() == 0 || type < 0 || type > 4) {
                return fail("bad name or type");
            }
            String contact = q.containsKey("contact") ? q.get("contact") : "";
            int uaa = q.containsKey("use_as_address") ? (int) num(q.get("use_as_address")) : 0;
            JSONObject rp;
            if (q.containsKey("id")) {
                rp = refPoint(cl, num(q.get("id")));
            } else {
                long id = 1;
                for (JSONObject o : list(cl, "refpoints")) {
                    id = Math.max(id, o.getLong("id") + 1);
                }
                rp = new JSONObject().put("id", id);
                if (q.containsKey("corners")) {
                    List<double[]> vs = new ArrayList<double[]>();
                    // Corners are "lon lat" pairs joined by commas. At least three are required,
                    // and then the first is repeated to close the ring: "1 2,3 4,5 6" gives
                    // POLYGON((1.0 2.0,3.0 4.0,5.0 6.0,1.0 2.0)) and, because centroid counts the
                    // repeat once, center (3, 4).
                    for (String c : q.get("corners").trim().split(",")) {
                        String[] ll = c.trim().split("\\s+");
                        vs.add(new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
                    }
                    if (vs.size() < 3) {
                        return fail("a polygon needs 3 corners");
                    }
                    StringBuilder v = new StringBuilder("POLYGON((");
                    vs.add(vs.get(0));
                    for (int i = 0; i < vs.size(); i++) {
                        v.append(i == 0 ? "" : ",").append(vs.get(i)[0]).append(' ').append(vs.get(i)[1]);
                    }
                    double[] c = centroid(v.append("))").toString());
                    // Polygons keep radius 0, so contains tests them by their vertices only.
                    rp.put("x", c[0]).put("y", c[1]).put("r", 0).put("v", v.toString());
                } else {
                    // A circle's radius is in metres and is compared with haversine distances in
                    // contains.
                    int radius = (int) num(req(q, "radius"));
                    if (radius <= 0) {
                        return fail("radius must be positive");
                    }
                    rp.put("x", Double.parseDouble(req(q, "x"))).put("y", Double.parseDouble(req(q, "y")))
                            .put("r", radius);
                }
                cl.getJSONArray("refpoints").put(rp);
            }
            rp.put("n", name).put("t", type).put("c", contact).put("uaa", uaa == 0 ? 0 : 1);
            // An update answers with a plain success; a new point comes back as a one-element data
            // array.
            if (q.containsKey("id")) {
                return new JSONObject().put("success", true);
            }
            return ok(new JSONArray().put(refPointJson(rp)));
        }
        JSONArray a = new JSONArray();
        // c=1 with bb searches a box "lon1,lat1,lon2,lat2" whose corners may come in any order,
        // edges included. c=1 with n matches names by case-insensitive substring, so an empty n
        // matches all. Otherwise one point is read by id.
        if ("1".equals(q.get("c")) && q.containsKey("bb")) {
            String[] bb = q.get("bb").split(",");
            double lon1 = Double.parseDouble(bb[0].trim());
            double lat1 = Double.parseDouble(bb[1].trim());
            double lon2 = Double.parseDouble(bb[2].trim());
            double lat2 = Double.parseDouble(bb[3].trim());
            for (JSONObject rp : list(cl, "refpoints")) {
                double x = rp.getDouble("x");
                double y = rp.getDouble("y");
                if (x >= Math.min(lon1, lon2) && x <= Math.max(lon1, lon2)
                        && y >= Math.min(lat1, lat2) && y <= Math.max(lat1, lat2)) {
                    a.put(refPointJson(rp));
                }
            }
        } else if ("1".equals(q.get("c")) && q.containsKey("n")) {
            // Locale.ROOT keeps lowercasing the same whatever the default locale is, as with the
            // Turkish dotless i.
            String n = q.get("n").trim().toLowerCase(Locale.ROOT);
            for (JSONObject rp : list(cl, "refpoints")) {
                if (rp.getString("n").toLowerCase(Locale.ROOT).contains(n)) {
                    a.put(refPointJson(rp));
                }
            }
        } else {
            a.put(refPointJson(refPoint(cl, num(req(q, "id")))));
        }
        return ok(a);
    }

    private JSONObject drivers(JSONObject cl, Map<String, String> q, Map<String, String> form) throws Exception {
        // l=1 lists drivers, s=1 assigns one to a vehicle, d=1 clears a vehicle's driver and
        // update=1 edits a driver; anything else fails.
        if ("1".equals(q.get("l"))) {
            JSONArray a = new JSONArray();
            for (JSONObject d : list(cl, "drivers")) {
                a.put(driverJson(cl, d));
            }
            return ok(a);
        } else if ("1".equals(q.get("s"))) {
            JSONObject v = vehicle(cl, num(req(q, "vehId")));
            JSONObject d = driver(cl, num(req(q, "objId")));
            // The driver is first taken off every vehicle, so after the assignment exactly one
            // vehicle carries it; the vehicle's previous driver is simply replaced.
            for (JSONObject o : list(cl, "vehicles")) {
                if (o.optLong("did", -1) == d.getLong("i")) {
                    o.put("did", -1);
                }
            }
            v.put("did", d.getLong("i"));
            return new JSONObject().put("success", true);
        } else if ("1".equals(q.get("d"))) {
            vehicle(cl, num(req(q, "vehId"))).put("did", -1);
            return new JSONObject().put("success", true);
        } else if ("1".equals(q.get("update"))) {
            JSONObject d = driver(cl, num(req(q, "driver_id")));
            String[][] fields = {{"first_name", "fn"}, {"last_name", "ln"}, {"mobile_number", "m"}, {"license", "l"}};
            // The name check uses the form's value where one is sent and the stored one otherwise,
            // and fails only when first and last name would both be blank. A first_name of spaces
            // with a stored last name passes and is saved as an empty string.
            String fn = form.containsKey("first_name") ? form.get("first_name").trim() : d.optString("fn", "");
            String ln = form.containsKey("last_name") ? form.get("last_name").trim() : d.optString("ln", "");
            if (fn.length() == 0 && ln.length() == 0) {
                return fail("a driver needs a name");
            }
            for (String[] f : fields) {
                if (form.containsKey(f[0])) {
                    d.put(f[1], form.get(f[0]).trim());
                }
            }
            // A blank expiration is ignored; any other value must parse with num, or the request
            // fails.
            if (form.containsKey("license_expiration") && form.get("license_expiration").trim().length() > 0) {
                d.put("le", num(form.get("license_expiration")));
            }
            if (form.containsKey("picture")) {
                // As with vehicles, the picture id becomes "<id>_2", and the same bytes serve both
                // the full path and the thumbnail path that knownImage accepts.
                byte[] img = picture(form.get("picture"));
                long id = d.getLong("i");
                d.put("p", id + "_2");
                uploads.put("/images/attribs/driver/picture_" + id + ".jpg", img);
                uploads.put("/images/attribs/driver/picture_" + id + "_thumb.jpg", img);
            }
            JSONObject r = new JSONObject().put("success", true);
            if (!d.isNull("p")) {
                r.put("picture", d.getString("p"));
            }
            return r;
        }
        return fail("unknown request");
    }

    private JSONObject status(JSONObject cl, JSONObject v) throws JSONException {
        // Starts from a copy of the vehicle's status object, which must exist; statusName throws
        // for a statId the account doesn't define. When a driver is assigned, the driver block
        // copies only those of m, p, l and le that the driver has. sd is today's date in the JVM's
        // default time zone.
        JSONObject r = new JSONObject(v.getJSONObject("status").toString());
        r.put("statId", v.optInt("statId", 0)).put("stat", statusName(cl, v.optInt("statId", 0)));
        if (!v.isNull("pic")) {
            r.put("p", v.getString("pic"));
        }
        if (v.optLong("did", -1) != -1) {
            JSONObject d = driver(cl, v.getLong("did"));
            JSONObject drv = new JSONObject().put("i", d.getLong("i")).put("n", driverName(d));
            for (String k : new String[]{"m", "p", "l", "le"}) {
                if (!d.isNull(k)) {
                    drv.put(k, d.get(k));
                }
            }
            r.put("drv", drv);
        }
        r.put("sd", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        return r;
    }

    /**
     * Reading the history is also what delivers commands, because the stored entries themselves
     * are changed. The result is newest id first, cut to max, and made of copies.
     */
    private JSONArray commandHistory(JSONObject cl, long vid, int max, long now) throws JSONException {
        List<JSONObject> hist = new ArrayList<JSONObject>();
        for (JSONObject h : list(cl, "cmdHist")) {
            if (h.getLong("vid") != vid) {
                continue;
            }
            // simulated delivery: a waiting command is sent a few seconds after it was queued
            if (h.getInt("c") == CMD_WAITING && now - h.getLong("q") >= CMD_DELIVERY_SECONDS) {
                // A command queued at q = 1000 is still waiting when read at 1004, and it becomes
                // CMD_OK with s = 1005 when read at 1005 or later.
                h.put("c", CMD_OK).put("s", h.getLong("q") + CMD_DELIVERY_SECONDS);
            }
            hist.add(h);
        }
        Collections.sort(hist, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("i"), a.optLong("i"));
            }
        });
        JSONArray r = new JSONArray();
        for (int i = 0; i < hist.size() && i < max; i++) {
            r.put(new JSONObject(hist.get(i).toString()));
        }
        return r;
    }

    // ---------------------------------------------------------------- read access and simulation (tests)

    synchronized JSONObject client(int index) throws JSONException {
        // The live account object, not a copy; an index out of range throws.
        return clients.getJSONObject(index);
    }

    /** Entity JSON for tests: kind is vehicle (fsupdate form), driver (list form), refpoint (by name), alerts, tickets, cmdHist. */
    synchronized Object read(JSONObject cl, String kind, String key) throws Exception {
        // refpoint matches names ignoring case and gives null when none matches. For cmdHist the
        // key is a vehicle id that isn't checked, so an unknown id gives an empty array, and the
        // read also runs the simulated delivery. Any other kind throws.
        if (kind.equals("vehicle")) {
            return fsEntry(cl, vehicle(cl, num(key)));
        } else if (kind.equals("driver")) {
            return driverJson(cl, driver(cl, num(key)));
        } else if (kind.equals("refpoint")) {
            for (JSONObject rp : list(cl, "refpoints")) {
                if (rp.getString("n").equalsIgnoreCase(key)) {
                    return refPointJson(rp);
                }
            }
            return null;
        } else if (kind.equals("alerts")) {
            return alertList(cl, -1);
        } else if (kind.equals("cmdHist")) {
            return commandHistory(cl, num(key), Integer.MAX_VALUE, System.currentTimeMillis() / 1000);
        } else if (kind.equals("tickets")) {
            return new JSONArray(cl.getJSONArray("tickets").toString());
        }
        throw new IllegalArgumentException(kind);
    }

    /** Simulation: a new report of a vehicle, appended to its newest trip; returns the new trip point id. */
    synchronized long report(JSONObject cl, long vid, double lat, double lon, double speed, int heading, int reason)
            throws JSONException {
        // Point ids are one above the highest in any trip of the account, so they stay unique
        // across vehicles. The vehicle's last report is replaced, with an empty address and stop
        // duration 0, and a copy without sd becomes the new point. A vehicle with no trip first
        // gets a new one with the next trip id and its current driver.
        JSONObject v = vehicle(cl, vid);
        long now = System.currentTimeMillis() / 1000;
        long pid = 1;
        List<JSONObject> trips = new ArrayList<JSONObject>();
        for (JSONObject t : list(cl, "trips")) {
            for (JSONObject p : list(t, "points")) {
                pid = Math.max(pid, p.getLong("id") + 1);
            }
            if (t.getLong("vid") == vid) {
                trips.add(t);
            }
        }
        JSONObject last = new JSONObject().put("y", lat).put("x", lon).put("h", ((heading % 360) + 360) % 360)
                .put("s", speed).put("r", reason).put("d", now).put("p", "")
                .put("sd", 0);
        v.put("last", last);
        JSONObject point = new JSONObject(last.toString()).put("id", pid);
        point.remove("sd");
        if (trips.isEmpty()) {
            long tid = 1;
            for (JSONObject t : list(cl, "trips")) {
                tid = Math.max(tid, t.getLong("id") + 1);
            }
            JSONObject t = new JSONObject().put("id", tid).put("vid", vid).put("did", v.optLong("did", -1))
                    .put("points", new JSONArray());
            cl.getJSONArray("trips").put(t);
            trips.add(t);
        }
        // Trips without points sort as newest, because startOf gives Long.MAX_VALUE, so such a
        // trip receives the point.
        sortTripsNewestFirst(trips);
        trips.get(0).getJSONArray("points").put(point);
        return pid;
    }

    /** Simulation: a new alert of a vehicle (-1 = system) at its latest trip point; returns the alert id. */
    synchronized long addAlert(JSONObject cl, long vid, int ruleId, String message) throws JSONException {
        // Alert ids are one above the highest stored. A vehicle alert is tied to the last point of
        // the vehicle's newest trip, so pointJson counts it there; a system alert, or one for a
        // vehicle without trips, has no tid or pid.
        long id = 1;
        for (JSONObject a : list(cl, "alerts")) {
            id = Math.max(id, a.getLong("id") + 1);
        }
        JSONObject a = new JSONObject().put("id", id).put("cd", System.currentTimeMillis() / 1000).put("m", message)
                .put("vid", vid).put("rid", ruleId).put("eid", 55).put("ro", "admin").put("roi", 1).put("cb", -1);
        if (vid != -1) {
            List<JSONObject> trips = new ArrayList<JSONObject>();
            for (JSONObject t : list(cl, "trips")) {
                if (t.getLong("vid") == vid) {
                    trips.add(t);
                }
            }
            if (!trips.isEmpty()) {
                sortTripsNewestFirst(trips);
                List<JSONObject> pts = list(trips.get(0), "points");
                a.put("tid", trips.get(0).getLong("id")).put("pid", pts.get(pts.size() - 1).getLong("id"));
            }
        }
        cl.getJSONArray("alerts").put(a);
        return id;
    }

    // ---------------------------------------------------------------- images

    /** An uploaded picture, or null. */
    synchronized byte[] upload(String path) {
        // Holds only pictures uploaded since start; requests for seed pictures are answered
        // through knownImage instead.
        return uploads.get(path);
    }

    /** Whether {@code path} is a known image: a driver or vehicle picture or a command icon of any account. */
    synchronized boolean knownImage(String path) throws JSONException {
        // A driver's p loses its last two characters, so "12_2" matches picture_12.jpg and
        // picture_12_thumb.jpg. A vehicle's pic picks its extension by its last character ('1'
        // gives .gif, '3' .png, anything else .jpg), so "7_3" matches picture_7.png. Command icons
        // are compared as full paths, and each account needs a commands object or getJSONObject
        // throws.
        for (int c = 0; c < clients.length(); c++) {
            JSONObject cl = clients.getJSONObject(c);
            for (JSONObject d : list(cl, "drivers")) {
                String p = d.optString("p", "");
                if (p.length() >= 2) {
                    String base = "/images/attribs/driver/picture_" + p.substring(0, p.length() - 2);
                    if (path.equals(base + ".jpg") || path.equals(base + "_thumb.jpg")) {
                        return true;
                    }
                }
            }
            for (JSONObject v : list(cl, "vehicles")) {
                String p = v.optString("pic", "");
                if (p.length() >= 2) {
                    char e = p.charAt(p.length() - 1);
                    String ext = e == '1' ? ".gif" : e == '3' ? ".png" : ".jpg";
                    if (path.equals("/images/attribs/vehicle/picture_" + p.substring(0, p.length() - 2) + ext)) {
                        return true;
                    }
                }
            }
            JSONObject cmds = cl.getJSONObject("commands");
            for (Iterator<String> it = cmds.keys(); it.hasNext(); ) {
                if (path.equals(cmds.getJSONObject(it.next()).getString("icon"))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- helpers

    static JSONObject ok(Object data) throws JSONException {
        // The reply envelope the app reads: success with data, or success false with an error
        // text.
        return new JSONObject().put("success", true).put("data", data);
    }

    static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("success", false).put("error", error);
    }

    /**
     * vi stays -1 when no vehicle carries the driver; if several do, the last in vehicle order
     * sets vi and vd.
     */
    private JSONObject driverJson(JSONObject cl, JSONObject d) throws JSONException {
        JSONObject r = new JSONObject().put("i", d.getLong("i"));
        for (String k : new String[]{"fn", "ln", "m", "p", "l", "le"}) {
            if (!d.isNull(k)) {
                r.put(k, d.get(k));
            }
        }
        r.put("vi", -1);
        for (JSONObject v : list(cl, "vehicles")) {
            if (v.optLong("did", -1) == d.getLong("i")) {
                r.put("vi", v.getLong("id")).put("vd", v.getString("vd"));
            }
        }
        return r;
    }

    /**
     * Absent fields get defaults (uaa 0, c and v empty), and a negative radius is sent as 0.
     */
    private static JSONObject refPointJson(JSONObject rp) throws JSONException {
        return new JSONObject()
                .put("id", rp.getLong("id"))
                .put("n", rp.getString("n"))
                .put("t", rp.getInt("t"))
                .put("x", rp.getDouble("x"))
                .put("y", rp.getDouble("y"))
                .put("r", Math.max(0, rp.optInt("r", 0)))
                .put("uaa", rp.optInt("uaa", 0))
                .put("c", rp.optString("c", ""))
                .put("v", rp.optString("v", ""));
    }

    /**
     * Last name comes first when both exist, so fn A and ln B give "B, A"; either one alone is
     * used as is, and two blanks give an empty string.
     */
    private static String driverName(JSONObject d) {
        String fn = d.optString("fn", "").trim();
        String ln = d.optString("ln", "").trim();
        return ln.length() == 0 ? fn : fn.length() == 0 ? ln : ln + ", " + fn;
    }

    private static String statusName(JSONObject cl, int id) throws JSONException {
        for (JSONObject st : list(cl, "statuses")) {
            if (st.getInt("id") == id) {
                return st.getString("n");
            }
        }
        throw new IllegalArgumentException("no status " + id);
    }

    /**
     * list returns a new list, so sorting by description, ignoring case, leaves the order of the
     * seed array unchanged.
     */
    private static List<JSONObject> sortedVehicles(JSONObject cl) throws JSONException {
        List<JSONObject> vs = list(cl, "vehicles");
        Collections.sort(vs, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("vd").compareToIgnoreCase(b.optString("vd"));
            }
        });
        return vs;
    }

    private static void sortTripsNewestFirst(List<JSONObject> trips) {
        Collections.sort(trips, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(startOf(b), startOf(a));
            }
        });
    }

    /**
     * A trip starts at the time of its first point; trips without points get Long.MAX_VALUE and so
     * sort as newest.
     */
    private static long startOf(JSONObject trip) {
        JSONArray pts = trip.optJSONArray("points");
        return pts == null || pts.length() == 0 ? Long.MAX_VALUE : pts.optJSONObject(0).optLong("d");
    }

    private static JSONObject vehicle(JSONObject cl, long id) throws JSONException {
        return byId(cl, "vehicles", "id", id);
    }

    private static JSONObject driver(JSONObject cl, long id) throws JSONException {
        return byId(cl, "drivers", "i", id);
    }

    private static JSONObject refPoint(JSONObject cl, long id) throws JSONException {
        return byId(cl, "refpoints", "id", id);
    }

    private static JSONObject trip(JSONObject cl, long id) throws JSONException {
        return byId(cl, "trips", "id", id);
    }

    /**
     * Returns the first object whose key equals id. No match throws IllegalArgumentException,
     * which handle lets through as a bad request.
     */
    private static JSONObject byId(JSONObject cl, String array, String key, long id) throws JSONException {
        for (JSONObject o : list(cl, array)) {
            if (o.getLong(key) == id) {
                return o;
            }
        }
        throw new IllegalArgumentException("no " + array + " " + id);
    }

    private static JSONObject command(JSONObject cl, JSONObject v, String name) throws JSONException {
        // A command is usable only if the vehicle lists its name, even when the account defines
        // it.
        if (!strings(v.optJSONArray("cmds")).contains(name)) {
            throw new IllegalArgumentException("no command " + name);
        }
        return cl.getJSONObject("commands").getJSONObject(name);
    }

    /** Place of a point: the name of the reference point containing it, else its own address. */
    private static String place(JSONObject cl, JSONObject p) throws JSONException {
        JSONObject rp = refPointAt(cl, p.getDouble("y"), p.getDouble("x"));
        return rp != null ? rp.getString("n") : p.optString("p", "");
    }

    /**
     * The first reference point in seed order wins where several overlap.
     */
    private static JSONObject refPointAt(JSONObject cl, double lat, double lon) throws JSONException {
        for (JSONObject rp : list(cl, "refpoints")) {
            if (contains(rp, lat, lon)) {
                return rp;
            }
        }
        return null;
    }

    private static boolean contains(JSONObject rp, double lat, double lon) throws JSONException {
        String v = rp.optString("v", "");
        if (v.length() > 0) {
            // Even-odd ray casting with vertices as (lon, lat): each edge that crosses the point's
            // latitude east of the point flips in. Edges whose ends lie on the same side are
            // skipped before the division, so a flat edge never divides by zero, and the repeated
            // closing vertex adds only such an edge.
            List<double[]> vs = vertices(v);
            boolean in = false;
            for (int i = 0, j = vs.size() - 1; i < vs.size(); j = i++) {
                double[] a = vs.get(i);
                double[] b = vs.get(j);
                if ((a[1] > lat) != (b[1] > lat) && lon < (b[0] - a[0]) * (lat - a[1]) / (b[1] - a[1]) + a[0]) {
                    in = !in;
                }
            }
            return in;
        }
        // A circle needs a positive radius and contains the point when the great-circle distance
        // in metres is at most r, edge included.
        return rp.optInt("r", 0) > 0
                && haversineMeters(lat, lon, rp.getDouble("y"), rp.getDouble("x")) <= rp.getInt("r");
    }

    /** Vertices (lon, lat) of a "POLYGON((lon lat,lon lat,...))" text. */
    private static List<double[]> vertices(String v) {
        // Pairs are split on single spaces, so "1 2" parses, but a double space leaves an empty
        // token and Double.parseDouble throws.
        String inner = v.substring(v.indexOf("((") + 2, v.lastIndexOf("))"));
        List<double[]> r = new ArrayList<double[]>();
        for (String c : inner.split(",")) {
            String[] ll = c.trim().split(" ");
            r.add(new double[]{Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
        }
        return r;
    }

    private static double[] centroid(String v) {
        return centroid(vertices(v));
    }

    /** Mean of the vertices (the closing vertex, if repeated, is counted once). */
    private static double[] centroid(List<double[]> vs) {
        int n = vs.size();
        // The closing vertex is dropped when it equals the first, so a closed square's four
        // corners are averaged without counting one twice. Results are rounded to six decimals, so
        // 1.23456789 becomes 1.234568.
        if (n > 1 && vs.get(0)[0] == vs.get(n - 1)[0] && vs.get(0)[1] == vs.get(n - 1)[1]) {
            n--;
        }
        double x = 0;
        double y = 0;
        for (int i = 0; i < n; i++) {
            x += vs.get(i)[0];
            y += vs.get(i)[1];
        }
        return new double[]{Math.round(x / n * 1e6) / 1e6, Math.round(y / n * 1e6) / 1e6};
    }

    /**
     * Great-circle distance on a sphere of radius 6371000 m; one degree of latitude comes to about
     * 111195 m.
     */
    static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static byte[] picture(String base64) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet. Bad
        // padding throws IllegalArgumentException, and an empty result is rejected as well.
        byte[] b = Base64.getMimeDecoder().decode(base64);
        if (b.length == 0) {
            throw new IllegalArgumentException("empty picture");
        }
        return b;
    }

    private static void relative(JSONObject o, String key, long now) throws JSONException {
        // Only non-positive times are shifted, so 0 becomes now and -3600 an hour before; absent
        // and null values are left alone.
        if (!o.isNull(key) && o.getLong(key) <= 0) {
            o.put(key, now + o.getLong(key));
        }
    }

    /**
     * A new list over the stored objects themselves, so edits to its elements change the state. A
     * missing key gives an empty list, and an element that isn't an object makes getJSONObject
     * throw.
     */
    private static List<JSONObject> list(JSONObject o, String key) throws JSONException {
        List<JSONObject> r = new ArrayList<JSONObject>();
        JSONArray a = o.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) {
            r.add(a.getJSONObject(i));
        }
        return r;
    }

    private static List<String> strings(JSONArray a) throws JSONException {
        List<String> r = new ArrayList<String>();
        for (int i = 0; a != null && i < a.length(); i++) {
            r.add(a.getString(i));
        }
        return r;
    }

    /**
     * A missing parameter throws and so fails the request; an empty value is returned as is.
     */
    private static String req(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) {
            throw new IllegalArgumentException("missing " + key);
        }
        return v;
    }

    private static int pageLength(Map<String, String> q) {
        // Without pLen pages are unlimited; a negative pLen is clamped to 0 and gives an empty
        // page.
        return q.containsKey("pLen") ? (int) Math.max(0, num(q.get("pLen"))) : Integer.MAX_VALUE;
    }

    /** An integer written with any Unicode digits (the app formats some ids with the device locale). */
    static long num(String s) {
        // Each digit is mapped to its value by Character.digit, so the Arabic-Indic digits four
        // and two become "42" and then 42. A minus is allowed only in first place; any other
        // character, an empty string, a lone minus or a value beyond the long range throws
        // NumberFormatException.
        s = s.trim();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (i == 0 && c == '-') {
                b.append(c);
            } else if (Character.isDigit(c)) {
                b.append(Character.digit(c, 10));
            } else {
                throw new NumberFormatException(s);
            }
        }
        return Long.parseLong(b.toString());
    }
}
