/*
 * Defines the SDK's error catalogue as enum constants, each pairing a numeric code with a default
 * English message. The constants are grouped into local, init, account, social, payment, BI and
 * Naver sections, with 9999 as the catch-all. fromCode maps a number back to a constant, and
 * toJsonString turns a constant into JSON together with its localized text and any extra detail
 * set through setExtra. getLocalizedErrorMsg builds a string resource name from the code, reads it
 * from the current activity's resources and falls back to the English message.
 */
package com.obterex.sdk;

import android.app.Activity;
import android.text.TextUtils;

import com.obterex.sdk.proguardkeep.Proguard;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

public enum ObterexError implements Proguard {

    /**
     * Code 0 means success, and its localized text is looked up as fp__error_00.
     */
    ErrorNone(0, "No error"),
    //internal local error code
    LoginCannel(-1, "login cannel"),
    /**
     * The local codes are negative and not in ascending order; fromCode matches by value, so their
     * order only matters when two constants share a code.
     */
    ProConfigEmptyError(-2, "[Obterex error]: proConfig is empty,please check config"),
    ConfigFileNotExistError(-4, "[Obterex error]: config file is not exist,please check config"),
    ProConfigWrongEnviroment(-3, "[Obterex error]: proConfig has wrong enviroment ,please change proConfig to right enviroment"),

    

    //init error code
    SdkNotInstall(100, "SDK install failed"),
    /**
     * Init codes are below 1000, so their resource names get a leading zero, for example 101 looks
     * up fp__error_0101.
     */
    FailedToConnectToConfigServer(101, "Failed to connect to config server"),
    InvalidConfigRequestData(102, "Config server request data failed"),
    FailedToParseConfig(103, "Parse config failed"),
    InvalidConfigData(104, "Invalid game config"),
    ReflectionError(105, "Reflection error"),
    NoLocalConfigFound(106, "No local configuration found"),

    //account client error code
    WrongSignature(1101, "Signature incorrect"),
    FailedCreateID(1102, "Failed to create ObteRex ID, please try again later"),
    WrongGameID(1103, "Incorrect game ID"),
    WrongEmail(1104, "Invalid email"),
    WrongPassword(1105, "Incorrect password"),
    WrongGUID(1106, "Invalid GUID"),
    EmailExisted(1107, "Email has already been used"),
    FailedCreateAccount(1108, "Failed to create account"),
    AccountBound(1109, "This account has already been bound"),
    EmailNotFound(1110, "Unable to find email"),
    LoginFailed(1111, "Login failed"),
    PasswordLength(1112, "Password length error"),
    FailedResetPassword(1113, "Reset password failed"),
    WrongResetPasswordToken(1114, "Reset password failed due to invalid token"),
    EmptyResetPasswordToken(1115, "Reset password failed due to empty token"),
    PasswordNotChanged(1116, "New password is similar to old one"),
    FailedChangePassword(1117, "Change password failed"),
    FailedAccountNotFound(1118, "Account not found"),
    FailedResetPasswordEmail(1119, "Couldn't send password reset email to your email address"),
    FailedWrongGameSetting(1120, "Invalid game settings"),
    FailedResetPasswordTemp(1121, "You have reset your password too many times, please try again later"),
    EmptyFPID(1122, "Empty FPID"),
    WrongPlatformId(1123, "Incorrect platform ID"),
    FailedToBindWithSocialID(1124, "Bind with Social ID failed"),
    ReachLoginLimit(1125, "Login limit exceeded"),
    EmailTooLong(1126, "Email too long"),
    /**
     * Shares code 1124 with FailedToBindWithSocialID, so fromCode(1124) returns
     * FailedToBindWithSocialID, which is declared first, and both read the same fp__error_1124
     * resource.
     */
    FailedToUnBindWithSocialID(1124, "unBind with Social ID failed"),
    EmptySession(1127, "Session is empty"),
    SessionNotFound(1128, "Session not found"),
    SessionExpired(1129, "Session expired"),
    SessionAppMismatch(1130, "Session and current game ID mismatch"),
    BadPlatformToken(1131, "Platform token error"),
    BadPlatformType(1132, "Platform type error"),
    InvalidPlatformToken(1133, "Platform token invalid"),
    PlatformIdFpidMismatch(1134, "Platform ID and Obterex ID do not match"),
    PlatformInfoNotFound(1135, "Platform information is not found"),
    BadMobileCountryCode(1136, "Mobile country code is invalid"),
    BadMobileNumber(1137, "Mobile number is invalid"),
    MobileExist(1138, "This mobile number has been taken"),
    MobileNotFound(1139, "This mobile number does not exist"),
    FailedGenerateConfirmCode(1140, "Failed to generate confirmation code"),
    BadConfirmCode(1141, "Confirmation code is invalid"),
    MobileNotConfirmed(1142, "This mobile number has not been confirmed"),
    FailedResetPasswordMobile(1143, "Failed to reset password for this mobile number"),
    GetSocialBindINfoError(1144, "Request social bind informations error."),

