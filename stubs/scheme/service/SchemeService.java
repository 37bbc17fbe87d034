// Stand-in for the medical-insurance scheme's SOAP web service, the one server the app talks to
// (com.talmelia.hospital.service.SipWebService). It listens on 127.0.0.1 and answers SOAP 1.1 POSTs:
// it reads the operation and its properties by local name, decrypts the properties the app
// encrypts, does the operation's work on the data loaded from data.json beside it (kept in
// memory, so a change shows in later calls) and answers the JSON the app parses, encrypted as the
// app decodes it, in <OPERATIONResponse><return>...</return>. A bad request gets a SOAP Fault.
// The SMS check codes it "sends" are written to its log (System.out). It also serves the update
// package that the GetVersion reply points at, under /download/.
//
// LOCAL_KEY is this project's own local AES key, shared with src/main/jni/KeyStore.c (what the app's
// JniUtil.LocalAESkey returns). The app uses it as key and IV for the calls it encodes with "true";
// the calls it encodes with "false" use the session key and IV that Login hands out per member.
//
// Use: SchemeService.start(port) (0 = any free port), SchemeService.url(), SchemeService.stop(),
// SchemeService.lastSmsCode(member), SchemeService.addMessage(json); or run main [port], which prints
// the service URL.
// Data file: system property "scheme.data", default stubs/scheme/service/data.json.
package scheme.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SchemeService {

    /** This project's own local key (32 hex = 16 bytes), key and IV alike; see KeyStore.c. */
    static final String LOCAL_KEY = "5a3c9e17b2d4f6081a2b3c4d5e6f7081";
    static final String SERVICE_PATH = "/services/medicalService";
    static final int PAGE_SIZE = 10;

    private static final HexFormat HEX = HexFormat.of();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern RELATIVE_DATE = Pattern.compile("today(?:-(\\d+))?( \\d{2}:\\d{2}:\\d{2})?");

    private static SchemeService running;

    private final HttpServer server;
    private final File dataDir;
    private final JsonObject data;
    private final Key localKey = new Key(LOCAL_KEY, LOCAL_KEY);
    /** Session key per membId, handed out by Login / AvoidLogin. */
    private final Map<String, Key> sessions = new LinkedHashMap<>();
    /** Last SMS check code sent per membId. */
    private final Map<String, String> smsCodes = new HashMap<>();
    /** Serial number of the query-password reset that SIPWhiteListCheck opened, per membId. */
    private final Map<String, String> serials = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private SchemeService(int port) throws IOException {
        File dataFile = new File(System.getProperty("scheme.data", "stubs/scheme/service/data.json"));
        dataDir = dataFile.getAbsoluteFile().getParentFile();
        data = JsonParser.parseString(Files.readString(dataFile.toPath(), StandardCharsets.UTF_8)).getAsJsonObject();
        resolveDates(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the service on 127.0.0.1 (port 0 = any free port) with fresh data; stops a running one first. */
    public static synchronized SchemeService start(int port) throws IOException {
        stop();
        running = new SchemeService(port);
        return running;
    }

    /** The SOAP endpoint, e.g. http://127.0.0.1:PORT/services/medicalService; null when stopped. */
    public static synchronized String url() {
        return running == null ? null : running.baseUrl() + SERVICE_PATH;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** The last SMS check code sent to a member (membId or membIdSocial), or null. */
    public static synchronized String lastSmsCode(String member) {
        if (running == null) {
            return null;
        }
        synchronized (running) {
            JsonObject m = running.member(member);
            return m == null ? null : running.smsCodes.get(str(m, "membId"));
        }
    }

    /** Puts a new message on the service, as a hospital sends one: a row as in data.json's "messages". */
    public static synchronized void addMessage(String json) {
        synchronized (running) {
            JsonObject message = JsonParser.parseString(json).getAsJsonObject();
            resolveDates(message);
            running.data.getAsJsonArray("messages").add(message);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Scheme service: " + url());
    }

    private String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP and SOAP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/download/")) {
                download(exchange, path.substring("/download/".length()));
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "POST a SOAP request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] body = exchange.getRequestBody().readAllBytes();
            int status = 200;
            String xml;
            try {
                Request request = Request.parse(body);
                String text;
                synchronized (this) {
                    text = dispatch(new Call(request));
                }
                xml = replyEnvelope(request, text);
            } catch (Fault fault) {
                status = 500;
                xml = faultEnvelope(fault.code, fault.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                xml = faultEnvelope("soap:Server", String.valueOf(e));
            }
            send(exchange, status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private void download(HttpExchange exchange, String name) throws IOException {
        JsonObject version = data.getAsJsonObject("version");
        File file = new File(dataDir, str(version, "file"));
        if (!name.equals(str(version, "file")) || !file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // the server closes a connection whose request asked for close; saying so keeps the client from reusing it
        if ("close".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Connection"))) {
            exchange.getResponseHeaders().set("Connection", "close");
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String replyEnvelope(Request request, String text) {
        String name = request.operation + "Response";
        String open = request.namespace.isEmpty() ? "<" + name + ">"
                : "<ns:" + name + " xmlns:ns=\"" + escape(request.namespace) + "\">";
        String close = request.namespace.isEmpty() ? "</" + name + ">" : "</ns:" + name + ">";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + open + "<return>" + escape(text) + "</return>" + close
                + "</soap:Body></soap:Envelope>";
    }

    private static String faultEnvelope(String code, String message) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>" + escape(code) + "</faultcode><faultstring>" + escape(message) + "</faultstring>"
                + "</soap:Fault></soap:Body></soap:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A bad request, answered with a SOAP Fault. */
    private static class Fault extends Exception {
        final String code;

        Fault(String message) {
            this("soap:Client", message);
        }

        Fault(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The operation of a SOAP request, its namespace, and its properties by local name (null = nil). */
    private static class Request {
        String operation;
        String namespace;
        final Map<String, String> properties = new HashMap<>();

        /**
         * Reads Envelope/Body/OPERATION/property elements with StAX, not namespace-aware (the header may
         * use prefixes it does not declare): names are matched without their prefixes, and the
         * operation's namespace is looked up in the xmlns attributes on its way from the root.
         */
        static Request parse(byte[] body) throws Fault {
            Request request = new Request();
            List<String> path = new ArrayList<>();
            Map<String, String> declared = new HashMap<>();
            String property = null;
            boolean nil = false;
            StringBuilder text = new StringBuilder();
            try {
                XMLInputFactory factory = XMLInputFactory.newFactory();
                factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
                factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(body));
                while (reader.hasNext()) {
                    int event = reader.next();
                    if (event == XMLStreamConstants.START_ELEMENT) {
                        String name = qualifiedName(reader.getPrefix(), reader.getLocalName());
                        path.add(name.substring(name.indexOf(':') + 1));
                        boolean inBody = path.size() < 2 || "Body".equals(path.get(1));
                        if (path.size() <= 3 && inBody) {
                            for (int i = 0; i < reader.getAttributeCount(); i++) {
                                String attribute = qualifiedName(reader.getAttributePrefix(i), reader.getAttributeLocalName(i));
                                if (attribute.equals("xmlns") || attribute.startsWith("xmlns:")) {
                                    declared.put(attribute, reader.getAttributeValue(i));
                                }
                            }
                        }
                        if (path.size() == 3 && inBody && request.operation == null && "Envelope".equals(path.get(0))) {
                            request.operation = path.get(2);
                            request.namespace = declared.getOrDefault(name.indexOf(':') < 0 ? "xmlns"
                                    : "xmlns:" + name.substring(0, name.indexOf(':')), "");
                        } else if (path.size() == 4 && inBody && request.operation != null) {
                            property = path.get(3);
                            text.setLength(0);
                            nil = false;
                            for (int i = 0; i < reader.getAttributeCount(); i++) {
                                String attribute = reader.getAttributeLocalName(i);
                                nil |= attribute.substring(attribute.indexOf(':') + 1).equals("nil")
                                        && "true".equals(reader.getAttributeValue(i));
                            }
                        }
                    } else if ((event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA)
                            && path.size() == 4 && property != null) {
                        text.append(reader.getText());
                    } else if (event == XMLStreamConstants.END_ELEMENT) {
                        if (path.size() == 4 && property != null) {
                            request.properties.put(property, nil ? null : text.toString());
                            property = null;
                        }
                        path.remove(path.size() - 1);
                    }
                }
            } catch (XMLStreamException e) {
                throw new Fault("not a well-formed request: " + e.getMessage());
            }
            if (request.operation == null) {
                throw new Fault("no SOAP body");
            }
            return request;
        }

        private static String qualifiedName(String prefix, String localName) {
            return prefix == null || prefix.isEmpty() ? localName : prefix + ":" + localName;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Crypto: AES/CBC/PKCS5Padding (the app's PKCS7), hex text, lower-case out

    /** An AES key and IV, each 16 bytes, with their hex forms. */
    private static class Key {
        final String keyHex;
        final String ivHex;

        Key(String keyHex, String ivHex) {
            this.keyHex = keyHex;
            this.ivHex = ivHex;
        }

        String encrypt(String text) {
            try {
                return HEX.formatHex(cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        /** The plain text, or null when hex does not open with this key. */
        String decrypt(String hex) {
            try {
                return new String(cipher(Cipher.DECRYPT_MODE).doFinal(HEX.parseHex(hex)), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }

        private Cipher cipher(int mode) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(HEX.parseHex(keyHex), "AES"), new IvParameterSpec(HEX.parseHex(ivHex)));
            return cipher;
        }
    }

    private Key newSession(String membId) {
        byte[] key = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        Key session = new Key(HEX.formatHex(key), HEX.formatHex(iv));
        sessions.put(membId, session);
        return session;
    }

    /** One request being answered: its properties, and the key that opens them and seals the reply. */
    private class Call {
        final Request request;
        Key key = localKey;
        JsonObject member;

        Call(Request request) {
            this.request = request;
        }

        /** A property as sent (the plain ones). */
        String raw(String name) {
            return request.properties.get(name);
        }

        /** An encrypted property, opened with this call's key; a nil or missing one is null. */
        String get(String name) throws Fault {
            String hex = raw(name);
            if (hex == null) {
                return null;
            }
            String text = key.decrypt(hex);
            if (text == null) {
                throw new Fault("cannot decrypt " + name);
            }
            return text;
        }

        /** Opens the call with the session of the member its membId names (the app encodes it with "false"). */
        JsonObject session() throws Fault {
            String hex = raw("membId");
            if (hex != null) {
                for (Map.Entry<String, Key> entry : sessions.entrySet()) {
                    String id = entry.getValue().decrypt(hex);
                    JsonObject m = id == null ? null : member(id);
                    if (m != null && str(m, "membId").equals(entry.getKey())) {
                        key = entry.getValue();
                        member = m;
                        return m;
                    }
                }
            }
            throw new Fault("no session for this member: log in first");
        }

        String seal(JsonObject reply) {
            return key.encrypt(reply.toString());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Operations, as SipWebService calls them

    private String dispatch(Call c) throws Fault {
        switch (c.request.operation) {
            case "Login": return login(c);
            case "AvoidLogin": return avoidLogin(c);
            case "GetElectronicAgreement": return getElectronicAgreement(c);
            case "GetTermUniqueMemb": return getTermUniqueMemb(c);
            case "Logout": return logout(c);
            case "SIPWhiteListCheck": return sipWhiteListCheck(c);
            case "SDKGetSCode": return sdkGetSCode(c);
            case "ResetPassword": return resetPassword(c);
            case "GetSCode": return getSCode(c);
            case "ResetPayPwd_Bug": return resetPayPwdBug(c);
            case "ChangePayWord": return changePayWord(c);
            case "MembPause": return membPause(c);
            case "GetMessageToday_1_0_6": return getMessages(c, true);
            case "GetMessageAll_1_0_6": return getMessages(c, false);
            case "GetMessageSpec": return getMessageSpec(c);
            case "ReadMessage": return readMessage(c);
            case "DeleteMessage": return deleteMessage(c);
            case "ChangeSMSState": return changeSmsState(c);
            case "GetFundBalanceInfo": return getFundBalanceInfo(c);
            case "Payment": return payment(c);
            case "CancelPayment": return cancelPayment(c);
            case "GetPayList": return getPayList(c);
            case "GetPayDetail": return getPayDetail(c);
            case "GetRecipeList": return getRecipeList(c);
            case "GetRecipeDetail": return getRecipeDetail(c);
            case "QuerySpecProjectQual": return queryQualification(c, "specProjects", "specProject");
            case "QueryRescueQual": return queryQualification(c, "rescues", "rescueObjType");
            case "GetCooperationHospInfoMemb": return getCooperationHospInfoMemb(c);
            case "HospAppCheck": return checkHospApp(c);
            case "HospAppAccredit": return accreditHospApp(c);
            case "GetSysdateMemb": return getSysdateMemb(c);
            case "GetSysVariableMemb": return getSysVariableMemb(c);
            case "GetVersion": return getVersion(c);
            case "GetMembInfo": return getMembInfo(c);
            case "ChangeHeadImg": return changeHeadImg(c);
            case "ChangeSign": return changeSign(c);
            case "Share": return share(c);
            default: throw new Fault("unknown operation " + c.request.operation);
        }
    }

    /** Login: all encrypted with the local key but termType and termVersion; code = the member's loginState. */
    private String login(Call c) throws Fault {
        JsonObject m = member(c.get("membId"));
        if (m == null) {
            return c.seal(result("-1", "会员编号不存在"));
        }
        if ("Y".equals(str(m, "pauseState"))) {
            return c.seal(result("-1", "移动支付资格已暂停，无法登录"));
        }
        if (!str(m, "password").equals(c.get("password"))) {
            return c.seal(result("-1", "查询密码错误"));
        }
        if (!checkCode(m, c.get("checkcode"))) {
            return c.seal(result("-1", "验证码错误"));
        }
        String termUnique = c.get("termUnique");
        m.addProperty("termUnique", termUnique == null ? "" : termUnique);
        Key session = newSession(str(m, "membId"));
        JsonObject row = row(m, "membId", "membIdSocial", "membName", "membPhoneNO", "headImg", "smsState");
        row.addProperty("aes_key", session.keyHex);
        row.addProperty("aes_iv", session.ivHex);
        String state = str(m, "loginState");
        return c.seal(result(state, "1".equals(state) ? "请修改支付密码" : "", list(row)));
    }

    /** Login without password for the terminal that logged in last (same termUnique). */
    private String avoidLogin(Call c) throws Fault {
        JsonObject m = member(c.get("membId"));
        String termUnique = c.get("termUnique");
        if (m == null || !knownChannel(c.get("channelNO"))) {
            return c.seal(result("-1", "会员编号不存在"));
        }
        if ("Y".equals(str(m, "pauseState")) || termUnique == null || termUnique.isEmpty()
                || !termUnique.equals(str(m, "termUnique"))) {
            return c.seal(result("-1", "请重新登录"));
        }
        Key session = newSession(str(m, "membId"));
        m.addProperty("cookieCode", HEX.formatHex(randomBytes(8)));
        JsonObject row = row(m, "membId", "membIdSocial", "fingerState", "termUnique", "cookieCode");
        row.addProperty("aes_key", session.keyHex);
        row.addProperty("aes_iv", session.ivHex);
        return c.seal(result("0", "", list(row)));
    }

    /**
     * Checks the member and query password, asks to accept the agreement, and sends the login check code.
     * The app sends isOpen blank whether its box is ticked or not, and asks again after -2 only once the
     * member has ticked it, so the member's next call after -2 ("asked") accepts the agreement.
     */
    private String getElectronicAgreement(Call c) throws Fault {
        JsonObject m = member(c.get("membId"));
        if (m == null) {
            return c.seal(result("-1", "会员编号不存在"));
        }
        if ("Y".equals(str(m, "pauseState"))) {
            return c.seal(result("-1", "移动支付资格已暂停，无法登录"));
        }
        if (!str(m, "password").equals(c.get("pwd"))) {
            return c.seal(result("-1", "查询密码错误"));
        }
        if (!"Y".equals(str(m, "agreement"))) {
            if (!"asked".equals(str(m, "agreement"))) {
                m.addProperty("agreement", "asked");
                return c.seal(result("-2", "请阅读并同意掌上客户端使用协议"));
            }
            m.addProperty("agreement", "Y");
        }
        sendCode(m);
        return c.seal(result("0", "验证码已发送"));
    }

    private String getTermUniqueMemb(Call c) throws Fault {
        JsonObject m = member(c.get("membId"));
        if (m == null) {
            return c.seal(result("-1", "会员编号不存在"));
        }
        return c.seal(result("0", "", list(row(m, "termUnique"))));
    }

    private String logout(Call c) throws Fault {
        JsonObject m = c.session();
        String reply = c.seal(result("0", ""));
        sessions.remove(str(m, "membId"));
        m.addProperty("termUnique", "");
        return reply;
    }

    /** Opens a query-password reset: answers the member's ids, phone and a new serial number. */
    private String sipWhiteListCheck(Call c) throws Fault {
        if (!knownChannel(c.get("channelNO"))) {
            return c.seal(result("-1", "渠道代码错误"));
        }
        JsonObject m = member(c.get("membId"));
        if (m == null) {
            return c.seal(result("-1", "该会员不在白名单中"));
        }
        String serial = "SN" + digits(12);
        serials.put(str(m, "membId"), serial);
        JsonObject row = row(m, "membId", "membIdSocial", "membPhoneNO");
        row.addProperty("serialNO", serial);
        return c.seal(result("0", "", list(row)));
    }

    private String sdkGetSCode(Call c) throws Fault {
        JsonObject m = member(c.get("membId"));
        if (m == null || !str(m, "membName").equals(c.get("membName")) || !str(m, "persId").equals(c.get("persId"))
                || !str(m, "membPhoneNO").equals(c.get("teleNO"))) {
            return c.seal(result("-1", "会员信息不符"));
        }
        sendCode(m);
        return c.seal(result("0", "验证码已发送"));
    }

    /** Sets a new query (login) password after SIPWhiteListCheck and SDKGetSCode. */
    private String resetPassword(Call c) throws Fault {
        JsonObject m = member(c.get("membId"));
        if (!knownChannel(c.get("channelNO")) || m == null || !str(m, "membName").equals(c.get("membName"))
                || !str(m, "persId").equals(c.get("certId"))) {
            return c.seal(result("-1", "会员信息不符"));
        }
        String membId = str(m, "membId");
        if (serials.get(membId) == null || !serials.get(membId).equals(c.get("serialNO"))) {
            return c.seal(result("-1", "重置流水号无效"));
        }
        if (!checkCode(m, c.get("sCode"))) {
            return c.seal(result("-1", "验证码错误"));
        }
        String password = c.get("password");
        if (password == null || !password.matches("[0-9]{6}")) {
            return c.seal(result("-1", "新密码须为6位数字"));
        }
        m.addProperty("password", password);
        serials.remove(membId);
        return c.seal(result("0", "查询密码重置成功"));
    }

    /** Sends the check code for setting or resetting the pay password (reply left for the app to open). */
    private String getSCode(Call c) throws Fault {
        JsonObject m = c.session();
        if (!str(m, "password").equals(c.get("pwd")) || !str(m, "persId").equals(c.get("persId"))) {
            return c.seal(result("-1", "查询密码或身份证号不正确"));
        }
        sendCode(m);
        return c.seal(result("0", "验证码已发送"));
    }

    private String resetPayPwdBug(Call c) throws Fault {
        JsonObject m = c.session();
        if (!str(m, "password").equals(c.get("pwd")) || !str(m, "persId").equals(c.get("persId"))) {
            return c.seal(result("-1", "查询密码或身份证号不正确"));
        }
        if (!checkCode(m, c.get("sCode"))) {
            return c.seal(result("-1", "验证码错误"));
        }
        String newPay = c.get("newPay");
        if (newPay == null || newPay.isEmpty()) {
            return c.seal(result("-1", "请输入新支付密码"));
        }
        m.addProperty("payPwd", newPay);
        m.addProperty("loginState", "0");
        return c.seal(result("0", "支付密码设置成功"));
    }

    private String changePayWord(Call c) throws Fault {
        JsonObject m = c.session();
        if (!str(m, "payPwd").equals(c.get("oldPay"))) {
            return c.seal(result("-1", "原支付密码错误"));
        }
        String newPay = c.get("newPay");
        if (newPay == null || newPay.isEmpty()) {
            return c.seal(result("-1", "请输入新支付密码"));
        }
        m.addProperty("payPwd", newPay);
        m.addProperty("loginState", "0");
        return c.seal(result("0", "支付密码修改成功"));
    }

    /**
     * Pauses mobile payment. isLogin (local key) says how the rest came: "Y" from a logged-in
     * member (session key), otherwise before login (local key). The reply is sealed the same way.
     */
    private String membPause(Call c) throws Fault {
        String isLogin = c.get("isLogin");
        JsonObject m;
        if ("Y".equals(isLogin)) {
            m = c.session();
        } else {
            m = member(c.get("membId"));
            if (m == null) {
                return c.seal(result("-1", "会员编号不存在"));
            }
        }
        if (!str(m, "password").equals(c.get("pwd")) || str(m, "payPwd").isEmpty()
                || !str(m, "payPwd").equals(c.get("payPwd"))) {
            return c.seal(result("-1", "查询密码或支付密码错误"));
        }
        String reply = c.seal(result("0", "移动支付资格已暂停"));
        m.addProperty("pauseState", "Y");
        m.addProperty("termUnique", "");
        sessions.remove(str(m, "membId"));
        return reply;
    }

    // --- messages

    private List<JsonObject> messagesOf(JsonObject m) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject message : rows("messages")) {
            if (str(message, "membId").equals(str(m, "membId"))) {
                rows.add(message);
            }
        }
        rows.sort(Comparator.comparing((JsonObject o) -> str(o, "date")).reversed());
        return rows;
    }

    /** Today's or all messages, a page at a time; page 1 rows also carry the unread count. */
    private String getMessages(Call c, boolean today) throws Fault {
        JsonObject m = c.session();
        String day = LocalDate.now().toString();
        List<JsonObject> rows = new ArrayList<>();
        int unread = 0;
        for (JsonObject message : messagesOf(m)) {
            if (!today || str(message, "date").startsWith(day)) {
                rows.add(message);
                unread += "N".equals(str(message, "readType")) ? 1 : 0;
            }
        }
        int page = pageNumber(c.get("pages"));
        JsonObject reply = page(rows, page, this::messageRow);
        if (page == 1) {
            for (JsonElement row : reply.getAsJsonArray("list")) {
                row.getAsJsonObject().addProperty("unReadCount", String.valueOf(unread));
            }
        }
        return c.seal(reply);
    }

    /** Messages of the given types (A01|A02...) dated from startTime to endTime (yyyy-M-d), paged. */
    private String getMessageSpec(Call c) throws Fault {
        JsonObject m = c.session();
        LocalDate start = day(c.get("startTime"));
        LocalDate end = day(c.get("endTime"));
        String types = c.get("msgType");
        if (start == null || end == null || types == null) {
            return c.seal(result("-1", "查询条件错误"));
        }
        List<String> wanted = Arrays.asList(types.split("\\|"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject message : messagesOf(m)) {
            LocalDate date = day(str(message, "date").split(" ")[0]);
            if (wanted.contains(str(message, "msgType")) && date != null
                    && !date.isBefore(start) && !date.isAfter(end)) {
                rows.add(message);
            }
        }
        return c.seal(page(rows, pageNumber(c.get("pages")), this::messageRow));
    }

    /**
     * The fields the message lists read. Every row carries the key "" that JsonParser.parseListOptional
     * tests with has("") before it reads a row's last field (unReadCount on page 1, hic_sn on others).
     */
    private JsonObject messageRow(JsonObject message) {
        JsonObject row = row(message, "uniq_sn", "hospName", "date", "title", "content", "readType", "msgType", "hic_sn");
        row.addProperty("", "");
        return row;
    }

    private String readMessage(Call c) throws Fault {
        JsonObject m = c.session();
        JsonObject message = message(m, c.get("uniq_sn"));
        if (message == null) {
            return c.seal(result("-1", "消息不存在"));
        }
        message.addProperty("readType", "Y");
        return c.seal(result("0", ""));
    }

    private String deleteMessage(Call c) throws Fault {
        JsonObject m = c.session();
        JsonObject message = message(m, c.get("uniq_sn"));
        if (message == null) {
            return c.seal(result("-1", "消息不存在"));
        }
        data.getAsJsonArray("messages").remove(message);
        return c.seal(result("0", "删除成功"));
    }

    private JsonObject message(JsonObject m, String uniqSn) {
        for (JsonObject message : messagesOf(m)) {
            if (str(message, "uniq_sn").equals(uniqSn)) {
                return message;
            }
        }
        return null;
    }

    private String changeSmsState(Call c) throws Fault {
        JsonObject m = c.session();
        String state = c.get("smsState");
        if (!"Y".equals(state) && !"N".equals(state)) {
            return c.seal(result("-1", "设置失败"));
        }
        m.addProperty("smsState", state);
        return c.seal(result("0", "Y".equals(state) ? "已开启短信提醒" : "已关闭短信提醒"));
    }

    // --- bills and payments

    private JsonObject bill(JsonObject m, String hicSn) {
        for (JsonObject bill : rows("bills")) {
            if (str(bill, "membId").equals(str(m, "membId")) && str(bill, "hic_sn").equals(hicSn)) {
                return bill;
            }
        }
        return null;
    }

    /** A bill's fields with the hospital's name added. */
    private JsonObject billRow(JsonObject bill, String... fields) {
        JsonObject row = row(bill, fields);
        row.addProperty("hospName", hospName(str(bill, "hospId")));
        return row;
    }

    private String getFundBalanceInfo(Call c) throws Fault {
        JsonObject m = c.session();
        JsonObject bill = bill(m, c.get("hic_sn"));
        if (bill == null) {
            return c.seal(result("-1", "未找到该笔费用"));
        }
        // The app opens a pay message with this call alone (no ReadMessage), so the message is read now.
        for (JsonObject message : messagesOf(m)) {
            if (str(message, "hic_sn").equals(str(bill, "hic_sn"))) {
                message.addProperty("readType", "Y");
            }
        }
        return c.seal(result("0", "", list(billRow(bill, "optTime", "invoiceMoney", "selfMoney", "zlMoney",
                "zfuMoney", "A1Money", "A4Money", "A6Money", "missMoney", "cashMoney", "insuFree", "cashTotal",
                "state", "balaState", "payState"))));
    }

    /** Pays an open bill (state "Y") with the pay password; a bill of no amount needs none. */
    private String payment(Call c) throws Fault {
        JsonObject m = c.session();
        JsonObject bill = bill(m, c.get("hic_sn"));
        if (bill == null || !"Y".equals(str(bill, "state"))) {
            return c.seal(result("-1", "该笔费用不可支付"));
        }
        if ("Y".equals(str(m, "pauseState"))) {
            return c.seal(result("-1", "移动支付资格已暂停"));
        }
        boolean free = new BigDecimal(str(bill, "invoiceMoney")).signum() == 0;
        if (!free && (str(m, "payPwd").isEmpty() || !str(m, "payPwd").equals(c.get("payPwd")))) {
            return c.seal(result("-1", "支付密码错误"));
        }
        bill.addProperty("state", "N");
        bill.addProperty("balaState", "已结算");
        bill.addProperty("payState", "已支付");
        bill.addProperty("defrayDate", LocalDateTime.now().format(TIME));
        return c.seal(result("0", "支付成功"));
    }

    private String cancelPayment(Call c) throws Fault {
        JsonObject m = c.session();
        JsonObject bill = bill(m, c.get("hic_sn"));
        if (bill == null || !"Y".equals(str(bill, "state"))) {
            return c.seal(result("-1", "该笔费用不可取消"));
        }
        bill.addProperty("state", "N");
        bill.addProperty("payState", "已取消");
        return c.seal(result("0", "已取消支付"));
    }

    /** Paid bills up to the date sent (yyyy-MM-dd HH:mm:ss), newest first, paged. */
    private String getPayList(Call c) throws Fault {
        JsonObject m = c.session();
        String until = c.get("date");
        if (until == null || !until.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            return c.seal(result("-1", "查询日期错误"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject bill : rows("bills")) {
            if (str(bill, "membId").equals(str(m, "membId")) && "已支付".equals(str(bill, "payState"))
                    && str(bill, "defrayDate").compareTo(until) <= 0) {
                rows.add(bill);
            }
        }
        rows.sort(Comparator.comparing((JsonObject o) -> str(o, "defrayDate")).reversed());
        return c.seal(page(rows, pageNumber(c.get("page")), bill -> {
            JsonObject row = billRow(bill, "hic_sn", "defrayDate");
            row.addProperty("totalMoney", str(bill, "invoiceMoney"));
            return row;
        }));
    }

    private String getPayDetail(Call c) throws Fault {
        JsonObject m = c.session();
        JsonObject bill = bill(m, c.get("hic_sn"));
        if (bill == null) {
            return c.seal(result("-1", "未找到该笔费用"));
        }
        return c.seal(result("0", "", list(billRow(bill, "applyDate", "invoiceMoney", "selfMoney", "zlMoney",
                "zfuMoney", "A1Money", "A4Money", "A6Money", "missMoney", "cashMoney"))));
    }

    // --- prescriptions

    /** Prescriptions up to the date sent (yyyy-MM-dd HH:mm:ss), newest first, paged. */
    private String getRecipeList(Call c) throws Fault {
        JsonObject m = c.session();
        String until = c.get("date");
        if (until == null || !until.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            return c.seal(result("-1", "查询日期错误"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject recipe : rows("prescriptions")) {
            if (str(recipe, "membId").equals(str(m, "membId")) && str(recipe, "defrayDate").compareTo(until) <= 0) {
                rows.add(recipe);
            }
        }
        rows.sort(Comparator.comparing((JsonObject o) -> str(o, "defrayDate")).reversed());
        return c.seal(page(rows, pageNumber(c.get("page")), recipe -> {
            JsonObject row = row(recipe, "hic_sn", "defrayDate", "medTotalType");
            row.addProperty("hospName", hospName(str(recipe, "hospId")));
            BigDecimal total = BigDecimal.ZERO;
            for (JsonElement medicine : recipe.getAsJsonArray("medicines")) {
                JsonObject o = medicine.getAsJsonObject();
                total = total.add(new BigDecimal(str(o, "mPrice")).multiply(new BigDecimal(str(o, "amount"))));
            }
            row.addProperty("medTotalPrice", total.setScale(2, RoundingMode.HALF_UP).toPlainString());
            return row;
        }));
    }

    /** One prescription: list[0] holds hosName, defrayDate and, under the key "", a page of its medicines. */
    private String getRecipeDetail(Call c) throws Fault {
        JsonObject m = c.session();
        String hicSn = c.get("hic_sn");
        for (JsonObject recipe : rows("prescriptions")) {
            if (str(recipe, "membId").equals(str(m, "membId")) && str(recipe, "hic_sn").equals(hicSn)) {
                List<JsonObject> medicines = new ArrayList<>();
                for (JsonElement medicine : recipe.getAsJsonArray("medicines")) {
                    medicines.add(medicine.getAsJsonObject());
                }
                JsonObject medicinePage = page(medicines, pageNumber(c.get("page")),
                        o -> row(o, "mName", "mPrice", "mSpec", "amount"));
                JsonObject row = row(recipe, "defrayDate");
                row.addProperty("hosName", hospName(str(recipe, "hospId")));
                row.add("", medicinePage.remove("list"));
                medicinePage.add("list", list(row));
                return c.seal(medicinePage);
            }
        }
        return c.seal(result("-1", "未找到该处方"));
    }

    // --- qualifications, hospitals, hospital apps

    private String queryQualification(Call c, String table, String typeField) throws Fault {
        JsonObject m = c.session();
        JsonArray list = new JsonArray();
        for (JsonObject qualification : rows(table)) {
            if (str(qualification, "membId").equals(str(m, "membId"))) {
                list.add(row(qualification, typeField, "startTime", "endTime"));
            }
        }
        return c.seal(list.size() == 0 ? result("-1", "未查询到相关资格") : result("0", "", list));
    }

    /** Cooperating hospitals whose hospId matches the pattern sent (% = any), paged. */
    private String getCooperationHospInfoMemb(Call c) throws Fault {
        c.session();
        String hospId = c.get("hospId");
        Pattern pattern = like(hospId == null ? "%" : hospId);
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject hospital : rows("hospitals")) {
            if (pattern.matcher(str(hospital, "hospId")).matches()) {
                rows.add(hospital);
            }
        }
        String page = c.get("page");
        return c.seal(page(rows, page == null ? 1 : pageNumber(page), o -> row(o, "hospId", "hospName", "hospAddress")));
    }

    /**
     * A hospital app hands over an open bill to be paid: the app must be a cooperating one, and the
     * bill (hic_sn) must be open, the member's (membIdSocial), of that hospital and of that amount.
     */
    private String checkHospApp(Call c) throws Fault {
        String json = c.get("jsonstr");
        JsonObject order;
        try {
            order = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return c.seal(result("-1", "参数错误"));
        }
        if (hospApp(str(order, "hospId")) == null) {
            return c.seal(result("-1", "该医院应用未开通合作"));
        }
        JsonObject m = member(str(order, "membIdSocial"));
        JsonObject bill = m == null ? null : bill(m, str(order, "hic_sn"));
        if (bill == null || !"Y".equals(str(bill, "state")) || !str(bill, "hospId").equals(str(order, "hospId"))
                || !sameAmount(str(bill, "invoiceMoney"), str(order, "invoiceMoney"))) {
            return c.seal(result("-1", "费用信息不符"));
        }
        JsonObject row = row(m, "membId");
        row.addProperty("medAllMoney", str(bill, "invoiceMoney"));
        return c.seal(result("0", "", list(row)));
    }

    /** The member authorises a cooperating hospital app; the grant is kept with the member. */
    private String accreditHospApp(Call c) throws Fault {
        JsonObject m = c.session();
        String hospId = c.get("hospId");
        if (hospApp(hospId) == null) {
            return c.seal(result("-1", "该医院应用未开通合作"));
        }
        if (!str(m, "membIdSocial").equals(c.get("membIdSocial"))) {
            return c.seal(result("-1", "社保卡号不符"));
        }
        JsonObject grant = new JsonObject();
        grant.addProperty("hospId", hospId);
        grant.addProperty("hospUnique", c.get("hospUnique"));
        grant.addProperty("hospUser", c.get("hospUser"));
        grant.addProperty("time", LocalDateTime.now().format(TIME));
        if (!m.has("accredits")) {
            m.add("accredits", new JsonArray());
        }
        m.getAsJsonArray("accredits").add(grant);
        return c.seal(result("0", "授权成功"));
    }

    // --- system values, version, profile

    private String getSysdateMemb(Call c) throws Fault {
        c.session();
        JsonObject row = new JsonObject();
        row.addProperty("sysdate", LocalDateTime.now().format(TIME));
        return c.seal(result("0", "", list(row)));
    }

    /** Texts by section (help, about, introduce) and key (% = any). */
    private String getSysVariableMemb(Call c) throws Fault {
        c.session();
        String section = c.get("section");
        Pattern key = like(String.valueOf(c.get("key")));
        JsonArray list = new JsonArray();
        for (JsonObject variable : rows("variables")) {
            if (str(variable, "section").equals(section) && key.matcher(str(variable, "key")).matches()) {
                list.add(row(variable, "value", "text", "number"));
            }
        }
        return c.seal(list.size() == 0 ? result("-1", "暂无相关内容") : result("0", "", list));
    }

    /** Plain properties, plain JSON reply (the app takes it raw). */
    private String getVersion(Call c) {
        JsonObject version = data.getAsJsonObject("version");
        if (!str(version, "termType").equals(c.raw("termType"))) {
            return result("-1", "不支持的终端类型").toString();
        }
        JsonObject row = row(version, "currentVersion", "description");
        row.addProperty("updateState", str(version, "currentVersion").equals(c.raw("termVersion")) ? "0" : "1");
        row.addProperty("download", baseUrl() + "/download/" + str(version, "file"));
        return result("0", "", list(row)).toString();
    }

    private String getMembInfo(Call c) throws Fault {
        JsonObject m = c.session();
        JsonObject row = row(m, "headImg", "sign", "level", "points");
        LocalDate registered = LocalDate.parse(str(m, "registerDate"));
        row.addProperty("days", String.valueOf(ChronoUnit.DAYS.between(registered, LocalDate.now())));
        return c.seal(result("0", "", list(row)));
    }

    /** imgData: the picture as Base64 text; it becomes the member's headImg. */
    private String changeHeadImg(Call c) throws Fault {
        JsonObject m = c.session();
        byte[] image;
        try {
            image = Base64.getDecoder().decode(String.valueOf(c.get("imgData")));
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0) {
            return c.seal(result("-1", "头像数据错误"));
        }
        m.addProperty("headImg", Base64.getEncoder().encodeToString(image));
        m.addProperty("headImgName", c.get("imgName"));
        return c.seal(result("0", "头像修改成功"));
    }

    private String changeSign(Call c) throws Fault {
        JsonObject m = c.session();
        String sign = c.get("sign");
        m.addProperty("sign", sign == null ? "" : sign);
        return c.seal(result("0", "签名修改成功"));
    }

    /** A share earns points once a day: code "1" with the points, then "0". */
    private String share(Call c) throws Fault {
        JsonObject m = c.session();
        String today = LocalDate.now().toString();
        String dealType = c.get("dealType");
        m.addProperty("lastShareType", dealType == null ? "" : dealType);
        if (today.equals(str(m, "lastShareDate"))) {
            return c.seal(result("0", ""));
        }
        m.addProperty("lastShareDate", today);
        int points = data.get("sharePoints").getAsInt();
        m.addProperty("points", String.valueOf(Integer.parseInt(str(m, "points")) + points));
        return c.seal(result("1", "，积分+" + points));
    }

    // ---------------------------------------------------------------------------------------------
    // Data helpers

    /** The member whose membId or membIdSocial is id, or null. */
    private JsonObject member(String id) {
        if (id == null) {
            return null;
        }
        for (JsonObject m : rows("members")) {
            if (id.equals(str(m, "membId")) || id.equals(str(m, "membIdSocial"))) {
                return m;
            }
        }
        return null;
    }

    private void sendCode(JsonObject m) {
        String code = digits(6);
        smsCodes.put(str(m, "membId"), code);
        System.out.println("SMS code for " + str(m, "membId") + " (" + str(m, "membPhoneNO") + "): " + code);
    }

    /** True when code is the last one sent to the member; a code serves once. */
    private boolean checkCode(JsonObject m, String code) {
        String sent = smsCodes.get(str(m, "membId"));
        if (sent == null || !sent.equals(code)) {
            return false;
        }
        smsCodes.remove(str(m, "membId"));
        return true;
    }

    private boolean knownChannel(String channel) {
        for (JsonElement known : data.getAsJsonArray("channels")) {
            if (known.getAsString().equals(channel)) {
                return true;
            }
        }
        return false;
    }

    private JsonObject hospApp(String hospId) {
        for (JsonObject app : rows("hospApps")) {
            if (str(app, "hospId").equals(hospId)) {
                return app;
            }
        }
        return null;
    }

    private String hospName(String hospId) {
        for (JsonObject hospital : rows("hospitals")) {
            if (str(hospital, "hospId").equals(hospId)) {
                return str(hospital, "hospName");
            }
        }
        return "";
    }

    private List<JsonObject> rows(String table) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray(table)) {
            rows.add(element.getAsJsonObject());
        }
        return rows;
    }

    private String digits(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(random.nextInt(10));
        }
        return text.toString();
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    /** Dates in the data written as "today" or "today-N" (days back), with any time after, become real dates. */
    private static void resolveDates(JsonElement element) {
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                resolveDates(item);
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                Matcher matcher = value.isJsonPrimitive() ? RELATIVE_DATE.matcher(value.getAsString()) : null;
                if (matcher != null && matcher.matches()) {
                    int back = matcher.group(1) == null ? 0 : Integer.parseInt(matcher.group(1));
                    entry.setValue(new JsonPrimitive(LocalDate.now().minusDays(back)
                            + (matcher.group(2) == null ? "" : matcher.group(2))));
                } else {
                    resolveDates(value);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // JSON helpers

    private static String str(JsonObject o, String key) {
        JsonElement value = o.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject row(JsonObject from, String... fields) {
        JsonObject row = new JsonObject();
        for (String field : fields) {
            row.addProperty(field, str(from, field));
        }
        return row;
    }

    private static JsonArray list(JsonObject... rows) {
        JsonArray list = new JsonArray();
        for (JsonObject row : rows) {
            list.add(row);
        }
        return list;
    }

    private static JsonObject result(String code, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        return reply;
    }

    private static JsonObject result(String code, String msg, JsonArray list) {
        JsonObject reply = result(code, msg);
        reply.add("list", list);
        return reply;
    }

    /** Page n (from 1) of the rows: code "0" when more pages follow, "1" on the last page; -1 for a bad page. */
    private static JsonObject page(List<JsonObject> rows, int page, Function<JsonObject, JsonObject> fields) {
        if (page < 1) {
            return result("-1", "页码错误", new JsonArray());
        }
        JsonArray list = new JsonArray();
        int from = (page - 1) * PAGE_SIZE;
        for (int i = from; i < rows.size() && i < from + PAGE_SIZE; i++) {
            list.add(fields.apply(rows.get(i)));
        }
        return result(from + PAGE_SIZE < rows.size() ? "0" : "1", "", list);
    }

    private static int pageNumber(String page) {
        try {
            return Integer.parseInt(String.valueOf(page).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A date written yyyy-M-d (or yyyy-MM-dd), or null. */
    private static LocalDate day(String text) {
        try {
            String[] parts = text.trim().split("-");
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean sameAmount(String a, String b) {
        try {
            return new BigDecimal(a).compareTo(new BigDecimal(b)) == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** A LIKE pattern: % any text, _ any one character. */
    private static Pattern like(String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString());
    }
}
