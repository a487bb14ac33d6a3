/*
 * Calls optional third-party SDK classes by reflection. A pay type is mapped through
 * PayTypeConstants.array to a package segment, the class's static getInstance() supplies the
 * object, and the named public method is invoked on it. A missing class or method is logged and
 * any other failure is printed; both return null, as does a method that itself returns null or
 * void.
 */
package com.lannoria.platform;

import android.content.Context;

import com.lannoria.platform.config.AppConfig;
import com.lannoria.platform.config.PayTypeConstants;

import java.lang.reflect.Method;

/**
 * 反射调用第三方SDK（com.lannoria.名称.ThirdPartySdk，名称见 PayTypeConstants）
 */
public class ThirdPartyHelper {

	private static final String TAG = "ThirdPartyHelper";

	/**
	 * 调用该支付方式SDK单例的方法，返回方法的返回值；类或方法不存在、调用失败时返回 null
	 */
	public static Object invokeThirdSdkMethod(int type, String methodName, Class<?>[] parType, Object[] parVal) {
		// For example, if array maps the type to abc, the class loaded is
		// com.lannoria.abc.ThirdPartySdk.
		String className = "com.lannoria." + PayTypeConstants.array.get(type) + ".ThirdPartySdk";
		try {
			Class<?> clazz = Class.forName(className);
			Object sdk = clazz.getMethod("getInstance").invoke(null);
			// getMethod finds only public methods whose parameter types match parType exactly.
			Method method = clazz.getMethod(methodName, parType);
			// An exception thrown by the SDK method arrives wrapped in InvocationTargetException
			// and ends up in the generic catch.
			return method.invoke(sdk, parVal);
		} catch (ClassNotFoundException | NoSuchMethodException e) {
			// 未接入该SDK或SDK没有该方法
			BaseHelper.log(TAG, e.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static Object invokeThirdSdkMethod(Context context, int type, String methodName) {
		return invokeThirdSdkMethod(type, methodName, new Class<?>[] { Context.class }, new Object[] { context });
	}

	/**
	 * 生命周期方法通知所有已配置的支付方式
	 */
	public static void invokeThirdSdkLifeCycleMethod(String methodName, Class<?>[] parType, Object[] parVal) {
		// Called once per configured type; each call catches its own failures, so one missing SDK
		// does not stop the rest.
		for (int i = 0; i < AppConfig.payTypeIntArray.size(); i++) {
			int type = AppConfig.payTypeIntArray.get(i);
			invokeThirdSdkMethod(type, methodName, parType, parVal);
		}
	}

	public static void invokeThirdSdkLifeCycleMethod(String methodName) {
		invokeThirdSdkLifeCycleMethod(methodName, new Class<?>[0], new Object[0]);
	}

}
