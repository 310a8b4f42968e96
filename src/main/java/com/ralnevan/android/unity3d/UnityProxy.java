/*
 * Each public static entry point takes the script's string, cuts SDK arguments out of it, calls
 * one Ralnevan SDK method with an anonymous callback, and the callback's outcome goes back to the
 * script under a per-outcome method name taken from the constants. Requests run on the caller's
 * thread, except those posted to the main looper (login, login dialog, bank, friend picker,
 * documents, logout) and the two that start a short-lived HandlerThread (LaunchPortalApp,
 * openUserProfile). The balance request goes through JNIProxy instead, with its callback parked in
 * CallbackRegistry under the request_id it sends. Push payloads reach the script on one name both
 * from the launch intent, through handleIntent, and from the listener set afterwards. Field lists
 * are built in two passes: a count that sizes an array and an encoder that fills it, so each pair
 * must test the same names in the same order; every field of the class is a constant.
 */
package com.ralnevan.android.unity3d;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;
import com.ralnevan.android.social.common.Appdata;
import com.ralnevan.android.social.common.Auth;
import com.ralnevan.android.social.common.Blacklist;
import com.ralnevan.android.social.common.Leaderboard;
import com.ralnevan.android.social.common.LeaderboardResponse;
import com.ralnevan.android.social.common.LeaderboardTopScore;
import com.ralnevan.android.social.common.People;
import com.ralnevan.android.social.common.Profanity;
import com.ralnevan.android.social.common.RemoteNotification;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.RemoteNotificationResponse;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.social.jp.Service.DocumentType;
import com.ralnevan.android.social.jp.Textdata;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. The class forwards string requests from Unity script to the Ralnevan SDK
 * and reports each result with UnitySendMessage to the object named by kRALNEVAN_CALLBACK. Inputs
 * arrive as one string of "key::value" segments that are cut by position, not parsed as JSON, so
 * the field order given at each method is part of the contract with the script.
 */
public class UnityProxy extends Activity {
	// 日本Mobageのリソースキー定義
	// ログイン
	private static final String kRALNEVAN_CALLBACK  = "RalnevanCallback";
	/**
	 * Each value here is the name of a method on the Unity object named by kRALNEVAN_CALLBACK.
	 * UnitySendMessage finds the receiver by that text, so renaming a value gives no compile error
	 * but stops that callback unless the script is renamed too.
	 */
	private static final String kRALNEVAN_LOGIN_OK  = "addLoginListenerComp";
	/**
	 * Sent by LoginProxyLoginRequired with an empty string, as the cancel name below is too; only
	 * the success and error names carry a payload.
	 */
	private static final String kRALNEVAN_LOGIN_REQ = "addLoginListenerRequied";
	private static final String kRALNEVAN_LOGIN_NG  = "addLoginListenerError";
	private static final String kRALNEVAN_LOGIN_Cancel  = "addLoginListenerCancel";
	
	// ログアウト
	private static final String kRALNEVAN_LOGOUT_OK  = "LogoutComp";
	/**
	 * Logout answers with either this name or LogoutComp, both with an empty string; the logout
	 * listener has no error name.
	 */
	private static final String kRALNEVAN_LOGOUT_CANCEL  = "LogoutCancel";
	
	// トランザクション
	private static final String kRALNEVAN_TRNS_OK  = "TransactionCompleteSuccess";
	/**
	 * The plain TRNS pair answers CancelTransaction, GetTransaction, GetPendingTransaction,
	 * OpenTransaction and CloseTransaction alike, so the name alone does not tell the script which
	 * of them replied. The TRNSDLG names answer CreateTransaction and ContinueTransaction, whose
	 * callback type also has a cancel path.
	 */
	private static final String kRALNEVAN_TRNS_NG  = "TransactionCompleteError";
	private static final String kRALNEVAN_TRNSDLG_OK  = "TransactionWithDialogCompleteSuccess";
	private static final String kRALNEVAN_TRNSDLG_NG  = "TransactionWithDialogCompleteError";
	private static final String kRALNEVAN_TRNSDLG_DIS = "TransactionWithDialogCompleteCancel";

	// アイテム
	private static final String kRALNEVAN_GETITEM_OK = "GetItemCompleteSuccess";
	/**
	 * A serialization failure in GetItem is logged and sent on the success name with the fixed
	 * text 'json serialize error:' in place of JSON.
	 */
	private static final String kRALNEVAN_GETITEM_NG = "GetItemCompleteError";

	// 残高
	private static final String kRALNEVAN_BALANCE_OK = "JPOnGetBalanceCompleteSuccess";
	/**
	 * The balance error reply is Error.toString() text rather than the toJson() text that most
	 * error names in this class carry.
	 */
	private static final String kRALNEVAN_BALANCE_NG = "JPOnGetBalanceCompleteError";

	// 1. People
	private static final String kRALNEVAN_GETUSR_OK = "OnGetUserCompleteSuccess";
	/**
	 * The single-user pair answers both GetCurrentUser and GetUser, with User.toJson() text on
	 * success.
	 */
	private static final String kRALNEVAN_GETUSR_NG = "OnGetUserCompleteError";
	/**
	 * The list pair answers GetUsers, GetFriends and GetFriendsWithGame, all in the same
	 * hand-built layout shown in GetUsers.
	 */
	private static final String kRALNEVAN_GETUSRS_OK = "OnGetUsersCompleteSuccess";
	private static final String kRALNEVAN_GETUSRS_NG = "OnGetUsersCompleteError";
	private static final String kRALNEVAN_DIALOG = "OnDialogComplete";
	private static final String kRALNEVAN_DLGCMP = "DialogComplete";
	
	// 2. Appdata
	private static final String kRALNEVAN_GETENTRIES_OK = "OnGetEntriesCompleteSuccess";
	private static final String kRALNEVAN_GETENTRIES_NG = "OnGetEntriesCompleteError";
	/**
	 * Update and delete successes carry the returned keys joined with ',' and no brackets, e.g.
	 * 'score,level', not JSON.
	 */
	private static final String kRALNEVAN_UPENTRIES_OK = "OnUpdateEntriesCompleteSuccess";
	private static final String kRALNEVAN_UPENTRIES_NG = "OnUpdateEntriesCompleteError";
	private static final String kRALNEVAN_DELENTRIES_OK = "OnDeleteEntriesCompleteSuccess";
	private static final String kRALNEVAN_DELENTRIES_NG = "OnDeleteEntriesCompleteError";

	// 3. Auth
	private static final String kRALNEVAN_AUTH_OK = "AuthorizeTokenSuccess";
	private static final String kRALNEVAN_AUTH_NG = "AuthorizeTokenError";

	// 4. Blacklist
	private static final String kRALNEVAN_BLKLIST_OK = "OnCheckBlacklistCompleteSuccess";
	private static final String kRALNEVAN_BLKLIST_NG = "OnCheckBlacklistCompleteError";

	// 5. Profanity
	private static final String kRALNEVAN_PROFA_OK = "OnCheckProfanityCompleteSuccess";
	private static final String kRALNEVAN_PROFA_NG = "OnCheckProfanityCompleteError";

	private static final String kRALNEVAN_GETMARKETCODE = "GetMarketCode";

	/**
	 * Log tag for the serialization catch blocks and for the unknown market code warning in
	 * GetMarketCode.
	 */
	private static final String TAG = "RalnevanUnitySocialMethod";
	
	// FriendPicker用のリソースキー
	private static final String kRALNEVAN_FPICK_INV = "OnFriendPickerCompleteInvite";
	private static final String kRALNEVAN_FPICK_PICK = "OnFriendPickerCompletePicked";
	private static final String kRALNEVAN_FPICK_DIS = "OnFriendPickerCompleteDismiss";

	// リーダボード
	// リーダボード情報
	private static final String kRALNEVAN_GET_LEADERBOARD_OK = "OnGetLeaderBoardCompleteSuccess";
	private static final String kRALNEVAN_GET_LEADERBOARD_GET_NG = "OnGetLeaderBoardCompleteError";
	private static final String kRALNEVAN_GET_LEADERBOARDS_OK = "OnGetLeaderBoardsCompleteSuccess";
	private static final String kRALNEVAN_GET_LEADERBOARDS_NG = "OnGetLeaderBoardsCompleteError";
	private static final String kRALNEVAN_GET_ALLLEADERBOARD_OK = "OnGetAllLeaderBoardsCompleteSuccess";
	private static final String kRALNEVAN_GET_ALLLEADERBOARD_NG = "OnGetAllLeaderBoardsCompleteError";
	// リーダボードスコア情報
	private static final String kRALNEVAN_TOP_SCORELIST_OK = "OnGetTopScorelistCompleteSuccess";
	private static final String kRALNEVAN_TOP_SCORELIST_NG = "OnGetTopScorelistCompleteError";
	/**
	 * Score list replies are each score's JSON followed by a comma, the last one included.
	 */
	private static final String kRALNEVAN_FRIEND_SCORELIST_OK = "OnGetFriendScorelistCompleteSuccess";
	private static final String kRALNEVAN_FRIEND_SCORELIST_NG = "OnGetFriendScorelistCompleteError";
	private static final String kRALNEVAN_GET_SCORE_OK = "OnGetScoreCompleteSuccess";
	private static final String kRALNEVAN_GET_SCORE_NG = "OnGetScoreCompleteError";
	// リーダボードUpdate,Delete
	private static final String kRALNEVAN_UPDATE_USER_SCORE_OK = "OnUpdateUserScoreCompleteSuccess";
	private static final String kRALNEVAN_UPDATE_USER_SCORE_NG = "OnUpdateUserScoreCompleteError";
	private static final String kRALNEVAN_DELETE_USER_SCORE_OK = "OnDeleteUserScoreCompleteSuccess";
	private static final String kRALNEVAN_DELETE_USER_SCORE_NG = "OnDeleteUserScoreCompleteError";

	// プッシュ通知
	private static final String kRALNEVAN_PUSH_SEND_OK = "OnPushSendCompleteSuccess";
	private static final String kRALNEVAN_PUSH_SEND_NG = "OnPushSendCompleteError";
	private static final String kRALNEVAN_PUSH_GETENABLE_OK = "OnPushGetEnableCompleteSuccess";
	private static final String kRALNEVAN_PUSH_GETENABLE_NG = "OnPushGetEnableCompleteError";
	private static final String kRALNEVAN_PUSH_SETENABLE_OK = "OnPushSetEnableCompleteSuccess";
	private static final String kRALNEVAN_PUSH_SETENABLE_NG = "OnPushSetEnableCompleteError";
	/**
	 * Used both by handleIntent and by the listener set in RemoteNotificationsetListener; each
	 * sends a payload's toJsonObject() text.
	 */
	private static final String kRALNEVAN_PUSH_HANDLERECEIVED = "OnPushHandleReceivedComplete";

	private static final String kRALNEVAN_TEXTDATA_GETENTRIES_OK = "OnTextDataGetEntriesCompleteSuccess";
	private static final String kRALNEVAN_TEXTDATA_GETENTRIES_NG = "OnTextDataGetEntriesCompleteError";
	private static final String kRALNEVAN_TEXTDATA_CREATEENTRIES_OK = "OnTextDataCreateEntriesCompleteSuccess";
	private static final String kRALNEVAN_TEXTDATA_CREATEENTRIES_NG = "OnTextDataCreateEntriesCompleteError";
	/**
	 * The update pair also answers textdataJPDeleteEntries and textdataKRDeleteEntries, so a
	 * delete reply cannot be told from an update reply by name.
	 */
	private static final String kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK = "OnTextDataUpdateEntriesCompleteSuccess";
	private static final String kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG = "OnTextDataUpdateEntriesCompleteError";
	
	/**
	 * Sent as the namespace member of the JNI balance request built in getBalanceDispatch.
	 */
	private static final String BALANCE_NAMESPACE = "Bank.Jp.Balance";

	/**
	 * Runs on the calling thread, unlike LoginListener and LoginDialog, which post their work to
	 * the main looper.
	 */
	public static void CheckLoginStatus() {
		Ralnevan.checkLoginStatus();
	}

	/**
	 * Forwarded straight to Ralnevan on the calling thread; nothing is sent back to the script
	 * from here.
	 */
	public static void registerTick() {
		Ralnevan.registerTick();
	}


