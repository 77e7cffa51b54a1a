// Stands in for the cloud server and the gateway devices. One state in memory, seeded from a data file
// (stubs/standin-data.txt): HTTP on 8080 answers POST /http_post/<Endpoint>.php (form fields in, text out,
// routed on the path, so proxy requests with absolute URLs work); UDP 9999 speaks the gateway's text protocol,
// one socket per LAN device on its own address plus one on each subnet's broadcast address. The cloud's relay
// endpoints go through the same device handler. GET /download/irCode{Tv,Ac}.json serves the operation server's IR
// code lists (read from src/main/assets). GET /state/<serial|email> prints what a device or member holds.
// Run: java stubs/CloudGatewayStandIn.java [datafile]   (inside the cloudgw namespace, see stubs/start)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.regex.*;

public class CloudGatewayStandIn {
    static final Map<String, Map<String, String>> members = new LinkedHashMap<>();
    static final Map<String, String> sessions = new HashMap<>(), news = new LinkedHashMap<>();
    static final List<Dev> devs = new ArrayList<>();
    static int nextTimer = 1;
    static final String[] INFO = {"device_name", "dev_serial", "connectionState", "portState", "local_mode", "voltage",
        "currentLimitByAlarm", "timezone", "alertState", "electric_bill"};
    static final String[] TIMER = {"timer_id", "device_name", "dev_serial", "start_hour", "start_mins", "week_chk_data",
        "socket_port_data", "timer_start_action", "timer_status", "timer_type", "startYear", "startMonth", "startDate"};
    static final String[] SEG = {"7D", "60", "5B", "7A", "66", "3E", "3F", "68", "7F", "7E"}; // 7-segment digits 0..9

