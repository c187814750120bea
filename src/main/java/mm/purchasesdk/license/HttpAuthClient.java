package mm.purchasesdk.license;

import android.content.Context;

import com.ccit.mmwlan.MMClientSDK_ForPad;
import com.ccit.mmwlan.phone.MMClientSDK_ForPhone;
import com.ccit.mmwlan.vo.SignView;

import java.io.UnsupportedEncodingException;

import mm.purchasesdk.PurchaseCode;
import mm.purchasesdk.PurchaseException;
import mm.purchasesdk.auth.AuthFileUtil;
import mm.purchasesdk.copyright.CopyrightLoader;
import mm.purchasesdk.payment.PaymentListener;
import mm.purchasesdk.payment.PaymentRequest;
import mm.purchasesdk.protocol.AuthRequest;
import mm.purchasesdk.protocol.AuthResponse;
import mm.purchasesdk.protocol.OrderRequest;
import mm.purchasesdk.protocol.OrderResponse;
import mm.purchasesdk.protocol.SmsRequest;
import mm.purchasesdk.protocol.SmsResponse;
import mm.purchasesdk.util.AppInfo;
import mm.purchasesdk.util.HttpClientFactory;
import mm.purchasesdk.util.Logger;
import mm.purchasesdk.util.Logger2;
import mm.purchasesdk.util.OrderUtil;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;

/*
  鉴权服务客户端
 */
public class HttpAuthClient implements LicenseRepository {
    private static final String TAG = HttpAuthClient.class.getSimpleName();


