/*
 * Lets payment code report through the two-argument ZenCallback while subclasses also receive the
 * pay type last set with setPayType, which is 0 if it was never set.
 */
package com.lannoria.platform.common;

/**
 * 支付回调，带当前支付方式
 */
public abstract class PayCallback implements ZenCallback {

	private int payType;

	public void setPayType(int payType) {
		this.payType = payType;
	}

	/**
	 * 以当前支付方式回调
	 */
	@Override
	public void onFinished(int code, String message) {
		onFinished(code, payType, message);
	}

	public abstract void onFinished(int code, int payType, String message);

}
