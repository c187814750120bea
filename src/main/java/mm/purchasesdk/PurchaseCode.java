/*
 * Holds one process-wide status code that request steps set and read, and maps codes to short user
 * texts. getReason groups several codes under one text and falls back to a generic text for any
 * code it does not list. getDescription prefixes the number to that text.
 */
package mm.purchasesdk;

/**
 * Status codes of the SDK: the status of the request in progress and a short text for each code.
 */
public class PurchaseCode {
	/**
	 * Shared by every request and never reset here, so it holds whatever the last setStatusCode
	 * left.
	 */
	private static int statusCode = 0;

	public static void setStatusCode(int code) {
		statusCode = code;
	}

	public static int getStatusCode() {
		return statusCode;
	}

	public static String getReason(int code) {
		switch (code) {
		case 100: return "初始化成功";
		case 101: return "查询成功，已订购";
		case 102: return "订购成功";
		case 104: return "已订购，授权有效";
		case 110: return "网络不可用，请检查网络连接";
		case 112: return "应用配置错误";
		case 115: return "服务器连接失败，请稍后再试";
		case 118: return "请求签名失败";
		case 119: case 232: return "服务器响应解析失败";
		case 121: return "服务器响应校验失败";
		case 200: return "渠道号读取失败";
		case 210: case 211: case 212: case 213: case 214: return "安全模块初始化失败";
		case 215: case 216: case 217: case 218: case 219: case 220: case 221: return "安全凭证申请失败";
		case 222: return "用户取消设备授权";
		case 230: return "版权文件缺失或无法解析";
		case 233: return "版权验证失败";
		case 240: case 244: return "尚未订购";
		case 241: return "授权文件缺失";
		case 242: return "授权文件校验失败";
		case 243: return "授权已过期";
		case 263: return "授权订单号不符";
		case 254: case 506: return "安全凭证失效，请重新授权";
		case 300: return "请求编码错误";
		case 401: return "用户取消订购";
		case 422: return "计费信息";
		case 500: return "订购未完成支付";
		case 245: case 246: case 247: case 248: case 249: case 250: case 251: case 252: case 253:
		case 255: case 256: case 257: case 259: case 260: case 261: case 262: case 264: case 265:
		case 266: case 268: case 269: case 270: case 271: case 272: case 274: return "鉴权失败";
		case 501: case 502: case 503: case 504: case 505: case 507: case 508: case 509: case 511:
		case 512: return "订购失败";
		default: return "未知错误";
		}
	}

	public static String getDescription(int code) {
		// For example, 110 gives "110:" followed by the network-unavailable text.
		return code + ":" + getReason(code);
	}
}
