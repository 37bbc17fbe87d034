/*
 * Exposes each operation of a remote SOAP service as a static method that takes string arguments
 * and returns the service's reply as a string. Each method builds a SoapObject for one named
 * operation and adds its arguments as named properties. It sends the request through call,
 * inherited from SoapRequest, then returns the reply decrypted by decodeWithSessionKey, decrypted
 * by decodeWithLocalKey, or unchanged. The class has no fields, so no state is shared between
 * calls. On an IOException or XmlPullParserException the error is logged under tag "-1", and in
 * most methods the still-null reply then goes through the same decode or return step.
 */
package com.talmelia.hospital.service;

import com.talmelia.hospital.service.soap.ServiceConfig;
import com.talmelia.hospital.service.soap.SoapRequest;
import com.talmelia.hospital.util.CryptoUtil;
import com.talmelia.hospital.util.LogUtil;

import java.io.IOException;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The only SoapRequest member used here is call, reached unqualified from static methods, so no
 * instance of this class is ever needed.
 */
public class SipWebService extends SoapRequest {

    /**
     * Sends membId to GetSysdateMemb and returns the reply decrypted with the session key. After a
     * failed call res is still null, and that null still goes through both decode calls below.
     */
    public static String getSysdateMemb(String membId) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetSysdateMemb");
        soapObject.addProperty("membId", membId);
        try {
            // call can throw IOException or XmlPullParserException; both are caught and logged
            // under the tag "-1" with a fixed service-error message, and execution continues with
            // res unchanged.
            res = call(soapObject);
        }catch (IOException  | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        // The logged text comes from its own decode call, and the returned value is decoded a
        // second time from the same res, so the decrypt work runs twice per call.
        LogUtil.error("res", decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Looks up a value selected by section and key for the member. Unlike most methods here, a
     * failed call returns null at once, so a failure never reaches the decoder.
     */
    public static String getSysVariableMemb(String membId, String section, String key) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetSysVariableMemb");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("section", section);
        soapObject.addProperty("key", key);
        try {
            res = call(soapObject);
        }catch (IOException  | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
            return null;
        }

        LogUtil.error("res", decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Reports terminal type and version to GetVersion. The reply is logged and returned exactly as
     * received, with no decryption, and it is null when the call threw.
     */
    public static String getVersion(String termType, String termVersion) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetVersion");
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termVersion", termVersion);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", res);
        return res;
    }

    /**
     * Sends member id, password and persId to GetSCode. The reply is returned raw, neither
     * decrypted nor logged, and it is null when the call threw.
     */
    public static String getSCode(String membId, String pwd, String persId) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetSCode");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("pwd", pwd);
        soapObject.addProperty("persId", persId);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        return res;
    }

