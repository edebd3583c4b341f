/*
 * Builds encrypted requests to an update server over Retrofit and turns the replies into listener
 * callbacks or stored preferences. initialize must run first, since it sets the context, the
 * shared Retrofit interface, the key generator, the server public key and the preferences that
 * every later call reads without checks. Each request serializes a JSON payload and encrypts it
 * with the server public key through requestForEncrypt, which also URL-encodes it, and then hands
 * the call to APIHelper.enqueueWithRetry. Replies are unwrapped from nested "data" JSON strings
 * and, for most calls, decrypted with the key generator. The key-sharing call stores a
 * "public_key" flag and the token call stores "validToken", which the update check and
 * acknowledgment payloads later read from preferences.
 */
package com.britetia.sonimupdater.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.britetia.sonimupdater.AppUpdater;
import com.britetia.sonimupdater.R;
import com.britetia.sonimupdater.app.UpdaterStateChangeNotifier;
import com.britetia.sonimupdater.network.security.SonimKeyGenerator;
import com.britetia.sonimupdater.utils.AppUtils;
import com.britetia.sonimupdater.utils.LogUtils;
import com.britetia.sonimupdater.utils.PhoneUtils;
import com.britetia.sonimupdater.utils.PreferenceUtils;
import com.britetia.sonimupdater.utils.StringUtils;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state lives in one instance. The Retrofit interface is static, so it is created once even
 * if initialize runs on several instances.
 */
public class RestProcessor {
    public static final int    DEFAULT_TIMEOUT_MS  = 10000;
    public static final int    DEFAULT_MAX_RETRIES = 2;
    public static final float  DEFAULT_BACKOFF_MULT= 2f;
    /**
     * Shared instance used by callers. Its fields stay null until initialize runs, and the request
     * methods use them without null checks.
     */
    public static final RestProcessor Instance = new RestProcessor();
    private static final String TAG = RestProcessor.class.getSimpleName();

    /**
     * Context used for toasts and resource strings. It is replaced on every initialize call.
     */
    private Context mcontext;
    /**
     * Server public key that requestForEncrypt uses for every outgoing payload. It is obtained
     * once, on the first initialize.
     */
    private PublicKey mServerPublicKey;
    /**
     * Encrypts outgoing payloads and decrypts server replies. It is created once, in initialize.
     */
    private SonimKeyGenerator sonimKeyGenerator;
    private static RetrofitApiInterface retrofitInterface= null;
    /**
     * Default shared preferences holding the public_key flag and the validToken string.
     */
    private SharedPreferences pref;
    /**
     * Editor reused by the response handlers. Every write through it ends with a synchronous
     * commit.
     */
    private SharedPreferences.Editor edit;
    /**
     * Last encrypted key-sharing payload built by sharingPublicKeyToServer.
     */
    private String mMessage = null;

