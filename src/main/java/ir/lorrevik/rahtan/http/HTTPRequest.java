/*
 * Runs one call to the app's server in the background and hands the parsed JSON to the UI thread
 * through overridable onSuccess and onFailure hooks. onPreExecute shows a refresh spinner or a
 * modal animated dialog. doInBackground picks a URL and HTTP verb from the RequestType and stores
 * the raw body in content, and onPostExecute parses that body into jsonObject or jsonArray. Most
 * calls are multipart POSTs that can carry the static shared cookie jar, and a response with
 * Set-Cookie can replace that jar and persist it to shared preferences. When the server reports an
 * unauthorized error, the stored credentials are used to log in again, the original call is
 * replayed, and its results are copied back to the first instance.
 */
package ir.lorrevik.rahtan.http;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import ir.lorrevik.rahtan.HesanApplication;
import ir.lorrevik.rahtan.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HTTPRequest extends AsyncTask<String, Void, String> {
    /**
     * Credentials kept in memory for the automatic relogin in onPostExecute. When either one is
     * null, the relogin is skipped and the unauthorized error is shown as a toast instead.
     */
    public static String userName;
    public static String userPass;
    /**
     * Cookie jar shared by every request. postUrlContent reads it when sendCookie is set and
     * replaces it when a Set-Cookie response arrives under saveCookie. It stays null until
     * resetValues runs or such a response arrives, and a null jar sends no Cookie header.
     */
    public static CookieManager cookieManager;

    /**
     * Separator for extra query arguments. Every base URL already holds a '?', so arguments join
     * with '&'. For example, forgotPassUrl plus "&phone=555" ends in
     * "...&IsMobile=true&phone=555". Values are appended as given, without URL encoding, except
     * the rating description.
     */
    static String argStartStr = "&";

    ////////////////////////URLs////////////////////////
    public static String serverUrl = System.getProperty("rahtan.server", "http://fitness-server.example");

    /**
     * Login posts the constructor params as form fields to this URL. doInBackground forces
     * saveCookie for it, so the session cookie from the reply becomes the shared jar.
     */
    static String loginUrl = serverUrl + "/Default/FitnessLogin/Account?plugin=Fitness" + "&IsMobile=true";
    static String logoutUrl = serverUrl + "/Default/LogOff/Account" + "?IsMobile=true";
    static String getChatListUrl = serverUrl + "/Default/GetChatsList/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String getChatMessagesUrl = serverUrl + "/User/GetNewMessages/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String sendChatMessageUrl = serverUrl + "/User/FitnessSendMessage/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String updateUserInfoUrl = serverUrl + "/CoachManage/EditFitnessUser/Account" + "?plugin=Fitness" + "&IsMobile=true";
    static String getCoachesUrl = serverUrl + "/User/GetCoaches/Home" + "?Plugin=Fitness" + "&IsMobile=true";
    static String getCoachByIdUrl = serverUrl + "/CoachManage/GetCoach/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String forgotPassUrl = serverUrl + "/Default/RememberPassword/Account" + "?plugin=Fitness" + "&IsMobile=true";
    static String uploadAvatarUrl = serverUrl + "/Account/UploadAvatar/Account" + "?IsMobile=true";
    static String getProductUrl = serverUrl + "/User/GetProduct/Account" + "?plugin=Fitness" + "&IsMobile=true";
    static String registerUrl = serverUrl + "/Default/RegisterFitness/Account" + "?plugin=Fitness" + "&IsMobile=true";

    /**
     * Set in doInBackground to the final URL, with any appended arguments, and logged in
     * onPostExecute.
     */
    public String url = "";
    /**
     * Raw response body written by doInBackground and parsed by onPostExecute. It stays empty when
     * there is no network, when the switch throws or when the request fails, because
     * doInBackground's own return value is always empty.
     */
    public String content = "";

    /**
     * Used for the connectivity check, shared preferences, toasts and dialogs. Progress UI is only
     * created when it is an Activity.
     */
    public Context mContext;
    /**
     * Selects the branch in doInBackground. The relogin chain in onPostExecute reads it to rebuild
     * the original call.
     */
    private RequestType requestType;

    ////////////////////////url parameters////////////////////////
    public ArrayList<HttpParam> params;
    /**
     * onPostExecute sets jsonObject when the body parses as an object, and otherwise jsonArray
     * when it parses as an array. Callers read them in their hooks. After a relogin, the replayed
     * request's values are copied into them.
     */
    public JSONArray jsonArray;
    public JSONObject jsonObject;

    /**
     * Optional pull-to-refresh view used as the busy indicator in place of the dialog.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Enabled state of refreshLayout captured in onPreExecute, so that onPostExecute can disable
     * the layout again if the request had to force it on.
     */
    private boolean refreshLayoutEnabled;

    /**
     * Set when the body is empty or unparseable, when the server answers Error true, or when a
     * relogin or replay fails. The relogin chain reads it on the inner requests to choose which
     * hook to call on the original.
     */
    public boolean error = false;
    /**
     * Set only on the original request when an automatic relogin fails. Its value is copied from
     * the Error field of the login response.
     */
    public boolean errorFalsePass = false;
    /**
     * When true, a response carrying Set-Cookie replaces the shared cookie jar, and the jar is
     * written to shared preferences. The Login case forces it on.
     */
    public boolean saveCookie = false;
    /**
     * Set by addLoginParams. postUrlContent attaches the Cookie header only when this is true.
     */
    public boolean sendCookie = false;
    /**
     * Has two roles: it allows one automatic relogin on an unauthorized error, and it gates the
     * final onSuccess/onFailure call in onPostExecute. The requests built by the relogin chain
     * pass false, so they neither recurse nor call their own hooks; their onPostExecute overrides
     * report to the original request instead.
     */
    public boolean tryLogin = true;
    /**
     * Suppresses the progress UI and the generic server_error toast. The toast that shows the
     * server's Message text is still displayed.
     */
    public boolean silent = false;
    ////////////////////////////////////////////////

    public static void resetValues() {
        // Clearing the credentials turns off the automatic relogin. The fresh empty jar means
        // later requests carry no session cookie until a login saves a new one.
        userName = null;
        userPass = null;
        cookieManager = new CookieManager();
    }

    /**
     * Created lazily in onPreExecute when no refreshLayout was given, and dismissed in
     * onPostExecute.
     */
    private AlertDialog progressDialog;

    /**
     * The shorter constructors delegate to the full one with these defaults unless a value is
     * given: no params, saveCookie false, tryLogin true, no refreshLayout and silent false.
     */
    public HTTPRequest(Context context, RequestType requestType) {
        this(context, requestType, null, false, true, null, false);
    }

    public HTTPRequest(Context context, RequestType requestType, boolean silent) {
        this(context, requestType, null, false, true, null, silent);
    }

    public HTTPRequest(Context context, RequestType requestType, SwipeRefreshLayout refreshLayout) {
        this(context, requestType, null, false, true, refreshLayout, false);
    }

    public HTTPRequest(Context context, RequestType requestType, ArrayList<HttpParam> params) {
        this(context, requestType, params, false, true, null, false);
    }

    public HTTPRequest(Context context, RequestType requestType, ArrayList<HttpParam> params, boolean saveCookie) {
        this(context, requestType, params, saveCookie, true, null, false);
    }

    public HTTPRequest(Context context, RequestType requestType, ArrayList<HttpParam> params, boolean saveCookie, boolean tryLogin) {
        this(context, requestType, params, saveCookie, tryLogin, null, false);
    }

    public HTTPRequest(Context context, RequestType requestType, ArrayList<HttpParam> params, boolean saveCookie, boolean tryLogin, SwipeRefreshLayout refreshLayout) {
        this(context, requestType, params, saveCookie, tryLogin, refreshLayout, false);
    }

    /**
     * Only stores the settings. Nothing is sent until execute runs the AsyncTask stages.
     */
    public HTTPRequest(Context context, RequestType requestType, ArrayList<HttpParam> params, boolean saveCookie, boolean tryLogin, SwipeRefreshLayout refreshLayout, boolean silent) {
        this.mContext = context;
        this.requestType = requestType;
        this.params = params;
        this.saveCookie = saveCookie;
        this.tryLogin = tryLogin;
        this.refreshLayout = refreshLayout;
        this.silent = silent;
    }

    /**
     * Returns false when getActiveNetworkInfo returns null or the active network is not connected.
     * In that case doInBackground skips the request, and onPostExecute reports the empty body.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Names each server call. doInBackground switches on it to pick the URL and the verb: GET for
     * the phone registration step, coach specialties and the forgotten password, POST elsewhere.
     * It also decides how the varargs become query arguments or form fields.
     */
    public enum RequestType {
        RegisterPhone,
        RegisterCoachPhone,
        CheckCode,
        CheckCoachCode,

        GetCoachSpecialties,
        Register,
        RegisterCoach,
        GetCoaches,
        GetCoachById,
        ForgotPass,
        UploadAvatar,
        GetProduct,
        GetCoachProduct,
        UpgradeCoach,
        UpgradeUser,
        UpgradeUserExistingCoach,
        UpgradeUserCoach,

        CustomUrlWithLogin,
        Login,
        Logout,
        GetChatsList,
        GetChatMessages,
        SendChatMessage,
        UpdateUserInfo,
        UpdateRegistrationID,
        GetUserInfo,
        GetUserCoachInfo,
        GetUserProgramsAndInfo,
        GetExerciseProgram,
        GetFoodProgram,
        GetFood,
        GetProgress,
        SetProgress,
        EditUser,
        UserUpdateProgram,
        UpdateProgramExcercise,
        UpdateFoodProgram,
        ChangePass,
        ChangeEmail,
        ChangeAddress,
        GetCoachInfo,
        GetExerciseTypes,
        GetFoodTypes,
        UpdateProgram,
        UpdateProgramSingleValue,
        RateCoach,
        GetComments,
        AddComment,

        GetExerciseCats,
        GetOneDayProgramTemplates,
        EditCoach,
        GetExProperties,
        GetMeals,
        AcceptStudent,
        LockCoach,
        UnlockCoach,
        GetLoggedInCoachStudents,

    }

    /**
     * Copy of the varargs given to execute, kept so that the relogin chain in onPostExecute can
     * replay the call with the same arguments.
     */
    private String[] paramsGet;

    /**
     * Runs on the worker thread. It builds the URL for the request type, appends arguments from
     * the varargs, fetches with getUrlContent or postUrlContent, and stores the body in content.
     * Any exception, including a missing vararg index or a bad number, is printed and leaves
     * content empty, which onPostExecute treats as a server error.
     */
    @Override
    protected String doInBackground(String... params) {
        // Without a connection no field changes, so content keeps its empty initial value.
        if (isNetworkAvailable()) {//connected
            paramsGet = params;
            try {
                switch (requestType) {
                    case RegisterPhone:
                    case RegisterCoachPhone:
                        url = registerUrl;
                        // The coach variants share this flow and only swap the base URL.
                        if (requestType == RequestType.RegisterCoachPhone)
                            url = registerCoachUrl;

                        String phone = params[0];
                        // Example: phone "555" produces registerUrl +
                        // "&PageName=FirstPage&Phone=555", sent as a GET without a cookie.
                        url += argStartStr + "PageName=FirstPage" + "&Phone=" + phone;
                        URL urlObj = new URL(url);
                        this.content = getUrlContent(urlObj);
                        break;
                    case CheckCode:
                    case CheckCoachCode:
                        url = registerUrl;
                        if (requestType == RequestType.CheckCoachCode)
                            url = registerCoachUrl;

                        phone = params[0];
                        String serverCode = params[1];

                        // Replaces any constructor params, so this step always posts exactly these
                        // three form fields.
                        this.params = new ArrayList<HttpParam>();
                        this.params.add(new HttpParam("PageName", "CheckServerCode"));
                        this.params.add(new HttpParam("Phone", phone));
                        this.params.add(new HttpParam("ServerCode", serverCode));

                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;

                    case GetCoachSpecialties:
                        url = getCoachSpecialtiesUrl;
                        urlObj = new URL(url);
                        this.content = getUrlContent(urlObj);
                        break;
                    case Register:
                    case RegisterCoach:
                        // Register posts the constructor params unchanged to registerUrl, and
                        // RegisterCoach posts them to registerCoachUrl. Neither sends the cookie,
                        // and postUrlContent gives both of them longer timeouts.
                        url = registerCoachUrl;
                        if (requestType == RequestType.Register)
                            url = registerUrl;

                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetCoaches:
                        // addLoginParams only marks the request to send the session cookie. It
                        // must run before postUrlContent, but its position relative to the URL
                        // lines does not matter.
                        addLoginParams();
                        url = getCoachesUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case ForgotPass:
                        url = forgotPassUrl;
                        phone = params[0];
                        url += argStartStr + "phone=" + phone;
                        urlObj = new URL(url);
                        this.content = getUrlContent(urlObj);
                        break;
                    case UploadAvatar:
                        addLoginParams();
                        url = uploadAvatarUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetProduct:
                    case GetCoachProduct:
                        addLoginParams();
                        url = getProductUrl;
                        // Both values are required at indexes 0 and 1. A shorter varargs array
                        // throws and leaves content empty.
                        String id = params[0];
                        String off = params[1];

                        // Example: GetCoachProduct with ("7", "A") appends
                        // "&CoachId=7&OffCode=A&ProductId=25020". GetProduct with the same values
                        // appends "&ProductId=7&OffCode=A".
                        url += argStartStr + (requestType == RequestType.GetCoachProduct ? "CoachId" : "ProductId") + "=" + id +
                                "&OffCode=" + off;

                        if (requestType == RequestType.GetCoachProduct)
                            url += ("&" + "ProductId=25020");


                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case UpgradeUser:
                    case UpgradeCoach:
                    case UpgradeUserCoach:
                    case UpgradeUserExistingCoach:
                        addLoginParams();
                        // Starts from upgradeUserUrl. UpgradeCoach and UpgradeUserExistingCoach
                        // then swap in their own URLs.
                        url = upgradeUserUrl;
                        if (requestType == RequestType.UpgradeCoach)
                            url = upgradeCoachUrl;

                        // UpgradeUserExistingCoach reads no varargs. Its URL already carries
                        // ExtendUser=true, and the id arguments are skipped.
                        if (requestType == RequestType.UpgradeUserExistingCoach)
                            url = upgradeUserExistingCoachUrl;
                        else {
                            id = params[0];
                            off = params[1];
                            // The argument name depends on the type: UpgradeCoach uses
                            // ProductArticleId, UpgradeUserCoach uses CoachId and UpgradeUser uses
                            // ProductId. For example, UpgradeUserCoach with ("7", "A") posts to
                            // upgradeUserUrl + "&CoachId=7&OffCode=A&ProductId=25020".
                            String arg = (requestType == RequestType.UpgradeCoach ? "ProductArticleId" : (requestType == RequestType.UpgradeUserCoach ? "CoachId" : "ProductId"));

                            url += argStartStr + arg + "=" + id +
                                    "&OffCode=" + off;

                            if (requestType == RequestType.UpgradeUserCoach)
                                url += ("&" + "ProductId=25020");
                        }

                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;

                    case CustomUrlWithLogin:
                        addLoginParams();
                        // The whole URL comes from the caller as the first vararg. It is posted
                        // with the cookie and the constructor params.
                        url = params[0];
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case Login:
                        url = loginUrl;
                        urlObj = new URL(url);
                        // Forcing saveCookie here means the login response's cookie replaces the
                        // shared jar and is persisted, regardless of the constructor argument.
                        this.saveCookie = true;
                        this.content = postUrlContent(urlObj);
                        break;
                    case Logout:
                        addLoginParams();
                        url = logoutUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetLoggedInCoachStudents:
                        url = getLoggedInCoachStudentsUrl;
                        urlObj = new URL(url);
                        addLoginParams();
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetChatsList:
                        url = getChatListUrl;
                        urlObj = new URL(url);
                        addLoginParams();
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetChatMessages:
                        url = getChatMessagesUrl;
                        // This local variable shadows the static userName credential, so the
                        // stored credential is not changed.
                        String userName = params[0];
                        addLoginParams();
                        url += argStartStr + "FromUserName=" + userName;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case SendChatMessage:
                        addLoginParams();
                        url = sendChatMessageUrl;
                        userName = params[0];
                        url += argStartStr + "ToUserName=" + userName;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case UpdateRegistrationID:
                        addLoginParams();
                        url = updateUserInfoUrl;

                        String RegID = params[0];
                        // Example: a registration id "abc" posts to updateUserInfoUrl +
                        // "&RegistrationId=abc", with the cookie.
                        url += argStartStr + "RegistrationId=" + RegID;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetUserInfo:
                        addLoginParams();
                        url = getUserInfoUrl;

                        // UserId is optional. With no varargs, or with an empty string, the
                        // request is sent without it.
                        if (params.length > 0) {
                            id = params[0];
                            if (!"".equals(id))
                                url += argStartStr + "UserId=" + id;
                        }
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;

                    case GetUserCoachInfo:
                        addLoginParams();
                        url = getUserCoachInfoUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetUserProgramsAndInfo:
                        addLoginParams();
                        url = getUserProgramsAndInfoUrl;

                        // Here a supplied id is appended even when it is empty.
                        if (params.length > 0) {
                            id = params[0];
                            url += argStartStr + "UserId=" + id;
                        }
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetExerciseProgram:
                        addLoginParams();
                        url = getExerciseProgramUrl;
                        id = params[0];
                        url += argStartStr + "ProgramId=" + id;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetFoodProgram:
                        addLoginParams();
                        url = getFoodProgramUrl;
                        id = params[0];
                        url += argStartStr + "ProgramId=" + id;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetFood:
                        addLoginParams();
                        url = getFoodUrl;
                        id = params[0];
                        url += argStartStr + "FoodId=" + id;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetProgress:
                        addLoginParams();
                        url = getProgressUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case SetProgress:
                        addLoginParams();
                        url = setProgressUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case EditUser:
                        addLoginParams();
                        url = editUserUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case UserUpdateProgram:
                        addLoginParams();
                        url = userUpdateProgramUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case UpdateProgramExcercise:
                        addLoginParams();
                        url = updateProgramExcerciseUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case UpdateFoodProgram:
                        addLoginParams();
                        url = updateProgramFoodUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case ChangePass:
                        addLoginParams();
                        url = changePassUrl;
                        // Requires three varargs. As in CheckCode, the form fields built here
                        // replace any constructor params.
                        String curPass = params[0];
                        String newPass = params[1];
                        String newPass2 = params[2];
                        this.params = new ArrayList<HttpParam>();
                        this.params.add(new HttpParam("CurrentPass", curPass));
                        this.params.add(new HttpParam("NewPass", newPass));
                        this.params.add(new HttpParam("NewPassConfirm", newPass2));
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetCoachById:
                        addLoginParams();
                        url = getCoachByIdUrl;

                        if (params.length > 0) {
                            id = params[0];
                            url += argStartStr + "UserId=" + id;
                        }
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetCoachInfo:
                        addLoginParams();
                        url = getCoachInfoUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetExerciseTypes:
                        addLoginParams();
                        url = getExerciseTypesUrl;

                        if (params.length > 0) {
                            String relatedTo = params[0];
                            // Non-numeric input throws NumberFormatException and aborts the
                            // request. A negative number such as "-1" omits the filter, while "3"
                            // appends "&RelatedTo=3".
                            if (Integer.parseInt(relatedTo) >= 0)
                                url += argStartStr + "RelatedTo=" + relatedTo;
                        }
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetFoodTypes:
                        addLoginParams();
                        url = getFoodTypesUrl;

                        if (params.length > 0) {
                            String relatedTo = params[0];
                            // Follows the same RelatedTo rule as GetExerciseTypes.
                            if (Integer.parseInt(relatedTo) >= 0)
                                url += argStartStr + "RelatedTo=" + relatedTo;
                        }
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case UpdateProgram:
                        addLoginParams();
                        url = updateProgramUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case UpdateProgramSingleValue:
                        addLoginParams();
                        url = updateProgramSingleValueUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case RateCoach:
                        addLoginParams();
                        url = rateCoachUrl;

                        // If any vararg is given, all three are required. Only the description is
                        // URL-encoded as UTF-8, so spaces in it become '+'. CoachId and Score are
                        // inserted as given.
                        if (params.length > 0) {
                            String cid = params[0];
                            String score = params[1];
                            String desc = URLEncoder.encode(params[2], "utf-8");
                            url += argStartStr + "CoachId=" + cid
                                    + "&Score=" + score
                                    + "&Description=" + desc;
                        }
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;

                    case GetComments:
                        addLoginParams();
                        url = getCommentsUrl;

                        if (params.length > 0) {
                            id = params[0];
                            url += argStartStr + "Id=" + id;
                        }
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;

                    case AddComment:
                        addLoginParams();
                        url = addCommentUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetExerciseCats:
                        addLoginParams();
                        url = getExerciseCatsUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetOneDayProgramTemplates:
                        addLoginParams();
                        url = getOneDayProgramTemplatesUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case EditCoach:
                        addLoginParams();
                        url = editCoachUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetExProperties:
                        addLoginParams();
                        url = getExPropertiesUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case GetMeals:
                        addLoginParams();
                        url = getMealsUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case AcceptStudent:
                        addLoginParams();
                        url = acceptStudentUrl;
                        // StudentId is appended only when a vararg is supplied.
                        if (params.length > 0) {
                            String sid = params[0];
                            url += argStartStr + "StudentId=" + sid;
                        }
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case LockCoach:
                        addLoginParams();
                        url = lockCoachUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                    case UnlockCoach:
                        addLoginParams();
                        url = unlockCoachUrl;
                        urlObj = new URL(url);
                        this.content = postUrlContent(urlObj);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The result travels in the content field, so onPostExecute does not use this return
        // value.
        return "";
    }

    // Authentication is carried by the session cookie
    private void addLoginParams() {
        // postUrlContent reads this flag when it builds headers. getUrlContent never sends
        // cookies.
        sendCookie = true;
    }


    /**
     * Built at class initialization from serverUrl, like the constants above. The switch in
     * doInBackground chooses among them.
     */
    static String getUserInfoUrl = serverUrl + "/User/GetStudent/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String getUserCoachInfoUrl = serverUrl + "/User/GetStudentCoach/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String getUserProgramsAndInfoUrl = serverUrl + "/User/GetExFoodPrograms/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String getExerciseProgramUrl = serverUrl + "/User/GetExerciseProgram/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String getFoodProgramUrl = serverUrl + "/User/GetFoodProgram/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String getFoodUrl = serverUrl + "/User/GetFood/Home" + "?plugin=Fitness" + "&IsMobile=true";

    static String getProgressUrl = serverUrl + "/Default/GetProgress/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String setProgressUrl = serverUrl + "/User/SetProgress/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String editUserUrl = serverUrl + "/User/EditFitnessUser/Account" + "?plugin=Fitness" + "&IsMobile=true";
    static String changePassUrl = serverUrl + "/User/ChangePassword/Account" + "?plugin=Fitness" + "&IsMobile=true";

    static String userUpdateProgramUrl = serverUrl + "/User/UpdateProgram/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String updateProgramExcerciseUrl = serverUrl + "/User/UpdateProgramExcercise/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String updateProgramFoodUrl = serverUrl + "/User/UpdateFoodProgram/Home" + "?plugin=Fitness" + "&IsMobile=true";

    static String rateCoachUrl = serverUrl + "/User/RateCoach/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String getCommentsUrl = serverUrl + "/User/GetComments/Home" + "?plugin=ArticleManager" + "&IsMobile=true";
    static String addCommentUrl = serverUrl + "/User/AddComment/Home" + "?plugin=ArticleManager" + "&IsMobile=true";

    static String upgradeUserUrl = serverUrl + "/User/SelectCoach/Home" + "?plugin=Fitness" + "&IsMobile=true";
    /**
     * UpgradeUserExistingCoach uses this URL unchanged. Its query already includes
     * ExtendUser=true, so no id arguments are added.
     */
    static String upgradeUserExistingCoachUrl = serverUrl + "/CoachManage/UpgradeUser/Account" + "?plugin=Fitness" + "&IsMobile=true&ExtendUser=true";

    static String registerCoachUrl = serverUrl + "/Default/RegisterCoach/Account" + "?plugin=Fitness" + "&IsMobile=true";


    /////////////////////COACH URLs/////////////////////
    static String getCoachSpecialtiesUrl = serverUrl + "/Default/GetCoachFields/Home" + "?Plugin=Fitness" + "&IsMobile=true";

    static String getLoggedInCoachStudentsUrl = serverUrl + "/CoachManage/GetLoggedInCoachStudents/Home" + "?plugin=Fitness" + "&IsMobile=true";
    static String getCoachInfoUrl = serverUrl + "/CoachManage/GetCoach/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String getExerciseTypesUrl = serverUrl + "/CoachManage/GetExerciseTypes/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String getFoodTypesUrl = serverUrl + "/CoachManage/GetFoods/Home" + "?plugin=Fitness" + "&IsMobile=true";

    static String updateProgramUrl = serverUrl + "/CoachManage/UpdateProgram/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String getExerciseCatsUrl = serverUrl + "/CoachManage/GetExerciseCats/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String updateProgramSingleValueUrl = serverUrl + "/CoachManage/UpdateProgramSingleValue/Coach" + "?plugin=Fitness" + "&IsMobile=true";

    static String getOneDayProgramTemplatesUrl = serverUrl + "/CoachManage/GetOneDayProgramTemplates/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String editCoachUrl = serverUrl + "/CoachManage/EditFitnessUser/Account" + "?plugin=Fitness" + "&IsMobile=true";
    static String getExPropertiesUrl = serverUrl + "/CoachManage/GetExProperties/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String getMealsUrl = serverUrl + "/CoachManage/GetMeals/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String acceptStudentUrl = serverUrl + "/CoachManage/AcceptStudent/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String lockCoachUrl = serverUrl + "/CoachManage/LockCoach/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String unlockCoachUrl = serverUrl + "/CoachManage/UnLockCoach/Coach" + "?plugin=Fitness" + "&IsMobile=true";
    static String upgradeCoachUrl = serverUrl + "/CoachManage/UpgradeUser/Account" + "?plugin=Fitness" + "&IsMobile=true";
    ////////////////////////////////////////////////////////

    private String postUrlContent(URL obj) {
        // Sends a multipart/form-data POST with one part per HttpParam: images as JPEG file parts
        // and all other values as text parts, followed by the closing boundary. A non-200 status
        // throws, and any exception yields an empty result. On success the body comes back with
        // its line breaks removed. Under saveCookie, Set-Cookie headers replace the shared jar,
        // which is then saved to shared preferences.
        String res = "";
        try {
            String twoHyphens = "--";
            // The boundary is five asterisks, the current time in milliseconds, then five more
            // asterisks. Each part opens with "--" plus the boundary, and the body ends with "--",
            // the boundary and "--".
            String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
            String lineEnd = "\r\n";

            HttpURLConnection conn = (HttpURLConnection) obj.openConnection();

            // Registration posts get 50 s to read and 60 s to connect. Every other POST gets 30 s
            // and 40 s.
            if (this.requestType == RequestType.Register || this.requestType == RequestType.RegisterCoach) {
                conn.setReadTimeout(50000);
                conn.setConnectTimeout(60000);
            } else {
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(40000);
            }
            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            conn.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=" + boundary);

            // The Cookie header goes only on requests marked by addLoginParams, and only when the
            // jar holds at least one cookie. Each cookie is written in its HttpCookie string form.
            if (sendCookie && cookieManager != null && cookieManager.getCookieStore().getCookies().size() > 0) {
                // While joining the Cookies, use ',' or ';' as needed. Most of the servers are using ';'
                conn.setRequestProperty("Cookie",
                        TextUtils.join(";", cookieManager.getCookieStore().getCookies()));
            }

            // getOutputStream connects the request, so every setRequestProperty call has to come
            // before this line.
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());
            if (this.params != null) {
                // Counts only image parts, so their file names stay distinct. For example, two
                // Bitmap params named photo become photo-0.jpg and photo-1.jpg.
                int i = 0;
                for (HttpParam param : this.params) {
                    String k = param.getName();
                    Object v = param.getValue();
                    try {
                        // Only parameter names are logged here. The values never reach the log.
                        Log.i("HttpParam", k);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (v instanceof Bitmap) {
                        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + k +
                                "\"; filename=\"" + k + "-" + (i++) + ".jpg\"" + lineEnd);
                        outputStream.writeBytes("Content-Type: image/jpeg" + lineEnd);
                        outputStream.writeBytes("Content-Transfer-Encoding: binary" + lineEnd);
                        outputStream.writeBytes(lineEnd);

                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        Bitmap bitmap = (Bitmap) v;
                        // Each Bitmap is re-encoded as JPEG at quality 75 into memory before it is
                        // written, whatever its source format.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);
                        byte[] data = bos.toByteArray();

                        // write the image bytes
                        outputStream.write(data);
                        outputStream.writeBytes(lineEnd);
                    } else {
                        // Non-image values are sent in their string form, so a null value becomes
                        // the text "null".
                        String value = v + "";
                        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
                        outputStream.writeBytes("Content-Disposition: form-data; name=\"" + k + "\"" + lineEnd);
                        outputStream.writeBytes(lineEnd);

                        // DataOutputStream.writeBytes keeps only the low byte of each char. Text
                        // beyond Latin-1 therefore arrives intact only when the param was built
                        // with the UTF-8 flag, which writes the encoded bytes instead.
                        if (param.is_utf8()) {
                            byte[] buff = value.getBytes("UTF-8");
                            outputStream.write(buff, 0, buff.length);
                        } else {
                            outputStream.writeBytes(value);
                        }
                        outputStream.writeBytes(lineEnd);
                    }
                }
            }

            // Responses from the server (code and message)
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            // Reading the status completes the upload and waits for the server's reply.
            int serverResponseCode = conn.getResponseCode();
            String serverResponseMessage = conn.getResponseMessage();

            // Any status other than 200 is thrown to the outer catch, so the caller receives an
            // empty body.
            if (HttpURLConnection.HTTP_OK != serverResponseCode) {
                throw new Exception("Failed to upload code:" + serverResponseCode + " " + serverResponseMessage);
            }

            InputStream responseStream = conn.getInputStream();
            BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // Lines are appended without separators. A JSON body parses the same either way.
                while ((line = responseStreamReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    responseStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            res = stringBuilder.toString();
            //Headers
            Map<String, List<String>> headers = conn.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                String val = "";
                String key = entry.getKey();
                // HttpURLConnection groups repeated headers under one key, so the jar is replaced
                // once per response and then receives every Set-Cookie value. The key comparison
                // is an exact, case-sensitive regex match.
                if (key != null && this.saveCookie && key.matches("Set-Cookie"))
                    cookieManager = new CookieManager();

                for (String value : entry.getValue()) {
                    if (key != null && this.saveCookie && key.matches("Set-Cookie"))
                        // We got cookies, add to cookie store
                        cookieManager.getCookieStore().add(null, HttpCookie.parse(value).get(0));
                    val += value + ",";
                }
                // Cookie values are masked before logging. The status line appears in the log with
                // a null key.
                if (key != null && key.matches("Set-Cookie"))
                    val = "<hidden>";
                Log.d("Response", key + " - " + val);
            }

            // The jar's cookies are joined with ';' and saved as one string under
            // HesanApplication.cookieKey. If the response had no Set-Cookie header, the existing
            // jar is written again.
            if (this.saveCookie && cookieManager != null)
                mContext.getSharedPreferences("com.lorrevik.rahtan", Context.MODE_PRIVATE).edit().putString(HesanApplication.cookieKey, TextUtils.join(";", cookieManager.getCookieStore().getCookies())).apply();

            responseStream.close();
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            // Any failure, including the non-200 exception above, discards a partially read body.
            e.printStackTrace();
            res = "";
        }
        return res;
    }

    /**
     * Performs a plain GET through URL.openStream with the default timeouts and no Cookie header,
     * joining lines without separators. An exception stops the read and returns whatever was read
     * so far, often nothing.
     */
    private String getUrlContent(URL obj) {
        String res = "";
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(obj.openStream()));

            String inputLine;
            while ((inputLine = in.readLine()) != null)
                res += inputLine;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Runs on the UI thread and stops the busy indicator, then parses content. A JSON object with
     * Error true is a failure unless a relogin starts. An object with Error false or without a
     * boolean Error field is a success, and so is a JSON array. An empty or unparseable body is a
     * failure and shows a toast. The hooks are called only while tryLogin is true.
     */
    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);

        // A showing dialog is dismissed. Otherwise the refresh layout stops spinning and is
        // disabled again if onPreExecute had to enable it.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        else if (refreshLayout != null) {
            if (!refreshLayoutEnabled)
                refreshLayout.setEnabled(false);

            refreshLayout.setRefreshing(false);
        }

        boolean succ = false;
        try {
            Log.i("url", url);
            Log.i("urlContent", content);

            if (content != "") {
                jsonObject = new JSONObject(this.content);
                try {
                    // getBoolean throws when Error is missing or not a boolean, and the catch
                    // below counts that as success. For example, {"Items":[]} reaches onSuccess
                    // with jsonObject set.
                    if (jsonObject.getBoolean("Error")) {
                        // Session expired: log in again, then repeat the original request
                        if (jsonObject.has("Authorized") && !jsonObject.getBoolean("Authorized") && this.tryLogin && userName != null && userPass != null) {
                            // Cleared before chaining, so this instance skips its own hooks at the
                            // end and cannot start a second relogin. The chained requests report
                            // through request instead.
                            this.tryLogin = false;
                            ArrayList<HttpParam> tmpParams = new ArrayList<HttpParam>();
                            tmpParams.add(new HttpParam("UserName", userName));
                            tmpParams.add(new HttpParam("Password", userPass));
                            final HTTPRequest request = this;
                            // Login runs with saveCookie true, so the new session cookie replaces
                            // the jar. It also runs with tryLogin false, so a rejected login
                            // neither retries nor calls hooks itself. Inside these anonymous
                            // subclasses, error and jsonObject are the chained request's own
                            // public fields, while the private requestType and refreshLayout
                            // resolve to the original request.
                            new HTTPRequest(mContext, RequestType.Login, tmpParams, true, false, refreshLayout, silent) {
                                @Override
                                protected void onPostExecute(String s) {
                                    super.onPostExecute(s);
                                    try {
                                        // This is the login request's own flag. It is set when the
                                        // login response was empty or unparseable or had Error
                                        // true.
                                        if (!error) {
                                            // Replays the original type with its params, without
                                            // cookie saving and with tryLogin false. For types
                                            // that call addLoginParams, the replay sends the jar
                                            // the login just replaced.
                                            new HTTPRequest(mContext, requestType, HTTPRequest.this.params, false, false, refreshLayout, silent) {
                                                @Override
                                                protected void onPostExecute(String s) {
                                                    super.onPostExecute(s);
                                                    try {
                                                        if (!error) {
                                                            // Copies the replay's parsed results onto the
                                                            // original request before calling its hook. Callers'
                                                            // overrides then read the same fields as they would
                                                            // after a direct call.
                                                            request.jsonArray = this.jsonArray;
                                                            request.jsonObject = this.jsonObject;
                                                            request.error = false;
                                                            request.onSuccess();
                                                        } else {
                                                            request.jsonArray = this.jsonArray;
                                                            request.jsonObject = this.jsonObject;
                                                            request.error = true;
                                                            request.onFailure();
                                                        }
                                                    } catch (Exception exRead) {
                                                    }
                                                }
                                            }.execute(paramsGet);
                                        } else {
                                            request.jsonArray = this.jsonArray;
                                            request.jsonObject = this.jsonObject;
                                            request.error = true;
                                            // errorFalsePass is copied from the Error field of the
                                            // login response.
                                            if (jsonObject.has("Error"))
                                                request.errorFalsePass = jsonObject.getBoolean("Error");

                                            request.onFailure();
                                        }
                                    } catch (Exception exRead) {
                                    }
                                }
                            }.execute();
                        } else {
                            // optString gives an empty message when the field is absent. This
                            // toast does not check silent.
                            if (mContext != null)
                                Toast.makeText(mContext, jsonObject.optString("Message"), Toast.LENGTH_LONG).show();
                            this.error = true;
                        }
                    } else if (this.tryLogin)
                        succ = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (this.tryLogin)
                        succ = true;
                }
            } else {
                // Reached when content is still empty, for example after a failed network check or
                // a failed POST.
                if (mContext != null && !silent)
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                this.error = true;
                if (this.tryLogin)
                    succ = false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                // A top-level JSON array fails the object parse above and lands here. It fills
                // jsonArray, leaves jsonObject null and counts as success.
                jsonArray = new JSONArray(this.content);
                if (this.tryLogin)
                    succ = true;
            } catch (Exception ex2) {
                ex2.printStackTrace();
                if (mContext != null && !silent)
                    Toast.makeText(mContext, mContext.getResources().getString(R.string.server_error), Toast.LENGTH_LONG).show();
                this.error = true;
                if (this.tryLogin)
                    succ = false;
            }
        }
        // The hooks fire here only while tryLogin is true. Requests built by the relogin chain,
        // and an instance that started a relogin, report elsewhere.
        if (this.tryLogin) {
            if (succ)
                this.onSuccess();
            else
                this.onFailure();
        }
    }

    /**
     * Hook for subclasses, called on the UI thread after a successful parse. The default only
     * logs.
     */
    protected void onSuccess() {
        Log.i("Success", "true");
    }

    /**
     * Hook for subclasses, called on the UI thread after a failure. Read error and errorFalsePass
     * to tell the cases apart. The default only logs.
     */
    protected void onFailure() {
        Log.i("Failure", "true");
    }

    /**
     * Runs on the UI thread before the background work. Progress appears only for a non-silent
     * request with an Activity context: the refresh layout's spinner when one was given, and
     * otherwise a modal dialog.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (!this.silent && mContext instanceof Activity) {
            if (refreshLayout != null) {
                // The layout is enabled so it can show the spinner. Its previous state is kept for
                // onPostExecute to restore.
                refreshLayoutEnabled = refreshLayout.isEnabled();
                if (!refreshLayoutEnabled)
                    refreshLayout.setEnabled(true);
                refreshLayout.setRefreshing(true);
            } else if (progressDialog == null) {
                // On every show, the dialog sets its content to custom_progress_dialog and starts
                // a looping scale animation on the logo view.
                progressDialog = new AlertDialog(mContext) {
                    @Override
                    public void show() {
                        super.show();
                        setContentView(R.layout.custom_progress_dialog);
                        final ImageView logo = (ImageView) findViewById(R.id.logo);
                        // Fifteen keyframes are evenly spaced in fraction over each 1300 ms cycle.
                        // The logo rests at scale 1, swells to 1.21, returns, pulses through 1.05,
                        // 1.22 and 1.11, then holds at 1 for the last seven keyframes before the
                        // cycle repeats.
                        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(1f, 1f, 1f, 1.21f, 1f, 1.05f, 1.22f, 1.11f, 1f, 1f, 1f, 1f, 1f, 1f, 1f);
                        valueAnimator.setDuration(1300);//should set the total animation-time here (take long animation-time for less breaks)
                        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                logo.setScaleX((float) valueAnimator.getAnimatedValue());
                                logo.setScaleY((float) valueAnimator.getAnimatedValue());
                            }
                        });
                        valueAnimator.start();
                    }
                };
                progressDialog.show();
                // The dialog cannot be closed by touching outside it or by the back key.
                // onPostExecute dismisses it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
            } else {
                progressDialog.show();
            }
        }
    }

    /**
     * Name and value for one form part sent by postUrlContent. A Bitmap value becomes a JPEG file
     * part. Any other value is sent in its string form, encoded as UTF-8 bytes only when isutf8 is
     * true.
     */
    public static class HttpParam {
        private String name;
        private Object value;
        /**
         * False unless the three-argument constructor sets it. When it is false, postUrlContent
         * writes only the low byte of each character.
         */
        private boolean isutf8;

        public HttpParam(String name, Object value) {
            this.name = name;
            this.value = value;
            this.isutf8 = false;
        }

        public HttpParam(String name, Object value, boolean isutf8) {
            this.name = name;
            this.value = value;
            this.isutf8 = isutf8;
        }

        public String getName() {
            return name;
        }

        public Object getValue() {
            return value;
        }

        public boolean is_utf8() {
            return isutf8;
        }
    }

}