    UnknownAccountType(1200, "Account type unknown"),
    UserNotLoggedIn(1201, "User not logged in"),
    UserAlreadyLoggedIn(1202, "User already logged in"),
    LoginInProgress(1203, "Another login currently in progress"),
    WrongLoginParams(1204, "Login parameters invalid"),
    FailedLoginAccount(1205, "Login failed"),
    AccountBoundToOther(1206, "Bind account failed"),
    FailedToConnectToAccountServer(1207, "Connect to account server failed"),
    FailedToParseAccountResponse(1208, "Failed to parse account response data"),


    //social client error code
    WechatClientIssue(2000, "WeChat: Client error"),
    WechatUserCancel(2001, "WeChat: User cancelled action"),
    WechatLoginFailed(2002, "WeChat: User login failed"),
    WechatDiffId(2003, "WeChat: Inconsistent WeChat accounts"),
    WechatNotInWhiteList(2004, "WeChat: Not in White List"),
    WechatAccountBoundToOther(2005, "WeChat: Obterex ID is already bound to another account"),
    WechatGetUserDataFailed(2006, "WeChat: Failed to get user data"),
    WechatException(2007, "WeChat: Undefined exception"),
    WechatGetFriendsDataFailed(2008, "WeChat: Get friends data failed"),
    WechatPayFailed(2009, "WeChat: pay error"),
    /**
     * Its code is 20010, and fromCode and the resource name fp__error_20010 both use that exact
     * value.
     */
    WechatCancel(20010, "WeChat: wechat pay cancel"),

    FacebookNotLoggedIn(2100, "Facebook: User not logged in"),
    FacebookLoginFailed(2101, "Facebook: User login failed"),
    FacebookGetUserDataFailed(2102, "Facebook: Failed to get user data"),
    FacebookSendRequestError(2103, "Facebook: Failed to send game invite"),
    FacebookUserCanceledAction(2104, "Facebook: User cancelled action"),
    FacebookException(2105, "Facebook: User cancelled action"),
    FacebookAccountBoundToOther(2106, "Facebook: ObteRex ID is already bound to another account"),
    FacebookGetFriendsDataFailed(2107, "Facebook: Get friends data failed"),
    FacebookNeedUserFriendsPermission(2108, "Facebook: Friends permission required"),
    FacebookAppUnInstallError(2109, "Facebook: facebook app uninstall"),

    VkNotLoggedIn(2200, "VK: User not logged in"),
    VkLoginFailed(2201, "VK: User login failed"),
    VkCaptchaError(2202, "VK: Captcha error"),
    VkAccessDenied(2203, "VK: Access denied"),
    VkAcceptUserTokenFailed(2204, "VK: Accept user token failed"),
    VkReceiveNewTokenFailed(2205, "VK: Get user token failed"),
    VkRenewTokenFailed(2206, "VK: Token renew failed"),
    VkException(2207, "VK: Undefined exception"),
    VkUserCanceledAction(2208, "VK: User cancelled action"),
    VkGetUserDataFailed(2209, "VK: Failed to get user data"),
    VkAccountBoundToOther(2210, "VK: ObteRex ID is already bound to another account"),
    VkGetFriendsDataFailed(2211, "VK: Get friends data failed"),

    GooglePlusCurrentPersonIsNull(2300, "Google Plus: Get current user data failed"),
    GooglePlusGetAccessTokenFailed(2301, "Google Plus: Get user token failed"),
    GooglePlusConnectionFailed(2302, "Google Plus: Connection failed"),
    GooglePlusAccountBoundToOther(2303, "Google Plus: ObteRex ID is already bound to another account"),

    GoogleCurrentPersonIsNull(2400, "Google SignIn: Get current user data failed"),
    GoogleGetAccessTokenFailed(2401, "Google SignIn: Get user token failed"),
    GoogleConnectionFailed(2402, "Google SignIn: Connection failed"),
    GoogleAccountBoundToOther(2403, "Google SignIn: ObteRex ID is already bound to another account"),

    //payment client error code
    FailedToConnectPaymentServer(3000, "Connection to payment server failed"),
    InvalidPaymentRequestData(3001, "Payment request data invalid"),
    FailedToParsePaymentResponse(3002, "Failed to parse payment response data"),
    UnsuccessfulPaymentResponsedata(3003, "Payment server response invalid"),
    UnsuccessfulPaymentUnLogin(3004, "Payment fail ,login first"),