    /**
     * Can run more than once. The context and preferences are replaced each time, while the
     * Retrofit interface, key generator and server key are built only while still null.
     */
    public void initialize(Context context) {
        this.mcontext = context;

        // Static, so the first initialize on any instance creates it for all of them.
        if (retrofitInterface == null)
            retrofitInterface = RetrofitApiClient.retrofitGetInstance().create(RetrofitApiInterface.class);

        if (sonimKeyGenerator == null)
            sonimKeyGenerator = new SonimKeyGenerator();

        if (mServerPublicKey == null)
            mServerPublicKey = SonimKeyGenerator.generatePublicKey();

        // Reread on every call, so preferences always come from the most recent context.
        pref=PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * Sends this device's public key and IMEI, encrypted with the server key, to the key endpoint.
     * On success the listener gets onSuccess(0, null), so no payload is delivered to it.
     */
    public void sharingPublicKeyToServer(final IOnCICResponseListener listener) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, InvalidKeyException, NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException {
        LogUtils.LOGD(TAG, "sharingPublicKeyToServer");

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("public_key", sonimKeyGenerator.getPublicKey());
            jsonObject.put("IMEI",PhoneUtils.getDeviceId());
        } catch (JSONException e) {
            // A JSONException is only logged, so the request still goes out with whatever fields
            // were set before it.
            Log.d(TAG, "sharingPublicKeyToServer: JSONException"+e.getMessage());
        }

        // JSONObject.toString escapes '/' as '\/'. The replace restores plain slashes, which a
        // Base64 key may contain, before encryption.
        mMessage = requestForEncrypt(jsonObject.toString().replace("\\/","/"));
        CipherKey cipherKey = new CipherKey();
        cipherKey.setData(mMessage);

        String url = ApiEndPointUtils.getPublicKeyUrl();
        Call<ResponseBody> call = retrofitInterface.sendKeyAndImei(url,cipherKey);
        // The outcome reaches the caller only through the callback, since the method itself
        // returns nothing about it.
        APIHelper.enqueueWithRetry(call , APIHelper.DEFAULT_RETRIES, new Callback<ResponseBody>() {
            @Override
            public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                LogUtils.LOGD(TAG, "sharingPublicKeyToServer onRespnse  "+response.code());
                try
                {
                    if (response.isSuccessful())
                    {
                        try
                        {

                            // The body is an envelope whose "data" member is itself a JSON string,
                            // so it is parsed twice. For example,
                            // {"data":"{\"code\":200,\"data\":\"...\"}"} yields code 200 at the
                            // inner level.
                            String jsonString = response.body().string();
                            JSONObject rootObject = new JSONObject(jsonString);
                            String data = rootObject.getString("data");
                            JSONObject respObject = new JSONObject(data);

                            if (respObject.getInt("code") == 200)
                            {
                                // The flag is committed before the decrypt call, so it stays true
                                // even when decryption throws and the listener gets 604.
                                edit = pref.edit();
                                edit.putBoolean("public_key",true);
                                edit.commit();
                                // The decrypted text is not kept. A decryption failure still
                                // routes to the 604 error through the catch blocks below.
                                sonimKeyGenerator.decrypt(respObject.getString("data"));
                                if(listener != null)
                                {
                                    LogUtils.LOGD(TAG, "::: retrofit iOnCICResponseListener" );
                                    // Key sharing reports success with code 0 and no response
                                    // object.
                                    listener.onSuccess(0, null);
                                }
                            } else
                            {
                                // A non-200 code does not call the listener at all. Instead it
                                // shows the server message, sets the updater state to idle and
                                // broadcasts completion.
                                String msg = respObject.getString("message");
                                Toast.makeText(mcontext,msg, Toast.LENGTH_LONG).show();
                                UpdaterStateChangeNotifier.Instance.setState (UpdaterStateChangeNotifier.STATE_IDLE);
                                AppUtils.sendUpdateCompleteBroadcast (AppUpdater.getAppContext ());
                            }
                        } catch (IllegalStateException e)
                        {
                            // Both catches map every parsing or decryption failure to 604,
                            // including a missing code or message field.
                            errorBlock(listener, 604,"Error while decryption.");
                            LogUtils.LOGD(TAG, e.getMessage());

                        } catch (Exception e)
                        {
                            errorBlock(listener, 604,"Error while decryption.");
                            LogUtils.LOGD(TAG, e.getMessage());
                        }
                    }
                    else
                    {
                        // A non-2xx HTTP status is passed through as the error code, so a 404
                        // reaches onError as 404.
                        errorBlock(listener, response.code(), "Error! Unknown");
                        LogUtils.LOGD(TAG, "Retrofit failure : "+ response.code());


                    }
                }
                catch (IllegalStateException e)
                {
                    // Catches what escapes the inner block, such as an exception thrown by the
                    // listener while it handles an earlier onError. That listener then gets a
                    // further call with 400.
                    LogUtils.LOGD(TAG, e.getMessage());
                    errorBlock(listener,400,"Error! Unknown");
                } catch (Exception e)
                {
                    LogUtils.LOGD(TAG, e.getMessage());
                    errorBlock(listener,400,"Error! Unknown");
                }
            }

            @Override
            public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                LogUtils.LOGE(TAG, "error while communicating to the server.");
                // Transport failures map to 500.
                errorBlock(listener,  500,"Error! Unknown");

            }
        });
    }

    /**
     * Requests a session token. The payload carries an HMAC, the IMEI, the MCC, the MNC, the model
     * and a local timestamp. The decrypted reply's token is stored as validToken, which the update
     * check and acknowledgment send later.
     */
    public void generateToken(final IOnCICResponseListener listener)
    {
        String encryptedString = null;
        JSONObject jsonObject =new JSONObject();
        try {
            String model= AppUtils.getDeviceModel(AppUpdater.getApplication());
            // The HMAC input is the first six characters of the device ID followed by the model.
            // For example, ID "123456789012345" and model "M1" give "123456M1". An ID shorter than
            // six characters makes substring throw, and the catch then leaves encryptedString
            // null, so the listener gets -1.
            jsonObject.put("hmac",(HMAC_SHA256("YOUR_HMAC_KEY",PhoneUtils.getDeviceId().substring(0, 6)+model)).replace("\\/",""));
            jsonObject.put("IMEI",PhoneUtils.getDeviceId());
            // The literal "UNKNOWN" is replaced by fixed fallbacks: "000" for MCC and "00" for
            // MNC.
            if(!PhoneUtils.getMCC().equals("UNKNOWN")) {
                jsonObject.put("MCC", PhoneUtils.getMCC());
            } else{
                jsonObject.put("MCC", "000");
            }
            if(!PhoneUtils.getMNC().equals("UNKNOWN")) {
                jsonObject.put("MNC", PhoneUtils.getMNC());
            } else{
                jsonObject.put("MNC", "00");
            }

            jsonObject.put("PhoneModel",model);
            Calendar calendar = Calendar.getInstance();
            // "HH" is the 24-hour clock, so 13:05:09 is formatted as "13:05:09". The default locale
            // and time zone are used.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            jsonObject.put("timestamp",sdf.format(calendar.getTime()));
            // Same slash restoration as in key sharing, applied before encryption.
            encryptedString = requestForEncrypt(jsonObject.toString().replace("\\/", "/"));
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, ": Exception @ generate Token : " + e);
        } catch (Exception e) {
            LogUtils.LOGE(TAG, ": Exception @ generate Token : " + e);
        }
        // When building or encrypting the payload failed above, no request is sent and the
        // listener gets -1, as for the other requests.
        if (StringUtils.isEmpty(encryptedString)) {
            errorBlock(listener, -1, "Error! Unknown");
            return;
        }
        // Only a URL is passed to retreiveToken. The ciphertext here is URL-encoded once, inside
        // requestForEncrypt, whereas the update check and acknowledgment add a second encoding
        // through getEncodedParams.
        final String url = ApiEndPointUtils.getTokenUrl(encryptedString);
        APIHelper.enqueueWithRetry (retrofitInterface.retreiveToken (url), APIHelper.DEFAULT_RETRIES, new Callback<ResponseBody> ()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                try
                {
                    if (response.isSuccessful ())
                    {
                        JSONObject rootObject = new JSONObject(response.body().string());
                        String data = rootObject.getString("data");
                        // Here the whole inner "data" string is ciphertext. Its decrypted text is
                        // JSON carrying status, token and message.
                        String decrypted = sonimKeyGenerator.decrypt(data);

                        JSONObject respObject = new JSONObject(decrypted);
                        // This reply uses "status" for its result code, where the other replies
                        // use "code".
                        if (respObject.getInt ("status") == 200)
                        {
                            String token = respObject.getString ("token");
                            edit = pref.edit ();
                            edit.putString ("validToken", token);
                            edit.commit ();
                            if (listener != null)
                            {
                                // The listener receives the whole decrypted object wrapped as a
                                // CICResponse, not only the token.
                                listener.onSuccess (0, CICResponse.fromJSONObject (respObject));
                            }
                        }
                        else
                        {
                            // A non-200 status does not call the listener. As in key sharing, the
                            // server message is shown, the updater returns to idle and completion
                            // is broadcast.
                            String message = respObject.getString ("message");
                            Toast.makeText (mcontext, message, Toast.LENGTH_LONG).show ();
                            UpdaterStateChangeNotifier.Instance.setState (UpdaterStateChangeNotifier.STATE_IDLE);
                            AppUtils.sendUpdateCompleteBroadcast (AppUpdater.getAppContext ());
                        }
                    }
                    else
                    {
                        LogUtils.LOGE (TAG, "error response while generation of token.");
                        errorBlock (listener, response.code (), "Error! Unknown");
                    }
                }
                catch (InvalidKeyException e)
                {
                    // Every catch in this chain reports 604 with the same text, including those
                    // for I/O and JSON errors that are not about decryption.
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (UnrecoverableEntryException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (KeyStoreException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (NoSuchAlgorithmException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (CertificateException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (JSONException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (IllegalBlockSizeException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (BadPaddingException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (NoSuchPaddingException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (IOException e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
                catch (Exception e)
                {
                    LogUtils.LOGE (TAG, "Exception in Response " + e.getMessage ());
                    errorBlock (listener, 604, "Error while decryption.");
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // The stack trace is printed rather than logged through LogUtils, and the listener
                // gets 500.
                t.printStackTrace ();
                errorBlock (listener, 500, "Error! Unknown");
            }
        });
    }

    /**
     * Asks the server which updates apply to this device. The payload carries the stored
     * validToken, which is an empty string if generateToken has never stored one.
     */
    public void checkForUpdates(final IOnCICResponseListener listener)
    {
        // Starts empty, so a thrown encryption or encoding step ends in the else branch below with
        // -1.
        String encodedParams = "";

        try
        {
            // requestForEncrypt already URL-encodes the ciphertext and getEncodedParams encodes it
            // again. For example, '+' becomes "%2B" and then "%252B".
            encodedParams = getEncodedParams (requestForEncrypt (getCICRequestParams ()));
        }
        catch (Exception e)
        {
            LogUtils.LOGE (TAG, " : RuntimeException while encrypting request : ", e);
        }
        if (StringUtils.isNotEmpty (encodedParams))
        {
            String url = ApiEndPointUtils.getCICUrl (encodedParams);
            Call<ResponseBody> call = retrofitInterface.getAppDataResponse (url);
            APIHelper.enqueueWithRetry (call, APIHelper.DEFAULT_RETRIES, new Callback<ResponseBody> ()
            {
                @Override
                public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response)
                {
                    if (response.isSuccessful ())
                    {
                        try
                        {
                            JSONObject rootObject = new JSONObject(response.body().string());
                            String data = rootObject.getString("data");
                            // The inner object is parsed here only to check its code.
                            // processCICResponse receives the same inner string and parses it
                            // again.
                            JSONObject respobject = new JSONObject(data);
                            if (respobject.getInt("code") == 200)
                            {
                                // Fails with a JSONException when the payload carries no data
                                respobject.getString("data");
                                // Exceptions escaping processCICResponse, including one thrown by
                                // the listener's onSuccess, reach the generic catch below. That
                                // adds onError(400) after the earlier callback.
                                processCICResponse(data, listener);
                            } else
                            {
                                if (listener != null)
                                {
                                    LogUtils.LOGE (TAG, ": Response is NO_RESULT or ERROR");
                                    listener.onError(-1, "Response is NO_RESULT or ERROR");
                                }
                            }
                        } catch (JSONException e){
                            // JSON, I/O and any other failure all map to 400 with the same
                            // message.
                            if (listener != null)
                            {
                                listener.onError(400,  "error while decryption.");
                            }
                        }catch (IOException e){
                            if (listener != null)
                            {
                                listener.onError(400,  "error while decryption.");
                            }
                        }catch (Exception e){
                            if (listener != null)
                            {
                                listener.onError(400,  "error while decryption.");
                            }
                        }
                    }
                    else
                    {
                        if (listener != null)
                        {
                            // The HTTP status is not passed through here, so every non-2xx reply
                            // becomes -1. Calls made without a listener get no feedback on any
                            // path of this method.
                            listener.onError(-1, "Error! Unknown");
                        }
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t)
                {
                    if (listener != null)
                    {
                        LogUtils.LOGE (TAG, "Error ! Unable to send request.");
                        // Transport failures map to 500, as in the key and token requests.
                        listener.onError(500, "Error! Unknown");
                    }
                }
            });
        } else
        {
            LogUtils.LOGD(TAG, "Error ! Unable to send request.");
            if (listener != null)
            {
                listener.onError(-1, "Error! Unknown");
            }
        }
    }

    /**
     * Serializes the update-check request. It returns null if toJSONObject throws.
     */
    private String getCICRequestParams()
    {
        CICRequest cicRequest = new CICRequest ();
        // Empty string when generateToken has never stored a token.
        cicRequest.setToken (pref.getString ("validToken", ""));
        cicRequest.setPhoneModel (AppUtils.getDeviceModel (AppUpdater.getApplication ()));

        // Builds whose product name contains VZW_XP8800 report Build.ID as the phone version, and
        // all others report Build.DISPLAY.
        if(Build.PRODUCT.contains("VZW_XP8800")) {
            cicRequest.setPhoneVersion (Build.ID);
        }else {
            cicRequest.setPhoneVersion (Build.DISPLAY);
        }
        cicRequest.setIMEI (PhoneUtils.getDeviceId ());
        if(!PhoneUtils.getMCC().equals("UNKNOWN")) {
            cicRequest.setMCC (PhoneUtils.getMCC ());
        } else{
            cicRequest.setMCC ("000");
        }
        if(!PhoneUtils.getMNC().equals("UNKNOWN")) {
            cicRequest.setMNC (PhoneUtils.getMNC ());
        } else{
            cicRequest.setMNC ("00");
        }
        cicRequest.setPackageName (AppUpdater.getAppContext ().getPackageName ());
        cicRequest.setVersionCode (AppUtils.getAppVersionCode ());
        cicRequest.setVersion (AppUtils.getAppVersionName ());
        // The same protocol ID string is also sent by getUpgradableAppParams.
        cicRequest.setProtocolId ("0.1");

        // SKU ID and product name are added only on models whose name contains XP3900 or XP5900,
        // and other models send neither.
        if (Build.MODEL.contains ("XP3900") || Build.MODEL.contains ("XP5900")) {
            cicRequest.setSkuId (AppUtils.getSkUid ());
            cicRequest.setProductName (AppUtils.getProductName ());
        }

        cicRequest.setInstalledAppList (AppUtils.getInstalledAppList ());

        String cicRequestParams = null;
        try {
            JSONObject jsonObject = cicRequest.toJSONObject();
            cicRequestParams = jsonObject.toString();
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONException creating params", e);
        }

        return cicRequestParams;
    }


    /**
     * Takes the inner envelope string from checkForUpdates, reads its "data" member as ciphertext,
     * decrypts it and reports either a CICResponse or an error. When decryption throws, onError is
     * called once in the catch and, because decryptedData stays null, again in the final branch.
     */
    private void processCICResponse(String data, IOnCICResponseListener listener)
    {
        String decryptedData=null;
        try
        {
            JSONObject jsonObject = new JSONObject(data);
            // optString returns "" for a missing member, so a reply with no ciphertext skips
            // decryption instead of throwing.
            String encryptedResponseString = jsonObject.optString("data");
            // An empty or missing encrypted field skips decryption, which leaves decryptedData null
            // so the error branch below reports it.
            if (StringUtils.isNotEmpty(encryptedResponseString))
            {
                try
                {
                    decryptedData = sonimKeyGenerator.decrypt(encryptedResponseString);
                    // A null result from decrypt makes this log line throw NullPointerException,
                    // which the outer RuntimeException catch handles.
                    LogUtils.LOGD(TAG, "AppList from server " + decryptedData.toString());
                }
                catch (UnrecoverableEntryException e) {
                    LogUtils.LOGD(TAG, "Response Decryption Exception " + e);
                    if(listener!=null){
                        listener.onError(-1,  "Error! Unknown");
                    }
                }
                catch (NoSuchAlgorithmException e) {
                    LogUtils.LOGD(TAG, "Response Decryption Exception " + e);
                    if(listener!=null){
                        listener.onError(-1,  "Error! Unknown");
                    }
                }
                catch (BadPaddingException e) {
                    LogUtils.LOGD(TAG, "Response Decryption Exception " + e);
                    if(listener!=null){
                        listener.onError(-1,  "Error! Unknown");
                    }
                }
                catch (KeyStoreException e) {
                    LogUtils.LOGD(TAG, "Response Decryption Exception " + e);
                    if(listener!=null){
                        listener.onError(-1,  "Error! Unknown");
                    }
                }
                catch (InvalidKeyException e) {
                    LogUtils.LOGD(TAG, "Response Decryption Exception " + e);
                    if(listener!=null){
                        listener.onError(-1,  "Error! Unknown");
                    }
                }
                catch (CertificateException e) {
                    LogUtils.LOGD(TAG, "Response Decryption Exception " + e);
                    if(listener!=null){
                        listener.onError(-1,  "Error! Unknown");
                    }
                }
                catch (NoSuchPaddingException e) {
                    LogUtils.LOGD(TAG, "Response Decryption Exception " + e);
                    if(listener!=null){
                        listener.onError(-1,  "Error! Unknown");
                    }
                }
                catch (IOException e) {
                    LogUtils.LOGD(TAG, "Response Decryption Exception " + e);
                    if(listener!=null){
                        listener.onError(-1,  "Error! Unknown");
                    }
                }

                catch (IllegalBlockSizeException e)
                {
                    // This exception is only logged. The listener hears about it once, from the
                    // empty-data branch at the end.
                    Log.d(TAG, "processCICResponse: IllegalBlockSizeException"+e.getMessage());
                }
            }
        }
        catch (JSONException e)
        {
            if (listener != null)
            {
                listener.onError(-1,  "Error! Unknown");
            }
            LogUtils.LOGE (TAG, "JSONException while decrypting Response : ", e);
        }
        catch (RuntimeException e)
        {
            LogUtils.LOGE (TAG, "RuntimeException while decrypting Response : ", e);
            if (listener != null)
            {
                listener.onError(-1,  "Error! Unknown");
            }
        }

        if(StringUtils.isNotEmpty (decryptedData))
        {
            try
            {
                JSONObject object = new JSONObject (decryptedData);
                // Success needs both Error and NoResult to be absent or empty. For
                // {"NoResult":"x"}, only the Error text is forwarded, so the listener gets
                // onError(-1, "").
                if (StringUtils.isEmpty (object.optString ("Error")) && StringUtils.isEmpty (object.optString ("NoResult"))) {
                    CICResponse cicResponse = CICResponse.fromJSONObject (object);
                    if (listener != null) {
                        listener.onSuccess (0, cicResponse);
                    }
                } else
                {
                    if (listener != null)
                    {
                        listener.onError(-1, object.optString("Error"));
                    }
                }
            }
            catch (JSONException e)
            {
                LogUtils.LOGE (TAG, "JSONException while parsing response : ", e);
                if (listener != null)
                {
                    listener.onError(-1,  "Error! Unknown");
                }
            }
        }else
        {
            LogUtils.LOGE (TAG, "With error response received.");
            if (listener != null)
            {
                listener.onError(-1,  "Error! Unknown");
            }
        }
    }

    /**
     * Requests update data for one package. siblingTokenList is sent as the request's token field
     * instead of the stored validToken. Only RuntimeException is caught while building the
     * parameters, which covers a null ciphertext reaching URLEncoder.encode.
     */
    public void requestUpgradableAppData(String appPkgName, String siblingTokenList, final IOnUpgradableAppResponseListener listener)
    {
        String encodedParams = null;
        try {
            encodedParams = getEncodedParams(requestForEncrypt(getUpgradableAppParams(appPkgName, siblingTokenList)));
        } catch (RuntimeException e) {
            Log.d(TAG, "requestUpgradableAppData:RuntimeException"+e.getMessage());
        }

        if (StringUtils.isNotEmpty(encodedParams)) {
            String url = ApiEndPointUtils.getUpgradableAppDataUrl(encodedParams);
            LogUtils.LOGD(TAG, "AU POC URL..." + url);
            Call<ResponseBody> call = retrofitInterface.getUpgradeAppDataResponse(url);
            APIHelper.enqueueWithRetry(call, APIHelper.DEFAULT_RETRIES, new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        try {
                            String responseData = response.body().string();
                            // The raw body string is handed over whole, and processAppDataResponse
                            // does all parsing and decryption.
                            processAppDataResponse (responseData, listener);
                        } catch (IOException e) {
                            if(listener!=null) {
                                listener.onError(-1, "Error! Unknown");
                            }
                        }
                    } else {
                        // HTTP errors, transport failures and empty parameters all report -1 with
                        // the same message.
                        if(listener!=null) {
                            listener.onError(-1, "Error! Unknown");
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    if(listener!=null) {
                        listener.onError(-1, "Error! Unknown");
                    }
                }
            });
        } else {
            if(listener!=null) {
                listener.onError(-1, "Error! Unknown");
            }
        }
    }

    /**
     * Unwraps the body as outer JSON, then its "data" string as inner JSON, then that object's
     * "data" member as ciphertext. A missing outer "data" gives "", which makes the JSONObject
     * constructor throw, so the listener gets -1.
     */
    private void processAppDataResponse(String data, IOnUpgradableAppResponseListener listener)
    {
        String decryptedData=null;
        try
        {
            JSONObject rootObject = new JSONObject(data);
            String innerData = rootObject.optString("data");
            JSONObject response = new JSONObject(innerData);
            // getString throws JSONException when the inner object has no "data", unlike the
            // optString used one level up.
            String encryptedResponseString = response.getString ("data");
            if (StringUtils.isNotEmpty(encryptedResponseString))
            {
                try
                {
                    // A decryption failure reports the exception message. decryptedData then stays
                    // null, so the error branch below reports a second onError.
                    decryptedData = sonimKeyGenerator.decrypt(encryptedResponseString);
                }
                catch (UnrecoverableEntryException e) {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
                catch (NoSuchAlgorithmException e) {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
                catch (BadPaddingException e) {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
                catch (KeyStoreException e) {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
                catch (InvalidKeyException e) {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
                catch (CertificateException e) {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
                catch (NoSuchPaddingException e) {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
                catch (IOException e) {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }

                catch (IllegalBlockSizeException e)
                {
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
                catch (Exception e)
                {
                    // The catch-all also takes runtime failures from decrypt. e.getMessage() may
                    // be null, so the listener can receive a null message.
                    if(listener!=null){
                        listener.onError(-1,  e.getMessage());
                    }
                }
            }
        }
        catch (JSONException e)
        {
            LogUtils.LOGE (TAG, "JSONException while decrypting Response : ", e);
            if (listener != null)
            {
                listener.onError(-1,  "Error! Unknown");
            }
        }
        catch (RuntimeException e)
        {
            LogUtils.LOGE (TAG, "RuntimeException while decrypting Response : ", e);
            if (listener != null)
            {
                listener.onError(-1,  "Error! Unknown");
            }
        }

        if(StringUtils.isNotEmpty (decryptedData))
        {
            try
            {
                JSONObject object = new JSONObject (decryptedData);
                if (StringUtils.isEmpty (object.optString ("Error")) && StringUtils.isEmpty (object.optString ("NoResult"))) {
                    // InstallAction is required. When it is absent, getInt throws and the listener
                    // gets onError(-1) instead of success. A value of 1 also stores the decrypted
                    // JSON through PreferenceUtils before the listener is called.
                    if (object.getInt ("InstallAction") == 1) {
                        PreferenceUtils.setAppResponse (object.toString ());
                    }
                    UpgradableAppResponse cicResponse = UpgradableAppResponse.fromJSONObject (object);
                    if (listener != null) {
                        listener.onSuccess (0, cicResponse);
                    }
                } else
                {
                    if (listener != null)
                    {
                        LogUtils.LOGE(TAG, "Response is NO_RESULT or ERROR");
                        // The toast and the error log appear only when a listener is present.
                        Toast.makeText (mcontext, mcontext.getString(R.string.response_for_no_result_or_error), Toast.LENGTH_SHORT).show ();
                        listener.onError(-1, object.optString("Error"));
                    }
                }
            }
            catch (JSONException e)
            {
                LogUtils.LOGE (TAG, "Exception while parsing response", e);
                if (listener != null)
                {
                    listener.onError(-1,  "Error! Unknown");
                }
            }
        }else
        {
            LogUtils.LOGE (TAG, "Error with response received.");
            if (listener != null)
            {
                listener.onError(-1,  "Error! Unknown");
            }
        }
    }

    /**
     * Reports the result of an app update to the server. It takes no listener, so the outcome is
     * only logged. A status of 1000 adds the new version code and name and the old version code.
     */
    public void AckAppUpdateToServer (String pkgName, String versionCode, int Status, String Version)
    {
        LogUtils.LOGD(TAG, " AckAppUpdateToServer packageName : "+pkgName+" versionCode "+versionCode+" versionName "+Version+" status "+Status);
        String encodedParams = null;
        try
        {
            // A non-numeric versionCode with status 1000 makes parseInt throw
            // NumberFormatException. That is caught below, so no acknowledgment is sent.
            encodedParams = getEncodedParams (requestForEncrypt (getAckAppParams (pkgName,
                    versionCode, Status, Version)));
        }
        catch (RuntimeException e)
        {
            LogUtils.LOGE (TAG, "RuntimeException while encrypting request : ", e);
        }
        if (StringUtils.isNotEmpty(encodedParams))
        {
            String url = ApiEndPointUtils.getAckToServerUrl (encodedParams);
            Call<ResponseBody> call = retrofitInterface.getAcknowledgeResponse(url);
            APIHelper.enqueueWithRetry(call, APIHelper.DEFAULT_RETRIES, new Callback<ResponseBody>()
            {
                @Override
              public void onResponse(retrofit2.Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                    // Callers are not told whether the server accepted the acknowledgment.
                    if(response.isSuccessful()){
                        LogUtils.LOGD(TAG, "ACK Sent to server Successfully");
                    }else{
                        LogUtils.LOGD(TAG, "ACK failure to server: ");
                    }
                }
                @Override
                public void onFailure(retrofit2.Call<ResponseBody> call, Throwable t) {
                    t.printStackTrace();
                }
            });
        }
        else
        {
            LogUtils.LOGD(TAG, "Error ! Unable to send request.");

        }
    }

    /**
     * Encrypts requestData with the stored server public key, trims the result and URL-encodes it
     * as UTF-8. A failure inside encrypt is logged and yields null, which callers turn into an
     * error or a skipped request.
     */
    public String requestForEncrypt(String requestData)
    {
        String encodedData = null;
        try {
            encodedData = sonimKeyGenerator.encrypt(requestData, mServerPublicKey);
            if(encodedData != null)
            {
                // Trimming drops surrounding whitespace that URLEncoder would otherwise encode,
                // such as a newline as %0A.
                encodedData = encodedData.trim();
                // '+', '/' and '=' in the ciphertext become %2B, %2F and %3D.
                encodedData = URLEncoder.encode(encodedData, "UTF-8");
            }
            Base64.decode(URLDecoder.decode(encodedData, "UTF-8"), Base64.DEFAULT);
        } catch (NoSuchPaddingException e) {
            Log.d(TAG, ": requestForEncrypt Error at the encryption : "+e);
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, ": requestForEncrypt Error at the encryption : "+e);
        } catch (InvalidKeyException e) {
            Log.d(TAG, ": requestForEncrypt Error at the encryption : "+e);
        } catch (IllegalBlockSizeException e) {
            Log.d(TAG, ": requestForEncrypt Error at the encryption : "+e);
        } catch (BadPaddingException e) {
            Log.d(TAG, ": requestForEncrypt Error at the encryption : "+e);
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, ": requestForEncrypt Error at the encryption : "+e);
        }catch (Exception e) {
            Log.d(TAG, ": requestForEncrypt Error at the encryption : " + e);
        }
        return encodedData;
    }

    /**
     * Returns the HMAC-SHA256 of message under key as Base64 text, or "" on any exception. Both
     * strings are turned into bytes with the platform default charset.
     */
    public String HMAC_SHA256(String key, String message){
        String hash ="";
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(key.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            // A 32-byte digest gives 44 Base64 characters. Base64.DEFAULT appends a newline, which
            // the trim on return removes.
            hash = Base64.encodeToString(sha256_HMAC.doFinal(message.getBytes()), Base64.DEFAULT);
        }catch (NoSuchAlgorithmException e){
            Log.d(TAG, "HMAC_SHA256: NoSuchAlgorithmException"+e.getMessage());
        }catch (InvalidKeyException e){
            Log.d(TAG, "HMAC_SHA256: InvalidKeyException"+e.getMessage());
        }catch (Exception e){
            Log.d(TAG, "HMAC_SHA256: Exception"+e.getMessage());
        }
        return hash.trim();
    }

    //Acknowledgment Param
    private String getAckAppParams(String packageName, String versionCode, int status, String version)
    {
        // Builds the acknowledgment JSON. It returns null if toJSONObject throws.
        AppUpdateAckToServer appUpdateAckToServer = new AppUpdateAckToServer();
        appUpdateAckToServer.setImei (PhoneUtils.getDeviceId ());
        appUpdateAckToServer.setmStatus(status);
        appUpdateAckToServer.setmPkgName (packageName);
        // Carries the stored validToken, or "" if none has been stored.
        appUpdateAckToServer.setToken(pref.getString("validToken", ""));
        // Only status 1000 sets version details. For other statuses the version setters are not
        // called.
        if (status == 1000)
        {
            appUpdateAckToServer.setmNewVersionCode(Integer.parseInt(versionCode));
            // The old version code comes from PreferenceUtils, not from the caller.
            appUpdateAckToServer.setmOldVersionCode(PreferenceUtils.getOldVersionCode());
            appUpdateAckToServer.setmNewVersion(version);
        }
        String appUpdateAckParams = null;
        try
        {
            JSONObject jsonObject=  appUpdateAckToServer.toJSONObject ();
            appUpdateAckParams = jsonObject.toString();
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONException creating params", e);
        }
        return appUpdateAckParams;

    }

    /**
     * With a listener, the code and message are forwarded unchanged. Without one, a toast is shown
     * and the updater state is set to idle. The toast uses mcontext, so initialize must have run
     * first.
     */
    public void errorBlock(IOnCICResponseListener listener, int errorCode, String error)
    {
        if (listener != null)
        {
            LogUtils.LOGD(TAG, "error code "+ errorCode);
            listener.onError(errorCode, error);
        }
        else
        {
            LogUtils.LOGE(TAG, " Listener cannot be null something went wrong.");
            Toast.makeText(mcontext,"Error! Unknown",Toast.LENGTH_SHORT).show();
            // This path sends no update-complete broadcast, unlike the non-200 replies in the key
            // and token handlers.
            UpdaterStateChangeNotifier.Instance.setState(UpdaterStateChangeNotifier.STATE_IDLE);
        }
    }

    /*For Upgrade APP*/
    //Parameters for the upgradable app data request
    private String getUpgradableAppParams(String packageName, String siblingTokenList)
    {
        UpgradableAppRequest upgradableAppRequest = new UpgradableAppRequest();
        upgradableAppRequest.setPackageName(packageName);
        // The caller's sibling token list takes the token field here, so the stored validToken is
        // not sent with this request.
        upgradableAppRequest.setToken(siblingTokenList);
        upgradableAppRequest.setImei (PhoneUtils.getDeviceId ());
        // Locale.toString form, for example "en_US".
        upgradableAppRequest.setLocale (Locale.getDefault ().toString ());
        upgradableAppRequest.setProtocolId("0.1");

        String appListString = null;
        try
        {
            JSONObject jsonObject=  upgradableAppRequest.toJSONObject ();
            appListString = jsonObject.toString();
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "JSONException creating params", e);
        }
        return appListString;
    }

    //Encoded Param for Api call
    private String getEncodedParams(String encryptString){
        // Adds a second URL encoding to an already encoded ciphertext. A null input makes
        // URLEncoder.encode throw NullPointerException, which propagates to the caller's catch. An
        // UnsupportedEncodingException leaves the builder empty, so "" is returned and the caller
        // treats the request as unsendable.
        StringBuilder sb = new StringBuilder();
        try {
            sb.append (URLEncoder.encode(encryptString, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtils.LOGE(TAG, "UnsupportedEncodingException while encoding params", e);
        }
        return sb.toString();
    }

 }
