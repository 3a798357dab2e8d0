/*
 * Holds process-wide state for the app: a static instance, fixed feature flags, the signed-in
 * user's fields, cached carrier and product lists, and per-platform service URLs. The constructor
 * registers the instance and builds the URL map. onCreate then reads the saved XML config (printer
 * name, encrypted credentials, stored accounts) and only afterwards creates the Bluetooth printer,
 * so the printer uses the saved name. saveConfig writes the same three tags that loadConfig reads,
 * so the tag names in both methods must stay in step. The carrier and product lists stay null
 * until setCarriers and setProducts are called.
 */
package brisabex.darc;

import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.orm.DatabaseHelper;
import common.util.BluetoothPrinter;
import common.util.XmlHelper;
import brisabex.darc.modelo.NotifycationPays;
import brisabex.darc.util.AesCipher;
import brisabex.darc.soap.PacksService;

import org.json.JSONObject;

public class ATRecargaApp extends Application {
    /**
     * Assigned in the constructor, so getInstance returns null until Android has constructed the
     * Application object.
     */
    private static ATRecargaApp instance = null;
    private static Settings settings = null;
    public String deviceId = "";
    private List<Product> products = null;
    private List<OperatorLoader> carriers = null;
    private AccountStore accountStore = new AccountStore();
    /**
     * Maps each platform to its base URL, filled in initBaseUrls; every URL getter below appends a
     * fixed path to the value stored here.
     */
    private Map<ATRecargaApp.Platform, String> baseUrls;
    /**
     * Maps an operator id to the platform that serves it; initBaseUrls creates it empty.
     */
    private Map<Integer, ATRecargaApp.Platform> platformByOperator;
    /**
     * Name of the config file that both loadConfig and saveConfig pass to XmlHelper.
     */
    private static String storeFileName = "aTRecargas.xml";
    //----------Settings------------
    public final boolean offlineMode = false;
    public String bolsa = "";
    public final boolean testMode = false;
    public final boolean allowPrepaid = false;
    public final boolean showAds = false;
    public final boolean pinEntry = false;
    public final boolean logEnabled = false;
    public final boolean secureTransport = false;
    public final boolean autoPrint = false;
    public final boolean requireLogin = false;
    public String appCode = "APP_ID_PLACEHOLDER";
    public String maskedEmail = "";
    public String lastClientSearch = "";
    public String sessionToken = "";
    public BluetoothPrinter printer = null;
    public String userName = "";
    public String password = "";
    public int entityId = 0;
    public int userId = 0;
    public int parentId = 0;
    public String clientName = "";
    // this build is the recargat one (R in brisabex.recargat), which offers the USSD transfer
    public final boolean isRunningLL = true;
    //-----------App specific settings-------------
    public final boolean bluetoothPrinter = true;
    public final boolean autoConnect = true;
    public String printerName = "BlueTooth Printer";
    public final boolean showPrices = true;
    /**
     * Saved login. loadConfig copies its fields into userName and password, and saveConfig copies
     * them back before writing.
     */
    private Credentials credentials = new Credentials();
    //-----------Global Data-----------------------
    public int pageIndex = 0;
    public int pageSize = 0;
    public int errorCount = 0;
    public Boolean mustChangePassword = false;
    public Platform platform = Platform.default_platform;
    public PacksService.CarriersResponse carrierPacks = null;
    public Product selectedProduct = null;
    public final String apiKey = "";

