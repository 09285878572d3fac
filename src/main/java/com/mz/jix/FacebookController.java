/*
 * Bridges the platform event bus and a FacebookPartner. SetPartner binds a fresh set of observers
 * to the given partner, registers them for five request event names, and announces that Facebook
 * is available. Each observer unpacks the request's HashMap and calls the partner. For login,
 * friend list and invite requests, the observer passes a callback that captures the request's
 * callbackId. The static post helpers then echo that id back in a result note, so requesters can
 * match each result to its request. The controller is one eagerly created instance, and all
 * observer bookkeeping goes through it.
 */
package com.mz.jix;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter between platform events and the FacebookPartner.
 */
public class FacebookController
{
  ///////////////////////////////////////////////////////////////
  // Public Interface
  ///////////////////////////////////////////////////////////////

  public static FacebookController instance() { return _instance; }

  /**
   * Any previously registered observer is unregistered before new ones are made, so repeated calls
   * leave one observer per event name, all bound to fp. The availability note is posted only after
   * registration, so a handler reacting to it can already send requests.
   */
  public void SetPartner (FacebookPartner fp)
  {
    _facebookPartner = fp;

    if (_initObserver != null)
    {
      EventManager.instance().unregister(kInitRequest, _initObserver);
      _initObserver = null;
    }

    if (_loginObserver != null)
    {
      EventManager.instance().unregister(kLoginRequest, _loginObserver);
      _loginObserver = null;
    }

    if (_logoutObserver != null)
    {
      EventManager.instance().unregister(kLogoutRequest, _logoutObserver);
      _logoutObserver = null;
    }

    if (_installedFriendListObserver != null)
    {
      EventManager.instance().unregister(kInstalledFriendList, _installedFriendListObserver);
      _installedFriendListObserver = null;
    }

    if (_invitableFriendsObserver != null)
    {
      EventManager.instance().unregister(kLaunchInvitableFriendsDialog, _invitableFriendsObserver);
      _invitableFriendsObserver = null;
    }

    // Observers keep the partner passed here rather than reading the field, so they stay bound to
    // it until the next SetPartner call replaces them.
    _initObserver = new InitRequestObserver(_facebookPartner);
    _loginObserver = new LoginRequestObserver(_facebookPartner);
    _logoutObserver = new LogoutRequestObserver(_facebookPartner);
    _installedFriendListObserver = new InstalledFriendListRequestObserver(_facebookPartner);
    _invitableFriendsObserver = new InvitableFriendsDialogObserver(_facebookPartner);

    // Subscribe to platform events
    EventManager.instance().registerObserver(kInitRequest, _initObserver);
    EventManager.instance().registerObserver(kLoginRequest, _loginObserver);
    EventManager.instance().registerObserver(kLogoutRequest, _logoutObserver);
    EventManager.instance().registerObserver(kInstalledFriendList, _installedFriendListObserver);
    EventManager.instance().registerObserver(kLaunchInvitableFriendsDialog, _invitableFriendsObserver);

    // Fire event indicating Facebook is available
    EventManager.instance().postIxNote(FacebookPartner.kJavaFacebookIsAvailable);
  }


  ///////////////////////////////////////////////////////////////
  // Implementation
  ///////////////////////////////////////////////////////////////

  private static FacebookController _instance = new FacebookController();

  public static final String TAG = "jix";

  private FacebookPartner _facebookPartner;

  // Platform event names

  public static final String kInitRequest = "FacebookInitRequest";
  public static final String kLoginRequest = "FacebookLoginRequest";
  public static final String kLogoutRequest = "FacebookLogoutRequest";
  public static final String kInstalledFriendList = "InstalledFrendsList";
  public static final String kLaunchInvitableFriendsDialog = "LaunchInvitableFriendsDialog";

  /**
   * Kept so SetPartner can unregister them; null means nothing is registered for that event yet.
   */
  InitRequestObserver _initObserver = null;
  LoginRequestObserver _loginObserver = null;
  LogoutRequestObserver _logoutObserver = null;
  InstalledFriendListRequestObserver _installedFriendListObserver = null;
  InvitableFriendsDialogObserver _invitableFriendsObserver = null;

  /**
   * Private constructor (instance accessible via static getter)
   */
  private FacebookController ()
  {
    Core.logd("FacebookController");
    _facebookPartner = null;
  }

  public class InitRequestObserver extends EventObserver
  {
    private FacebookPartner _partner;
    public InitRequestObserver(FacebookPartner partner)
    {
      _partner = partner;
    }

    public void onIxEvent(String eventName, HashMap<String, Object> eventData)
    {
      // The event must carry a String[] under "permissions"; Arrays.asList wraps it in a
      // fixed-size list, which init only iterates.
      String []permissions = (String [])eventData.get("permissions");
      List<String> list = Arrays.asList(permissions);
      Core.logd("InitObserver.onIxEvent: " + list.toString());
      _partner.init(list);
    }
  }

  public class LoginRequestObserver extends EventObserver
  {
    private FacebookPartner _partner;
    public LoginRequestObserver(FacebookPartner partner)
    {
      _partner = partner;
    }

