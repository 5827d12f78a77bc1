/*
 * Returns the address text that Base.getPosition gives for the application's AppVar and the given
 * context.
 */
package com.galdaro.util;

import android.content.Context;

/**
 * 定位工具：位置由Base.getPosition取得
 */
public class LocationTools {

	public String getAddress(Context context) {
		return Base.getPosition((AppVar) context.getApplicationContext(), context);
	}
}