    public final boolean sandbox = false;
    public final boolean debugLogging = false;
    public final boolean offlineSupport = false;
    public final boolean forceUpdate = false;
    public final boolean hideBalance = false;
    public final boolean confirmSales = true;
    public final Boolean filterCarriers = Boolean.FALSE;
    public final boolean skipSplash = false;
    public final boolean legacyMode = false;
    public final boolean useHttps = true;
    public final boolean compactMode = false;
    public final String monitorUrl = "http://monitor.example/monitor/Modules/Execute.asmx";
    public final Class<?> mainActivityClass = MainActivity.class;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before the printer is built on the next line, because it may replace
        // printerName with the saved value.
        loadConfig();
        printer = new BluetoothPrinter(printerName);
    }

    public static ATRecargaApp getInstance() {
        return instance;
    }

    /**
     * Creates a single Settings on first use and returns that same object on every later call.
     */
    public static Settings getSettings() {
        if(settings == null)
            settings = new Settings();
        return settings;
    }

    public enum Platform
    {
        default_platform
    }
    /**
     * Serializes the username and password to JSON, storing the password AES-encrypted and then
     * Base64-encoded.
     */
    public class Credentials {
        public String username = "";
        public String password = "";

        public void setCredentials(String u, String p) {
            this.username = u;
            this.password = p;
        }

        // The encryption key is derived from the user name
        private String secretKey() {
            return username + "KEY_SUFFIX_PLACEHOLDER";
        }

        /**
         * Returns an empty string when the SDK is below O (java.util.Base64 needs API 26) or when
         * any step throws; otherwise it returns {"username": name, "password": Base64 of the
         * cipher bytes}.
         */
        public String toJson() {
            String result = "";
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    byte[] cipher = AesCipher.encrypt(secretKey(), password);
                    String s = Base64.getEncoder().encodeToString(cipher);
                    JSONObject object = new JSONObject();
                    object.put("username", username);
                    object.put("password", s);
                    result = object.toString();
                }
            } catch (Exception e) {
            }
            return result;
        }

        /**
         * Reverses toJson. On SDK below O only the username is set. Malformed JSON changes
         * nothing, and a failure during decryption leaves the username already updated.
         */
        public void loadFromJson(String json) {
            try {
                JSONObject object = new JSONObject(json);
                username = object.getString("username");
                String p = object.getString("password");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    byte[] p2 = Base64.getDecoder().decode(p);
                    byte[] p3 = AesCipher.decrypt(secretKey(), p2);
                    // Builds the string from the decrypted bytes using the platform default
                    // charset.
                    password = new String(p3);
                }
            } catch (Exception e) {
            }
        }
    }
    private void initBaseUrls() {
        baseUrls = new HashMap<>();
        platformByOperator = new HashMap<>();
        // The system property "recargat.platform" overrides the default base URL when it is set.
        baseUrls.put(ATRecargaApp.Platform.default_platform, System.getProperty("recargat.platform", "http://topup-platform.example/tae"));
    }

    /**
     * Runs before onCreate. Registering the instance here is what lets loadConfig reach
     * getInstance during onCreate.
     */
    public ATRecargaApp() {
        instance = this;
        initBaseUrls();
    }
    /**
     * Given a base URL B, the result is B + "/ws/index.asmx". The other getters differ only in the
     * suffix.
     */
    public String getWsUrl(Platform platform) {
        return baseUrls.get(platform) + "/ws/index.asmx";
    }
    public String getTransactUrl(Platform platform) {
        return baseUrls.get(platform) + "/transact.asmx";
    }
    /**
     * Uses the operator's mapped platform and falls back to default_platform when none is mapped.
     * Both branches append the same transact path.
     */
    public String getTransactUrlByOperator(int operatorId) {
        Platform platform = Platform.default_platform;
        if (platformByOperator.containsKey(operatorId)) {
            platform = platformByOperator.get(operatorId);
            return baseUrls.get(platform) + "/transact.asmx";
        } else {
            return baseUrls.get(platform) + "/transact.asmx";
        }
    }
    public String getStickerUrl(Platform platform) {
        return baseUrls.get(platform) + "/sticker.htm";
    }

    public String getMachineUrl(Platform platform) {
        return baseUrls.get(platform) + "/Ventas/machine.asmx";
    }
    /**
     * Linear search that returns the first carrier whose operatorId matches. It returns null when
     * no carrier matches, and also when carriers is still null, because the resulting exception is
     * swallowed.
     */
    public OperatorLoader findCarrierById(int id) {
        OperatorLoader result = null;
        try {
            for(int i = 0; i < carriers.size(); i++) {
                OperatorLoader od = carriers.get(i);
                if(od.operatorId == id) {
                    result = od;
                    break;
                }
            }
        }catch(Exception e){}
        return result;
    }

    /**
     * Compares operatorName exactly, so case matters. It has no try block, so setCarriers must
     * have been called with a non-null list first.
     */
    public OperatorLoader findCarrierByCode(String c) {
        OperatorLoader result = null;
        for(int i = 0; i < carriers.size(); i++) {
            OperatorLoader od = carriers.get(i);
            if(od.operatorName.equals(c)) {
                result = od;
                break;
            }
        }
        return result;
    }

    /**
     * Always returns a new list. It is empty when products is null or when operatorId is 0, which
     * CarriersListActivity uses for the services entry. For example, operatorId 2 yields every
     * product whose operatorId is 2, in list order.
     */
    public List<Product> getProductsByOperator(int operatorId) {
        List<Product> pl = new ArrayList<>();
        if(products != null) {
            if (operatorId != 0) {
                for (int i = 0; i < products.size(); i++) {
                    Product p = products.get(i);
                    if (p.operatorId == operatorId)
                        pl.add(p);
                }
            }
        }
        return pl;
    }

    public List<OperatorLoader> getCarriers() {
        return carriers;
    }

    public List<Product> getProducts() { return products; }

    public void setCarriers(List<OperatorLoader> carriers) {
        this.carriers = carriers;
    }

    public AccountStore getAccountStore() { return accountStore; }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    public void initStorage() {
        String state = Environment.getExternalStorageState();
        String path = null;
        Log.d("recargas BD", getFilesDir().getPath());
        if (Environment.MEDIA_MOUNTED.equals(state)) {
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
        } else {

        }
        // The database path is built from the internal files directory whatever the external
        // storage state is.
        path = getFilesDir().getPath() + "/";
        // Opens the database named "ATRecargas" at schema version 1 in that directory.
        DatabaseHelper.configure(path + "ATRecargas", 1, this.getApplicationContext(), new NotifycationPays());
    }

    /**
     * Each tag is applied only when it is present and non-empty. A missing file or any exception
     * keeps the current values.
     */
    public void loadConfig() {
        try {
            String xml = XmlHelper.readFile(storeFileName, getApplicationContext());
            String name;
            String p;
            name = XmlHelper.getTagValue(xml, "mPrinterName");
            if(name != null && name.length() > 0)
                ATRecargaApp.getInstance().printerName = name ;
            p = XmlHelper.getTagValue(xml, "cuentas_usuario");
            if(p != null && p.length() > 0)
                this.credentials.loadFromJson(p);
            p = XmlHelper.getTagValue(xml, "users_accounts");
            if(p != null && p.length() > 0) {
                try {
                    this.accountStore.load(p);
                } catch (Exception e) {
                }
            }
            // Runs even when the credentials tag was absent, in which case userName and password
            // take the empty defaults from Credentials.
            this.userName = this.credentials.username;
            this.password = this.credentials.password;
        } catch (Exception e) {
        }
    }

    public void saveConfig() {
        // Refreshes the credentials from the current fields, so the JSON written below reflects
        // the latest login.
        this.credentials.setCredentials(this.userName, this.password);
        String s = this.credentials.toJson();
        AccountStore.Account a = new AccountStore.Account(this.userName, this.password);
        // Upserts the account keyed by userName: it is added when not yet stored and updated
        // otherwise.
        if(this.accountStore.find(this.userName) == null)
            this.accountStore.add(a);
        else
            this.accountStore.update(a);
        // If toJson throws, the accounts tag is written empty, and loadConfig then skips it on the
        // next start.
        String acs = "";
        try {
            acs = this.accountStore.toJson();
        } catch (Exception e) {
        }
        String data = "<config>"
                + "<mPrinterName>" + this.printerName + "</mPrinterName>"
                + "<cuentas_usuario>" + s + "</cuentas_usuario>"
                + "<users_accounts>" + acs + "</users_accounts>"
                + "</config>";
        XmlHelper.writeFile(storeFileName, data, getApplicationContext());
    }
}