    /**
     * Sends member id, password and check code plus seven terminal fields to Login. The reply is
     * decrypted with the local key rather than the session key, and it is not logged.
     */
    public static String login(String membId, String password, String checkcode, String termType, String termUnique, String termModel, String termSysVersion, String termNetwork, String termPhoneNO, String termVersion) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "Login");
        // ksoap2 serializes properties in the order they are added, so this sequence is the
        // element order the server receives.
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("password", password);
        soapObject.addProperty("checkcode", checkcode);
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termUnique", termUnique);
        soapObject.addProperty("termModel", termModel);
        soapObject.addProperty("termSysVersion", termSysVersion);
        soapObject.addProperty("termNetwork", termNetwork);
        soapObject.addProperty("termPhoneNO", termPhoneNO);
        soapObject.addProperty("termVersion", termVersion);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        return decodeWithLocalKey(res);
    }

    /**
     * Passes jsonstr unchanged, with terminal type and version, to HospAppCheck. The reply is
     * decoded with the local key twice, once for the log and once for the return value.
     */
    public static String checkHospApp(String jsonstr, String termType, String termVersion) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "HospAppCheck");
        soapObject.addProperty("jsonstr", jsonstr);
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termVersion", termVersion);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", decodeWithLocalKey(res));
        return decodeWithLocalKey(res);
    }

    /**
     * Builds HospAppAccredit in the namespace held by ServiceConfig.serviceUrl, not the literal
     * namespace every other method uses, so changing that setting affects only this request.
     */
    public static String accreditHospApp(String membId, String hospId, String membIdSocial, String hospUnique, String hospUser) {
        String res = null;
        SoapObject soapObject = new SoapObject(ServiceConfig.serviceUrl, "HospAppAccredit");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("hospId", hospId);
        soapObject.addProperty("membIdSocial", membIdSocial);
        soapObject.addProperty("hospUnique", hospUnique);
        soapObject.addProperty("hospUser", hospUser);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        // String concatenation with "" turns a null decode result into the text "null", so the log
        // call always gets a non-null string.
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * The Java parameter hicSn is sent under the wire name hic_sn. The server-side name, not the
     * parameter name, is what has to match. The reply is decoded with the session key.
     */
    public static String getFundBalanceInfo(String membId, String hicSn) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetFundBalanceInfo");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("hic_sn", hicSn);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Same request shape as getFundBalanceInfo (membId plus hic_sn); only the operation name,
     * CancelPayment, differs.
     */
    public static String cancelPayment(String membId, String hicSn) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "CancelPayment");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("hic_sn", hicSn);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Sends membId, payPwd and hic_sn to Payment and returns the reply decoded with the session
     * key. Unlike its neighbours, it does not log the reply.
     */
    public static String payment(String membId, String payPwd, String hicSn) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "Payment");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("payPwd", payPwd);
        soapObject.addProperty("hic_sn", hicSn);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        return decodeWithSessionKey(res);
    }

    /**
     * Fetches the member's record by membId alone. The logged and the returned values come from
     * separate session-key decode calls on the same reply.
     */
    public static String getMembInfo(String membId) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetMembInfo");
        soapObject.addProperty("membId", membId);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * The two failures are handled differently. After an IOException the null reply still goes to
     * decodeWithSessionKey. After an XmlPullParserException the method returns null at once, without
     * decoding.
     */
    public static String changeHeadImg(String membId, String imgName, String imgData) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "ChangeHeadImg");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("imgName", imgName);
        // imgData is sent exactly as given, so any encoding the server expects for the image must
        // already be applied by the caller.
        soapObject.addProperty("imgData", imgData);
        try {
            res = call(soapObject);
        }catch (IOException e) {
            LogUtil.error("-1", "服务异常");
        } catch (XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
            // call threw before assigning, so res is still null here and this returns null.
            return res;
        }
        res=decodeWithSessionKey(res);
        return res;
    }

    /**
     * Sends membId and sign to ChangeSign and returns the reply decoded with the session key,
     * logging it first with the "" prefix.
     */
    public static String changeSign(String membId, String sign) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "ChangeSign");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("sign", sign);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * The wire operation is ChangeSMSState, with the acronym in capitals, which differs from the
     * Java method's spelling.
     */
    public static String changeSmsState(String membId, String smsState) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "ChangeSMSState");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("smsState", smsState);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Sends the old and new values together in one ChangePayWord request, so the server receives
     * both at once. The reply is decoded with the session key.
     */
    public static String changePayWord(String membId, String oldPay, String newPay) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "ChangePayWord");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("oldPay", oldPay);
        soapObject.addProperty("newPay", newPay);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * page and date are passed through as strings with no parsing or range check here, so the
     * caller must supply them in the format the server expects.
     */
    public static String getPayList(String membId, String page, String date) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetPayList");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("page", page);
        soapObject.addProperty("date", date);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Sends membId and hic_sn to GetPayDetail, the same property pair used by the payment
     * operations, and decodes the reply with the session key.
     */
    public static String getPayDetail(String membId, String hicSn) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetPayDetail");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("hic_sn", hicSn);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Same request shape as getPayList (membId, page, date), sent to GetRecipeList instead.
     */
    public static String getRecipeList(String membId, String page, String date) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetRecipeList");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("page", page);
        soapObject.addProperty("date", date);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Adds page after hic_sn, so the request elements go out in the order membId, hic_sn, page.
     * The reply is decoded with the session key.
     */
    public static String getRecipeDetail(String membId, String hicSn, String page) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetRecipeDetail");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("hic_sn", hicSn);
        soapObject.addProperty("page", page);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * The operation name carries a suffix that must match the server's operation name exactly,
     * although the Java method name leaves it out.
     */
    public static String getMessageToday(String membId, String pages) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetMessageToday_1_0_6");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("pages", pages);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Same request shape and suffixed operation naming as getMessageToday, with the property named
     * pages rather than page.
     */
    public static String getMessageAll(String membId, String pages) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetMessageAll_1_0_6");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("pages", pages);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Sends startTime, endTime and msgType as plain strings with no format check, so the caller
     * must produce whatever form the server expects for these filters.
     */
    public static String getMessageSpec(String membId, String pages, String startTime, String endTime, String msgType) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetMessageSpec");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("pages", pages);
        soapObject.addProperty("startTime", startTime);
        soapObject.addProperty("endTime", endTime);
        soapObject.addProperty("msgType", msgType);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * The Java parameter uniqSn is sent under the wire name uniq_sn. The reply is decoded with the
     * session key.
     */
    public static String deleteMessage(String membId, String uniqSn) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "DeleteMessage");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("uniq_sn", uniqSn);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", ""+decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Sends the same membId and uniq_sn pair as deleteMessage, to ReadMessage instead.
     */
    public static String readMessage(String membId, String uniqSn) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "ReadMessage");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("uniq_sn", uniqSn);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        // Unlike the "" form used by most neighbours, the decoded value is passed to the log as it
        // is, null included.
        LogUtil.error("res", decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Sends both passwords, isLogin and terminal fields to MembPause. As in getVersion and
     * getSCode, the reply is logged and returned without decryption.
     */
    public static String membPause(String membId, String pwd, String payPwd, String isLogin, String termType, String termVersion) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "MembPause");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("pwd", pwd);
        soapObject.addProperty("payPwd", payPwd);
        soapObject.addProperty("isLogin", isLogin);
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termVersion", termVersion);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", "" + res);
        return res;
    }

    /**
     * addPropertyIfValue in ksoap2 adds a property only when its value is non-null, so a null
     * membId or dealType is left out of the request instead of being sent empty.
     */
    public static String share(String membId, String dealType) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "Share");
        soapObject.addPropertyIfValue("membId",membId);
        soapObject.addPropertyIfValue("dealType",dealType);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * membId is optional through addPropertyIfValue. A null argument therefore sends
     * QuerySpecProjectQual with no properties at all.
     */
    public static String querySpecProjectQual(String membId) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "QuerySpecProjectQual");
        soapObject.addPropertyIfValue("membId",membId);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", "" + decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Same shape as querySpecProjectQual, sent to QueryRescueQual. The reply is decoded with the
     * session key.
     */
    public static String queryRescueQual(String membId) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "QueryRescueQual");
        soapObject.addPropertyIfValue("membId",membId);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", "" + decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * All three identifiers are optional through addPropertyIfValue, so any null among membId,
     * channelNO and termUnique is simply left out of the Logout request.
     */
    public static String logout(String membId, String channelNO, String termUnique) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "Logout");
        soapObject.addPropertyIfValue("membId",membId);
        soapObject.addPropertyIfValue("channelNO",channelNO);
        soapObject.addPropertyIfValue("termUnique",termUnique);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * Mixes both adders. membId is always added, while hospId and page are dropped when null, so
     * the caller can leave out either filter.
     */
    public static String getCooperationHospInfoMemb(String membId, String hospId, String page) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetCooperationHospInfoMemb");
        soapObject.addProperty("membId",membId);
        soapObject.addPropertyIfValue("hospId",hospId);
        soapObject.addPropertyIfValue("page",page);
        try {
            res = call(soapObject);
        }catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }

    /**
     * All three properties are optional. The reply is decoded with the local key and is not
     * logged.
     */
    public static String getTermUniqueMemb(String membId, String termType, String termVersion) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetTermUniqueMemb");
        soapObject.addPropertyIfValue("membId", membId);
        soapObject.addPropertyIfValue("termType", termType);
        soapObject.addPropertyIfValue("termVersion", termVersion);
        try {
            res = call(soapObject);
        } catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        return decodeWithLocalKey(res);
    }

    /**
     * Sends nine fields, including sCode and the new password, to ResetPassword. The raw reply is
     * printed to standard output before it is decoded with the local key.
     */
    public static String resetPassword(String channelNO, String serialNO, String membId, String membName,String certId, String sCode, String password,String termType, String termVersion ) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "ResetPassword");
        soapObject.addProperty("channelNO", channelNO);
        soapObject.addProperty("serialNO", serialNO);
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("membName", membName);
        soapObject.addProperty("certId", certId);
        soapObject.addProperty("sCode", sCode);
        soapObject.addProperty("password", password);
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termVersion", termVersion);
        try {
            res = call(soapObject);
            // This print runs only on success, before decoding, so standard output shows the reply
            // exactly as the server sent it.
            System .out.println(res);
        } catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        return decodeWithLocalKey(res);
    }

    /**
     * Sends channelNO, membId and terminal fields to SIPWhiteListCheck. As in resetPassword, the
     * raw reply is printed, then decoded with the local key.
     */
    public static String sipWhiteListCheck(String channelNO, String membId , String termType, String termVersion ) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "SIPWhiteListCheck");
        soapObject.addProperty("channelNO", channelNO);
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termVersion", termVersion);
        try {
            res = call(soapObject);
            System .out.println(res);
        } catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        return decodeWithLocalKey(res);
    }

    /**
     * Carries the same terminal fields as login but no password or check code, naming the member
     * by membId, channelNO and termUnique instead. The reply is decoded with the local key.
     */
    public static String avoidLogin(String membId, String channelNO, String termUnique , String termType, String termVersion, String termModel, String termSysVersion, String termNetwork, String termPhoneNO) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "AvoidLogin");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("channelNO", channelNO);
        soapObject.addProperty("termUnique", termUnique);
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termVersion", termVersion);
        soapObject.addProperty("termModel", termModel);
        soapObject.addProperty("termSysVersion", termSysVersion);
        soapObject.addProperty("termNetwork", termNetwork);
        soapObject.addProperty("termPhoneNO", termPhoneNO);
        try {
            res = call(soapObject);
        } catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", decodeWithLocalKey(res));
        return  decodeWithLocalKey(res);
    }

    /**
     * The wire operation is ResetPayPwd_Bug. It sends membId, persId, pwd, sCode and newPay, and
     * decodes the reply with the session key.
     */
    public static String resetPayPwdBug(String membId, String persId, String pwd, String sCode, String newPay) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "ResetPayPwd_Bug");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("persId", persId);
        soapObject.addProperty("pwd", pwd);
        soapObject.addProperty("sCode", sCode);
        soapObject.addProperty("newPay", newPay);
        try {
            res = call(soapObject);
        } catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", decodeWithSessionKey(res));
        return decodeWithSessionKey(res);
    }


    /**
     * Sends credentials, termUnique, isOpen and terminal fields to GetElectronicAgreement. The
     * reply is decoded with the local key, once for the log and once for the return value.
     */
    public static String getElectronicAgreement(String membId, String pwd, String termUnique, String isOpen, String termType, String termVersion) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "GetElectronicAgreement");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("pwd", pwd);
        soapObject.addProperty("termUnique", termUnique);
        soapObject.addProperty("isOpen", isOpen);
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termVersion", termVersion);
        try {
            res = call(soapObject);
        } catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", "" + decodeWithLocalKey(res));
        return decodeWithLocalKey(res);
    }

    /**
     * Unlike getSCode, which returns its reply raw, this variant decodes with the local key. It
     * also sends membName, terminal fields and teleNO.
     */
    public static String sdkGetSCode(String membId, String membName, String persId, String termType, String termVersion, String teleNO) {
        String res = null;
        SoapObject soapObject = new SoapObject("http://ws.medpay.example/", "SDKGetSCode");
        soapObject.addProperty("membId", membId);
        soapObject.addProperty("membName", membName);
        soapObject.addProperty("persId", persId);
        soapObject.addProperty("termType", termType);
        soapObject.addProperty("termVersion", termVersion);
        soapObject.addProperty("teleNO", teleNO);
        try {
            res = call(soapObject);
        } catch (IOException | XmlPullParserException e) {
            LogUtil.error("-1", "服务异常");
        }
        LogUtil.error("res", "" + decodeWithLocalKey(res));
        return decodeWithLocalKey(res);
    }
    /**
     * Both decoders delegate to CryptoUtil.decryptString and differ only in the boolean flag,
     * false here. A null reply from a failed call is handed straight to decryptString, so its
     * handling of null decides what callers receive.
     */
    private static String decodeWithSessionKey(String response) {
        return CryptoUtil.decryptString(response, false);
    }

    /**
     * Passes true to decryptString. Only login, checkHospApp, getTermUniqueMemb, resetPassword,
     * sipWhiteListCheck, avoidLogin, getElectronicAgreement and sdkGetSCode use this decoder.
     * Sending one of their replies through the session-key decoder instead would decrypt it with
     * the other setting.
     */
    private static String decodeWithLocalKey(String response) {
        return CryptoUtil.decryptString(response, true);
    }
}
