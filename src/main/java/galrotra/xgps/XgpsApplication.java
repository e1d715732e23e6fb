package galrotra.xgps;

import android.app.Application;

import com.briritia.neotreksgrid.db.DatabaseHelper;
import com.briritia.neotreksgrid.utilities.TSUtils;
import com.galrotra.coredata.ONXConnector;
import com.galrotra.coredata.ONXConstants;
import com.galrotra.xgps.ONXAppConstants;
import com.zendesk.sdk.network.impl.ZendeskConfig;

/**
 * Sets up, once per process, what the activity, the services and the screens take as given: the
 * database context (a restarted track service writes before any activity exists), the CoreData
 * connector and the support ticket service.
 */
public class XgpsApplication extends Application {

    public static final String API_KEY = "xgps-android-api-key";
    /**
     * The server's RSA public key, base64 of its X.509 encoding.
     */
    public static final String RSA_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoZxFLDo43RiG/2T5kdgL49bfjk1dCvCpdAKp7injjXUtzxkibGZmNdk0uRGtoKh1NQMe5t7+w6lUY3iP8hWDEMiGLN1RBwXUeAQsv/gwLgf2+Abp1EI0fLQ9rPpLhXtQB+KPLKY+oqMu4nn5o54f2yTXFH0XNDkI/5TxZjLuMaSqEh7Pa0JixcDCQ6R71oZsRX9JWyh8NSjqf0RI1s9lbNfhKovMGvkiQFXuG/5GAvG59oGHpoFTQcpOyV+MYQqnMe8mL8qWY5MkfysbhCA98vhdAiA2caxe1/Du8gB+O/QoRNaqBNWXh7guuDHRnXI9eldNV5/iSErT7GGNoZKonQIDAQAB";
    public static final String SUPPORT_URL = "https://support.example/api/v2/requests.json";

    @Override
    public void onCreate() {
        super.onCreate();

        DatabaseHelper.setContext(this);

        ONXConnector.getInstance().initialize(getString(R.string.app_name), TSUtils.getAppVersion(this),
                ONXAppConstants.CONNECTION_URL, ONXConstants.kONXServerSecret, API_KEY, RSA_PUBLIC_KEY,
                ONXAppConstants.VALID_CERTIFICATE_RAW_IDS, ONXAppConstants.CONNECTOR_USE_SSL, this);

        ZendeskConfig.INSTANCE.init(SUPPORT_URL);
    }
}
