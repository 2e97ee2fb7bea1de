/*
 * Loads four JosefinSans typefaces from the app's assets once and shares them. The first
 * getInstance call creates the single instance and fills the static fields. Each getter returns
 * those fields.
 */
package com.dorvavan.dailybhajans;

import android.content.Context;
import android.graphics.Typeface;

public class FontsHelper {
	
	private static FontsHelper fontsHelper;
	public static Typeface josefinSansLight,josefinSansRegular,
		josefinSansBold,josefinSansSemiBold;

	private FontsHelper() {

	}
	
	public static FontsHelper getInstance(Context context){
		// Only the first call uses its context to load fonts; later calls ignore the argument and
		// return the same instance.
		if (fontsHelper==null) {
			fontsHelper = new FontsHelper();
			josefinSansLight  = Typeface.createFromAsset(context.getAssets(), "fonts/JosefinSans-Light.ttf");
			josefinSansRegular  = Typeface.createFromAsset(context.getAssets(), "fonts/JosefinSans-Regular.ttf");
			josefinSansSemiBold  = Typeface.createFromAsset(context.getAssets(), "fonts/JosefinSans-SemiBold.ttf");
			josefinSansBold  = Typeface.createFromAsset(context.getAssets(), "fonts/JosefinSans-Bold.ttf");
		}
		return fontsHelper;
	}
	
	public Typeface getJosefinSansLight(){
		return josefinSansLight;
	}
	
	public Typeface getJosefinSansRegular(){
		return josefinSansRegular;
	}
	
	public Typeface getJosefinSansBold(){
		return josefinSansBold;
	}
	
	public Typeface getJosefinSansSemiBold(){
		return josefinSansSemiBold;
	}

}