    public void onIxEvent(String eventName, HashMap<String, Object> eventData)
    {
      // Captured as final so the later login result carries the same id. It is unboxed to int when
      // the result is posted, so a request without an id throws at that point.
      final Integer callbackId = (Integer)eventData.get("callbackId");
      Core.logd("FACEBOOK loginFacebook: callbackId=" + callbackId);

      // The partner may call back synchronously when a token already exists, or later from its SDK
      // login callback.
      _partner.login(new FacebookPartner.LoginCallback() {
        public void onLoginSuccess(
            String userName,
            String userId,
            String userEmail,
            String accessToken)
        {
          postLoginSuccess(callbackId, userName, userId, userEmail, accessToken);
        }

        public void onLoginFailed(String errorMessage)
        {
          postLoginFailure(callbackId, errorMessage);
        }
      });
    }
  }

  public class LogoutRequestObserver extends EventObserver
  {
    private FacebookPartner _partner;
    public LogoutRequestObserver(FacebookPartner partner)
    {
      _partner = partner;
    }

    public void onIxEvent(String eventName, HashMap<String, Object> eventData)
    {
      Core.logd("FACEBOOK logoutFacebook");
      // Logout posts no result note, so requesters get no confirmation.
      _partner.logout();
    }
  }

  public class InstalledFriendListRequestObserver extends EventObserver
  {
    private FacebookPartner _partner;
    public InstalledFriendListRequestObserver(FacebookPartner partner)
    {
      _partner = partner;
    }

    public void onIxEvent(String eventName, HashMap<String, Object> eventData)
    {
      // Same id-capturing pattern as login; the list may arrive only after a permission login
      // completes inside the partner.
      final Integer callbackId = (Integer)eventData.get("callbackId");
      Core.logd("FACEBOOK getFacebookInstalledFriendList : " + callbackId);

      _partner.getInstalledFriendsList(new FacebookPartner.FriendsListCallback() {
        public void onFriendsListSuccess(FacebookPartner.FriendInfo[] friendList)
        {
          // The FriendInfo array is put in the note as is; failures carry only the message text.
          postFriendsListSuccess(callbackId, friendList);
        }

        public void onFriendsListFailed(String errorMessage)
        {
          postFriendsListFailure(callbackId, errorMessage);
        }
      });
    }
  }

  public class InvitableFriendsDialogObserver extends EventObserver
  {
    private FacebookPartner _partner;
    public InvitableFriendsDialogObserver(FacebookPartner partner)
    {
      _partner = partner;
    }

    public void onIxEvent(String eventName, HashMap<String, Object> eventData)
    {
      // Unboxed immediately, so a request without "callbackId" throws here before the dialog is
      // launched.
      final int callbackId = (Integer)eventData.get("callbackId");
      String title = (String)eventData.get("title");
      String message = (String)eventData.get("message");
      HashMap<String, Object> optionalParams = (HashMap<String, Object>) eventData.get("params");

      _partner.launchInvitableFriendsDialog(
          title,
          message,
          optionalParams,
          new FacebookPartner.InviteDialogCallback() {
          public void onInviteDialogComplete(String [] selectedInvitees)
          {
            // The partner reports both cancel and error as an empty array, so requesters see no
            // invitees rather than a failure note.
            postInviteDialogResult(callbackId, selectedInvitees);
          }
        });
    }
  }

  /**
   * Each post helper builds a new map with "callbackId" plus result fields and posts it under a
   * FacebookPartner result name. userName and userEmail reach here as empty strings from the
   * partner.
   */
  private static void postLoginSuccess(int cId, String uname, String uid, String uemail, String atoken)
  {
    HashMap<String,Object> eventData = new HashMap<String,Object>();
    eventData.put("callbackId", cId);
    eventData.put("userName", uname);
    eventData.put("userId", uid);
    eventData.put("userEmail", uemail);
    eventData.put("accessToken", atoken);

    EventManager.instance().postIxNote(FacebookPartner.kJavaFacebookLoginSuccess, eventData);
  }

  /**
   * Login failure note: the id plus the partner's message under "error".
   */
  private static void postLoginFailure(int cId, String errorMessage)
  {
    HashMap<String,Object> eventData = new HashMap<String,Object>();
    eventData.put("callbackId", cId);
    eventData.put("error", errorMessage);

    EventManager.instance().postIxNote(FacebookPartner.kJavaFacebookLoginFailure, eventData);
  }

  /**
   * Friend list success note: the id plus the FriendInfo array under "list".
   */
  private static void postFriendsListSuccess(int cId, FacebookPartner.FriendInfo[] friendList)
  {
    HashMap<String,Object> eventData = new HashMap<String,Object>();
    eventData.put("callbackId", cId);
    eventData.put("list", friendList);

    EventManager.instance().postIxNote(FacebookPartner.kJavaFacebookFriendsListSuccess, eventData);
  }

  private static void postFriendsListFailure(int cId, String errorMessage)
  {
    HashMap<String,Object> eventData = new HashMap<String,Object>();
    eventData.put("callbackId", cId);
    eventData.put("error", errorMessage);

    EventManager.instance().postIxNote(FacebookPartner.kJavaFacebookFriendsListFailure, eventData);
  }

  /**
   * Invite result note: the id plus selected recipient ids under "invitees", possibly empty.
   */
  private static void postInviteDialogResult(int cId, String[] selectedInvitees)
  {
    HashMap<String,Object> eventData = new HashMap<String,Object>();
    eventData.put("callbackId", cId);
    eventData.put("invitees", selectedInvitees);

    EventManager.instance().postIxNote(FacebookPartner.kJavaFacebookInviteDialogComplete, eventData);
  }
}