    // 向鉴权服务地址发起http连接，返回解析结果
    // 输入：信息内容
    // 输出：解析成功返回true
    public static boolean postAndParse(String content, String serviceAddress, PaymentListener response) {
        // This method never returns false: every failure sets a status and throws
        // PurchaseException, so callers only ever see true or an exception.
        HttpPost httpPost = null;
        HttpClient httpClient = HttpClientFactory.createHttpClient(AppInfo.getContext());
        // A null client is reported as status 115 before any request is built.
        if (httpClient == null) {
            PurchaseCode.setStatusCode(115);
            throw new PurchaseException(115);
        }
        httpPost = new HttpPost(serviceAddress);
        StringEntity stringEntity = null;
        try {
            // 将内容转化为StringEntity
            stringEntity = new StringEntity(content);
        } catch (UnsupportedEncodingException e) {
            // 发生内容编码异常
            PurchaseCode.setStatusCode(300);
            e.printStackTrace();
            throw new PurchaseException(300);
        }
        // One StringEntity serves all attempts; a StringEntity can be resent, so executing the
        // same HttpPost again sends the same body.
        httpPost.setEntity(stringEntity);
        Logger2.debug(TAG, content);

        // Up to three attempts, with no pause between them; for example, two replies with status
        // 500 followed by a 200 return true on the third attempt, and three non-200 replies end in
        // the throw after the loop.
        int retry = 3;
        int code = -1;
        String msg = null;
        for (int i = 0;i < retry; ++i) {
            try {
                long t0 = System.currentTimeMillis();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                long t1 = System.currentTimeMillis();
                Logger2.debug(TAG, "Req/Resp Time: " + (t1 - t0));
                // 服务器响应状态不是200，再来一次
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = httpResponse.getEntity();
                    msg = EntityUtils.toString(entity, "utf-8");
                    Logger2.debug(TAG, msg);
                    // The listener's parse fills its own fields from the body, so callers read the
                    // parsed result from the listener object they passed in.
                    if (!response.parse(msg)) {
                        PurchaseCode.setStatusCode(232);
                        throw new PurchaseException(232);
                    }

                    PurchaseCode.setStatusCode(0);
                    return true;
                }
            } catch (Exception e) {
                // A network exception is not retried: it ends the method at once with status 115,
                // even if attempts remain.
                PurchaseCode.setStatusCode(115);
                throw new PurchaseException(115);
            }
        }
        PurchaseCode.setStatusCode(115);
        Logger2.error(TAG, "http response network timeout");
        throw new PurchaseException(115);
    }


    public static String postSignedQuery(PaymentRequest query, String serviceAddress, PaymentListener response) {
        // Unlike postAndParse, this returns null on signing, request-building, encoding or parse
        // failure, and throws PurchaseException(115) only after three attempts without a usable
        // 200 reply; a missing client throws with status 110.
        HttpPost httpPost = null;
        HttpClient httpClient = HttpClientFactory.createHttpClient(AppInfo.getContext());
        if (httpClient == null) {
            PurchaseCode.setStatusCode(110);
            throw new PurchaseException(110);
        }
        httpPost = new HttpPost(serviceAddress);
        Logger2.debug(TAG, "url=" + serviceAddress);

        StringEntity stringEntity;
        String code;
        int retry = 3;
        String msg = null;
        int rc = -1;
        for (int i=0; i<retry; ++i) {
            // 手机生成签名
            if (AppInfo.isPhone()) {
                try {
                    SignView signView = MMClientSDK_ForPhone.SIDSign(AppInfo.getSidSignData(), null);
                    if (signView.getResult() == 0) {
                        query.setSignView(signView);
                    } else {
                        MMClientSDK_ForPhone.DestorySecCert(null);
                        Logger2.error(TAG, "mobile failed to make sidSignature.code=" + signView.getResult());
                        PurchaseCode.setStatusCode(118);
                        return null;
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "mobile failed to make sidSignature.code=" + 118);
                    PurchaseCode.setStatusCode(118);
                    return null;
                }
            }
            // PAD生成签名
            else {
                // The pad signing call has no try block, so an exception from sidSign_PAD reaches
                // the caller; only an exception from DestorySecCert is caught here.
                SignView signView = MMClientSDK_ForPad.sidSign_PAD(AppInfo.getSidSignData(), null, null, null);
                if (signView.getResult() == 0) {
                    query.setSignView(signView);
                } else {
                    try {
                        MMClientSDK_ForPad.DestorySecCert(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Logger2.error(TAG, "pad failed to make sidSignature.code=" + signView.getResult());
                    PurchaseCode.setStatusCode(118);
                    return null;
                }
            }

            try {
                // buildRequest runs after setSignView, so the request object already holds this
                // attempt's signature when the body is produced.
                code = query.buildRequest();
                // A null body returns null without setting a status, so whatever status was set
                // last stays in place.
                if (code == null) {
                    Logger2.error(TAG, "failed to make query request.code=");
                    return null;
                }
                Logger2.debug(TAG, "request : code = " + code);
            } catch (Exception e) {
                Logger2.logException(TAG, "failed to make query request.exception.code=", e);
                return null;
            }

            try {
                stringEntity = new StringEntity(code);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
            Logger2.debug(TAG, "request : code = " + code);
            httpPost.setEntity(stringEntity);

            try {
                long t0 = System.currentTimeMillis();
                HttpResponse httpResponse = httpClient.execute(httpPost);
                long t1 = System.currentTimeMillis();
                Logger2.debug(TAG, "Req/Resp Time: " + (t1 - t0));
                // A non-200 reply falls through to the next attempt, which signs and builds the
                // request again.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    HttpEntity entity = httpResponse.getEntity();
                    msg = EntityUtils.toString(entity, "utf-8");
                    Logger2.debug(TAG, msg);
                    // A body the listener cannot parse ends the method with 119 and null rather
                    // than trying again.
                    if (!response.parse(msg)) {
                        PurchaseCode.setStatusCode(119);
                        return null;
                    }

                    return msg;
                }
            } catch (Exception e) {
                // Network exceptions are only logged here, so each one uses up an attempt and the
                // loop goes on, unlike postAndParse, which stops at the first exception.
                Logger2.logException(TAG, "network failed", e);
            }
        }
        Logger2.error(TAG, "http response network timeout");
        throw new PurchaseException(115);
    }

    public String getCopyright() {
        AuthRequest request = new AuthRequest();
        AuthResponse response = new AuthResponse();
        if (postAndParse(request.buildRequest(), AppInfo.getCopyrightUrl(), response)) {
            // resultCode is a string set by parse; a value that is not numeric makes
            // Integer.valueOf throw NumberFormatException.
            int res = Integer.valueOf(response.resultCode);
            if (res == 1) {
                return response.copyright;
            } else {
                Logger2.error(TAG, "get copyright failed: " + response.message);
            }
        }
        return null;
    }

    public String requestSmsCode(PaymentRequest smsRequest, PaymentListener response) {
        // 获得上下文信息
        Context context = AppInfo.getContext();
        // 获得HTTP客户端对象
        HttpClient client = HttpClientFactory.createHttpClient(context);
        // This method sets no PurchaseCode status and throws no PurchaseException: each failure
        // sets a user message on the listener and returns null.
        if (client == null) {
            response.setErrorMessage("短信验证码获取失败,请检查网络连接是否正常");
            return null;
        }
        // 基于POST请求方式的HTTP请求对象
        HttpPost post = new HttpPost(AppInfo.getOrderUrl(context));

        String request = null;
        try {
            // The request must be an SmsRequest whose toString gives the body; any other type
            // causes a ClassCastException, which is caught and reported as a request error.
            request = ((SmsRequest)smsRequest).toString();
            Logger.log(0, TAG, "Query request : code = " + request);
        } catch (Exception e) {
            Logger.logException(2, TAG, "failed to make query request", e);
            response.setErrorMessage("短信验证码获取失败,短信请求错误");
            return null;
        }

        StringEntity entity = null;
        try {
            // 将请求的数据转化为StringEntity对象
            entity = new StringEntity(request);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            response.setErrorMessage("短信验证码获取失败，系统出现错误");
            return null;
        }
        Logger.log(0, TAG, request);
        post.setEntity(entity);
        // 获取短信请求结果
        boolean ok = false;
        HttpResponse resp;
        String msg = null;
        int retry = 3;

        // Three attempts. An exception sets the network message but the loop keeps going, and the
        // first 200 reply stops the loop with its body kept.
        for(int i = 0; i < retry; i++){
            try {
                long ts = System.currentTimeMillis();
                resp = client.execute(post);
                long te = System.currentTimeMillis();
                Logger.log(0, TAG, "SMSRequest Req/Resp Time: " + (te - ts));
                if(resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                    HttpEntity e = resp.getEntity();
                    msg = EntityUtils.toString(e, "utf-8");
                    Logger.log(0, TAG, "response:" + msg);
                    ok = true;
                    break;
                }
            }catch (Exception e) {
                response.setErrorMessage("短信验证码获取失败,请检查网络连接是否正常");
                Logger.logException(2, TAG, "sms network failed.code=" + response.getReturnCode(), e);
            }
        }

        // ok is still false only when none of the three attempts got a 200 reply.
        if (!ok) {
            response.setErrorMessage("短信验证码获取失败,请检查网络连接是否正常");
            Logger.log(1, TAG, "SMS http response status code is " + response.getReturnCode());
            return null;
        }

        // Guards against a null body after a 200 reply, so null always means failure to the
        // caller.
        if (msg == null) {
            Logger.log(1, TAG, "cannot read authorization response");
            response.setErrorMessage("短信验证码获取失败,请检查网络连接是否正常");
            return null;
        }

        return msg;
    }

    // 发送请求，并获取订单号
    // 输入：响应包
    // 输出：订单号
    public String queryOrderId(PaymentListener response) {
        // The listener must be an OrderResponse, because the cast happens before any network call;
        // postSignedQuery fills it from the reply at the order address.
        OrderRequest request = new OrderRequest();
        OrderResponse oResponse = (OrderResponse) response;
        String result = postSignedQuery(request, AppInfo.getOrderUrl(AppInfo.getContext()), oResponse);
        if (result != null) {
            Logger2.debug(TAG, "queryOrderId retcode=" + oResponse.getReturnCode());
            // For server codes 0 and 100, the raw body must also pass OrderUtil.isValidResponse,
            // otherwise the result is status 121 and null.
            int res = Integer.valueOf(oResponse.getReturnCode());
            if ((res == 0 || res == 100) && !OrderUtil.isValidResponse(result)) {
                PurchaseCode.setStatusCode(121);
                return null;
            }
            // 根据不同的response，进行不同的处理
            int code = 0;
            // Maps server codes to status codes; for example, 5 becomes 502 and 100 becomes 261,
            // while an unlisted code such as 7 leaves code at 0.
            switch (res) {
                case 0: {
                    // An empty auth file sets 241 and breaks, but still goes on to save the order
                    // fields and return the order id below.
                    String authFile = AuthFileUtil.extractAuthFile(result);
                    if (authFile == null || authFile.length() == 0) {
                        code = 241;
                        PurchaseCode.setStatusCode(code);
                        Logger2.error(TAG, "auth file is null,code=" + code);
                        break;
                    }
                    // When the check runs, verification code 104 is turned into 101 for the final
                    // status, and any other verification code stays as it is; when the check is
                    // skipped, the status is 101 without verifying.
                    if (!AppInfo.isAuthCheckSkipped()) {
                        String copyright = CopyrightLoader.getCopyright().copyrightInfo.content;
                        code = AuthFileUtil.verifyAuthFile(authFile, copyright, oResponse.getOrderId());
                        PurchaseCode.setStatusCode(code);
                        if (code == 104) {
                            code = 101;
                        }
                    } else {
                        code = 101;
                    }
                    break;
                }
                case 1:
                    code = 500;
                    break;
                case 2:
                    code = 501;
                    break;
                case 5:
                    code = 502;
                    break;
                case 11:
                    code = 503;
                    break;
                case 12:
                    code = 504;
                    break;
                case 13:
                    code = 505;
                    break;
                case 14:
                    try {
                        // Code 14 destroys the security certificate for the current platform
                        // before reporting 506; an error while destroying it is only printed.
                        if (AppInfo.isPhone()) {
                            MMClientSDK_ForPhone.DestorySecCert(null);
                        } else {
                            MMClientSDK_ForPad.DestorySecCert(null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    code = 506;
                    break;
                case 15:
                    code = 507;
                    break;
                case 16:
                    code = 508;
                    break;
                case 17:
                    code = 509;
                    break;
                case 18:
                    code = 511;
                    break;
                case 19:
                    code = 512;
                    break;
                case 100:
                    code = 261;
                    break;
                default:
                    // unknown
            }
            // This overwrites any status set inside the switch, so code 0 from an unlisted case
            // also becomes the final status.
            PurchaseCode.setStatusCode(code);
            // 保存订单号
            AppInfo.setOrderId(oResponse.getOrderId());
            AppInfo.setServiceCode(oResponse.getServiceCode());
            AppInfo.setOrderDigest(oResponse.getOrderDigest());
            // The order id, service code and digest are saved, and the order id returned, for
            // every code that reaches the switch, including the ones mapped to error statuses.
            return oResponse.getOrderId();
        }

        // This is reached only when postSignedQuery returned null, so its status (118, 119 or
        // unchanged) is the one left in place.
        Logger2.error(TAG, "get getOrderId failed: " + oResponse.getReturnCode());
        return null;

    }

    /** 鉴权 */
    // 输入：鉴权请求，鉴权响应
    // 输出：true->成功，false->失败
    public boolean verifyAuth(PaymentRequest request, PaymentListener response) {
        // Null or an empty body means signing, building or parsing failed, and false is returned
        // with whatever status postSignedQuery left.
        String result = postSignedQuery(request, AppInfo.getAuthUrl(AppInfo.getContext()), response);
        if (result == null || result.length() <= 0) {
            return false;
        }

        int code = 0;
        int res = Integer.valueOf(response.getReturnCode());
        // Server codes 0, 2, 6 and 100 also require a valid body; otherwise the status is 121 and
        // the result is false.
        if ((res == 0 || res == 2 || res == 6 || res == 100) && !OrderUtil.isValidResponse(result)) {
            PurchaseCode.setStatusCode(121);
            return false;
        }
        Logger2.debug(TAG, "checkAuth return code =" + res);
        if (res == 0) {
            String authFile = AuthFileUtil.extractAuthFile(result);
            if (authFile == null || authFile.length() == 0) {
                code = 241;
                PurchaseCode.setStatusCode(code);
                Logger2.error(TAG, "auth file is null,code=" + code);
                return false;
            }

            {
                String copyright = CopyrightLoader.getCopyright().copyrightInfo.content;
                code = AuthFileUtil.verifyAuthFile(authFile, copyright, response.getOrderId());
                PurchaseCode.setStatusCode(code);
                if (code == 104) {
                    return true;
                } else {
                    return false;
                }
            }
        } else {
            // Every other server code leads to false with a mapped status; for example, 2 gives
            // 244, 14 destroys the certificate and gives 254, and an unlisted code such as 7 gives
            // 262 and is logged.
            if (res == 2) {
                code = 244;
            } else if (res == 1) {
                code = 246;
            } else if (res == 4) {
                code = 269;
            }else if (res == 3) {
                code = 245;
            }else if (res == 5) {
                code = 247;
            }else if (res == 6) {
                code = 265;
            }else if (res == 37) {
                code = 266;
            }else if (res == 11) {
                code = 248;
            }else if (res == 12) {
                code = 249;
            }else if (res == 13) {
                code = 250;
            }else if (res == 14) {
                try {
                    if (AppInfo.isPhone()) {
                        MMClientSDK_ForPhone.DestorySecCert(null);
                    } else {
                        MMClientSDK_ForPad.DestorySecCert(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                code = 254;
            }else if (res == 15) {
                code = 255;
            }else if (res == 16) {
                code = 256;
            }else if (res == 17) {
                code = 257;
            }else if (res == 18) {
                code = 259;
            }else if (res == 19) {
                code = 260;
            }else if (res == 100) {
                code = 261;
            }else if (res == 101) {
                code = 264;
            }else if (res == 99) {
                code = 268;
            }else if (res == 39) {
                code = 251;
            }else if (res == 40) {
                code = 252;
            }else if(res == 41){
                code = 253;
            }else if(res == 201){
                code = 270;
            }else if(res == 202){
                code = 274;
            }else if(res == 401){
                code = 272;
            }else if(res == 2008){
                code = 271;
            }else{
                code = 262;
                Logger2.error(TAG, "unknown error.code=" + res);
            }
            PurchaseCode.setStatusCode(code);
            return false;
        }
    }

    public String getAuthInfo(PaymentRequest request, PaymentListener response) {
        // Posts the same signed request to the same auth address as verifyAuth, but returns the
        // raw body without reading the return code.
        return postSignedQuery(request, AppInfo.getAuthUrl(AppInfo.getContext()), response);
    }

    public String getSmsResultMessage(PaymentRequest query, PaymentListener response) {
        // Returns null when the SMS request fails, with the reason already set on the listener.
        String msg = requestSmsCode(query, response);
        if (msg != null) {

            String retCode = null;
            try {
                // response now points to the decoded object, so the return code below is read from
                // the decoded reply, not from the listener that was passed in.
                response = ((SmsResponse) response).decode(msg.getBytes(), "utf-8");
                Logger.log(0, TAG, "SMS response: code = " + msg);
            } catch (Exception e) {
                Logger.logException(2, TAG, "parse failed", e);
                response.setErrorMessage("短信验证码获取失败,响应解析错误");
                return null;
            }
            retCode = response.getReturnCode();

            // Codes 0, 1, 11, 12 and 13 map to fixed user messages; any other code is returned as
            // it stands, so "99" returns "99", and a null code returns null.
            if ("0".equals(retCode)) {
                return "短信正在下发,请稍后。。。";
            } else if ("1".equals(retCode)) {
                return "请确认设备是否为pad，或者您是否已经启用了密码";
            } else if ("11".equals(retCode)) {
                return "本次申请无效，请重新申请";
            } else if ("12".equals(retCode)) {
                return "后台服务繁忙，请稍后再试";
            } else if ("13".equals(retCode)) {
                return "未知错误，请稍后重新申请";
            }else{
                return retCode;
            }
        }
        return null;
    }
}
