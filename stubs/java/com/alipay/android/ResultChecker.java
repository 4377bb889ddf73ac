package com.alipay.android;

/**
 * Stand-in for Alipay's result checker (outside code). A pay result reads
 * resultStatus={..};memo={..};result={..}; result, when not empty, is the signed order:
 * content&sign_type="RSA"&sign="Base64 signature".
 */
public class ResultChecker {

	public static final int RESULT_INVALID_PARAM = 0;
	public static final int RESULT_CHECK_SIGN_FAILED = 1;
	public static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	private final String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	/** Checks the result's signature with the Base64 X.509 public key. */
	public int checkSign(String publicKey) {
		int start = content.indexOf("result={");
		if (start < 0 || !content.endsWith("}")) {
			return RESULT_INVALID_PARAM;
		}
		String result = content.substring(start + "result={".length(), content.length() - 1);
		if (result.length() == 0) {
			return RESULT_INVALID_PARAM;
		}
		int signType = result.indexOf("&sign_type=");
		int sign = result.indexOf("&sign=\"");
		if (signType < 0 || sign < 0 || !result.endsWith("\"")) {
			return RESULT_CHECK_SIGN_FAILED;
		}
		String signed = result.substring(0, signType);
		String signature = result.substring(sign + "&sign=\"".length(), result.length() - 1);
		return Rsa.doCheck(signed, signature, publicKey) ? RESULT_CHECK_SIGN_SUCCEED : RESULT_CHECK_SIGN_FAILED;
	}
}
