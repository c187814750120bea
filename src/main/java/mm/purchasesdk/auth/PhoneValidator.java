/*
 * Trims, then requires the whole string to match, so 10 or 12 digits, or a second digit of 2,
 * fail.
 */
package mm.purchasesdk.auth;

/**
 * Mobile phone numbers.
 */
public class PhoneValidator {
	/** An 11-digit mobile number: 1, then 3 to 9, then nine digits. */
	public static boolean isPhoneNumber(String number) {
		return number != null && number.trim().matches("1[3-9][0-9]{9}");
	}
}
