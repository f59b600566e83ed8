/*
 * Bridges native game code to Facebook features by forwarding login, logout, sharing and
 * friend-list requests to GameActivity.gameActivity on the Android UI thread. Only
 * HasAvailableFacebookAccount answers directly, from the Facebook SDK's current access token.
 * Results are delivered through the native methods declared here.
 */
package com.minelor.spartanwar.utils.social;

import android.util.Log;

import com.facebook.AccessToken;
import com.minelor.spartanwar.GameActivity;

public class SocialUtils {
	/**
	 * Logs, then calls the native initJNI, which is the only work this method does.
	 */
	public static void init() {
		Log.e("SocialUtils", "SoCailUtil sinit() ");
		initJNI();
	}

	// 判断是否有可用的 Facebook 账号
	public static boolean HasAvailableFacebookAccount() {
		// The account counts as usable only when a token exists and has not expired, so a
		// logged-out user (null token) and a stale session both give false.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && !accessToken.isExpired();
	}

	// 触发分享行为
	public static void FacebookShare(final int type, final String title,final String message,final String caption,final String desc,final String imgUrl,final String contentUrl) {
		Log.d("SocialUtils", "FacebookShare");
		// The share is posted to the UI thread, so this method returns before the share starts and
		// hands no result back to its caller.
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.gameActivity.facebookShare(type, title,message,caption, desc,imgUrl,contentUrl);
			}
		});
	}
	
	// args: isSuccess, friends
	public static native void onGetFBFriendsSuccess(boolean isSuccess, String friendsList);

	// 获取可邀请的 Facebook 好友
	public static void getFBInviableFriends() {
		Log.d("SocialUtils", "getFBFriendsList");
		// Posted to the UI thread like the other requests; the friend list is not returned from
		// this method.
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.gameActivity.facebookGetInviableFriends();
			}
		});
	}
	
	// 触发 Facebook 登陆行为
	public static void FaceBookLogin() {
		Log.e("SocialUtils", "FaceBookLogin");
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.gameActivity.FaceBookLogin();
			}
		});
	}

	// 断开与 Facebook 的会话
	public static void CloseSession() {
		Log.e("SocialUtils", "CloseSession");
		// Runs asynchronously on the UI thread, so the session may still be open when this method
		// returns.
		GameActivity.gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				GameActivity.gameActivity.CloseSession();
			}
		});
	}

	private static native void initJNI();

	// args: shareType
	public static native void onFBShareSuccess(int shareType);

	// args: isSuccess, openid, token, gender, name
	public static native void onFBLoginSuccess(boolean isSuccesss, String openid, String token, String gender,  String name);
	
}
