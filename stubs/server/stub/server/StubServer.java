/*
 * StubServer: a stand-in for the app's own back end (not available), Parse's push server and
 * Google's geocode/directions web services, for tests and the start command.
 * Plain JDK HttpServer/HttpsServer on 127.0.0.1 ports 8080 and 443 (same handler on both; over plain
 * HTTP only the /stub/ helpers answer, the app's services need HTTPS)
 * plus Jackson 1.9 for JSON. All state lives in memory; it is loaded from the seed file
 * (system property stub.data, default stubs/data.json) at start and on /stub/reset.
 * Test helpers: GET /stub/pushes, GET /stub/state, POST|GET /stub/reset.
 */
package stub.server;

import com.sun.net.httpserver.*;
import org.codehaus.jackson.map.ObjectMapper;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

@SuppressWarnings({"unchecked", "rawtypes"})
public class StubServer implements HttpHandler {
    static final ObjectMapper J = new ObjectMapper();
    static final Pattern FILE_PART = Pattern.compile("(?i)[;\\s]name=\"?file\"?(?=[;\\s]|$)");
    static final List<String> AUTH = Arrays.asList("perfil/Foto", "perfil/CambiarFotoDePerfil",
            "taxista/ListarPuntuacion", "taxista/Calificar", "taxista/ListarTaxistasIdentificacionONombreCliente",
            "clientes/ListarMisConductoresElegidos", "clientes/AgregarConductorElegido",
            "clientes/EliminarConductorElegido", "reserva/ListarReservas", "reserva/CancelarReserva",
            "turno/ListarTurnosCercanos");
    static boolean started;

    Map params;
    List<Map> clientes, taxistas;
    Map<Long, byte[]> photos;
    List<Object> pushes;
    Map<String, Map> inst;
    int instSeq, code;

    /** Thrown to answer with a status code and a plain-text message. */
    static class E extends RuntimeException {
        final int code;
        E(int code, String msg) { super(msg); this.code = code; }
    }

    public static void main(String[] a) throws InterruptedException {
        ensureStarted();
        System.out.println("stub server ready");
        new CountDownLatch(1).await();
    }

