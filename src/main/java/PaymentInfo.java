/**
 * Holds payment-related message strings and static helpers that each pull a single value out of a
 * key=value response text. Each parser finds the first occurrence of its key and cuts the text up
 * to the next line break, and no parser keeps any state.
 */
public class PaymentInfo {		
	public static String	feeInfoUrl		    = "http://203.0.113.10:8080/WapOnline/getFeeInfo.do?M=";
	public static String	lastResponse		= ""; 		
	public static String	lastError		    = "";
	public static String 	successMessage 		= "计费成功，点击确认开始游戏。祝您游戏愉快！";	
	public static String 	failMessage 		= "计费失败，您无法成功激活本游戏，请退出重试！";
	public static String	activateFeeLabel	= "激活本游戏需要花费";
	public static String    currencyUnit        = "元";		
	public static String    purchasePrefix      = "您将收到购买<";
	public static String	purchaseSuffix      = ">的短信或账单。\n";

	public static String    loadResourcesMessage= "请获取游戏资源，以便正常开始游戏。";

	/**
	 * showActivationScreen overwrites this default with the ACT application property, which
	 * getAppProperty returns as null when the descriptor lacks it.
	 */
	public static String 	activationCode 		= "ACTIVATION_CODE";

	// Each parser returns the text between "key=" and the following line break.
	public static String parseHRet(String testCode)
	{
		String key = "hRet=";
		// If the key is missing, indexOf gives -1 and substring throws
		// StringIndexOutOfBoundsException; the same happens when no terminator follows the value.
		String tmpString = testCode.substring(testCode.indexOf(key));
		int endIndex = tmpString.indexOf("\n");
		return tmpString.substring(key.length(), endIndex);
	}
	
	public static String parseStatus(String testCode)
	{
		String key = "status=";
		String tmpString = testCode.substring(testCode.indexOf(key));
		int endIndex = tmpString.indexOf("\n");
		return tmpString.substring(key.length(), endIndex);				
	}
	
	public static String parsePrice(String testCode)
	{
		String key = "price=";
		String tmpString = testCode.substring(testCode.indexOf(key));
		// This parser and the three after it stop at a carriage return rather than a newline; for
		// example, "price=200\r\n" gives an end index of 9 and returns "200".
		int endIndex = tmpString.indexOf("\r");
		return tmpString.substring(key.length(), endIndex);				
	}

	public static String parseDescription(String testCode)
	{
		String key = "description=";
		String tmpString = testCode.substring(testCode.indexOf(key));
		int endIndex = tmpString.indexOf("\r");
		return tmpString.substring(key.length(), endIndex);				
	}
	
	public static String parseContent(String testCode)
	{
		String key = "content=";
		String tmpString = testCode.substring(testCode.indexOf(key));
		int endIndex = tmpString.indexOf("\r");
		return tmpString.substring(key.length(), endIndex);				
	}
	
	public static String parseUrl(String testCode)
	{
		String key = "url=";
		String tmpString = testCode.substring(testCode.indexOf(key));
		int endIndex = tmpString.indexOf("\r");
		return tmpString.substring(key.length(), endIndex);				
	}
	
}
