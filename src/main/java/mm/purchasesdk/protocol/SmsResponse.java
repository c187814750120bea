/*
 * decode turns the bytes into text with the given charset and parses it. Bad XML or a missing
 * ReturnCode throws IllegalArgumentException, and an unknown charset throws
 * UnsupportedEncodingException.
 */
package mm.purchasesdk.protocol;

import java.io.UnsupportedEncodingException;

import mm.purchasesdk.payment.PaymentListener;

/**
 * The response to an SmsRequest.
 */
public class SmsResponse extends PaymentListener {
	public SmsResponse decode(byte[] data, String charset) throws UnsupportedEncodingException {
		if (!parse(new String(data, charset))) {
			throw new IllegalArgumentException("malformed sms response");
		}
		return this;
	}
}