    public static synchronized void ensureStarted() {
        if (started) return;
        started = true;
        StubServer h = new StubServer();
        try { h.reset(); } catch (IOException e) { throw new UncheckedIOException("stub: cannot read seed data", e); }
        // start from a daemon thread so the HTTP dispatcher threads inherit daemon status
        Thread t = new Thread(h::startAll, "stub-start");
        t.setDaemon(true);
        t.start();
        try { t.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    void startAll() {
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        for (int port : new int[]{8080, 443}) {
            try {
                InetSocketAddress adr = new InetSocketAddress("127.0.0.1", port);
                HttpServer s;
                if (port == 443) {
                    File ks = new File(System.getProperty("stub.tls.keystore", "target/tls/server.p12"));
                    if (!ks.isFile()) {
                        System.out.println("STUB warning: keystore " + ks + " missing, https on 443 not started");
                        continue;
                    }
                    HttpsServer hs = HttpsServer.create(adr, 0);
                    hs.setHttpsConfigurator(new HttpsConfigurator(ssl(ks)));
                    s = hs;
                } else s = HttpServer.create(adr, 0);
                s.createContext("/", this);
                s.setExecutor(pool);
                s.start();
                System.out.println("STUB listening on 127.0.0.1:" + port);
            } catch (BindException e) {
                System.out.println("STUB note: port " + port + " not bound (" + e.getMessage() + "); another stub copy probably serves it");
            } catch (Exception e) {
                System.out.println("STUB warning: port " + port + " not started: " + e);
            }
        }
    }

    static SSLContext ssl(File f) throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(f)) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    void reset() throws IOException {
        Map d = J.readValue(new File(System.getProperty("stub.data", "stubs/data.json")), LinkedHashMap.class);
        params = (Map) d.getOrDefault("parametros", new HashMap());
        clientes = (List) d.getOrDefault("clientes", new ArrayList());
        taxistas = (List) d.getOrDefault("taxistas", new ArrayList());
        photos = new HashMap<>();
        pushes = new ArrayList<>();
        inst = new LinkedHashMap<>();
        instSeq = 0;
        for (Map c : clientes) {
            List<Long> el = new ArrayList<>();
            for (Object o : (List) c.getOrDefault("elegidos", new ArrayList())) el.add(lng(o));
            c.put("elegidos", el);
            List<Map> rs = (List) c.getOrDefault("reservas", new ArrayList());
            for (Map r : rs) r.put("fechaHora", millis(r.get("fechaHora")));
            c.put("reservas", rs);
        }
        for (List<Map> l : Arrays.asList(clientes, taxistas))
            for (Map p : l) {
                Object f = p.remove("foto"); // optional seed photo, Base64
                if (f != null) photos.put(id(p), Base64.getMimeDecoder().decode(f.toString()));
            }
    }

    static long millis(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        return LocalDateTime.parse(o.toString(), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
                .atZone(ZoneId.of("America/Bogota")).toInstant().toEpochMilli();
    }

    @Override
    public void handle(HttpExchange x) throws IOException {
        String m = x.getRequestMethod(), q = x.getRequestURI().getRawQuery();
        byte[] body = x.getRequestBody().readAllBytes();
        Object r;
        int c;
        synchronized (this) {
            code = 200;
            try {
                r = route(x, m, x.getRequestURI().getPath(), q, body);
            } catch (E e) {
                code = e.code;
                r = e.getMessage();
            } catch (Exception e) {
                e.printStackTrace();
                code = 500;
                r = String.valueOf(e);
            }
            c = code;
        }
        byte[] out;
        String ct;
        if (r instanceof byte[]) {
            out = (byte[]) r;
            ct = out.length > 3 && out[0] == (byte) 0x89 && out[1] == 'P' && out[2] == 'N' ? "image/png" : "image/jpeg";
        } else if (r instanceof String) {
            out = ((String) r).getBytes(UTF_8);
            ct = "text/plain; charset=UTF-8";
        } else {
            out = J.writeValueAsBytes(r);
            ct = "application/json; charset=UTF-8";
        }
        System.out.println("STUB " + m + " " + x.getRequestURI().getRawPath() + (q == null ? "" : "?" + q) + " -> " + c);
        x.getResponseHeaders().set("Content-Type", ct);
        x.sendResponseHeaders(c, out.length == 0 ? -1 : out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    Object route(HttpExchange x, String m, String p, String q, byte[] body) throws Exception {
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> f = form(q);
        if (p.startsWith("/stub/")) {
            switch (p.substring(6)) {
                case "pushes": return pushes;
                case "reset": reset(); return m("ok", true);
                case "state": return state();
            }
            throw new E(404, "Not found");
        }
        if (!(x instanceof HttpsExchange)) throw new E(403, "Se requiere HTTPS");
        if (p.startsWith("/maps/api/geocode/json")) return geocode(f.get("latlng"));
        if (p.startsWith("/maps/api/directions/json")) return directions(f.get("origin"), f.get("destination"));
        if (p.startsWith("/parse/")) return parse(m, p.substring(7), body);
        if (!p.startsWith("/mivanix/")) throw new E(404, "Not found");
        if (!ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) f.putAll(form(new String(body, UTF_8)));
        String r = p.substring(9).replaceAll("/+$", "");
        if (r.startsWith("parametro/")) {
            Object v = params.get(r.substring(10));
            if (v == null) throw new E(404, "Parametro no encontrado");
            return String.valueOf(v);
        }
        switch (r) {
            case "registro/Cliente": return registro(f);
            case "registro/OlvidePassword":
                for (Map c : clientes)
                    if (eq(c.get("identificacion"), f.get("identificacion")) && f.get("correo") != null
                            && f.get("correo").trim().equalsIgnoreCase(String.valueOf(c.get("correo"))))
                        return "Se envió la contraseña a su correo";
                throw new E(400, "Datos incorrectos");
            case "perfil/Foto/Usuario": return photo(lng(f.get("id")));
        }
        if (!AUTH.contains(r)) throw new E(404, "Not found");
        Map c = client(x);
        long cid = id(c);
        List<Long> el = (List) c.get("elegidos");
        List<Map> rs = (List) c.get("reservas");
        switch (r) {
            case "perfil/Foto": return photo(cid);
            case "perfil/CambiarFotoDePerfil": {
                byte[] b = filePart(ct, body);
                if (b == null) throw new E(400, "Falta el archivo");
                photos.put(cid, b);
                return "OK";
            }
            case "taxista/ListarPuntuacion": return punts(drv(f.get("id")));
            case "taxista/Calificar": {
                Map t = drv(f.get("id"));
                long v = lng(f.get("puntuacion"));
                if (v < 1 || v > 5) throw new E(400, "Puntuacion invalida");
                for (Map pu : (List<Map>) t.get("puntuaciones")) {
                    pu.put("acumulado", lng(pu.get("acumulado")) + v);
                    pu.put("cantidad", lng(pu.get("cantidad")) + 1);
                }
                return "OK";
            }
            case "taxista/ListarTaxistasIdentificacionONombreCliente": {
                String k = String.valueOf(f.getOrDefault("criterio", "")).trim().toLowerCase(Locale.ROOT);
                List out = new ArrayList();
                for (Map t : taxistas)
                    for (String fld : new String[]{"identificacion", "nombre", "apellido"})
                        if (String.valueOf(t.get(fld)).toLowerCase(Locale.ROOT).contains(k)) {
                            out.add(dj(t));
                            break;
                        }
                return out;
            }
            case "clientes/ListarMisConductoresElegidos": {
                List out = new ArrayList();
                for (Long id : el) out.add(dj(drv(id)));
                return out;
            }
            case "clientes/AgregarConductorElegido": {
                long id = id(drv(f.get("id")));
                if (!el.contains(id)) el.add(id);
                return "OK";
            }
            case "clientes/EliminarConductorElegido":
                if (!el.remove((Long) lng(f.get("id")))) throw new E(400, "No esta en la lista");
                return "OK";
            case "reserva/ListarReservas": {
                List out = new ArrayList();
                for (Map re : rs)
                    out.add(m("id", re.get("id"), "fechaHora", re.get("fechaHora"), "origen", re.get("origen"),
                            "destino", re.get("destino"), "taxista", dj(drv(re.get("taxista")))));
                return out;
            }
            case "reserva/CancelarReserva": {
                long id = lng(f.get("id"));
                if (!rs.removeIf(re -> id(re) == id)) throw new E(400, "Reserva no encontrada");
                return "OK";
            }
            default: return cercanos(dbl(f.get("latitud")), dbl(f.get("longitud")));
        }
    }

    Object registro(Map<String, String> f) {
        String idn = f.get("identificacion");
        if (idn == null || idn.isBlank()) throw new E(400, "Falta identificacion");
        long max = 0;
        for (List<Map> l : Arrays.asList(clientes, taxistas))
            for (Map p : l) {
                if (eq(p.get("identificacion"), idn)) return "El usuario ya registrado";
                max = Math.max(max, id(p));
            }
        Map c = m("id", max + 1);
        for (String k : new String[]{"nombre", "apellido", "identificacion", "celular", "correo", "password", "claveTransaccion"})
            c.put(k, f.get(k) == null ? null : f.get(k).trim());
        c.put("elegidos", new ArrayList<Long>());
        c.put("reservas", new ArrayList<Map>());
        clientes.add(c);
        return "Cliente registrado";
    }

    Map client(HttpExchange x) {
        String t = x.getRequestHeaders().getFirst("X-TOKEN-AUTH");
        if (t == null || t.isBlank()) throw new E(400, "Falta X-TOKEN-AUTH");
        long id;
        try {
            String s = t.trim().split("\\.")[0];
            id = lng(J.readValue(Base64.getMimeDecoder().decode(s), Map.class).get("id"));
        } catch (Exception e) {
            throw new E(401, "Token invalido");
        }
        for (Map c : clientes) if (id(c) == id) return c;
        throw new E(401, "Cliente desconocido");
    }

    Object photo(long id) {
        byte[] b = photos.get(id);
        if (b == null) throw new E(404, "Sin foto");
        return b;
    }

    Map drv(Object id) {
        long i = lng(id);
        for (Map t : taxistas) if (id(t) == i) return t;
        throw new E(400, "Taxista no encontrado");
    }

    /** The driver as the app's Taxista JSON, with its open turno (or null) naming its driver. */
    Map dj(Map t) {
        Map o = new LinkedHashMap();
        for (String k : new String[]{"id", "nombre", "apellido", "identificacion", "celular", "estado"}) o.put(k, t.get(k));
        Map tu = (Map) t.get("turno"), tx = (Map) t.get("taxi");
        o.put("turno", tu == null ? null : m("id", tu.get("id"), "pushId", pushId(t), "taxista", new LinkedHashMap(o),
                "taxi", m("id", tx.get("id"), "placa", tx.get("placa"), "marca", tx.get("marca"),
                        "modelo", m("nombre", tx.get("modelo"), "marca", m("nombre", tx.get("marca")))),
                "posicion", m("latitud", tu.get("latitud"), "longitud", tu.get("longitud"), "distancia", 0.0)));
        return o;
    }

    static String pushId(Map t) {
        Object p = ((Map) t.get("turno")).get("pushId");
        return p == null ? "tax_" + t.get("id") : p.toString();
    }

    List punts(Map t) {
        List out = new ArrayList();
        for (Map p : (List<Map>) t.getOrDefault("puntuaciones", new ArrayList())) {
            out.add(m("id", p.get("id"), "criterio", m("id", p.get("criterio")),
                    "acumulado", p.get("acumulado"), "cantidad", p.get("cantidad")));
        }
        return out;
    }

    List cercanos(double la, double lo) {
        List<List> rows = new ArrayList<>();
        for (Map t : taxistas) {
            Map tu = (Map) t.get("turno"), tx = (Map) t.get("taxi");
            if (tu == null) continue;
            double d = hav(la, lo, dbl(tu.get("latitud")), dbl(tu.get("longitud"))) / 1000;
            if (d > 10) continue;
            rows.add(Arrays.asList(Math.round(d * 1000) / 1000.0, tu.get("id"), tu.get("latitud"), tu.get("longitud"),
                    tx.get("id"), s(tx.get("placa")), s(tx.get("marca")), s(tx.get("modelo")), t.get("id"),
                    s(t.get("nombre")), s(t.get("apellido")), s(t.get("celular")), pushId(t)));
        }
        rows.sort(Comparator.comparingDouble(r -> (Double) r.get(0)));
        return rows;
    }

    Map state() {
        List cl = new ArrayList(), tx = new ArrayList();
        for (Map c : clientes) {
            Map o = new LinkedHashMap(c);
            o.put("foto", photos.containsKey(id(c)));
            cl.add(o);
        }
        for (Map t : taxistas) {
            Map o = new LinkedHashMap(t);
            o.put("puntuaciones", punts(t));
            o.put("foto", photos.containsKey(id(t)));
            tx.add(o);
        }
        return m("clientes", cl, "taxistas", tx);
    }

    // ---- Parse ----
    Object parse(String m, String p, byte[] body) {
        // Unlike Parse Server, a push is only recorded, with its channels and data, for
        // /stub/pushes and reaches no device. No key header is checked, and an installation gets a
        // sequential objectId such as inst000001 instead of a random one. Any other Parse path or
        // method, including an installation update, stores nothing and is answered with an empty
        // object and 200.
        Map b;
        try { b = body.length == 0 ? new LinkedHashMap() : J.readValue(body, LinkedHashMap.class); }
        catch (Exception e) { b = new LinkedHashMap(); }
        if (p.equals("push")) {
            pushes.add(m("channels", b.get("channels"), "data", b.get("data")));
            return m("result", true);
        }
        if (p.equals("classes/_Installation") && m.equals("POST")) {
            String id = String.format("inst%06d", ++instSeq);
            Map i = m("objectId", id);
            ops(i, b);
            inst.put(id, i);
            code = 201;
            return m("objectId", id, "createdAt", now());
        }
        return new LinkedHashMap();
    }

    /** Merges a Parse body into an object, applying the AddUnique __op that subscriptions send. */
    static void ops(Map i, Map b) {
        // Parse operations other than AddUnique, such as Add, Remove, Increment or Delete, are not
        // applied; they are stored as the raw __op map, unlike Parse Server.
        for (Object o : b.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            Object k = e.getKey(), v = e.getValue();
            if (!(v instanceof Map) || !"AddUnique".equals(((Map) v).get("__op"))) { i.put(k, v); continue; }
            List cur = i.get(k) instanceof List ? new ArrayList((List) i.get(k)) : new ArrayList();
            for (Object x : (List) ((Map) v).get("objects")) if (!cur.contains(x)) cur.add(x);
            i.put(k, cur);
        }
    }

    static String now() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
    }

    // ---- Google ----
    static Map geocode(String latlng) {
        // Unlike Google's reverse geocoding, which looks the point up in its map data and usually
        // returns several results with address parts, geometry and place ids, this answers exactly
        // one result. That result holds only formatted_address, built from the coordinates by
        // fixed arithmetic, so every point in range gets a street-style address. A missing or
        // out-of-range latlng gives INVALID_REQUEST with no results.
        double[] c = ll(latlng);
        if (c == null) return m("results", new ArrayList(), "status", "INVALID_REQUEST");
        double x = (-74.0300 - c[1]) / 0.0009;
        long calle = Math.abs(Math.round((c[0] - 4.5960) / 0.0009)), carrera = Math.abs(Math.round(x));
        long k = Math.min(99, (long) (Math.abs(x - Math.floor(x)) * 100));
        return m("results", Arrays.asList(m("formatted_address", "Calle " + calle + " #" + carrera + "-" + k + ", Bogotá, Colombia")),
                "status", "OK");
    }

    // Unlike Google's Directions service, no road network is used. The leg distance is the
    // straight-line haversine distance rounded to metres, the duration assumes a fixed speed with
    // a floor of 60 s, and there is one route with one leg and no steps. ZERO_RESULTS comes only
    // from the distance test below.
    static Map directions(String from, String to) {
        double[] a = ll(from), b = ll(to);
        if (a == null || b == null) return m("routes", new ArrayList(), "status", "INVALID_REQUEST");
        long d = Math.round(hav(a[0], a[1], b[0], b[1])), sec = Math.max(60, Math.round(d / (25000 / 3600.0)));
        // no road joins ends this far apart (as from a device with no fix, at 0,0, to a taxi)
        if (d > 1000e3) return m("routes", new ArrayList(), "status", "ZERO_RESULTS");
        long min = Math.max(1, Math.round(sec / 60.0));
        // The overview polyline uses Google's encoded polyline format: each coordinate times 1e5,
        // taken as a delta from the previous point, sign-folded, then cut into five-bit chunks
        // offset by 63. It passes only through the start, the midpoint and the end, where Google's
        // follows the roads.
        StringBuilder pl = new StringBuilder();
        long[] prev = {0, 0};
        for (double[] pt : new double[][]{a, {(a[0] + b[0]) / 2, (a[1] + b[1]) / 2}, b})
            for (int j = 0; j < 2; j++) {
                long v = Math.round(pt[j] * 1e5), dv = v - prev[j];
                prev[j] = v;
                dv = dv < 0 ? ~(dv << 1) : dv << 1;
                for (; dv >= 0x20; dv >>= 5) pl.append((char) ((0x20 | (dv & 0x1f)) + 63));
                pl.append((char) (dv + 63));
            }
        Map leg = m("distance", m("text", d >= 1000 ? String.format(Locale.US, "%.1f km", d / 1000.0) : d + " m", "value", d),
                "duration", m("text", min + (min == 1 ? " min" : " mins"), "value", sec));
        return m("status", "OK", "routes", Arrays.asList(m("legs", Arrays.asList(leg), "overview_polyline", m("points", pl.toString()))));
    }

    static double[] ll(String s) {
        try {
            String[] p = s.split(",");
            double la = Double.parseDouble(p[0].trim()), lo = Double.parseDouble(p[1].trim());
            return p.length == 2 && Math.abs(la) <= 90 && Math.abs(lo) <= 180 ? new double[]{la, lo} : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Haversine distance in metres. */
    static double hav(double la1, double lo1, double la2, double lo2) {
        double dl = Math.toRadians(la2 - la1), dn = Math.toRadians(lo2 - lo1);
        double h = Math.pow(Math.sin(dl / 2), 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.pow(Math.sin(dn / 2), 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- request bodies and small helpers ----
    static Map<String, String> form(String s) {
        Map<String, String> f = new HashMap<>();
        if (s != null)
            for (String kv : s.split("&")) {
                if (kv.isEmpty()) continue;
                int i = kv.indexOf('=');
                try {
                    f.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
                } catch (IllegalArgumentException ignored) { }
            }
        return f;
    }

    /** Raw bytes of the multipart part named "file", or null. */
    static byte[] filePart(String ct, byte[] body) {
        int bi = ct.indexOf("boundary=");
        if (bi < 0) return null;
        String bd = ct.substring(bi + 9).split(";")[0].trim().replace("\"", "");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + bd))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0 || !FILE_PART.matcher(part.substring(0, h)).find()) continue;
            String c = part.substring(h + 4);
            return (c.endsWith("\r\n") ? c.substring(0, c.length() - 2) : c).getBytes(ISO_8859_1);
        }
        return null;
    }

    static Map m(Object... kv) {
        Map o = new LinkedHashMap();
        for (int i = 0; i < kv.length; i += 2) o.put(kv[i], kv[i + 1]);
        return o;
    }

    static long id(Map o) { return lng(o.get("id")); }

    static boolean eq(Object a, String b) { return a != null && b != null && a.toString().trim().equals(b.trim()); }

    static String s(Object o) { return o == null ? "" : o.toString(); }

    static long lng(Object o) {
        try { return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(o.toString().trim()); }
        catch (Exception e) { throw new E(400, "Numero invalido: " + o); }
    }

    static double dbl(Object o) {
        try {
            double d = o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(o.toString().trim());
            if (Double.isFinite(d)) return d;
        } catch (Exception ignored) { }
        throw new E(400, "Numero invalido: " + o);
    }
}
