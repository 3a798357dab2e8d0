/*
 * Stand-in for the top-up platform's SOAP server, which can't be had. Plain JDK: it answers on
 * any path and picks the operation by the name of the element inside the SOAP Body. Accounts,
 * operators, products, clients, bank accounts, RFCs and payment methods come from
 * platform-data.xml beside it; what the app changes it keeps in memory. Written from the app's
 * own calls; the project's README names it.
 *
 * Start: java stubs/platform/standin/StandinServer.java [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

public class StandinServer {
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

    static class Account {
        String user, password, client, email, bolsa;
        int usertype, entity, id, parent;
        boolean changepsw;
        double balance;
        String licence = "";
    }

    static class Tx {
        long id;
        String requestId, user, sku, product, operator, account, authorization = "", description;
        int rcode;
        double amount;
        LocalDateTime date;
    }

    static class Notification {
        long id;
        String user, depositDate, bank, reference, info, status = "PENDIENTE";
        double amount;
        LocalDateTime date;
    }

    private final Path dataFile;
    private final HttpServer http;
    private final Random random = new Random();
    private Document data;
    private Map<String, Account> accounts;
    private Map<String, Double> clientBalances;
    private Map<String, String> requests;
    private List<Tx> transactions;
    private List<Notification> notifications;
    private Set<String> recharged;
    private long nextId;

    public StandinServer(int port, Path dataFile) throws Exception {
        this.dataFile = dataFile;
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base address that ATRecargaApp's setting takes. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/tae";
    }

    public void stop() {
        http.stop(0);
    }

    /** Reloads the data file and forgets what the app changed. */
    public synchronized void reset() throws Exception {
        data = parse(new java.io.FileInputStream(dataFile.toFile()));
        accounts = new LinkedHashMap<>();
        for (Element e : rows("account")) {
            Account a = new Account();
            a.user = e.getAttribute("user");
            a.password = e.getAttribute("password");
            a.client = e.getAttribute("client");
            a.email = e.getAttribute("email");
            a.usertype = Integer.parseInt(e.getAttribute("usertype"));
            a.entity = Integer.parseInt(e.getAttribute("entity"));
            a.id = Integer.parseInt(e.getAttribute("id"));
            a.parent = Integer.parseInt(e.getAttribute("parent"));
            a.changepsw = e.getAttribute("changepsw").equals("1");
            a.balance = Double.parseDouble(e.getAttribute("balance"));
            a.bolsa = e.hasAttribute("bolsa") ? e.getAttribute("bolsa") : "global";
            accounts.put(a.user, a);
        }
        clientBalances = new HashMap<>();
        for (Element c : rows("client"))
            clientBalances.put(c.getAttribute("id"), Double.parseDouble(c.getAttribute("balance")));
        requests = new HashMap<>();
        transactions = new ArrayList<>();
        notifications = new ArrayList<>();
        recharged = new HashSet<>();
        nextId = 1000;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path file = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs/platform/standin/platform-data.xml");
        StandinServer server = new StandinServer(port, file);
        System.out.println("Stand-in platform at " + server.baseUrl());
    }

    // ---------------------------------------------------------------- HTTP and SOAP

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        int status = 200;
        try (InputStream in = exchange.getRequestBody()) {
            Element request = firstElement(body(parse(in)));
            String op = request.getLocalName();
            Map<String, String> p = new HashMap<>();
            leaves(request, p);
            String result;
            synchronized (this) {
                result = operate(op, p);
            }
            answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soap:Body><" + op + "Response xmlns=\"http://tempuri.org/\"><" + op + "Result>" + result
                    + "</" + op + "Result></" + op + "Response></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 500;
            answer = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">"
                    + "<soap:Body><soap:Fault><soap:Reason><soap:Text>" + esc(String.valueOf(e.getMessage()))
                    + "</soap:Text></soap:Reason></soap:Fault></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    private String operate(String op, Map<String, String> p) throws Exception {
        switch (op) {
            case "GetDataSet": return getDataSet(p);
            case "BindLicenceToUser": return bindLicence(p);
            case "ResetPassword": return resetPassword(p);
            case "ChgPass": return changePassword(p);
            case "GetOperators": return getOperators(p);
            case "GetSkuList": return getSkuList(p);
            case "GetBalance": return getBalance(p);
            case "GetTransactions": return getTransactions(p);
            case "GetClientList": return getClientList(p);
            case "Traspaso": return transfer(p);
            case "GetTRequestID": return requestId(p);
            case "DoT": return doTransaction(p);
            case "CheckTransaction": return checkTransaction(p);
            case "GetInfo": return getInfo(p);
            case "Recarga": return recharge(p);
            case "GetNotificationPays": return getNotifications(p);
            case "VerificaNotificacionDeposito": return verifyDeposit(p);
            case "PayNotification": return payNotification(p);
            case "GetPacks": return getPacks(p);
            case "GetRfcs": return getRfcs(p);
            case "GetPaymentMethods": return getPaymentMethods(p);
            default: throw new IllegalArgumentException("Unknown operation " + op);
        }
    }

    // ---------------------------------------------------------------- accounts

    private Account auth(String user, String password) {
        Account a = accounts.get(user);
        return a != null && a.password.equals(password) ? a : null;
    }

    /** The account, when its password is right and the device licence is bound to it. */
    private Account licensed(Map<String, String> p) {
        Account a = auth(p.get("username"), p.get("password"));
        String licence = p.getOrDefault("licence", "");
        return a != null && !licence.isEmpty() && licence.equals(a.licence) ? a : null;
    }

    private String getDataSet(Map<String, String> p) {
        String[] sql = p.getOrDefault("sql_sentence", "").split("\\|");
        StringBuilder rows = new StringBuilder();
        if (sql[0].equals("fa_users")) {
            Account a = licensed(p);
            if (a != null)
                rows.append("<any>").append(tag("id", a.id)).append(tag("usertype", a.usertype))
                        .append(tag("fk_entities", a.entity)).append(tag("parentid", a.parent))
                        .append(tag("cliente", a.client)).append(tag("changepsw", a.changepsw ? 1 : 0))
                        .append(tag("email", a.email.replaceAll("(^[^@]{3}|(?!^)\\G)[^@]", "$1*"))).append("</any>");
        } else if (sql[0].equals("fa_banks") && auth(p.get("username"), p.get("password")) != null) {
            for (Element b : rows("bank"))
                rows.append("<any>").append(tag("id", b.getAttribute("id")))
                        .append(tag("cuenta_bancaria", b.getAttribute("account"))).append(tag("banco", b.getAttribute("bank")))
                        .append(tag("cliente", b.getAttribute("client"))).append(tag("titular", b.getAttribute("holder"))).append("</any>");
        }
        return "<NewDataSet>" + rows + "</NewDataSet>";
    }

    private String bindLicence(Map<String, String> p) {
        Account admin = auth(p.get("admin"), p.get("adminPsw"));
        Account user = accounts.get(p.get("usuario"));
        String licence = p.getOrDefault("licence", "");
        if (admin == null || admin.usertype != 8 || user == null || licence.isEmpty())
            return "false";
        user.licence = licence;
        return "true";
    }

    private String resetPassword(Map<String, String> p) {
        Account a = accounts.get(p.get("username"));
        if (a == null || !a.email.equalsIgnoreCase(p.getOrDefault("email", "")))
            return esc("Los datos no corresponden a ninguna cuenta");
        a.password = String.format("R%06d", random.nextInt(1000000));
        a.changepsw = true;
        return esc("Se envio una clave nueva al correo " + a.email);
    }

    private String changePassword(Map<String, String> p) {
        Account a = auth(p.get("username"), p.get("password"));
        String newPassword = p.getOrDefault("new_passs", "");
        if (a == null || newPassword.length() < 6)
            return "false";
        a.password = newPassword;
        a.changepsw = false;
        if (p.getOrDefault("email", "").contains("@"))
            a.email = p.get("email");
        return "true";
    }

    // ---------------------------------------------------------------- catalogue

    private String getOperators(Map<String, String> p) {
        Account a = auth(p.get("AuthenticationId"), p.get("AuthenticationPassword"));
        if (a == null)
            return tag("error", "Usuario invalido");
        StringBuilder sb = new StringBuilder(tag("bolsa", a.bolsa) + "<operators>");
        for (Element o : rows("operator"))
            sb.append("<Operator>").append(tag("operator_id", o.getAttribute("id"))).append(tag("name", o.getAttribute("name")))
                    .append(tag("accountName", o.getAttribute("accountName"))).append(tag("accountRegex", o.getAttribute("accountRegex")))
                    .append(tag("amount", o.getAttribute("amount"))).append("</Operator>");
        return sb.append("</operators>").toString();
    }

    private String getSkuList(Map<String, String> p) {
        if (auth(p.get("username"), p.get("password")) == null)
            return esc("Usuario invalido");
        StringBuilder sb = new StringBuilder("<root>");
        for (Element e : rows("product")) {
            sb.append("<product>");
            for (String f : new String[]{"name", "sku", "monto", "info", "costo", "regex", "stype", "opid"})
                sb.append(tag(f, e.getAttribute(f)));
            sb.append("</product>");
        }
        return esc(sb.append("</root>").toString());
    }

    private String getPacks(Map<String, String> p) {
        Map<String, List<String>> byCarrier = new LinkedHashMap<>();
        if (auth(p.get("username"), p.get("password")) != null)
            for (Element e : rows("pack")) {
                String[] prefixes = e.getAttribute("prefixes").split(",");
                StringBuilder list = new StringBuilder();
                for (String prefix : prefixes)
                    list.append(list.length() > 0 ? "," : "").append(json(prefix));
                byCarrier.computeIfAbsent(e.getAttribute("carrier"), k -> new ArrayList<>())
                        .add("{\"pack\":" + json(e.getAttribute("label")) + ",\"packs\":[" + list + "]}");
            }
        StringBuilder sb = new StringBuilder("{\"carriers\":[");
        for (Map.Entry<String, List<String>> c : byCarrier.entrySet())
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",").append("{\"cid\":").append(c.getKey())
                    .append(",\"packs\":[").append(String.join(",", c.getValue())).append("]}");
        return esc(sb.append("]}").toString());
    }

    private String getRfcs(Map<String, String> p) {
        return jsonRows(p, "rfc", "owner", p.get("username"), "rfc");
    }

    private String getPaymentMethods(Map<String, String> p) {
        return jsonRows(p, "paymentMethod", "bank", p.get("id"), "name");
    }

    /** The rows of table whose key attribute has that value, as a JSON list of {field: value}; empty for a wrong user. */
    private String jsonRows(Map<String, String> p, String table, String key, String value, String field) {
        List<String> list = new ArrayList<>();
        if (auth(p.get("username"), p.get("password")) != null)
            for (Element e : rows(table))
                if (e.getAttribute(key).equals(value))
                    list.add("{" + json(field) + ":" + json(e.getAttribute(field)) + "}");
        return esc("[" + String.join(",", list) + "]");
    }

    // ---------------------------------------------------------------- balance and history

    private String getBalance(Map<String, String> p) {
        Account a = auth(p.get("user"), p.get("password"));
        if (a == null)
            return esc("Usuario o clave invalidos");
        if (a.bolsa.equals("global"))
            return esc(tag("global", a.balance));
        return esc("<root><carrier>" + tag("name", "Tiempo aire") + tag("balance", a.balance) + "</carrier></root>");
    }

    private String getTransactions(Map<String, String> p) {
        Account a = auth(p.get("user"), p.get("password"));
        if (a == null)
            return esc("Usuario invalido");
        LocalDate day = LocalDate.parse(p.get("ddMMyyyy"), DAY);
        StringBuilder sb = new StringBuilder("<root>");
        for (Tx t : transactions)
            if (t.user.equals(a.user) && t.date.toLocalDate().equals(day))
                sb.append("<tr>").append(tag("id", t.id)).append(tag("date", t.date.format(STAMP))).append(tag("cia", t.operator))
                        .append(tag("pname", t.product)).append(tag("cel", t.account)).append(tag("amount", t.amount))
                        .append(tag("res", t.rcode == 0 ? "EXITO" : "FRACASO")).append(tag("aut", t.authorization))
                        .append(tag("usr", t.user)).append(tag("comments", t.description)).append("</tr>");
        return esc(sb.append("</root>").toString());
    }

    // ---------------------------------------------------------------- clients and transfers

    private String getClientList(Map<String, String> p) {
        Account a = auth(p.get("AuthenticationId"), p.get("AuthenticationPassword"));
        if (a == null)
            return tag("error", 1) + tag("message", "Usuario invalido");
        String name = p.getOrDefault("clientName", "").toLowerCase();
        int page = Integer.parseInt(p.getOrDefault("page", "0"));
        int size = Integer.parseInt(p.getOrDefault("pageSize", "20"));
        List<Element> found = new ArrayList<>();
        for (Element c : rows("client"))
            if (c.getAttribute("owner").equals(a.user) && c.getAttribute("name").toLowerCase().contains(name))
                found.add(c);
        StringBuilder sb = new StringBuilder(tag("error", 0) + tag("message", "OK") + "<lista>");
        for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
            Element c = found.get(i);
            sb.append("<Client>").append(tag("ID", c.getAttribute("id"))).append(tag("nombre", c.getAttribute("name")))
                    .append(tag("telefono", c.getAttribute("phone"))).append(tag("balance", clientBalances.get(c.getAttribute("id"))))
                    .append("</Client>");
        }
        return sb.append("</lista>").toString();
    }

    private String transfer(Map<String, String> p) {
        Account a = auth(p.get("AuthenticationId"), p.get("AuthenticationPassword"));
        if (a == null)
            return tag("returnCode", 9) + tag("message", "Usuario invalido");
        String clientId = p.get("FK_entities");
        boolean own = false;
        for (Element c : rows("client"))
            own |= c.getAttribute("id").equals(clientId) && c.getAttribute("owner").equals(a.user);
        double amount = Double.parseDouble(p.getOrDefault("amount", "0"));
        if (!own)
            return tag("returnCode", 1) + tag("message", "Cliente no encontrado");
        if (amount <= 0)
            return tag("returnCode", 2) + tag("message", "Monto invalido");
        if (amount > a.balance)
            return tag("returnCode", 3) + tag("message", "Saldo insuficiente");
        a.balance -= amount;
        clientBalances.put(clientId, clientBalances.get(clientId) + amount);
        return tag("returnCode", 0) + tag("message", "Traspaso aplicado. Saldo del cliente: " + clientBalances.get(clientId));
    }

    // ---------------------------------------------------------------- sales

    private String requestId(Map<String, String> p) {
        Account a = licensed(p);
        if (a == null)
            return "";
        String id = String.valueOf(nextId++);
        requests.put(id, a.user);
        return id;
    }

    /** The first row of table whose key attribute has that value, or null. */
    private Element row(String table, String key, String value) {
        for (Element e : rows(table))
            if (e.getAttribute(key).equals(value))
                return e;
        return null;
    }

    private String doTransaction(Map<String, String> p) {
        String requestId = p.getOrDefault("TRequestID", "");
        Tx done = findTx(requestId);
        if (done != null)
            return txXml(done);
        Tx t = new Tx();
        t.requestId = requestId;
        t.account = p.getOrDefault("op_account", "");
        Element product = row("product", "sku", p.get("skuCode"));
        if (!p.getOrDefault("username", "").equals(requests.get(requestId)))
            return result(t, 6, "TRequestID invalido");
        if (product == null)
            return result(t, 4, "Producto invalido");
        Account a = accounts.get(requests.get(requestId));
        Element operator = row("operator", "id", product.getAttribute("opid"));
        t.id = nextId++;
        t.user = a.user;
        t.sku = product.getAttribute("sku");
        t.product = product.getAttribute("name");
        t.operator = operator.getAttribute("name");
        t.date = LocalDateTime.now();
        double fixed = Double.parseDouble(product.getAttribute("monto"));
        t.amount = fixed > 0 ? fixed : Double.parseDouble(p.getOrDefault("monto", "0"));
        transactions.add(t);
        if (!t.account.matches(operator.getAttribute("accountRegex")))
            return result(t, 5, "Cuenta invalida");
        if (t.amount <= 0)
            return result(t, 4, "Monto invalido");
        if (t.amount > a.balance)
            return result(t, 3, "Saldo insuficiente");
        a.balance -= t.amount;
        t.authorization = String.format("%06d", random.nextInt(1000000));
        return result(t, 0, "EXITO");
    }

    private String result(Tx t, int rcode, String description) {
        t.rcode = rcode;
        t.description = description;
        return txXml(t);
    }

    private Tx findTx(String requestId) {
        for (Tx t : transactions)
            if (t.requestId.equals(requestId))
                return t;
        return null;
    }

    private String txXml(Tx t) {
        String print = t.rcode != 0 ? "" : "<PrintData>" + tag("m_label", "Producto") + tag("m_data", t.product) + "</PrintData>"
                + "<PrintData>" + tag("m_label", "Folio") + tag("m_data", t.authorization) + "</PrintData>";
        return tag("transaction_id", t.id) + tag("rcode", t.rcode) + tag("rcode_description", t.description)
                + tag("rcode_detail", t.description) + tag("op_account", t.account) + tag("op_authorization", t.authorization)
                + "<xmlDevData></xmlDevData><printData>" + print + "</printData>";
    }

    private String checkTransaction(Map<String, String> p) {
        Tx t = findTx(p.getOrDefault("TRequestID", ""));
        if (t == null || !p.getOrDefault("username", "").equals(t.user)) {
            Tx none = new Tx();
            none.account = "";
            return result(none, 7, "No existe transaccion asociada al TRequestID");
        }
        return txXml(t);
    }

    /** The form of a service: first the fields to fill and a submit field, then amount and commission. */
    private String getInfo(Map<String, String> p) throws Exception {
        Element product = row("product", "sku", p.get("skuCode"));
        if (licensed(p) == null || product == null)
            return "";
        double amount = 0;
        String form = p.getOrDefault("xmlDevData", "");
        if (!form.isEmpty())
            for (Element e : elements(parse(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8))), "element"))
                if (text(e, "m_name").equals("amount") && !text(e, "m_value").isEmpty())
                    amount = Double.parseDouble(text(e, "m_value"));
        StringBuilder sb = new StringBuilder(tag("m_moduleId", product.getAttribute("opid")) + "<m_form>");
        if (amount <= 0) {
            sb.append(field("amount", "0", false, "dinero")).append(field("Consultar", "", false, "submit"));
        } else {
            sb.append(field("amount", String.valueOf(amount), true, "dinero"))
                    .append(field("COSTO_TRANSACCION", product.getAttribute("costo"), true, "dinero"));
        }
        return sb.append("</m_form>").toString();
    }

    private static String field(String name, String value, boolean readonly, String kind) {
        return "<element>" + tag("m_eType", "input") + tag("m_name", name) + tag("m_value", value) + tag("m_readonly", readonly)
                + "<m_input>" + tag("m_iType", kind) + tag("m_iMinValue", 0) + tag("m_iMaxValue", 0) + "</m_input></element>";
    }

    private String recharge(Map<String, String> p) {
        String number = p.getOrDefault("numero", "");
        if (!number.matches("[0-9]{10}"))
            return esc("Numero invalido");
        if (!recharged.add(number))
            return esc("El numero " + number + " ya recibio su primera recarga");
        return esc("Primera recarga aplicada al numero " + number);
    }

    // ---------------------------------------------------------------- deposit notifications

    private String getNotifications(Map<String, String> p) {
        Account a = auth(p.get("username"), p.get("password"));
        if (a == null)
            return esc("{\"rc\":1,\"msg\":\"Usuario invalido\"}");
        LocalDate from = LocalDate.parse(p.get("f1")), to = LocalDate.parse(p.get("f2"));
        List<String> rows = new ArrayList<>();
        for (Notification n : notifications) {
            LocalDate day = n.date.toLocalDate();
            if (n.user.equals(a.user) && !day.isBefore(from) && !day.isAfter(to))
                rows.add("{\"id\":" + n.id + ",\"fechaNotificacion\":" + json(n.date.format(STAMP)) + ",\"fechaDeposito\":"
                        + json(n.depositDate) + ",\"Banco\":" + json(n.bank) + ",\"Referencia\":" + json(n.reference)
                        + ",\"Monto\":" + n.amount + ",\"Informacion\":" + json(n.info) + ",\"estado\":" + json(n.status) + "}");
        }
        return esc("{\"rc\":0,\"msg\":\"OK\",\"tabla\":[" + String.join(",", rows) + "]}");
    }

    private String verifyDeposit(Map<String, String> p) {
        if (auth(p.get("user"), p.get("password")) == null)
            return esc("{\"rc\":9,\"msg\":\"Usuario invalido\"}");
        for (Notification n : notifications)
            if (n.reference.equals(p.get("reference")) && n.bank.equals(p.get("bank")))
                return esc("{\"rc\":1,\"msg\":" + json("La referencia " + n.reference + " ya fue notificada con folio " + n.id) + "}");
        return esc("{\"rc\":0,\"msg\":\"\"}");
    }

    private String payNotification(Map<String, String> p) {
        Account a = auth(p.get("user"), p.get("password"));
        if (a == null)
            return tag("success", false) + tag("folio", "") + tag("comment", "Usuario invalido");
        Notification n = new Notification();
        n.id = nextId++;
        n.user = a.user;
        n.date = LocalDateTime.now();
        n.depositDate = p.get("ddMMyyyyHHmmss");
        n.bank = p.get("bank");
        n.reference = p.get("reference");
        n.amount = Double.parseDouble(p.get("amount"));
        byte[] receipt = Base64.getDecoder().decode(p.getOrDefault("fcontent", ""));
        n.info = "Forma de pago: " + p.get("forma_pago")
                + (receipt.length > 0 ? ", comprobante " + p.get("fileName") + " (" + receipt.length + " bytes)" : ", sin comprobante");
        notifications.add(n);
        return tag("success", true) + tag("folio", n.id) + tag("comment", "Notificacion registrada");
    }

    // ---------------------------------------------------------------- XML helpers

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream stream = in) {
            return factory.newDocumentBuilder().parse(stream);
        }
    }

    private List<Element> rows(String name) {
        return elements(data, name);
    }

    private static List<Element> elements(Document doc, String name) {
        NodeList list = doc.getElementsByTagName(name);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++)
            result.add((Element) list.item(i));
        return result;
    }

    private static Element body(Document doc) {
        for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && "Body".equals(n.getLocalName()))
                return (Element) n;
        throw new IllegalArgumentException("No SOAP Body");
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        throw new IllegalArgumentException("Empty SOAP Body");
    }

    /** The text of each element without element children, by local name, first one kept. */
    private static void leaves(Element e, Map<String, String> into) {
        boolean leaf = true;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) {
                leaf = false;
                leaves((Element) n, into);
            }
        if (leaf)
            into.putIfAbsent(e.getLocalName(), e.getTextContent());
    }

    private static String text(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
