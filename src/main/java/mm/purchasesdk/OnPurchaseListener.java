package mm.purchasesdk;

import java.util.HashMap;

/**
 * Callbacks for init, query and order requests. The string constants are keys into the HashMap
 * given to onQueryFinish and onBillingFinish. A key other than Paycode is left out when its value
 * is null or blank.
 */
public interface OnPurchaseListener {

	/**
	 * 购买返回结果中获取 OrderId的表示键值
	 */
	public static final String ORDERID 	  = "OrderId";
	/**
	 * 购买返回结果中获取 Paycode的表示键值
	 */
	public static final String PAYCODE 	  = "Paycode";
	/**
	 * 购买返回结果中获取 LeftDay的表示键值<br>
	 * 查询返回结果中获取 LeftDay的表示键值
	 */
	public static final String LEFTDAY	  = "LeftDay";
	/**
	 * 购买返回结果中获取 TradeID的表示键值
	 */
	public static final String TRADEID 	  = "TradeID";
	/**
	 * 购买返回结果中获取 OrderType的表示键值
	 */
	public static final String ORDERTYPE  = "OrderType";
	/**
	 * 购买接口调用之前回调
	 */
	public void onBeforeApply();
	/**
	 * 购买接口调用结束回调
	 */
	public void onAfterApply();
	/**
	 * 购买过程中下载数据回调
	 */
	public void onBeforeDownload();
	/**
	 * 购买过程中下载数据结束回调
	 */
	public void onAfterDownload();
	/**
	 * 查询接口返回结果
	 * @param result 返回码
	 * @param map 查询结果
	 */
	public void onQueryFinish(int result, HashMap map);
	/**
	 * 购买接口返回结果
	 * @param result 返回码
	 * @param map 购买结果
	 */
	public void onBillingFinish(int result, HashMap map);
	/**
	 * 初始话接口返回结果
	 * @param result 返回码
	 */
	public void onInitFinish(int result);
}