    static class Dev {
        final Map<String, String> f = new LinkedHashMap<>(Map.of("connectionState", "online", "portState", "on",
            "local_mode", "off", "voltage", "110", "currentLimitByAlarm", "10", "timezone", "0", "alertState", "normal",
            "electric_bill", "0", "current", "0", "owner", ""));
        final List<Map<String, String>> ble = new ArrayList<>(), timers = new ArrayList<>(), rules = new ArrayList<>();
        final List<String> got = new ArrayList<>();
        DatagramSocket sock;
        String g(String k) { return f.getOrDefault(k, ""); }
        Map<String, String> sensor(String mac) {
            return ble.stream().filter(s -> s.get("mac").equals(mac)).findFirst().orElse(null);
        }
    }

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/standin-data.txt"))) {
            String[] t = line.trim().split("\\s+");
            if (t[0].isEmpty() || t[0].startsWith("#")) continue;
            Map<String, String> m = new LinkedHashMap<>();
            for (int i = 1; i < t.length; i++)
                if (t[i].contains("=")) m.put(t[i].substring(0, t[i].indexOf('=')), dec(t[i].substring(t[i].indexOf('=') + 1)));
            switch (t[0]) {
                case "news" -> news.put(t[1], line.trim().split("\\s+", 3)[2]);
                case "member" -> members.put(t[1], new LinkedHashMap<>(Map.of("password", t[2])));
                case "device" -> {
                    Dev d = new Dev();
                    d.f.putAll(m);
                    d.f.put("regState", d.g("owner").isEmpty() ? "0" : "1");
                    devs.add(d);
                }
                case "ble" -> dev(m.remove("dev")).ble.add(m);
                case "rule" -> putRule(dev(m.remove("dev")), m);
                case "timer" -> {
                    Dev d = dev(m.remove("dev"));
                    for (int n = Integer.parseInt(m.getOrDefault("count", "1")); n > 0; n--) addTimer(d, new LinkedHashMap<>(m));
                }
                default -> throw new IllegalArgumentException("data line: " + line);
            }
        }
        List<Dev> lan = devs.stream().filter(d -> !d.g("ip").isEmpty()).toList();
        for (Dev d : lan) d.sock = new DatagramSocket(new InetSocketAddress(d.g("ip"), 9999));
        Map<String, List<Dev>> bcasts = lan.stream().collect(Collectors.groupingBy(d -> bcast(d.g("ip"), d.g("mask")), LinkedHashMap::new, Collectors.toList()));
        Map<DatagramSocket, List<Dev>> bsocks = new LinkedHashMap<>();
        for (Map.Entry<String, List<Dev>> e : bcasts.entrySet()) bsocks.put(new DatagramSocket(new InetSocketAddress(e.getKey(), 9999)), e.getValue());
        HttpServer http = HttpServer.create(new InetSocketAddress(8080), 0);
        http.createContext("/", CloudGatewayStandIn::http);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        for (Dev d : lan) listen(d.sock, List.of(d));
        bsocks.forEach(CloudGatewayStandIn::listen);
        System.out.println("stand-in ready: HTTP 8080, UDP 9999 on " + bcasts.keySet() + " and " + lan.stream().map(d -> d.g("ip")).toList());
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static Dev dev(String serial) {
        return devs.stream().filter(d -> d.g("dev_serial").equals(serial)).findFirst().orElseThrow();
    }

    static String bcast(String ip, String mask) {
        try {
            byte[] a = InetAddress.getByName(ip).getAddress(), k = InetAddress.getByName(mask.isEmpty() ? "255.255.255.0" : mask).getAddress();
            for (int i = 0; i < 4; i++) a[i] |= ~k[i];
            return InetAddress.getByAddress(a).getHostAddress();
        } catch (UnknownHostException e) { throw new IllegalArgumentException(e); }
    }

    // Datagrams reaching sock are handled by each of the devices; each answers from its own socket to the sender.
    static void listen(DatagramSocket sock, List<Dev> to) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (true) try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                sock.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                for (Dev d : to) {
                    String r;
                    synchronized (members) { r = device(d, msg, "udp"); }
                    System.out.println("UDP " + p.getSocketAddress() + " -> " + d.g("ip") + ": " + msg + " => " + r);
                    if (r != null) {
                        byte[] b = r.getBytes(StandardCharsets.UTF_8);
                        d.sock.send(new DatagramPacket(b, b.length, p.getSocketAddress()));
                    }
                }
            } catch (Exception e) { e.printStackTrace(); }
        });
        t.start();
    }

    // The gateway's text protocol ("cloudTimer <command> ..."), for UDP and for the cloud's relay (MAPI etc.).
    static String device(Dev d, String msg, String via) {
        String s = msg.trim(), lc = s.toLowerCase();
        if (!lc.startsWith("cloudtimer")) return null;
        d.got.add(via + " " + msg);
        if (d.got.size() > 200) d.got.remove(0);
        String c = lc.substring(10).trim();
        String[] a = s.substring(10).trim().split("\\s+");
        if (c.equals("discovery"))
            return String.join(" ", Map.of("6", "AW-2111", "10", "AW-2111BT", "15", "AW-2000s").getOrDefault(d.g("equTypeId"), "AW"),
                d.f.getOrDefault("version", "1.0"), d.g("mask"), d.g("gw"), d.g("mac"), d.g("equTypeId"), d.g("dev_serial"),
                d.g("regState"), d.g("connectionState").equals("online") ? "1" : "0", d.f.getOrDefault("mode", "dhcp"));
        if (c.startsWith("set reg ")) { d.f.put("regState", c.endsWith("yes") ? "1" : "0"); return "0"; }
        if (c.equals("get reg")) return d.g("regState");
        if (c.startsWith("set blinking")) { d.f.put("blinking", c.endsWith("on") ? "on" : "off"); return "0"; }
        if (c.startsWith("set netconfig ") && a.length >= 6) {
            d.f.put("mode", a[2]); d.f.put("cfgIp", a[3]); d.f.put("mask", a[4]); d.f.put("gw", a[5]);
            return "0";
        }
        Matcher w = Pattern.compile("wificonfig\\s+'([^']*)'\\s+'?([^'\\s]*)'?\\s*$", Pattern.CASE_INSENSITIVE).matcher(s);
        if (c.startsWith("set wificonfig ") && w.find()) { d.f.put("wifiSsid", w.group(1)); d.f.put("wifiPassword", w.group(2)); return "0"; }
        if (c.startsWith("getble")) {
            List<String> l = new ArrayList<>();
            for (Map<String, String> b : d.ble)
                l.add(obj("bleType", b.get("bleType"), "mac", b.get("mac"), "lapse", Integer.valueOf(b.getOrDefault("lapse", "0"))));
            return "[" + String.join(",", l) + "]";
        }
        if (c.startsWith("getsensor")) {
            List<String> l = new ArrayList<>();
            for (Map<String, String> b : d.ble)
                for (String st : new String[]{"4", "6", "7", "8"})
                    if (b.containsKey("s" + st))
                        l.add(obj("mac", b.get("mac"), "statusType", st, "statusValue", b.get("s" + st), "lapse", b.getOrDefault("lapse", "0")));
            return "[" + String.join(",", l) + "]";
        }
        if (c.startsWith("geteventcfg")) return rules(d, a.length > 1 ? a[1] : null);
        if (c.startsWith("seteventcfg ") && a.length >= 8) {
            try {
                for (int i : new int[]{1, 2, 4, 5, 6, 7}) Integer.parseInt(a[i]);
            } catch (NumberFormatException e) { return "-1"; }
            putRule(d, new LinkedHashMap<>(Map.of("index", a[1], "enabled", a[2], "mac", a[3], "eventType", a[4],
                "eventCmpr", a[5], "eventValue", a[6], "actType", a[7], "tail", s.split("\\s+", 10).length > 9 ? s.split("\\s+", 10)[9] : "")));
            return "0";
        }
        if (c.startsWith("clreventcfg")) {
            if (a.length < 2) d.rules.clear(); else d.rules.removeIf(r -> r.get("index").equals(a[1]));
            return "0";
        }
        if (c.startsWith("writeble ") && a.length >= 4) return writeBle(d.sensor(a[1]), a[3].toUpperCase());
        return "-1";
    }

    static String rules(Dev d, String mac) {
        List<String> l = new ArrayList<>();
        for (Map<String, String> r : d.rules)
            if (mac == null || r.get("mac").equals(mac))
                l.add(obj("index", num(r, "index"), "mac", r.get("mac"), "enabled", num(r, "enabled"), "eventType", num(r, "eventType"),
                    "eventCmpr", num(r, "eventCmpr"), "eventValue", num(r, "eventValue"), "actType", num(r, "actType")));
        return "[" + String.join(",", l) + "]";
    }

    static Integer num(Map<String, String> m, String k) { return Integer.valueOf(m.get(k)); }

    // A negative index stores the rule in place of one with the same sensor, type and comparison, or under a new index.
    static void putRule(Dev d, Map<String, String> r) {
        int idx = Integer.parseInt(r.getOrDefault("index", "-1"));
        if (idx < 0) {
            Map<String, String> old = d.rules.stream().filter(o -> o.get("mac").equals(r.get("mac")) && o.get("eventType").equals(r.get("eventType"))
                && o.get("eventCmpr").equals(r.get("eventCmpr"))).findFirst().orElse(null);
            idx = old != null ? Integer.parseInt(old.get("index")) : 1 + d.rules.stream().mapToInt(o -> Integer.parseInt(o.get("index"))).max().orElse(0);
        }
        String key = String.valueOf(idx);
        r.put("index", key);
        r.putIfAbsent("enabled", "1");
        d.rules.removeIf(o -> o.get("index").equals(key));
        d.rules.add(r);
    }

    // IR blaster: AC keys change the AC state and are answered with its status (temperature digits at chars 16-19,
    // wind nibble at char 20); set-code frames store the code; every other frame is acknowledged as FA + its rest.
    static String writeBle(Map<String, String> ir, String fr) {
        if (ir == null || fr.length() < 4) return "FB" + (fr.length() > 2 ? fr.substring(2) : "");
        ir.put("lastFrame", fr);
        if (fr.startsWith("FE0A") && fr.length() >= 8) {
            String k = fr.substring(4, 6);
            int temp = Integer.parseInt(ir.getOrDefault("acTemp", "26")), wind = Integer.parseInt(ir.getOrDefault("acWind", "1"));
            switch (k) {
                case "01" -> ir.put("acPower", ir.getOrDefault("acPower", "off").equals("on") ? "off" : "on");
                case "06" -> temp = Math.min(30, temp + 1);
                case "07" -> temp = Math.max(16, temp - 1);
                case "05" -> wind = wind % 3 + 1;
                case "22", "23", "24" -> ir.put("acMode", k);
                default -> { }
            }
            ir.put("acTemp", String.valueOf(temp));
            ir.put("acWind", String.valueOf(wind));
            return "FA0A" + k + "F000000000" + SEG[temp / 10] + SEG[temp % 10] + "248".charAt(wind - 1) + "0"
                + (ir.getOrDefault("acPower", "off").equals("on") ? "01" : "00") + "000000";
        }
        if (fr.startsWith("FFF50A") && fr.length() >= 10)
            ir.put("tvSetCode", String.valueOf(Integer.parseInt(fr.substring(6, 8), 16) * 100 + Integer.parseInt(fr.substring(8, 10), 16)));
        if (fr.startsWith("FEF50A") && fr.length() >= 10) ir.put("acSetCode", fr.substring(6, 10));
        if (fr.startsWith("FFF7")) ir.put("learning", "on");
        if (fr.startsWith("F7FF")) ir.put("learning", "off");
        return "FA" + fr.substring(2);
    }

    static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            b.append(i > 0 ? "," : "").append(q(kv[i].toString())).append(':').append(kv[i + 1] instanceof Integer ? kv[i + 1].toString() : q(String.valueOf(kv[i + 1])));
        return b.append('}').toString();
    }

    static String q(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray())
            b.append(ch == '"' || ch == '\\' ? "\\" + ch : ch < 0x20 ? String.format("\\u%04x", (int) ch) : String.valueOf(ch));
        return b.append('"').toString();
    }

    static void addTimer(Dev d, Map<String, String> t) {
        t.remove("count");
        t.put("timer_id", String.valueOf(nextTimer++));
        d.timers.add(t);
    }

    static void http(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath(), out;
            int code = 200;
            if (path.startsWith("/state/")) {
                synchronized (members) { out = state(path.substring(7)); }
            } else if (path.matches(".*/http_post/CloudPowerHttpPost\\w+\\.php")) {
                String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                Map<String, String> p = new HashMap<>();
                for (String kv : (body + "&" + Objects.toString(x.getRequestURI().getRawQuery(), "")).split("&"))
                    if (kv.contains("=")) p.put(dec(kv.substring(0, kv.indexOf('='))), dec(kv.substring(kv.indexOf('=') + 1)));
                String ep = path.replaceAll(".*/CloudPowerHttpPost|\\.php$", "");
                synchronized (members) { out = cloud(ep, p); }
                if (out == null) { code = 404; out = "fail"; }
                System.out.println("HTTP " + ep + " " + p + " => " + out);
            } else if (path.matches(".*/download/irCode(Tv|Ac)\\.json")) {
                out = download(path.replaceAll(".*/irCode|\\.json$", ""));
            } else { code = 404; out = "fail"; }
            byte[] b = out.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            x.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) { e.printStackTrace(); } finally { x.close(); }
    }

    // The operation server's IR code list of a kind (Tv, Ac): the app's own code lists, as [{"name":..,"code":..}].
    static String download(String kind) throws Exception {
        List<String> names = Files.readAllLines(Path.of("src/main/assets/irCode" + kind + "NameTW.txt"));
        List<String> codes = Files.readAllLines(Path.of("src/main/assets/irCode" + kind + "CodeTW.txt"));
        List<String> l = new ArrayList<>();
        for (int i = 0; i < Math.min(names.size(), codes.size()); i++) l.add(obj("name", names.get(i), "code", codes.get(i)));
        return "[" + String.join(",", l) + "]";
    }

    // The cloud's endpoints; null = no such endpoint.
    static String cloud(String ep, Map<String, String> p) {
        Map<String, String> m = members.get(p.getOrDefault("user", ""));
        boolean passOk = m != null && m.get("password").equals(p.get("password"));
        String type = p.getOrDefault("equTypeId", ""), serial = p.getOrDefault("serial", "");
        Dev any = devs.stream().filter(d -> d.g("dev_serial").equals(serial) && d.g("equTypeId").equals(type)).findFirst().orElse(null);
        switch (ep) {
            case "LoginCheck": {
                if (!passOk) return "fail";
                String s = UUID.randomUUID().toString().replace("-", "");
                sessions.put(s, p.get("user"));
                return s;
            }
            case "MemberJoin": {
                String e = p.getOrDefault("email", ""), pw = p.getOrDefault("password", "");
                if (e.isEmpty() || pw.isEmpty() || members.containsKey(e)) return "fail";
                members.put(e, new LinkedHashMap<>(Map.of("password", pw)));
                return "success";
            }
            case "MemberForgotPassword": return members.containsKey(p.getOrDefault("email", "")) ? "success" : "fail";
            case "DevRegStateGet": case "DevShowByUserStateGet": return any != null && !any.g("owner").isEmpty() ? "1" : "0";
            case "DeviceRegister":
                if (!passOk || any == null || !any.g("owner").isEmpty()) return "fail";
                any.f.put("owner", p.get("user"));
                any.f.put("timezone", p.getOrDefault("gmtOffset", "0"));
                return "success";
            case "DeviceUnRegister":
                if (!passOk || any == null || !any.g("owner").equals(p.get("user"))) return "fail";
                any.f.put("owner", "");
                any.f.put("regState", "0");
                return "success";
        }
        String who = sessions.get(p.getOrDefault("session", ""));
        if (who == null) return exists(ep) ? "fail" : null;
        m = members.get(who);
        Map<String, String> sensor = null;
        for (Dev d : devs) if (d.g("owner").equals(who) && d.sensor(p.getOrDefault("mac", "")) != null) sensor = d.sensor(p.get("mac"));
        switch (ep) {
            case "MobileRegIdSetting": m.put("regId", p.getOrDefault("regId", "")); return "success";
            case "NewsGet": return news.getOrDefault(p.getOrDefault("lang", ""), news.isEmpty() ? "" : news.values().iterator().next());
            case "MemberLogout": sessions.remove(p.get("session")); return "success";
            case "MemberPasswordSetting":
                if (!m.get("password").equals(p.get("oldPassword")) || p.getOrDefault("newPassword", "").isEmpty()) return "fail";
                m.put("password", p.get("newPassword"));
                return "success";
            case "ActionNotice": m.put("notice", type + " " + p.getOrDefault("action", "")); return "success";
            case "NumberOfDeviceGet": return String.valueOf(devs.stream().filter(d -> mine(d, who, type)).count());
            case "DeviceInfoGet": {
                List<String> l = new ArrayList<>();
                for (Dev d : devs)
                    if (mine(d, who, type)) {
                        List<Object> kv = new ArrayList<>();
                        for (String k : INFO) { kv.add(k); kv.add(d.g(k)); }
                        l.add(obj(kv.toArray()));
                    }
                return "[" + String.join(",", l) + "]";
            }
            case "BleDeviceInfoGet": return sensor == null ? "fail" : sensor.getOrDefault("name", "");
            case "BleDeviceInfoSet": if (sensor == null) return "fail"; sensor.put("name", p.getOrDefault("name", "")); return "success";
            case "BleIrCodeGet": return sensor == null ? "fail" : sensor.getOrDefault("code" + p.get("irType"), "");
            case "BleIrCodeSet": if (sensor == null) return "fail"; sensor.put("code" + p.get("irType"), p.getOrDefault("code", "")); return "success";
        }
        Dev d = any != null && mine(any, who, type) ? any : null;
        if (d == null) return exists(ep) ? "fail" : null;
        switch (ep) {
            case "EquDel": d.f.put("owner", ""); d.f.put("regState", "0"); return "success";
            case "TimezoneSetting": d.f.put("timezone", p.getOrDefault("gmtOffset", "0")); return "success";
            case "PortStateChange": d.f.put("portState", p.get("portState")); return "success";
            case "EquSetting":
                for (String[] k : new String[][]{{"name", "device_name"}, {"portState", "portState"}, {"voltage", "voltage"},
                    {"currentLimit", "currentLimitByAlarm"}, {"electricBill", "electric_bill"}})
                    if (!p.getOrDefault(k[0], "").isEmpty()) d.f.put(k[1], p.get(k[0]));
                return "success";
            case "CurrentElectricGet":
                return d.g("connectionState").equals("online") && d.g("portState").equals("on") ? d.g("current") : "0";
            case "KwhUsageGet": {
                int y = LocalDate.now().getYear();
                String[] now = d.g("kwh").split(","), last = d.g("kwhLast").split(",");
                double total = 0;
                for (String v : now) total += v.isEmpty() ? 0 : Double.parseDouble(v);
                for (String v : last) total += v.isEmpty() ? 0 : Double.parseDouble(v);
                String[] yr = p.get("year").equals(String.valueOf(y)) ? now : p.get("year").equals(String.valueOf(y - 1)) ? last : new String[0];
                int mo = Integer.parseInt(p.getOrDefault("month", "0"));
                return (mo >= 1 && mo <= yr.length && !yr[mo - 1].isEmpty() ? yr[mo - 1] : "0") + "," + Math.round(total * 10) / 10.0;
            }
            case "TimerTotalRowsGet": return String.valueOf(d.timers.size());
            case "TimerInfoGet": {
                List<String> l = new ArrayList<>();
                int from = Integer.parseInt(p.getOrDefault("startRow", "0")), n = Integer.parseInt(p.getOrDefault("pageRows", "20"));
                for (int i = Math.max(0, from); i < Math.min(d.timers.size(), from + n); i++) {
                    Map<String, String> t = d.timers.get(i);
                    List<Object> kv = new ArrayList<>();
                    for (String k : TIMER) { kv.add(k); kv.add(k.equals("device_name") ? d.g("device_name") : k.equals("dev_serial") ? d.g("dev_serial") : t.getOrDefault(k, "")); }
                    l.add(obj(kv.toArray()));
                }
                return "[" + String.join(",", l) + "]";
            }
            case "TimerDel": return d.timers.removeIf(t -> t.get("timer_id").equals(p.get("timerId"))) ? "success" : "fail";
            case "TimerAdd": case "TimerSetting": {
                Map<String, String> t = new LinkedHashMap<>();
                if (ep.equals("TimerSetting")) {
                    t = d.timers.stream().filter(o -> o.get("timer_id").equals(p.get("timerId"))).findFirst().orElse(null);
                    if (t == null) return "fail";
                } else if (d.timers.size() >= 20) return "fail";
                for (String[] k : new String[][]{{"hour", "start_hour"}, {"min", "start_mins"}, {"week", "week_chk_data"}, {"port", "socket_port_data"},
                    {"action", "timer_start_action"}, {"status", "timer_status"}, {"type", "timer_type"}, {"startYear", "startYear"},
                    {"startMonth", "startMonth"}, {"startDate", "startDate"}})
                    t.put(k[1], p.getOrDefault(k[0], ""));
                if (ep.equals("TimerAdd")) addTimer(d, t);
                return "success";
            }
            case "BLEDeviceGet": return device(d, "cloudTimer getBle ", "cloud");
            case "BLESensorGet": return device(d, "cloudTimer getSensor ", "cloud");
            case "BLEEventConfigGet": return device(d, "cloudTimer getEventCfg", "cloud");
            case "MAPI": { String r = device(d, p.getOrDefault("msg", ""), "cloud"); return r == null ? "fail" : r; }
            case "IRFactoryCodeSettingInfoGet":
                return String.join(",", d.f.getOrDefault("factoryTV", "0"), d.f.getOrDefault("factoryAC", "0"), d.f.getOrDefault("factoryLearn1", "0"), d.f.getOrDefault("factoryLearn2", "0"));
            case "IRFactoryCodeSettingInfoSet": d.f.put("factory" + p.get("irType"), p.getOrDefault("code", "")); return "success";
        }
        return null;
    }

    static boolean exists(String ep) {
        return Set.of("MobileRegIdSetting", "NewsGet", "MemberLogout", "MemberPasswordSetting", "ActionNotice", "NumberOfDeviceGet",
            "DeviceInfoGet", "BleDeviceInfoGet", "BleDeviceInfoSet", "BleIrCodeGet", "BleIrCodeSet", "EquDel", "TimezoneSetting",
            "PortStateChange", "EquSetting", "CurrentElectricGet", "KwhUsageGet", "TimerTotalRowsGet", "TimerInfoGet", "TimerDel",
            "TimerAdd", "TimerSetting", "BLEDeviceGet", "BLESensorGet", "BLEEventConfigGet", "MAPI", "IRFactoryCodeSettingInfoGet",
            "IRFactoryCodeSettingInfoSet").contains(ep);
    }

    static boolean mine(Dev d, String who, String type) {
        return d.g("owner").equals(who) && (type.isEmpty() || d.g("equTypeId").equals(type));
    }

    // Plain text: a member's fields, or a device's fields, sensors, rules, timers and the commands it received ("got udp|cloud <msg>").
    static String state(String key) {
        StringBuilder b = new StringBuilder();
        Map<String, String> m = members.get(key);
        if (m != null) {
            m.forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
            return b.append("sessions=").append(sessions.values().stream().filter(key::equals).count()).append('\n').toString();
        }
        Dev d = devs.stream().filter(o -> o.g("dev_serial").equals(key)).findFirst().orElse(null);
        if (d == null) return "";
        d.f.forEach((k, v) -> b.append(k).append('=').append(v).append('\n'));
        d.ble.forEach(s -> b.append("ble ").append(s).append('\n'));
        d.rules.forEach(r -> b.append("rule ").append(r).append('\n'));
        d.timers.forEach(t -> b.append("timer ").append(t).append('\n'));
        d.got.forEach(g -> b.append("got ").append(g).append('\n'));
        return b.toString();
    }
}