    /**
     * Declared before the 3100 Google Iab codes; declaration order only affects which constant
     * fromCode finds first, and none of these codes are shared.
     */
    NonSuccessGetLocalPackagesResponse(3900, "Non-successful get_local_pacakges response"),
    ErrorParsingGetLocalPackagesResponse(3901, "Error parsing get_local_pacakges response"),
    ErrorSendingGetLocalPackagesRequest(3902, "Error sending get_local_pacakges request"),

    // platform payment
    //google iab error code
    InitGoogleIabFailed(3100, "Google Iab: Initialization error"),
    GoogleIabFailedToBuy(3101, "Google Iab: Purchase failed"),
    GoogleAccountNotConfigured(3102, "Google Iab: Google account not configured"),
    GoogleIabFailedToConsume(3103, "Google Iab: Unable to complete purchase"),
    GoogleIabUserCanceled(3104, "Google Iab: User canceld the purchase"),
    GoogleIabItemUnavailable(3105, "Google Iab: The item is not available"),
    GoogleIabAlreadyOwned(3106, "Google Iab: The item is already owned, you could try restart the game to get the item"),
    UnsuccessfulPaymentCurrencyUnAvailable(3107, "Google Iab:This currency does not support purchases"),
    GoogleIabConnectionFailed(3108, "Google Iab service: Connection failed"),

    //BI
    BiNoSuchEvent(4000, "BI: No such BI event"),
    BiEventPropertiesNotValid(4001, "BI: BI event properties are not valid"),

    //Naver
    NaverLoginFail(5000, "naver sdk login fail"),
    NaverAccountBoundToOther(5001, "Naver: ObteRex ID is already bound to another account"),
    NaverLoginCannel(5002, "Naver: Login cannel by user"),
    // other error
    ErrorUnspecific(9999, "Unspecific error");


    /**
     * Numeric value used by fromCode, by toJsonString and to build the resource name.
     */
    private int errorCode;

    /**
     * Default English text, also returned by getLocalizedErrorMsg when the localized lookup
     * throws.
     */
    private String errorMsg;

    /**
     * Extra text is stored on the enum constant itself, which is one shared instance, so each
     * caller that sets it clears it again once the error has been handed on.
     */
    private String extra;


    ObterexError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    // get error obj by int value, return default error - UNSPECIFIC if not
    // exist
    public static ObterexError fromCode(int code) {
        // Starts from the catch-all, so an unknown code such as 7 returns ErrorUnspecific.
        ObterexError obterexError = ObterexError.ErrorUnspecific;
        // Linear scan in declaration order, in which the first constant with a matching code wins.
        for (ObterexError errorObj : ObterexError.values()) {
            if (errorObj.getIntValue() == code) {
                obterexError = errorObj;
                break;
            }
        }
        return obterexError;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getIntValue() {
        return errorCode;
    }

    /**
     * Replaces any earlier extra, and passing null leaves the extra key out of later toJsonString
     * output.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String toJsonString() {
        JSONObject msgJsonObj = new JSONObject();
        try {
            msgJsonObj.put("errorCode", errorCode);
            msgJsonObj.put("errorMsg", errorMsg);

            // getLocalizedErrorMsg runs twice here, each time resolving the activity and the
            // resource again; since it falls back to errorMsg and every errorMsg is non-empty,
            // errorLocalizedMsg is left out only when the resource text itself is empty.
            if(!TextUtils.isEmpty(getLocalizedErrorMsg())) {
                msgJsonObj.put("errorLocalizedMsg", getLocalizedErrorMsg());
            }

            if (extra != null) {
                msgJsonObj.put("extra", extra);
            }

            // For example, WrongEmail with extra "a@b", when the localized lookup falls back,
            // gives {"errorCode":1104,"errorMsg":"Invalid email","errorLocalizedMsg":"Invalid
            // email","extra":"a@b"}.
            return msgJsonObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached only if one of the puts throws JSONException.
        return null;
    }

    public String getLocalizedErrorMsg() {
        Activity activity = ContextUtils.getCurrentActivity();
        // Codes whose integer division by 1000 is zero get a "0" prefix, so 105 becomes "0105" and
        // 0 becomes "00", while 1105 and 9999 are used as they are.
        String errorCodeString = errorCode / 1000 == 0 ? "0" + errorCode : ""
                + errorCode;
        // The resource name is the prefix fp__error_ plus that padded code, looked up against the
        // activity that is current at call time.
        int id = ResourceUtils.getStringId(activity, "fp__error_" + errorCodeString);
        try {
            // If getString throws, for example because there is no current activity, the method
            // returns the English errorMsg instead.
            return activity.getString(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return this.errorMsg;
    }
}