	/**
	 * Passes the user string to the script unchanged under the login success name.
	 */
	public static void LoginProxyLoginComplete(String user) {
		UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK, UnityProxy.kRALNEVAN_LOGIN_OK, user);
	}

	public static void LoginProxyLoginRequired() {
		UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK, UnityProxy.kRALNEVAN_LOGIN_REQ, "");
	}

	/**
	 * Sends Error.toString() text, where most error callbacks in this class send Error.toJson()
	 * text.
	 */
	public static void LoginProxyLoginError(com.ralnevan.android.Error error) {
		UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK, UnityProxy.kRALNEVAN_LOGIN_NG, error.toString());
	}

	public static void LoginProxyLoginCancel() {
		UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK, UnityProxy.kRALNEVAN_LOGIN_Cancel, "");
	}

	/**
	 * The registration is posted to the main looper, so it runs after this method has returned; a
	 * new LoginListener object is built for each call.
	 */
	public static void LoginListener() {
		Handler addPlatformHandler = new Handler(Looper.getMainLooper());
		addPlatformHandler.post(new Runnable() {
			public void run() {
				Ralnevan.addPlatformListener(new LoginListener());
			}
		});
	}

	/**
	 * The dialog call is posted to the main looper, so this method returns before
	 * Ralnevan.showLoginDialog runs.
	 */
	public static void LoginDialog() {
		Handler LoginDialogHandler = new Handler(Looper.getMainLooper());
		LoginDialogHandler.post(new Runnable() {
			public void run() {
				Ralnevan.showLoginDialog();
			}
		});
	}

	/**
	 * Field names are found anywhere in jsonString by substring search; with none found, field
	 * stays null and null is what People.getCurrentUser receives. No user ID is read here.
	 */
	public static void GetCurrentUser(String jsonString) {
		int num_Field = CntUserFieldNum(jsonString);
		User.Field[] field = null;
		if (num_Field > 0) {
			field = EncUserField(jsonString, num_Field);
		}
		People.getCurrentUser(field, new People.OnGetUserComplete() {
			public void onSuccess(User user) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_GETUSR_OK, user.toJson().toString());
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_GETUSR_NG, error.toJson().toString());
			}
		});
	}
	
	/**
	 * Reads one user ID and any User.Field names from the same string, then asks People.getUser;
	 * both outcomes use the single-user names.
	 */
	public static void GetUser(String jsonString) {
		
		
		String userId = "";

		// jsonStringからユーザID抽出
		int pos = jsonString.indexOf("userId::");
		// The ID runs from after 'userId::' to the first ',' after it, or to '}' when no ','
		// follows: '{userId::123,displayName}' and '{userId::123}' both give 123. A missing key,
		// or a value with neither separator after it, leaves userId as the empty string.
		if (-1 != pos) {
			pos = pos + "userId::".length();
			int next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					userId = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				userId = jsonString.substring(pos, next_pos);
			}
		}

		// The field scan runs over the whole string, values included, not only over a field
		// section.
		int num_Field = CntUserFieldNum(jsonString);
		User.Field[] field = null;
		if (num_Field > 0) {
			// User.Fieldを取得
			field = EncUserField(jsonString, num_Field);
		}

		People.getUser(userId, field, new People.OnGetUserComplete() {
			public void onSuccess(User user) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK, UnityProxy.kRALNEVAN_GETUSR_OK,
						user.toJson().toString());
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK, UnityProxy.kRALNEVAN_GETUSR_NG,
						error.toJson().toString());
			}
		});
	}

	/**
	 * Asks People.getUsers for several IDs; the reply is built by string concatenation rather than
	 * as one JSON document.
	 */
	public static void GetUsers(String jsonString) {
		ArrayList<String> userIds = new ArrayList<String>();
		
		
		// jsonStringからユーザID抽出
		int pos = jsonString.indexOf("userId::");
		// The IDs are expected wrapped in braces: the one character right after 'userId::' is
		// skipped and the list ends at the first '}', so '{userId::{a,b,c}}' gives [a, b, c]. A
		// missing key or closing brace leaves the list empty.
		if (-1 != pos) {
			pos = pos + "userId::".length();
			int next_pos = jsonString.indexOf('}', pos);
			if (-1 != next_pos) {
				String[] buff = jsonString.substring(pos + 1, next_pos).split(",");
				for (int i = 0; i < buff.length; i++) {
					userIds.add(buff[i]);
				}
			} else {
				// 処理無し : エラー
			}
		}

		int num_Field = CntUserFieldNum(jsonString);
		User.Field[] field = null;
		if (num_Field > 0) {
			field = EncUserField(jsonString, num_Field);
		}

		People.getUsers(userIds, field, new People.OnGetUsersComplete() {
			public void onSuccess(ArrayList<User> users,
					PagingResult PagingResult) {
				// For two users and paging start 1, count 2, total 5 the reply is
				// '{{Users::{...},{...}},{start::1}{count::2}{total::5}}', with no commas between
				// the paging parts. The break skips the comma after the last user, and an empty
				// list gives '{{Users::},{start::...'.
				String val = new String("{");
				//ArrayList 0~n
				val += "{Users::";
				for (int i = 0; i < users.size(); i++) {
					val += users.get(i).toJson().toString();
					if ((i+1) == users.size()) {
						break; 
					} else {
						val += ",";						
					}
				}
				val += "}";
				//pagenation情報
				val += ",";
				val += "{start::";
				val += PagingResult.start;
				val += "}";
				val += "{count::";
				val += PagingResult.count;
				val += "}";
				val += "{total::";
				val += PagingResult.total;
				val +=  "}";
				
				val += "}";
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_GETUSRS_OK, val);
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_GETUSRS_NG, error.toJson().toString());
			}
		});
	}

	/**
	 * Reads userId::, OptStart:: and OptCount:: by the same next-',' or else '}' rule as GetUser,
	 * fills a PagingOption, and replies on the list names in the GetUsers layout.
	 */
	public static void GetFriends(String jsonString) {
		PagingOption option = new PagingOption();
		String userId = "";

		// jsonStringからユーザID抽出
		int pos = jsonString.indexOf("userId::");
		int next_pos;
		if (-1 != pos) {
			pos = pos + "userId::".length();
			next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					userId = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				userId = jsonString.substring(pos, next_pos);
			}
		}

		// jsonStringからPagingOption数値抽出
		pos = jsonString.indexOf("OptStart::");
		// OptStart:: and OptCount:: go through Integer.parseInt, so a value such as 'OptStart::a,'
		// throws NumberFormatException here and no request is made; a missing key leaves that
		// member as new PagingOption() set it.
		if (-1 != pos) {
			pos = pos + "OptStart::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}
		pos = jsonString.indexOf("OptCount::");
		if (-1 != pos) {
			pos = pos + "OptCount::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}

		int num_Field = CntUserFieldNum(jsonString);
		User.Field[] field = null;
		if (num_Field > 0) {
			field = EncUserField(jsonString, num_Field);
		}

		People.getFriends(userId, field, option,
				new People.OnGetUsersComplete() {
					public void onSuccess(ArrayList<User> users,
							PagingResult PagingResult) {
						String val = new String("{");
						//ArrayList 0~n
						val += "{Users::";
						for (int i = 0; i < users.size(); i++) {
							val += users.get(i).toJson().toString();
							if ((i+1) == users.size()) {
								break; 
							} else {
								val += ",";						
							}
						}
						val += "}";
						//pagenation情報
						val += ",";
						val += "{start::";
						val += PagingResult.start;
						val += "}";
						val += "{count::";
						val += PagingResult.count;
						val += "}";
						val += "{total::";
						val += PagingResult.total;
						val +=  "}";
						
						val += "}";
						UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_GETUSRS_OK, val);
					}

					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_GETUSRS_NG, error.toJson()
										.toString());
					}
				});
	}

	/**
	 * Same input keys, parsing and reply layout as GetFriends; only the SDK call,
	 * People.getFriendsWithGame, differs.
	 */
	public static void GetFriendsWithGame(String jsonString) {
		PagingOption option = new PagingOption();
		String userId = "";

		// jsonStringからユーザID抽出
		int pos = jsonString.indexOf("userId::");
		int next_pos;
		if (-1 != pos) {
			pos = pos + "userId::".length();
			next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					userId = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				userId = jsonString.substring(pos, next_pos);
			}
		}

		// jsonStringからPagingOption数値抽出
		pos = jsonString.indexOf("OptStart::");
		if (-1 != pos) {
			pos = pos + "OptStart::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}
		pos = jsonString.indexOf("OptCount::");
		if (-1 != pos) {
			pos = pos + "OptCount::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}

		int num_Field = CntUserFieldNum(jsonString);
		User.Field[] field = null;
		if (num_Field > 0) {
			field = EncUserField(jsonString, num_Field);
		}

		People.getFriendsWithGame(userId, field, option,
				new People.OnGetUsersComplete() {
					public void onSuccess(ArrayList<User> users,
							PagingResult PagingResult) {
						String val = new String("{");
						//ArrayList 0~n
						val += "{Users::";
						for (int i = 0; i < users.size(); i++) {
							val += users.get(i).toJson().toString();
							if ((i+1) == users.size()) {
								break; 
							} else {
								val += ",";						
							}
						}
						val += "}";
						//pagenation情報
						val += ",";
						val += "{start::";
						val += PagingResult.start;
						val += "}";
						val += "{count::";
						val += PagingResult.count;
						val += "}";
						val += "{total::";
						val += PagingResult.total;
						val +=  "}";
						
						val += "}";
						UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_GETUSRS_OK, val);
					}

					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_GETUSRS_NG, error.toJson()
										.toString());
					}
				});
	}

	// GetEntriesCompとGetEntriesErrorコールバック
	public static void GetEntries(String input) {
		// Builds the key list for Appdata.getEntries; success replies with one JSON object mapping
		// each returned key to its value.
		ArrayList<String> inputBuf = new ArrayList<String>();

		// An empty input is answered at once on the error name with a locally built Error of code
		// 400 (HTTP_BAD_REQUEST), and no request is made.
		if (input.length() <= 0) {
			com.ralnevan.android.Error err = new com.ralnevan.android.Error();
			err.setCode(HttpURLConnection.HTTP_BAD_REQUEST);
			err.setDescription("each entry in keys must be ArrayList");
			UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
					UnityProxy.kRALNEVAN_GETENTRIES_NG, err.toJson().toString());
			return;
		}
		// 入力情報から配列作成
		String[] inputArry = input.split(",");
		// Expects a bracketed key list: after splitting on ',' the first piece loses its first
		// character and the last piece its last, so '{a,b,c}' gives [a, b, c] and middle pieces
		// pass through unchanged.
		for (int i = 0; i < inputArry.length; i++) {
			if (0 == i) {
				// With a single piece such as '{a}' the last-piece branch never runs, so the
				// ternary trims the closing bracket here too, giving [a].
				inputBuf.add(inputArry[i].substring(1, inputArry[i].length() - (inputArry.length == 1 ? 1 : 0)));
			} else if ((i + 1) == inputArry.length) {
				inputBuf.add(inputArry[i].substring(0, inputArry[i].length() - 1));
			} else {
				inputBuf.add(inputArry[i]);
			}
		}

		Appdata.getEntries(inputBuf, new Appdata.OnGetEntriesComplete() {
			public void onSuccess(HashMap<String, String> map) {
				// Keys are put one at a time; if a put throws, the error is logged and whatever
				// was added so far is still sent on the success name.
				JSONObject json = new JSONObject();
				try {
					for (Object key : map.keySet()) {
						json.put(key.toString(), map.get(key));
					}

				} catch (Exception e) {
				  Log.e(TAG, "json serialize error:", e);
				}
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_GETENTRIES_OK, json.toString());
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_GETENTRIES_NG, error.toJson().toString());
			}
		});
	}

	// UpdateEntriesCompとUpdateEntriesErrorコールバック
	public static void UpdateEntries(String inputString) {
		HashMap<String, String> inputMap = new HashMap<String, String>();

		// 入力情報から配列作成 入力書式 : (key:value,key:value...)
		String[] inputArry = inputString.split(",");
		// Input is "key:value" pairs separated by commas, with no surrounding brackets:
		// "score:10,level:3" gives {score=10, level=3}. Every pair needs a ':', or pair[1]
		// throws before the request. Text after a second ':' is dropped, and a repeated key keeps
		// its last value.
		for (int i = 0; i < inputArry.length; i++) {
			String pair[] = inputArry[i].split(":");
			inputMap.put(pair[0], pair[1]);
		}

		Appdata.updateEntries(inputMap, new Appdata.OnUpdateEntriesComplete() {
			public void onSuccess(ArrayList<String> keys) {
				// The reply joins the keys the SDK returns with ',' and no brackets, e.g.
				// 'score,level'; a null key list gives the empty string, which is still sent.
				String RetStr = "";
				if (keys != null) {
					for (int i = 0; i < keys.size(); i++) {
						RetStr += keys.get(i);
						if ((i + 1) == keys.size()) {
							break;
						} else {
							RetStr += ",";
						}
					}
				}
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_UPENTRIES_OK, RetStr);
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_UPENTRIES_NG, error.toJson().toString());
			}
		});
	}

	// DeleteEntriesCompとDeleteEntriesErrorコールバック
	public static void DeleteEntries(String inputString) {
		// Uses the same bracket trimming as GetEntries, so '{a,b}' asks to delete [a, b] and '{a}'
		// asks to delete [a].
		ArrayList<String> inputBuf = new ArrayList<String>();

		// 入力情報から配列作成
		String[] inputArry = inputString.split(",");
		for (int i = 0; i < inputArry.length; i++) {
			if (0 == i) {
				inputBuf.add(inputArry[i].substring(1, inputArry[i].length() - (inputArry.length == 1 ? 1 : 0)));
			} else if ((i + 1) == inputArry.length) {
				inputBuf.add(inputArry[i].substring(0, inputArry[i].length() - 1));
			} else {
				inputBuf.add(inputArry[i]);
			}
		}

		Appdata.deleteEntries(inputBuf, new Appdata.OnDeleteEntriesComplete() {
			public void onSuccess(ArrayList<String> keys) {
				String RetStr = "";
				if (keys != null) {
					for (int i = 0; i < keys.size(); i++) {
						RetStr += keys.get(i);
						if ((i + 1) == keys.size()) {
							break;
						} else {
							RetStr += ",";
						}
					}
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_DELENTRIES_OK, RetStr);
				}
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_DELENTRIES_NG, error.toJson().toString());
			}
		});
	}

	// AuthorizeTokenCompとAuthorizeTokenErrorコールバック
	public static void AuthorizeToken(String token) {
		// The token goes to the SDK unchanged; success sends the verifier string unchanged and
		// failure sends Error.toJson() text.
		Auth.authorizeToken(token, new Auth.OnAuthorizeTokenComplete() {
			public void onSuccess(String verifier) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_AUTH_OK, verifier);
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_AUTH_NG, error.toJson().toString());
			}
		});
	}

	// CheckBlacklistCompとCheckBlacklistErrorコールバック
	public static void CheckBlacklist(String jsonString) {
		// Reads userId::, targetUserId:: and the two paging keys, each ending at the next ',' or
		// else '}', then asks Blacklist.checkBlacklist.
		PagingOption option = new PagingOption();
		String userId = "";
		String targetUserId = "";

		// jsonStringからユーザID抽出
		int pos = jsonString.indexOf("userId::");
		int next_pos;
		// The search for 'userId::' is case-sensitive, so it does not match inside
		// 'targetUserId::', and the two keys may come in either order.
		if (-1 != pos) {
			pos = pos + "userId::".length();
			next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					userId = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				userId = jsonString.substring(pos, next_pos);
			}
		}

		// jsonStringからターゲットユーザID抽出
		pos = jsonString.indexOf("targetUserId::");
		if (-1 != pos) {
			pos = pos + "targetUserId::".length();
			next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					targetUserId = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				targetUserId = jsonString.substring(pos, next_pos);
			}
		}

		// jsonStringからPagingOption数値抽出
		pos = jsonString.indexOf("OptStart::");
		if (-1 != pos) {
			pos = pos + "OptStart::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}
		pos = jsonString.indexOf("OptCount::");
		if (-1 != pos) {
			pos = pos + "OptCount::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}

		Blacklist.checkBlacklist(userId, targetUserId, option,
				new Blacklist.OnCheckBlacklistComplete() {
					public void onSuccess(ArrayList<String> listedUsers,
							PagingResult page) {
						// For listed users a and b with start 0, count 2, total 2 the reply is
						// '{{a,b},{start::0}{count::2}{total::2}}'. The inner braces are added
						// only inside the loop, so an empty list gives '{,{start::0}...'.
						String reply = "{";
						for (int i = 0; i < listedUsers.size(); i++) {
							if (0 == i) {
								reply += "{";
							}
							reply += listedUsers.get(i);
							if ((i + 1) == listedUsers.size()) {
								reply += "}";
								break;
							} else {
								reply += ",";
							}
						}
						reply += ",";
						reply += "{start::";
						reply += page.start;
						reply += "}";
						reply += "{count::";
						reply += page.count;
						reply += "}";
						reply += "{total::";
						reply += page.total;
						reply += "}";
						reply += "}";
						UnityPlayer.UnitySendMessage(
								UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_BLKLIST_OK, reply);
					}

					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(
								UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_BLKLIST_NG, error.toJson()
										.toString());
					}
				});
	}

	// CheckProfanityCompとCheckProfanityErrorコールバック
	public static void CheckProfanity(String text) {
		// The text is sent as is; success answers with the literal 'true' or 'false'.
		Profanity.checkProfanity(text, new Profanity.OnCheckProfanityComplete() {
			@Override
			public void onSuccess(boolean result) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_PROFA_OK, (result ? "true" : "false"));
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_PROFA_NG, error.toJson().toString());
			}
		});
	}

	// CreateTransactionCompとCreateTransactionErrorコールバック
	public static void CreateTransaction(String inputString) {
		// Builds one BillingItem from fixed-order markers and starts a dialog transaction; the
		// items list always holds exactly that one item.
		ArrayList<Debit.BillingItem> items = new ArrayList<Debit.BillingItem>();
		Debit.BillingItem tmpBilling = new Debit.BillingItem();
		ItemData tmpItem = new ItemData();
		// Comment::が無い場合は最後に切り出した値がコメントとして使われる
		String tmpString = "no comment";

		// jsonStringからItemData情報を順番に検索し抽出
		int pos = inputString.indexOf("id::");
		// Each value ends one character before the next marker, so the fields must come in the
		// order id, name, price, description, imageUrl, quantity, and each later marker must be
		// present: for a missing one indexOf gives -1, the end index becomes -2, and substring
		// throws.
		if (-1 != pos) {
			pos = pos + "id::".length();
			tmpString = inputString.substring(pos,
					inputString.indexOf("name::") - 1);
			tmpItem.setId(tmpString);
		}
		pos = inputString.indexOf("name::");
		if (-1 != pos) {
			pos = pos + "name::".length();
			tmpString = inputString.substring(pos,
					inputString.indexOf("price::") - 1);
			tmpItem.setName(tmpString);
		}
		pos = inputString.indexOf("price::");
		if (-1 != pos) {
			pos = pos + "price::".length();
			tmpString = inputString.substring(pos,
					inputString.indexOf("description::") - 1);
			// price and quantity go through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException before any request is made.
			tmpItem.setPrice(Integer.parseInt(tmpString));
		}
		pos = inputString.indexOf("description::");
		if (-1 != pos) {
			pos = pos + "description::".length();
			tmpString = inputString.substring(pos,
					inputString.indexOf("imageUrl::") - 1);
			tmpItem.setDescription(tmpString);
		}
		pos = inputString.indexOf("imageUrl::");
		if (-1 != pos) {
			pos = pos + "imageUrl::".length();
			tmpString = inputString.substring(pos,
					inputString.indexOf("quantity::") - 1);
			tmpItem.setImageUrl(tmpString);
		}
		pos = inputString.indexOf("quantity::");
		// quantity ends three characters before 'Comment::'. Tracing
		// '{id::i1,name::Sword,price::100,description::d,imageUrl::u,quantity::2},{Comment::hi}':
		// id is i1, price parses to 100, quantity is the '2' before '},{', and the comment is
		// 'hi'.
		if (-1 != pos) {
			pos = pos + "quantity::".length();
			tmpString = inputString.substring(pos,
					inputString.indexOf("Comment::") - 3);
			tmpBilling.setQuantity(Integer.parseInt(tmpString));
		}
		tmpBilling.setItem(tmpItem);
		items.add(tmpBilling);

		// Comment抽出
		pos = inputString.indexOf("Comment::");
		if (-1 != pos) {
			pos = pos + "Comment::".length();
			// The comment runs to one character before the end of the input, so exactly one
			// closing character must follow it, as the final '}' in the trace above.
			tmpString = inputString.substring(pos, (inputString.length() - 1));
		}

		Debit.createTransaction(items, tmpString,
				new Debit.OnProcessTransactionWithDialogComplete() {
					// Success is serialized as {id, items:[{quantity, item:{id, name, price,
					// description, imageUrl}}], comment, state, published, updated}. If building
					// it throws, the error is logged and the fixed text 'json serialize error:'
					// goes to the success name instead.
					public void onSuccess(Debit.Transaction result) {
						try {
							JSONArray itemArray = new JSONArray();
							JSONObject json = new JSONObject();
							Iterator<Debit.BillingItem> ite = result.getItems().iterator();
							while (ite.hasNext()) {
								Debit.BillingItem item = ite.next();
								JSONObject jsonItem = new JSONObject();
								JSONObject jsonBilling = new JSONObject();
								jsonItem.put("id", item.getItem().getId());
								jsonItem.put("name", item.getItem().getName());
								jsonItem.put("price",
										item.getItem().getPrice());
								jsonItem.put("description", item.getItem()
										.getDescription());
								jsonItem.put("imageUrl", item.getItem()
										.getImageUrl());
								jsonBilling.put("quantity", item.getQuantity());
								jsonBilling.put("item", jsonItem);
								jsonBilling.put("item", jsonItem);
								itemArray.put(jsonBilling);
							}

							json.put("id", result.getId());
							json.put("items", itemArray);
							json.put("comment", result.getComment());
							json.put("state", result.getState());
							json.put("published", result.getPublished());
							json.put("updated", result.getUpdated());

							UnityPlayer.UnitySendMessage(
									UnityProxy.kRALNEVAN_CALLBACK,
									UnityProxy.kRALNEVAN_TRNSDLG_OK,
									json.toString());
						} catch (Exception e) {
							Log.e(TAG, "json serialize error:", e);
							UnityPlayer.UnitySendMessage(
									UnityProxy.kRALNEVAN_CALLBACK,
									UnityProxy.kRALNEVAN_TRNSDLG_OK,
									"json serialize error:");
						}

					}

					// A cancelled dialog answers on the cancel name with the fixed text
					// 'CreateTransaction cancel'.
					public void onCancel() {
						UnityPlayer.UnitySendMessage(
								UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_TRNSDLG_DIS,
								"CreateTransaction cancel");
					}

					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(
								UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_TRNSDLG_NG,
								error.toJson().toString());
					}
				});
	}

	// ContinueTransactionCompとContinueTransactionErrorコールバック
	public static void ContinueTransaction(final String text) {
		// Passes the script's string to Debit.continueTransaction unchanged and replies exactly as
		// CreateTransaction does, apart from the cancel text 'ContinueTransaction cancel'.
		Debit.continueTransaction(text,
				new Debit.OnProcessTransactionWithDialogComplete() {
					public void onSuccess(Debit.Transaction result) {
						try {
							JSONArray itemArray = new JSONArray();
							JSONObject json = new JSONObject();
							Iterator<Debit.BillingItem> ite = result.getItems().iterator();
							while (ite.hasNext()) {
								Debit.BillingItem item = ite.next();
								JSONObject jsonItem = new JSONObject();
								JSONObject jsonBilling = new JSONObject();
								jsonItem.put("id", item.getItem().getId());
								jsonItem.put("name", item.getItem().getName());
								jsonItem.put("price",
										item.getItem().getPrice());
								jsonItem.put("description", item.getItem()
										.getDescription());
								jsonItem.put("imageUrl", item.getItem()
										.getImageUrl());
								jsonBilling.put("quantity", item.getQuantity());
								jsonBilling.put("item", jsonItem);
								jsonBilling.put("item", jsonItem);
								itemArray.put(jsonBilling);
							}

							json.put("id", result.getId());
							json.put("items", itemArray);
							json.put("comment", result.getComment());
							json.put("state", result.getState());
							json.put("published", result.getPublished());
							json.put("updated", result.getUpdated());

							UnityPlayer.UnitySendMessage(
									UnityProxy.kRALNEVAN_CALLBACK,
									UnityProxy.kRALNEVAN_TRNSDLG_OK,
									json.toString());
						} catch (Exception e) {
							Log.e(TAG, "json serialize error:", e);
							UnityPlayer.UnitySendMessage(
									UnityProxy.kRALNEVAN_CALLBACK,
									UnityProxy.kRALNEVAN_TRNSDLG_OK,
									"json serialize error:");
						}

					}

					public void onCancel() {
						UnityPlayer.UnitySendMessage(
								UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_TRNSDLG_DIS,
								"ContinueTransaction cancel");
					}

					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(
								UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_TRNSDLG_NG,
								error.toJson().toString());
					}
				});
	}

	// CancelTransactionCompとCancelTransactionErrorコールバック
	public static void CancelTransaction(final String text) {
		// Uses the callback type without a cancel path, so replies go to the plain TRNS names; the
		// success JSON has the same shape as CreateTransaction's.
		Debit.cancelTransaction(text, new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Debit.Transaction result) {
				try {
					JSONArray itemArray = new JSONArray();
					JSONObject json = new JSONObject();
					Iterator<Debit.BillingItem> ite = result.getItems().iterator();
					while (ite.hasNext()) {
						Debit.BillingItem item = ite.next();
						JSONObject jsonItem = new JSONObject();
						JSONObject jsonBilling = new JSONObject();
						jsonItem.put("id", item.getItem().getId());
						jsonItem.put("name", item.getItem().getName());
						jsonItem.put("price", item.getItem().getPrice());
						jsonItem.put("description", item.getItem()
								.getDescription());
						jsonItem.put("imageUrl", item.getItem().getImageUrl());
						jsonBilling.put("quantity", item.getQuantity());
						jsonBilling.put("item", jsonItem);
						jsonBilling.put("item", jsonItem);
						itemArray.put(jsonBilling);
					}

					json.put("id", result.getId());
					json.put("items", itemArray);
					json.put("comment", result.getComment());
					json.put("state", result.getState());
					json.put("published", result.getPublished());
					json.put("updated", result.getUpdated());

					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, json.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, "json serialize error:");
				}

			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TRNS_NG, error.toJson().toString());
			}
		});

	}

	// GetTransactionCompとGetTransactionErrorコールバック
	public static void GetTransaction(final String text) {
		// Same reply shape and names as CancelTransaction; only the Debit method called differs.
		Debit.getTransaction(text, new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Debit.Transaction result) {
				try {
					JSONArray itemArray = new JSONArray();
					JSONObject json = new JSONObject();
					Iterator<Debit.BillingItem> ite = result.getItems().iterator();
					while (ite.hasNext()) {
						Debit.BillingItem item = ite.next();
						JSONObject jsonItem = new JSONObject();
						JSONObject jsonBilling = new JSONObject();
						jsonItem.put("id", item.getItem().getId());
						jsonItem.put("name", item.getItem().getName());
						jsonItem.put("price", item.getItem().getPrice());
						jsonItem.put("description", item.getItem()
								.getDescription());
						jsonItem.put("imageUrl", item.getItem().getImageUrl());
						jsonBilling.put("quantity", item.getQuantity());
						jsonBilling.put("item", jsonItem);
						jsonBilling.put("item", jsonItem);
						itemArray.put(jsonBilling);
					}

					json.put("id", result.getId());
					json.put("items", itemArray);
					json.put("comment", result.getComment());
					json.put("state", result.getState());
					json.put("published", result.getPublished());
					json.put("updated", result.getUpdated());

					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, json.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, "json serialize error:");
				}

			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TRNS_NG, error.toJson().toString());
			}
		});
	}

	// GetPendingTransactionCompとGetPendingTransactionErrorコールバック
	public static void GetPendingTransaction() {
		// Takes no input. onSuccess receives a single Transaction, which is serialized in the same
		// shape and sent on the plain TRNS success name.
		Debit.getPendingTransactions(new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Debit.Transaction result) {
				try {
					JSONArray itemArray = new JSONArray();
					JSONObject json = new JSONObject();
					Iterator<Debit.BillingItem> ite = result.getItems().iterator();
					while (ite.hasNext()) {
						Debit.BillingItem item = ite.next();
						JSONObject jsonItem = new JSONObject();
						JSONObject jsonBilling = new JSONObject();
						jsonItem.put("id", item.getItem().getId());
						jsonItem.put("name", item.getItem().getName());
						jsonItem.put("price", item.getItem().getPrice());
						jsonItem.put("description", item.getItem()
								.getDescription());
						jsonItem.put("imageUrl", item.getItem().getImageUrl());
						jsonBilling.put("quantity", item.getQuantity());
						jsonBilling.put("item", jsonItem);
						jsonBilling.put("item", jsonItem);
						itemArray.put(jsonBilling);
					}

					json.put("id", result.getId());
					json.put("items", itemArray);
					json.put("comment", result.getComment());
					json.put("state", result.getState());
					json.put("published", result.getPublished());
					json.put("updated", result.getUpdated());

					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, json.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, "json serialize error:");
				}

			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TRNS_NG, error.toJson().toString());
			}
		});
	}

	// OpenTransactionCompとOpenTransactionErrorコールバック
	public static void OpenTransaction(final String text) {
		// Same handling as GetTransaction, but the string goes to Debit.openTransaction.
		Debit.openTransaction(text, new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Debit.Transaction result) {
				try {
					JSONArray itemArray = new JSONArray();
					JSONObject json = new JSONObject();
					Iterator<Debit.BillingItem> ite = result.getItems().iterator();
					while (ite.hasNext()) {
						Debit.BillingItem item = ite.next();
						JSONObject jsonItem = new JSONObject();
						JSONObject jsonBilling = new JSONObject();
						jsonItem.put("id", item.getItem().getId());
						jsonItem.put("name", item.getItem().getName());
						jsonItem.put("price", item.getItem().getPrice());
						jsonItem.put("description", item.getItem()
								.getDescription());
						jsonItem.put("imageUrl", item.getItem().getImageUrl());
						jsonBilling.put("quantity", item.getQuantity());
						jsonBilling.put("item", jsonItem);
						jsonBilling.put("item", jsonItem);
						itemArray.put(jsonBilling);
					}

					json.put("id", result.getId());
					json.put("items", itemArray);
					json.put("comment", result.getComment());
					json.put("state", result.getState());
					json.put("published", result.getPublished());
					json.put("updated", result.getUpdated());

					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, json.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, "json serialize error:");
				}

			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TRNS_NG, error.toJson().toString());
			}
		});
	}

	// CloseTransactionCompとCloseTransactionErrorコールバック
	public static void CloseTransaction(final String text) {
		// Same handling as GetTransaction, but the string goes to Debit.closeTransaction.
		Debit.closeTransaction(text, new Debit.OnProcessTransactionComplete() {
			public void onSuccess(Debit.Transaction result) {
				try {
					JSONArray itemArray = new JSONArray();
					JSONObject json = new JSONObject();
					Iterator<Debit.BillingItem> ite = result.getItems().iterator();
					while (ite.hasNext()) {
						Debit.BillingItem item = ite.next();
						JSONObject jsonItem = new JSONObject();
						JSONObject jsonBilling = new JSONObject();
						jsonItem.put("id", item.getItem().getId());
						jsonItem.put("name", item.getItem().getName());
						jsonItem.put("price", item.getItem().getPrice());
						jsonItem.put("description", item.getItem()
								.getDescription());
						jsonItem.put("imageUrl", item.getItem().getImageUrl());
						jsonBilling.put("quantity", item.getQuantity());
						jsonBilling.put("item", jsonItem);
						jsonBilling.put("item", jsonItem);
						itemArray.put(jsonBilling);
					}

					json.put("id", result.getId());
					json.put("items", itemArray);
					json.put("comment", result.getComment());
					json.put("state", result.getState());
					json.put("published", result.getPublished());
					json.put("updated", result.getUpdated());

					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, json.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_TRNS_OK, "json serialize error:");
				}

			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TRNS_NG, error.toJson().toString());
			}
		});
	}

	// GetItemCompとGetItemErrorコールバック
	public static void GetItem(final String text) {
		// Replies with the item's id, name, price, description and imageUrl as one flat JSON
		// object; there is no quantity because the SDK returns an ItemData, not a BillingItem.
		Inventory.getItem(text, new Inventory.OnGetItemComplete() {
			public void onSuccess(ItemData result) {
				try {
					JSONObject jsonItem = new JSONObject();
					jsonItem.put("id", result.getId());
					jsonItem.put("name", result.getName());
					jsonItem.put("price", result.getPrice());
					jsonItem.put("description", result.getDescription());
					jsonItem.put("imageUrl", result.getImageUrl());
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_GETITEM_OK, jsonItem.toString());
				} catch (Exception e) {
					Log.e(TAG, "json serialize error:", e);
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_GETITEM_OK, "json serialize error:");
				}

			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_GETITEM_NG, error.toJson().toString());
			}
		});
	}

	/**
	 * Runs on a new background looper thread, not the main thread, and each call starts another
	 * such thread, which ends once the request is sent.
	 */
	public static void LaunchPortalApp() {
		HandlerThread LaunchPortalAppThreadHandler = new HandlerThread(
				"LaunchPortalAppThread");
		LaunchPortalAppThreadHandler.start();
		Handler LaunchPortalAppHandler = new Handler(
				LaunchPortalAppThreadHandler.getLooper());
		LaunchPortalAppHandler.post(new Runnable() {
			public void run() {
				Service.launchPortalApp(null);
				// Looper.myLooper() here is the HandlerThread's own looper, because the Runnable
				// runs on that thread; quitting it after the SDK call is what lets that thread
				// finish.
				Looper.myLooper().quit();
			}
		});
	}

	// Bank画面表示
	public static void showBankUi() {
		// The call is posted to the main looper; nothing is sent back to the script from here.
		Handler showBankUiHandler = new Handler(Looper.getMainLooper());
		showBankUiHandler.post(new Runnable() {
			public void run() {
				Service.showBankUi(null);
			}
		});
	}

	// FriendPicker画面表示
	public static void openFriendPicker(String maxFriends) {
		// maxFriends reaches FriendPicker as the string the script sent; it is not parsed here.
		Handler openFriendPickerHandler = new Handler(Looper.getMainLooper());
		openFriendPickerHandler.post(new Runnable() {
			String maxFriends = "";

			// setMaxFriends copies the count into the Runnable's own field before post, in place of capturing a
			// final local. It returns this, so construction, copy and post fit in one expression.
			public Runnable setMaxFriends(String value) {
				maxFriends = value;
				return this;
			}

			public void run() {
				FriendPicker.openFriendPicker(maxFriends,
						new FriendPicker.FriendPickerListener() {
							// Dismiss sends the fixed text '{"Status" :DisMiss}', while invite and
							// pick forward the SDK's userIds string unchanged.
							public void onDismiss() {
								UnityPlayer.UnitySendMessage(
										UnityProxy.kRALNEVAN_CALLBACK,
										UnityProxy.kRALNEVAN_FPICK_DIS,
										"{\"Status\" :DisMiss}");
							}

							public void onInvite(String userIds) {
								UnityPlayer.UnitySendMessage(
										UnityProxy.kRALNEVAN_CALLBACK,
										UnityProxy.kRALNEVAN_FPICK_INV, userIds);
							}

							public void onPicked(String userIds) {
								UnityPlayer.UnitySendMessage(
										UnityProxy.kRALNEVAN_CALLBACK,
										UnityProxy.kRALNEVAN_FPICK_PICK, userIds);
							}
						});
			}

		}.setMaxFriends(maxFriends));
	}

	// ドキュメント画面表示
	public static void openDocument(String Id) {
		// Id must be a decimal integer, or Integer.parseInt throws NumberFormatException before
		// anything is posted. 1 opens AGREEMENT, 2 opens CONTACT, and 0 or any other number opens
		// LEGAL, so '7' gives LEGAL. Each case posts its call to the main looper.
		switch (Integer.parseInt(Id)) {
		case 1: {
			Handler AgreementHandler = new Handler(Looper.getMainLooper());
			AgreementHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.jp.Service.openDocument(DocumentType.AGREEMENT, null);
				}
			});
			break;
		}
		case 2: {
			Handler ContactHandler = new Handler(Looper.getMainLooper());
			ContactHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.jp.Service.openDocument(DocumentType.CONTACT, null);
				}
			});
			break;
		}
		case 0:	//  fallthrough
		default: {
			Handler LegalHandler = new Handler(Looper.getMainLooper());
			LegalHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.jp.Service.openDocument(DocumentType.LEGAL, null);
				}
			});
			break;
		}
		}
	}

	// ドキュメント画面表示（韓国）
	public static void KRopenDocument(String Id) {
		// Same parsing as openDocument and the same jp Service and DocumentType values for 1 and
		// 2, but any other number, 0 included, does nothing.
		switch (Integer.parseInt(Id)) {
		case 1: {
			Handler AgreementHandler = new Handler(Looper.getMainLooper());
			AgreementHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.jp.Service.openDocument(DocumentType.AGREEMENT, null);
				}
			});
			break;
		}
		case 2: {
			Handler ContactHandler = new Handler(Looper.getMainLooper());
			ContactHandler.post(new Runnable() {
				public void run() {
					com.ralnevan.android.social.jp.Service.openDocument(DocumentType.CONTACT, null);
				}
			});
			break;
		}
		default: {
			break;
		}
		}
	}

	//残高取得
	// getBalanceCompとgetBalanceErrorコールバック
	public static void getBalance() {
		// Goes through getBalanceDispatch and JNI rather than a direct SDK call; the anonymous
		// callback is stored in CallbackRegistry until the reply arrives.
		getBalanceDispatch(new JPBalanceButton.OnGetBalanceComplete() {
			public void onSuccess(JPBalanceButton.Balance balance) {
				// Success text is balance, limitation and state joined by commas, not JSON:
				// balance 500, limitation 1000 and state s give '500,1000,s'.
				String RetStr = Integer.toString(balance.balance);
				RetStr += ",";
				RetStr += Integer.toString(balance.limitation);
				RetStr += ",";
				RetStr += balance.state;
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_BALANCE_OK, RetStr);
			}

			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_BALANCE_NG, error.toString());
			}
		});
	}
	// 残高取得リクエストをJNI経由で送信
	private static void getBalanceDispatch(JPBalanceButton.OnGetBalanceComplete onComplete) {
		// The callback is pushed into CallbackRegistry first and its index becomes request_id, the
		// only part of the request that points back to onComplete. method is the ordinal of
		// BANK_JP_BALANCE_GET_BALANCE, so reordering that enum changes the number sent.
		int index = CallbackRegistry.getInstance().push(onComplete);
		try {
			JSONObject json = new JSONObject();
			json.put("request_id", Integer.toString(index));
			json.put("namespace", BALANCE_NAMESPACE);
			json.put("method", JNIProxy.SocialAPIs.BANK_JP_BALANCE_GET_BALANCE.ordinal());
			JNIProxy.sendSocialAPIRequest(json.toString());
		}
		catch(Exception e) {
			// If building or sending the request throws, the error is only logged; the callback
			// pushed above is not removed here and the script hears nothing.
			Log.e(TAG, "json serialize error:", e);
		}
	}

	// ユーザーのプロフィール画面を表示
	public static void openUserProfile(String userId) {
		HandlerThread openUserProfileThreadHandler = new HandlerThread("openUserProfileThreadHandler");
		openUserProfileThreadHandler.start();
		Handler openUserProfileHandler = new Handler(openUserProfileThreadHandler.getLooper());
		// userId is copied to a final local so the anonymous Runnable can capture it. The call
		// runs on a new background looper thread, not the main thread, which ends once the request
		// is sent.
		final String UserId = userId;
		openUserProfileHandler.post(new Runnable() {
			public void run() {
				Service.openUserProfile(UserId, null);
				Looper.myLooper().quit();
			}
		});
	}

	// Logout実行
	public static void Logout() {
		// The logout dialog is shown from the main looper; success and cancel both reply with an
		// empty string, and the listener has no error path.
		Handler LogoutHandler = new Handler(Looper.getMainLooper());
		LogoutHandler.post(new Runnable() {
			public void run() {
				Ralnevan.showLogoutDialog(new Ralnevan.OnLogoutComplete() {
					public void onSuccess() {
						UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK, UnityProxy.kRALNEVAN_LOGOUT_OK, "");
					}

					public void onCancel() {
						UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK, UnityProxy.kRALNEVAN_LOGOUT_CANCEL, "");
					}
				});
			}
		});
	}
	
	// 日本版
	public static void textdataJPGetEntries(String input) {
		// Input is a group then a bracketed ID list: 'grp,{e1,e2}' gives group grp and [e1, e2].
		// Input with no comma gives a group and an empty list.
		String group = "";
		ArrayList<String> dataList = new ArrayList<String>();
		
		// 入力情報から配列作成
		String[] inputArry = input.split(",");
		for (int i = 0; i < inputArry.length; i++) {
			if (0 == i) {
				group = inputArry[i];
			} else if (1 == i) {
				// With one ID, 'grp,{e1}' splits into two pieces, so the second piece loses both
				// brackets here, giving [e1].
				dataList.add(inputArry[i].substring(1, inputArry[i].length() - (inputArry.length == 2 ? 1 : 0)));
			} else if ((i + 1) == inputArry.length) {
				dataList.add(inputArry[i].substring(0, inputArry[i].length() - 1));
			} else {
				dataList.add(inputArry[i]);
			}
		}
		
		Textdata.getEntries(group, dataList, new Textdata.OnGetEntriesComplete() {
			@Override
			public void onSuccess(ArrayList<Textdata.TextdataEntry> result) {
				// Each entry adds 'entry::' and its JSON with no separator, e.g.
				// 'entry::{...}entry::{...}'; an empty result sends the empty string on the
				// success name.
				Iterator<Textdata.TextdataEntry> ite = result.iterator();
				String json = "";
				while (ite.hasNext()) {
					Textdata.TextdataEntry ents = ite.next();
					json += "entry::";
					json += ents.toJsonObject();
				}
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_GETENTRIES_OK, json);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_GETENTRIES_NG, error.toJson().toString());
			}
		});
	}
	
	// 日本版
	public static void textdataJPCreateEntries (String input) {
		// Builds a TextdataEntry from a fixed chain of markers and creates it in the group named
		// by updateName::.
		String groupName = "";
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		
		// groupName stops one character short of the next ',' (or '}'), so
		// '{updateName::grp},{entryId::...' gives grp with the '}' dropped.
		int pos = input.indexOf("updateName::");
		if (-1 != pos) {
			pos = pos + "updateName::".length();
			int next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					groupName = input.substring(pos, (next_pos - 1));
				} else {
					// 処理無し : エラー
				}
			} else {
				groupName = input.substring(pos, (next_pos - 1));
			}
		}
		
		// From here each field starts at the previous field's end marker and stops at the next, so
		// the order entryId, groupName, parentId, writerId, ownerId, data, status, publish,
		// updated is required. A missing marker skips two fields: without ',writerId::' neither
		// parentId nor writerId is set, and the chain resumes at ',ownerId::'.
		pos = input.indexOf("entryId::");
		int next_pos = input.indexOf(",groupName::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + "entryId::".length();
			entry.setEntryId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",parentId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",groupName::".length();
			entry.setGroupName(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",writerId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",parentId::".length();
			entry.setParentId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",ownerId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",writerId::".length();
			entry.setWriterId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",data::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",ownerId::".length();
			entry.setOwnerId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",status::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",data::".length();
			entry.setData(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",publish::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",status::".length();
			// status goes through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException before the request.
			entry.setStatus(Integer.parseInt(input.substring(pos, next_pos)));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",updated::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",publish::".length();
			entry.setPublish(input.substring(pos, next_pos));
		}

		// updated is found by its own key rather than by the chain and ends at ',' or else '}', so
		// 'updated::t1}' gives t1. With neither separator after it the field is set to the empty
		// string; with no key at all it stays unset.
		pos = input.indexOf("updated::");
		if (-1 != pos) {
			pos = pos + "updated::".length();
			next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					entry.setUpdated(input.substring(pos, next_pos));
				} else {
					entry.setUpdated("");
				}
			} else {
				entry.setUpdated(input.substring(pos, next_pos));
			}
		}
		
		// The group passed here comes from updateName::, separately from the groupName field set
		// on the entry from ',groupName::'.
		Textdata.createEntry (groupName, entry, new Textdata.OnCreateEntryComplete() {
			@Override
			public void onSuccess(Textdata.TextdataEntry entry) {
				// The callback's entry parameter shadows the local entry, so the reply is the
				// entry the SDK returns, not the one built above.
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_CREATEENTRIES_OK, entry.toJsonObject().toString());
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_CREATEENTRIES_NG, error.toJson().toString());
			}
		});
	}
	
	// 日本版
	public static void textdataJPUpdateEntries (String input) {
		// Reads the same entry field chain as textdataJPCreateEntries, plus updateId:: for the
		// entry to update, and calls Textdata.updateEntry.
		String groupName = "";
		String entryId = "";
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		
		// Here groupName ends right at the next ',' or '}' with no extra character dropped, so
		// 'updateName::grp,' gives grp.
		int pos = input.indexOf("updateName::");
		if (-1 != pos) {
			pos = pos + "updateName::".length();
			int next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					groupName = input.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				groupName = input.substring(pos, next_pos);
			}
		}
		
		// updateId:: drops the one character before its separator, so 'updateId::e1},' gives e1.
		pos = input.indexOf("updateId::");
		if (-1 != pos) {
			pos = pos + "updateId::".length();
			int next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					entryId = input.substring(pos, (next_pos - 1));
				} else {
					// 処理無し : エラー
				}
			} else {
				entryId = input.substring(pos, (next_pos - 1));
			}
		}
		
		pos = input.indexOf("entryId::");
		int next_pos = input.indexOf(",groupName::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + "entryId::".length();
			entry.setEntryId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",parentId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",groupName::".length();
			entry.setGroupName(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",writerId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",parentId::".length();
			entry.setParentId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",ownerId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",writerId::".length();
			entry.setWriterId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",data::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",ownerId::".length();
			entry.setOwnerId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",status::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",data::".length();
			entry.setData(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",publish::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",status::".length();
			entry.setStatus(Integer.parseInt(input.substring(pos, next_pos)));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",updated::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",publish::".length();
			entry.setPublish(input.substring(pos, next_pos));
		}

		pos = input.indexOf("updated::");
		if (-1 != pos) {
			pos = pos + "updated::".length();
			next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					entry.setUpdated(input.substring(pos, next_pos));
				} else {
					entry.setUpdated("");
				}
			} else {
				entry.setUpdated(input.substring(pos, next_pos));
			}
		}
		
		Textdata.updateEntry(groupName, entryId, entry, new Textdata.OnUpdateEntryComplete() {
			@Override
			public void onSuccess() {
				// Success carries an empty string; the updated entry is not sent back.
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK, "");
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG, error.toJson().toString());
			}
		});
	}
	
	// 日本版
	public static void textdataJPDeleteEntries (String input) {
		// Input is 'group,entryId', e.g. 'grp,e1', with no brackets trimmed. Fewer than two comma
		// pieces makes inputArry[1] throw ArrayIndexOutOfBoundsException before any request, and
		// pieces after the second are ignored.
		String[] inputArry = input.split(",");
		String groupName = inputArry[0];
		String entryId = inputArry[1];
		
		Textdata.deleteEntry(groupName, entryId, new Textdata.OnUpdateEntryComplete() {
			@Override
			public void onSuccess() {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK, "");
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG, error.toJson().toString());
			}
		});
	}

	// 韓国版
	public static void textdataKRGetEntries(String input) {
		// Same parsing and reply layout as textdataJPGetEntries, under the KR namespace in Korea.
		String group = "";
		// Textdata here is the class imported from the jp package, so this calls the same
		// Textdata.getEntries as textdataJPGetEntries.
		ArrayList<String> dataList = new ArrayList<String>();
		
		// 入力情報から配列作成
		String[] inputArry = input.split(",");
		for (int i = 0; i < inputArry.length; i++) {
			if (0 == i) {
				group = inputArry[i];
			} else if (1 == i) {
				dataList.add(inputArry[i].substring(1, inputArry[i].length() - (inputArry.length == 2 ? 1 : 0)));
			} else if ((i + 1) == inputArry.length) {
				dataList.add(inputArry[i].substring(0, inputArry[i].length() - 1));
			} else {
				dataList.add(inputArry[i]);
			}
		}
		
		Textdata.getEntries(group, dataList, new Textdata.OnGetEntriesComplete() {
			@Override
			public void onSuccess(ArrayList<Textdata.TextdataEntry> result) {
				Iterator<Textdata.TextdataEntry> ite = result.iterator();
				String json = "";
				while (ite.hasNext()) {
					Textdata.TextdataEntry ents = ite.next();
					json += "entry::";
					json += ents.toJsonObject();
				}
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_GETENTRIES_OK, json);
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_GETENTRIES_NG, error.toJson().toString());
			}
		});
	}
	
	// 韓国版
	public static void textdataKRCreateEntries (String input) {
		// Same field chain and trimming as textdataJPCreateEntries, under the KR namespace in Korea.
		String groupName = "";
		// Calls the same imported Textdata.createEntry, so an input that works for
		// textdataJPCreateEntries builds the same entry here.
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		
		int pos = input.indexOf("updateName::");
		if (-1 != pos) {
			pos = pos + "updateName::".length();
			int next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					groupName = input.substring(pos, (next_pos - 1));
				} else {
					// 処理無し : エラー
				}
			} else {
				groupName = input.substring(pos, (next_pos - 1));
			}
		}
		
		pos = input.indexOf("entryId::");
		int next_pos = input.indexOf(",groupName::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + "entryId::".length();
			entry.setEntryId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",parentId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",groupName::".length();
			entry.setGroupName(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",writerId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",parentId::".length();
			entry.setParentId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",ownerId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",writerId::".length();
			entry.setWriterId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",data::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",ownerId::".length();
			entry.setOwnerId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",status::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",data::".length();
			entry.setData(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",publish::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",status::".length();
			entry.setStatus(Integer.parseInt(input.substring(pos, next_pos)));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",updated::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",publish::".length();
			entry.setPublish(input.substring(pos, next_pos));
		}

		pos = input.indexOf("updated::");
		if (-1 != pos) {
			pos = pos + "updated::".length();
			next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					entry.setUpdated(input.substring(pos, next_pos));
				} else {
					entry.setUpdated("");
				}
			} else {
				entry.setUpdated(input.substring(pos, next_pos));
			}
		}
		
		Textdata.createEntry (groupName, entry, new Textdata.OnCreateEntryComplete() {
			@Override
			public void onSuccess(Textdata.TextdataEntry entry) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_CREATEENTRIES_OK, entry.toJsonObject().toString());
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_CREATEENTRIES_NG, error.toJson().toString());
			}
		});
	}
	
	// 韓国版
	public static void textdataKRUpdateEntries (String input) {
		// Same parsing as textdataJPUpdateEntries, under the KR namespace in Korea.
		String groupName = "";
		// Calls the same imported Textdata.updateEntry with the same updateName:: and updateId::
		// trimming as the JP method.
		String entryId = "";
		Textdata.TextdataEntry entry = new Textdata.TextdataEntry();
		
		int pos = input.indexOf("updateName::");
		if (-1 != pos) {
			pos = pos + "updateName::".length();
			int next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					groupName = input.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				groupName = input.substring(pos, next_pos);
			}
		}
		
		pos = input.indexOf("updateId::");
		if (-1 != pos) {
			pos = pos + "updateId::".length();
			int next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					entryId = input.substring(pos, (next_pos - 1));
				} else {
					// 処理無し : エラー
				}
			} else {
				entryId = input.substring(pos, (next_pos - 1));
			}
		}
		
		pos = input.indexOf("entryId::");
		int next_pos = input.indexOf(",groupName::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + "entryId::".length();
			entry.setEntryId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",parentId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",groupName::".length();
			entry.setGroupName(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",writerId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",parentId::".length();
			entry.setParentId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",ownerId::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",writerId::".length();
			entry.setWriterId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",data::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",ownerId::".length();
			entry.setOwnerId(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",status::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",data::".length();
			entry.setData(input.substring(pos, next_pos));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",publish::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",status::".length();
			entry.setStatus(Integer.parseInt(input.substring(pos, next_pos)));
		}
		
		pos = next_pos;
		next_pos = input.indexOf(",updated::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + ",publish::".length();
			entry.setPublish(input.substring(pos, next_pos));
		}

		pos = input.indexOf("updated::");
		if (-1 != pos) {
			pos = pos + "updated::".length();
			next_pos = input.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = input.indexOf('}', pos);
				if (-1 != next_pos) {
					entry.setUpdated(input.substring(pos, next_pos));
				} else {
					entry.setUpdated("");
				}
			} else {
				entry.setUpdated(input.substring(pos, next_pos));
			}
		}
		
		Textdata.updateEntry(groupName, entryId, entry, new Textdata.OnUpdateEntryComplete() {
			@Override
			public void onSuccess() {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK, "");
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG, error.toJson().toString());
			}
		});
	}
	
	// 韓国版
	public static void textdataKRDeleteEntries (String input) {
		// Same 'group,entryId' split as textdataJPDeleteEntries, and it answers on the shared
		// update names.
		String[] inputArry = input.split(",");
		String groupName = inputArry[0];
		String entryId = inputArry[1];
		
		Textdata.deleteEntry(groupName, entryId, new Textdata.OnUpdateEntryComplete() {
			@Override
			public void onSuccess() {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_UPDATEENTRIES_OK, "");
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_TEXTDATA_UPDATEENTRIES_NG, error.toJson().toString());
			}
		});
	}


	// プッシュ通知
	// スクリプト側で作った1つの文字列からjava側で各値を切り出す
	public static void PushSend(String jsonString) {
		// Builds a RemoteNotificationPayload from one string and sends it to one recipient through
		// RemoteNotification.send.
		String recipientId = "";
		RemoteNotificationPayload data = new RemoteNotificationPayload();

		// jsonStringからユーザID抽出
		String searchKey = "recipientId::";
		int pos = jsonString.indexOf(searchKey);
		// recipientId:: runs to the first '}' after it, not to a comma, so it needs its own
		// closing brace: '{recipientId::u1},{message::...' gives u1.
		if (-1 != pos) {
			pos = pos + searchKey.length();
			int next_pos = jsonString.indexOf('}', pos);
			if (-1 != next_pos) {
				recipientId = jsonString.substring(pos, next_pos);
			} else {
				// 処理無し : エラー
			}
		}

		// jsonStringから情報抽出JSON
		searchKey = "message::";
		pos = jsonString.indexOf(searchKey);
		int next_pos = jsonString.indexOf(",sound::");
		// message, sound and collapseKey each run from their own key to the next field's ','
		// marker, found from the start of the string, so those markers must come in this order.
		if (-1 != pos && -1 != next_pos) {
			pos = pos + searchKey.length();
			data.setMessage(jsonString.substring(pos, next_pos));
		}

		searchKey = "sound::";
		pos = jsonString.indexOf(searchKey);
		next_pos = jsonString.indexOf(",collapseKey::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + searchKey.length();
			data.setSound(jsonString.substring(pos, next_pos));
		}

		searchKey = "collapseKey::";
		pos = jsonString.indexOf(searchKey);
		next_pos = jsonString.indexOf(",style::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + searchKey.length();
			data.setCollapseKey(jsonString.substring(pos, next_pos));
		}

		searchKey = ",style::";
		// From style on, each field starts at the marker the previous step found, so a missing
		// ',style::' leaves collapseKey and style unset, and a missing ',iconUrl::' leaves style
		// and iconUrl unset.
		pos = next_pos;
		next_pos = jsonString.indexOf(",iconUrl::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + searchKey.length();
			data.setStyle(jsonString.substring(pos, next_pos));
		}

		searchKey = ",iconUrl::";
		pos = next_pos;
		next_pos = jsonString.indexOf(",extras::");
		if (-1 != pos && -1 != next_pos) {
			pos = pos + searchKey.length();
			data.setIconUrl(jsonString.substring(pos, next_pos));
		}

		searchKey = ",extras::";
		pos = next_pos;

		HashMap<String, String> map = new HashMap<String, String>();
		// extras run from after ',extras::' to one character before the end, dropping a final '}':
		// '...,extras::a:1,b:2}' gives {a=1, b=2}. When nothing lies between the marker and that
		// last character, or the marker is missing, an empty map is still set.
		if (-1 != pos) {
			pos = pos + searchKey.length();
			if (pos < (jsonString.length() - 1)) {
				String dataArry[] = jsonString.substring(pos, (jsonString.length() - 1)).split(",");
				for (int i = 0; i < dataArry.length; i++) {
					// Every pair needs a ':'. A pair without one makes pair[1] throw, and
					// nothing is sent. Text after a second ':' is dropped, and a repeated key
					// keeps its last value.
					String pair[] = dataArry[i].split(":");
					map.put(pair[0], pair[1]);
				}
			}
		}
		data.setExtras(map);

		// Success sends the SDK response's toJsonObject() text; failure sends Error.toJson() text.
		RemoteNotification.send(recipientId, data,
				new RemoteNotification.OnSendComplete() {
					public void onSuccess(RemoteNotificationResponse response) {
						UnityPlayer.UnitySendMessage(
								UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_PUSH_SEND_OK,
								response.toJsonObject().toString());
					}

					public void onError(com.ralnevan.android.Error error) {
						UnityPlayer.UnitySendMessage(
								UnityProxy.kRALNEVAN_CALLBACK,
								UnityProxy.kRALNEVAN_PUSH_SEND_NG,
								error.toJson().toString());
					}
				});
	}

	// プッシュ通知設定取得
	public static void getPushEnabled() {
		// Takes no input; success replies with the literal 'true' or 'false'.
		RemoteNotification.getRemoteNotificationsEnabled(new RemoteNotification.OnGetRemoteNotificationsEnabledComplete() {
			@Override
			public void onSuccess(boolean canBeNotified) {
				UnityPlayer.UnitySendMessage(
						UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_PUSH_GETENABLE_OK,
						(canBeNotified ? "true" : "false"));
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(
						UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_PUSH_GETENABLE_NG,
						error.toJson().toString());
			}
		});
	}

	// プッシュ通知設定
	public static void setPushEnabled(String jsonString) {
		// Only the exact string 'true' enables; 'True', ' true' or an empty string all pass false.
		RemoteNotification.setRemoteNotificationsEnabled((jsonString.equals("true")), new RemoteNotification.OnSetRemoteNotificationsEnabledComplete() {
			@Override
			public void onSuccess() {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_PUSH_SETENABLE_OK, "");
			}

			@Override
			public void onError(com.ralnevan.android.Error error) {
				UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
						UnityProxy.kRALNEVAN_PUSH_SETENABLE_NG,
						error.toJson().toString());
			}
		});
	}

	/**
	 * Handles the launching activity's intent first, then sets the listener for pushes that arrive
	 * later. getCurrentActivity() is cast to Activity, so it must return one or the cast throws
	 * ClassCastException.
	 */
	public static void RemoteNotificationsetListener() throws JSONException {
		Activity activity = (Activity) Ralnevan.getCurrentActivity();
		Intent intent = activity.getIntent();
		
		// handle push when app is not running
		handleIntent( intent );
		
		// handle push when app is running
		RemoteNotification.setListener(new RemoteNotification.RemoteNotificationListener() {
			@Override
			public void handleReceive(final Context context, final Intent intent) {
				// When the root activity is paused, nothing reaches the script for this push; when
				// it is not, the payload goes only to the script and nothing is shown from here.
				if (Ralnevan.isRootActivityPaused()) {
					// If root activity is paused, we should display Ralnevan Notification right away.
					RemoteNotification.displayStatusBarNotification(context, intent);
				} else {
					// Otherwise, handle the Notification here.
					UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
							UnityProxy.kRALNEVAN_PUSH_HANDLERECEIVED,
							RemoteNotification.extractPayloadFromIntent(intent).toJsonObject().toString());
				}

			}
		});
	}
	
	/**
	 * Rebuilds a payload from the intent's string extras message, collapseKey, iconUrl, style,
	 * sound and extras; absent ones stay unset. A null intent or a null extras bundle returns at
	 * once with no reply.
	 */
	public static void handleIntent (Intent intent) {
		if( intent == null ) {
			return;
		}
		
		Bundle extras = intent.getExtras();
		if( extras == null ) {
			return;
		}

		try {
			String work;
			RemoteNotificationPayload payload = new RemoteNotificationPayload();
			
			work = extras.getString("message");
			if( work != null )
				payload.setMessage(work);
			
			work = extras.getString("collapseKey");
			if( work != null )
				payload.setCollapseKey(work);
			
			work = extras.getString("iconUrl");
			if( work != null )
				payload.setIconUrl(work);
			
			work = extras.getString("style");
			if( work != null )
				payload.setStyle(work);
			
			work = extras.getString("sound");
			if( work != null )
				payload.setSound(work);
			
			// The extras entry must be a JSON object in text form; each member is read with
			// getString into a Hashtable, so '{"a":"1"}' gives {a=1}. Text that does not parse
			// throws JSONException, caught below, and then nothing is sent and the extras are
			// kept.
			work = extras.getString("extras");
			if( work != null ) {
				Map<String,String> extras_work = new Hashtable<String,String>();
				JSONObject  object = new JSONObject (work);
				Iterator<String> iter =  object.keys();
				
				while ( iter.hasNext() ) {
					String key = iter.next();
					String value = object.getString(key);
					extras_work.put(key, value);
				}
				payload.setExtras(extras_work);
			}
		
			UnityPlayer.UnitySendMessage(
				UnityProxy.kRALNEVAN_CALLBACK,
				UnityProxy.kRALNEVAN_PUSH_HANDLERECEIVED,
				payload.toJsonObject().toString());
			
			// Clearing the extras after sending makes a later call with the same intent stop at
			// the extras == null check, so the launch push is reported once.
			intent.replaceExtras((Bundle) null);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	
	// リーダーボード システム
	//leaderboardのfieldから1つの文字列表現を抽出
	//json変換を行い出力
	//array情報については非対応
	public static JSONObject LeaderBoardtoJson(LeaderboardResponse response) {
		// Keys come from each Field's getKey(), so the script sees the SDK's key names. org.json's
		// put with a null value removes the key, so a null getter result leaves that key out; on
		// JSONException the trace is printed and the members put so far are returned.
		JSONObject json = new JSONObject();
		try {
			json.put(Leaderboard.Field.ID.getKey(),    response.getId() );
			json.put(Leaderboard.Field.APP_ID.getKey(),                 response.getAppId() );
			json.put(Leaderboard.Field.TITLE.getKey(),                   response.getTitle() ); 
			json.put(Leaderboard.Field.FORMAT.getKey(),                  response.getScoreFormat() ); 
			json.put(Leaderboard.Field.PRECISION.getKey(),               response.getScorePrecision() ); 
			json.put(Leaderboard.Field.ICON_URL.getKey(),                response.getIconUrl() ); 
			json.put(Leaderboard.Field.ALLOW_LOWER_SCORE.getKey(),       response.getAllowLowerScore() );
			json.put(Leaderboard.Field.REVERSE.getKey(),                 response.getReverse() ); 
			json.put(Leaderboard.Field.ARCHIVED.getKey(),                response.getArchived() ); 
			json.put(Leaderboard.Field.DEFAULT_SCORE.getKey(),           response.getDefaultScore() ); 
			json.put(Leaderboard.Field.PUBLISHED.getKey(),               response.getPublished() ); 
			json.put(Leaderboard.Field.UPDATED.getKey(),                 response.getUpdated() ); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json; 
	}
	//leaderboardのfieldから1つの文字列表現を抽出
	//json変換を行い出力
	//array情報については非対応
	public static JSONObject LeaderboardTopScoretoJson(LeaderboardTopScore response) {
		// Same pattern for one score: user ID, value, display value and rank, keyed by
		// Field.getKey(), with any JSONException printed and a partial object returned.
		JSONObject json = new JSONObject();
		try {
			json.put(Leaderboard.Field.USER_ID.getKey(),                 response.getUserId() ); 
			json.put(Leaderboard.Field.VALUE.getKey(),                   response.getValue() ); 
			json.put(Leaderboard.Field.DISPLAY_VALUE.getKey(),           response.getDisplayValue() ); 
			json.put(Leaderboard.Field.RANK.getKey(),                    response.getRank() ); 
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json; 
	}

	/**
	 * Reads leaderboardId:: up to the next ',' or else '}', e.g. '{leaderboardId::lb1}' gives lb1,
	 * then asks for that one leaderboard.
	 */
	public static void getLeaderboard(String jsonString) {
		String leaderboard = "";

		// jsonStringからリーダーボードID抽出
		int pos = jsonString.indexOf("leaderboardId::");
		if (-1 != pos) {
			pos = pos + "leaderboardId::".length();
			int next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					leaderboard = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				leaderboard = jsonString.substring(pos, next_pos);
			}
		}

		int num_Field = CntLeaderboardFieldNum(jsonString);
		Leaderboard.Field[] field = null;
		if (num_Field > 0) {
			// Leaderboard.Fieldを取得 (結果は未使用で全Fieldを指定する)
			field = EncLeaderBoardField(jsonString, num_Field);
		}
		Leaderboard.getLeaderboard(leaderboard,
								   Leaderboard.Field.values(),
								   new Leaderboard.OnGetLeaderboardComplete() {
									   // Success sends one JSON object built by LeaderBoardtoJson.
									   public void onSuccess(LeaderboardResponse response) {
										   UnityPlayer.UnitySendMessage(
												   UnityProxy.kRALNEVAN_CALLBACK,
												   UnityProxy.kRALNEVAN_GET_LEADERBOARD_OK,
												   LeaderBoardtoJson(response).toString());
									   }

									   public void onError(com.ralnevan.android.Error error) {
										   UnityPlayer.UnitySendMessage(
												   UnityProxy.kRALNEVAN_CALLBACK,
												   UnityProxy.kRALNEVAN_GET_LEADERBOARD_GET_NG,
												   error.toJson().toString());
									   }
								   });
	}
	
	// 複数leaderboardのリーダボード情報取得する
	public static void getLeaderboards(String jsonString) {
		// IDs must follow 'leaderboardId::{' and end at the first '}', so
		// 'leaderboardId::{lb1,lb2}' gives [lb1, lb2]; without the brace right after the key
		// nothing matches and the list stays empty.
		ArrayList<String> leaderboards = new ArrayList<String>();

		// jsonStringからリーダーボードID抽出
		int pos = jsonString.indexOf("leaderboardId::{");
		if (-1 != pos) {
			pos = pos + "leaderboardId::{".length();
			int next_pos = jsonString.indexOf('}', pos);
			if (-1 != next_pos) {
				String[] buff = jsonString.substring(pos, next_pos).split(",");
				for (int i = 0; i < buff.length; i++) {
					leaderboards.add(buff[i]);
				}
			} else {
				// 処理無し : エラー
			}
		}

		int num_Field = CntLeaderboardFieldNum(jsonString);
		Leaderboard.Field[] field = null;
		if (num_Field > 0) {
			// Leaderboard.Fieldを取得
			field = EncLeaderBoardField(jsonString, num_Field);
		}
		// Leaderboard.Field.values() is passed here, so every field is requested whatever names
		// the script's string holds.
		Leaderboard.getLeaderboards(leaderboards,
									Leaderboard.Field.values(),
									new Leaderboard.OnGetLeaderboardsComplete() {
										public void onSuccess(ArrayList<LeaderboardResponse> responses) {
											// Each board's JSON is followed by a comma, the last
											// one included: two boards give '{...},{...},' and
											// none gives the empty string.
											String val = "";
											for (int i = 0; i < responses.size(); i++) {
												val += LeaderBoardtoJson(responses.get(i)).toString();
												val += ",";
											}
											UnityPlayer.UnitySendMessage(
													UnityProxy.kRALNEVAN_CALLBACK,
													UnityProxy.kRALNEVAN_GET_LEADERBOARDS_OK,
													val);
										}

										public void onError(com.ralnevan.android.Error error) {
											UnityPlayer.UnitySendMessage(
													UnityProxy.kRALNEVAN_CALLBACK,
													UnityProxy.kRALNEVAN_GET_LEADERBOARDS_NG,
													error.toJson().toString());
										}
									});
	}
	
	// 全leaderboardのリーダボード情報取得する
	public static void getAllLeaderboards(String jsonString) {
		
		// jsonString is only scanned for field names; no leaderboard ID is read, and the request
		// passes Field.values().
		int num_Field = CntLeaderboardFieldNum(jsonString);
		Leaderboard.Field[] field = null;
		if (num_Field > 0) {
			// Leaderboard.Fieldを取得
			field = EncLeaderBoardField(jsonString, num_Field);
		}
		Leaderboard.getAllLeaderboards(Leaderboard.Field.values(),
									   new Leaderboard.OnGetAllLeaderboardsComplete() {
										   public void onSuccess(ArrayList<LeaderboardResponse> responses) {
											   String val = "";
											   for (int i = 0; i < responses.size(); i++) {
												   val += LeaderBoardtoJson(responses.get(i)).toString();
												   val += ",";
											   }
											   UnityPlayer.UnitySendMessage(
													   UnityProxy.kRALNEVAN_CALLBACK,
													   UnityProxy.kRALNEVAN_GET_ALLLEADERBOARD_OK,
													   val);
										   }

										   public void onError(com.ralnevan.android.Error error) {
											   UnityPlayer.UnitySendMessage(
													   UnityProxy.kRALNEVAN_CALLBACK,
													   UnityProxy.kRALNEVAN_GET_ALLLEADERBOARD_NG,
													   error.toJson().toString());
										   }
									   });
	}

	// リーダボードのスコア情報取得(ハイスコア)
	public static void getTopScoresList(String jsonString) {
		// Reads leaderboardId:: and the paging keys by the same next-',' or else '}' rule as
		// GetFriends; OptStart and OptCount must be integers or parseInt throws before the
		// request.
		PagingOption option = new PagingOption();
		String leaderboard = "";

		// jsonStringからリーダーボードID抽出
		int pos = jsonString.indexOf("leaderboardId::");
		int next_pos;
		if (-1 != pos) {
			pos = pos + "leaderboardId::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					leaderboard = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				leaderboard = jsonString.substring(pos, next_pos);
			}
		}

		// jsonStringからPagingOption数値抽出
		pos = jsonString.indexOf("OptStart::");
		if (-1 != pos) {
			pos = pos + "OptStart::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}
		pos = jsonString.indexOf("OptCount::");
		if (-1 != pos) {
			pos = pos + "OptCount::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}

		int num_Field = CntLeaderboardFieldNum(jsonString);
		Leaderboard.Field[] field = null;
		if (num_Field > 0) {
			// Leaderboard.Fieldを取得
			field = EncLeaderBoardField(jsonString, num_Field);
		}

		Leaderboard.getTopScoresList(leaderboard,
									 Leaderboard.Field.values(),
									 option,
									 new Leaderboard.OnGetTopScoresListComplete() {
										 public void onSuccess(ArrayList<LeaderboardTopScore> scores) {
											 // Same trailing-comma list as getLeaderboards, built
											 // from LeaderboardTopScoretoJson.
											 String val = "";
											 for (int i = 0; i < scores.size(); i++) {
												 val += LeaderboardTopScoretoJson(scores.get(i)).toString();
												 val += ",";
											 }
											 UnityPlayer.UnitySendMessage(
													 UnityProxy.kRALNEVAN_CALLBACK,
													 UnityProxy.kRALNEVAN_TOP_SCORELIST_OK,
													 val);
										 }

										 public void onError(com.ralnevan.android.Error error) {
											 UnityPlayer.UnitySendMessage(
													 UnityProxy.kRALNEVAN_CALLBACK,
													 UnityProxy.kRALNEVAN_TOP_SCORELIST_NG,
													 error.toJson().toString());
										 }
									 });
	}
	
	//リーダーボードのスコア情報(フレンドハイスコア)
	public static void getFriendsScoresList(String jsonString) {
		// Identical input handling to getTopScoresList; only the SDK call and the reply names
		// differ.
		PagingOption option = new PagingOption();
		String leaderboard = "";

		// jsonStringからリーダーボードID抽出
		int pos = jsonString.indexOf("leaderboardId::");
		int next_pos;
		if (-1 != pos) {
			pos = pos + "leaderboardId::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					leaderboard = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				leaderboard = jsonString.substring(pos, next_pos);
			}
		}

		// jsonStringからPagingOption数値抽出
		pos = jsonString.indexOf("OptStart::");
		if (-1 != pos) {
			pos = pos + "OptStart::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.start = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}
		pos = jsonString.indexOf("OptCount::");
		if (-1 != pos) {
			pos = pos + "OptCount::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
				} else {
					// 処理無し : エラー
				}
			} else {
				option.count = Integer.parseInt(jsonString.substring(pos, next_pos));
			}
		}

		int num_Field = CntLeaderboardFieldNum(jsonString);
		Leaderboard.Field[] field = null;
		if (num_Field > 0) {
			// Leaderboard.Fieldを取得
			field = EncLeaderBoardField(jsonString, num_Field);
		}
		Leaderboard.getFriendsScoresList(leaderboard,
										 Leaderboard.Field.values(),
										 option,
										 new Leaderboard.OnGetFriendsScoresListComplete() {
											 public void onSuccess(ArrayList<LeaderboardTopScore> scores) {
												 String val = "";
												 for (int i = 0; i < scores.size(); i++) {
													 val += LeaderboardTopScoretoJson(scores.get(i)).toString();
													 val += ",";
												 }
												 UnityPlayer.UnitySendMessage(
														 UnityProxy.kRALNEVAN_CALLBACK,
														 UnityProxy.kRALNEVAN_FRIEND_SCORELIST_OK,
														 val);
											 }

											 public void onError(com.ralnevan.android.Error error) {
												 UnityPlayer.UnitySendMessage(
														 UnityProxy.kRALNEVAN_CALLBACK,
														 UnityProxy.kRALNEVAN_FRIEND_SCORELIST_NG,
														 error.toJson().toString());
											 }
										 });
	}
	
	//リーダーボードランキング情報(1つ)
	public static void getScore(String jsonString) {
		// Reads leaderboardId:: and userId::, each up to the next ',' or else '}':
		// '{leaderboardId::lb1,userId::u1}' gives lb1 and u1.
		String leaderboard = "";
		String userId = "";

		// jsonStringからリーダーボードID抽出
		int pos = jsonString.indexOf("leaderboardId::");
		int next_pos;
		if (-1 != pos) {
			pos = pos + "leaderboardId::".length();
			next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					leaderboard = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				leaderboard = jsonString.substring(pos, next_pos);
			}
		}

		// jsonStringからユーザID抽出
		pos = jsonString.indexOf("userId::");
		if (-1 != pos) {
			pos = pos + "userId::".length();
			next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					userId = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				userId = jsonString.substring(pos, next_pos);
			}
		}

		int num_Field = CntLeaderboardFieldNum(jsonString);
		Leaderboard.Field[] field = null;
		if (num_Field > 0) {
			field = EncLeaderBoardField(jsonString, num_Field);
		}
		Leaderboard.getScore(leaderboard,
							 userId,
							 Leaderboard.Field.values(),
							 new Leaderboard.OnGetScoreComplete() {
								 public void onSuccess(LeaderboardTopScore score) {
									 UnityPlayer.UnitySendMessage(UnityProxy.kRALNEVAN_CALLBACK,
															 UnityProxy.kRALNEVAN_GET_SCORE_OK,
															 LeaderboardTopScoretoJson(score).toString());
								 }

								 public void onError(com.ralnevan.android.Error error) {
									 UnityPlayer.UnitySendMessage(
											 UnityProxy.kRALNEVAN_CALLBACK,
											 UnityProxy.kRALNEVAN_GET_SCORE_NG,
											 error.toJson().toString());
								 }
							 });
	}
	
	//リーダーボードランキング更新(1つ)
	public static void updateCurrentUserScore(String jsonString) {
		// Only leaderboardId:: and value:: are read; no field names are scanned, and
		// leaderboardId:: follows the same next-',' or else '}' rule.
		String leaderboard = "";
		String valueText = "";
		double value;
		 
		// jsonStringからリーダーボードID抽出
		int pos = jsonString.indexOf("leaderboardId::");
		int next_pos;
		if (-1 != pos) {
			pos = pos + "leaderboardId::".length();
			next_pos = jsonString.indexOf(',', pos);	//  ','が付く場合
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);	//  ','が付かない場合
				if (-1 != next_pos) {
					leaderboard = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				leaderboard = jsonString.substring(pos, next_pos);
			}
		}

		// jsonStringから数値情報を抽出
		pos = jsonString.indexOf("value::");
		if (-1 != pos) {
			pos = pos + "value::".length();
			next_pos = jsonString.indexOf(',', pos);
			if (-1 == next_pos) {
				next_pos = jsonString.indexOf('}', pos);
				if (-1 != next_pos) {
					valueText = jsonString.substring(pos, next_pos);
				} else {
					// 処理無し : エラー
				}
			} else {
				valueText = jsonString.substring(pos, next_pos);
			}
		}
		// value:: is required. When it is missing, valueText stays "" and Double.valueOf throws
		// before the request. "value::1234.5}" gives 1234.5.
		value = Double.valueOf(valueText);
		
		// Success sends the resulting score as LeaderboardTopScoretoJson text.
		Leaderboard.updateCurrentUserScore(leaderboard,
									       value,
									       new Leaderboard.OnUpdateCurrentUserScoreComplete() {
									    	   public void onSuccess(LeaderboardTopScore score) {
									    		   UnityPlayer.UnitySendMessage(
									    				   UnityProxy.kRALNEVAN_CALLBACK,
									    				   UnityProxy.kRALNEVAN_UPDATE_USER_SCORE_OK,
									    				   LeaderboardTopScoretoJson(score).toString());
									    	   }

									    	   public void onError(com.ralnevan.android.Error error) {
									    		   UnityPlayer.UnitySendMessage(
									    				   UnityProxy.kRALNEVAN_CALLBACK,
									    				   UnityProxy.kRALNEVAN_UPDATE_USER_SCORE_NG,
									    				   error.toJson().toString());
									    	   }
									       });
	}
	
	/**
	 * The whole input is the leaderboard ID, with no key or brackets to strip; success sends an
	 * empty string.
	 */
	public static void deleteCurrentUserScore(String jsonString) {
		String leaderboard = jsonString;
		
		Leaderboard.deleteCurrentUserScore(leaderboard,
									       new Leaderboard.OnDeleteCurrentUserScoreComplete() {
									    	   public void onSuccess() {
									    		   UnityPlayer.UnitySendMessage(
									    				   UnityProxy.kRALNEVAN_CALLBACK,
									    				   UnityProxy.kRALNEVAN_DELETE_USER_SCORE_OK,
									    				   "");
									    	   }

									    	   public void onError(com.ralnevan.android.Error error) {
									    		   UnityPlayer.UnitySendMessage(
									    				   UnityProxy.kRALNEVAN_CALLBACK,
									    				   UnityProxy.kRALNEVAN_DELETE_USER_SCORE_NG,
									    				   error.toJson().toString());
									    	   }
									       });
	}
	
	// マーケットコード取得
	public static int GetMarketCode() {
		// Returns a number to the script directly instead of replying through UnitySendMessage.
		// The code is trimmed and lowercased first, so ' AMKT ' maps to 1; mbga gives 0, amkt 1,
		// daum 2, daum_dena 3, tstore 4. Any other code is logged as a warning and also returns 0,
		// the same value as mbga.
		String marketCode = Ralnevan.getMarketCode().toString();
		String code = marketCode.trim().toLowerCase();
		
		if( code.equals("amkt") ){
			return 1;
		}
		else if( code.equals("mbga") ){
			return 0;
		}
		else if( code.equals("daum") ){
			return 2;
		}
		else if( code.equals("daum_dena") ){
			return 3;
		}
		else if( code.equals("tstore") ){
			return 4;
		}
		else{
			Logger.warn(TAG, "unknown market code:" + marketCode);
		  return 0;
		}
	}
	
	//UserFieldで設定された文字数を取得
	public static int CntUserFieldNum(String jsonString) {
		// Counts how many of 13 User.Field names occur anywhere in the string by case-sensitive
		// substring search. The count sizes the array EncUserField fills, so both methods must
		// test the same names under the same conditions.
		int num = 0;

		if (-1 != jsonString.indexOf("id")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("displayName")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("nickname")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("aboutMe")) {
			num = num + 1;
		}
		// 'ageRestricted' is removed before looking for 'age', so '{ageRestricted}' counts only
		// AGE_RESTRICTED while '{age,ageRestricted}' counts both.
		if (-1 != jsonString.replace("ageRestricted", "").indexOf("age")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("birthday")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("gender")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("hasApp")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("thumbnailUrl")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("jobType")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("bloodType")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("ageRestricted")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("isVerified")) {
			num = num + 1;
		}

		return num;
	}
	
	//UserFieldで設定上された文字数分の列挙体を取得
	public static User.Field[] EncUserField(String jsonString, int num) {
		// Fills the array in the fixed test order, not the order names appear in the string, so
		// '{gender,id}' gives [ID, GENDER]. num must match CntUserFieldNum for the same string: a
		// smaller num makes a write throw ArrayIndexOutOfBoundsException and a larger one leaves
		// null slots at the end.
		User.Field[] field = new User.Field[num];
		int i = 0;

		if (-1 != jsonString.indexOf("id")) {
			field[i] = User.Field.ID;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("displayName")) {
			field[i] = User.Field.DISPLAY_NAME;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("nickname")) {
			field[i] = User.Field.NICKNAME;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("aboutMe")) {
			field[i] = User.Field.ABOUT_ME;
			i = i + 1;
		}
		if (-1 != jsonString.replace("ageRestricted", "").indexOf("age")) {
			field[i] = User.Field.AGE;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("birthday")) {
			field[i] = User.Field.BIRTHDAY;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("gender")) {
			field[i] = User.Field.GENDER;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("hasApp")) {
			field[i] = User.Field.HAS_APP;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("thumbnailUrl")) {
			field[i] = User.Field.THUMBNAIL_URL;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("jobType")) {
			field[i] = User.Field.JOB_TYPE;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("bloodType")) {
			field[i] = User.Field.BLOOD_TYPE;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("ageRestricted")) {
			field[i] = User.Field.AGE_RESTRICTED;
			i =i + 1;
		} 
		// The last test does not advance i, since no slot follows it.
		if (-1 != jsonString.indexOf("isVerified")) {
			field[i] = User.Field.IS_VERIFIED;
		}
		
		return field;
	}
	
	//ReaderboardFieldで設定された文字数を取得
	public static int CntLeaderboardFieldNum(String jsonString) {
		// Counts 16 leaderboard names the same way. 'displayValue' has a capital V, so it does not
		// also count as 'value', and 'appId' and 'userId' do not count as 'id'.
		int num = 0;

		if (-1 != jsonString.indexOf("id")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("appId")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("title")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("scoreFormat")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("scorePrecision")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("iconUrl")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("allowLowerScore")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("reverse")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("defaultScore")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("archived")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("published")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("updated")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("userId")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("value")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("displayValue")) {
			num = num + 1;
		}
		if (-1 != jsonString.indexOf("rank")) {
			num = num + 1;
		}

		return num;
	}

	//RalnevanLeaderboardFieldで設定上された文字数分の列挙体を取得
	public static Leaderboard.Field[] EncLeaderBoardField(String jsonString, int num) {
		// Same order and conditions as CntLeaderboardFieldNum; the array follows test order, so
		// '{rank,title}' gives [TITLE, RANK].
		Leaderboard.Field[] field = new Leaderboard.Field[num];
		int i = 0;

		if (-1 != jsonString.indexOf("id")) {
			field[i] = Leaderboard.Field.ID;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("appId")) {
			field[i] = Leaderboard.Field.APP_ID;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("title")) {
			field[i] = Leaderboard.Field.TITLE;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("scoreFormat")) {
			field[i] = Leaderboard.Field.FORMAT;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("scorePrecision")) {
			field[i] = Leaderboard.Field.PRECISION;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("iconUrl")) {
			field[i] = Leaderboard.Field.ICON_URL;
			i = i + 1;
		}
		if (-1 != jsonString.indexOf("allowLowerScore")) {
			field[i] = Leaderboard.Field.ALLOW_LOWER_SCORE;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("reverse")) {
			field[i] = Leaderboard.Field.REVERSE;
			i =i + 1;
		} 
		if (-1 != jsonString.indexOf("defaultScore")) {
			field[i] = Leaderboard.Field.DEFAULT_SCORE;
			i =i + 1;
		} 
		if (-1 != jsonString.indexOf("archived")) {
			field[i] = Leaderboard.Field.ARCHIVED;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("published")) {
			field[i] = Leaderboard.Field.PUBLISHED;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("updated")) {
			field[i] = Leaderboard.Field.UPDATED;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("userId")) {
			field[i] = Leaderboard.Field.USER_ID;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("value")) {
			field[i] = Leaderboard.Field.VALUE;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("displayValue")) {
			field[i] = Leaderboard.Field.DISPLAY_VALUE;
			i = i + 1;
		} 
		if (-1 != jsonString.indexOf("rank")) {
			field[i] = Leaderboard.Field.RANK;
			i =i + 1;
		} 

		return field;
	}
}
