/*
 * Carries one purchase order: the one-argument constructor parses product details from a JSON
 * string, and payment fields (sign, notify URL, scene, pay type, serial) are set afterwards
 * through setters. Parsing uses opt* reads, so absent keys become 0, NaN for prices, or an empty
 * string instead of failing.
 */
package com.lannoria.platform.data;

import org.json.JSONException;
import org.json.JSONObject;

public class ZenBuyInfo {
	/**
	 * JSON keys read by the one-argument constructor.
	 */
	public static final String PRODUCT_ID = "goodsid";
	public static final String PRODUCT_NAME = "goodsname";
	public static final String PRODUCT_PRICE = "price";
	public static final String PRODUCT_ORGINAL_PRICE = "preprice";
	public static final String PRODUCT_DESCRIPTION = "goodsdesc";
	public static final String COUNT = "goodscount";

	// 透传变量
	public static final String PAY_DESCRIPTION = "note";
	public static final String DIALOG_TYPE = "passfield";
	
	//商品类型
	public static final String TYPE = "goodtype";
	public static final String COIN = "coin";
	public static final String RES_PATH = "goodsfile";

	public static final int LOBBY_PAY = 1;
	public static final int NOTIFY_PAY = 2;
	public static final int MARKET_PAY = 3;
	
	/**
	 * Leaves every field at its Java default except showUi, which starts true.
	 */
	public ZenBuyInfo() {
		
	}
	
	public ZenBuyInfo(String desc) {
		try {
			JSONObject jsonObject = new JSONObject(desc);

			// optInt gives 0 for a missing key and also converts numeric strings, so
			// "goodscount":"2" yields 2.
			count = jsonObject.optInt(COUNT);

			productId = jsonObject.optInt(PRODUCT_ID);
			productName = jsonObject.optString(PRODUCT_NAME);
			productDescription = jsonObject.optString(PRODUCT_DESCRIPTION);
			// optDouble gives NaN, not 0, for a missing or non-numeric price, so check with
			// Double.isNaN before doing arithmetic.
			productPrice = jsonObject.optDouble(PRODUCT_PRICE);
			productOrginalPrice = jsonObject.optDouble(PRODUCT_ORGINAL_PRICE);
			// 透传变量
			payDescription = jsonObject.optString(PAY_DESCRIPTION);
			
			type = jsonObject.optInt(TYPE);
			coin = jsonObject.optInt(COIN);
			res_path = jsonObject.optString(RES_PATH);
			
			// 非数字的 passfield 保持默认值
			try {
				 // A missing key gives an empty string, which also fails to parse, so dialogType
				 // stays 0; "3" yields 3.
				 dialogType = Integer.parseInt(jsonObject.optString(DIALOG_TYPE));
			} catch (Exception e) {
			}
		} catch (JSONException e) {
			// Only the JSONObject constructor throws here, so malformed JSON leaves every field at
			// its default and the object is still returned.
			e.printStackTrace();
		}
	}

	private boolean showUi = true;
	private String paySign;

	// 透传变量一
	private String payDescription;
	private String notifyUrl;

	// 购买场景，可选值见 LOBBY_PAY / NOTIFY_PAY / MARKET_PAY
	private int payScene;

	// 机型配置的支付类型
	private int payType;

	// 游戏订单流水号
	private String serial;

	// 商品id
	private int productId;

	// 商品名称，展示给用户
	private String productName;

	// 够买商品的描述
	private String productDescription;

	// 商品单价
	private double productPrice;
	
	// 商品单价 原价格 
	private double productOrginalPrice;

	// 商品数量
	private int count;

	/**
	 * Filled only by the JSON constructor and exposed as plain fields without accessors.
	 */
	public int type, coin, dialogType;
	public String res_path;

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(double productPrice) {
		this.productPrice = productPrice;
	}
	
	public double getProductOrginalPrice() {
		return productOrginalPrice;
	}

	public void setProductOrginalPrice(double productOrginalPrice) {
		this.productOrginalPrice = productOrginalPrice;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getPayDescription() {
		return payDescription;
	}

	public void setPayDescription(String payDescription) {
		this.payDescription = payDescription;
	}

	public String getPaySign() {
		return paySign;
	}

	public void setPaySign(String paySign) {
		this.paySign = paySign;
	}

	public String getNotifyUrl() {
		return notifyUrl;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public int getPayScene() {
		return payScene;
	}

	public void setPayScene(int payScene) {
		this.payScene = payScene;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public boolean isShowUi() {
		return showUi;
	}

	public void setShowUi(boolean showUi) {
		this.showUi = showUi;
	}
}
