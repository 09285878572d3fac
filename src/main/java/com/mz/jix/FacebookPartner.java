/*
 * Wraps the Facebook SDK for login, the friends Graph request and the game request dialog,
 * reporting outcomes through the callback interfaces. Initialize creates a CallbackManager and
 * registers the login and dialog callbacks. The hosting activity's results must be forwarded
 * through onActivityResult for those callbacks to fire. Pending requests sit in one
 * AtomicReference slot per kind, and each completion takes its slot with getAndSet(null), so a
 * stored callback gets at most one result. A friend list request without the user_friends grant
 * starts a login with an empty login slot. That login's success then finds only the friends slot
 * filled and reruns the friends request.
 */
package com.mz.jix;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPartner implements IPartner
{

  ///////////////////////////////////////////////////////////////
  // Public Interface
  ///////////////////////////////////////////////////////////////

  /**
   * Facebook SDK version accessor
   * @return Facebook SDK version string
   */
  public static String getFacebookSDKVersion()
  {
    return  FacebookSdk.getSdkVersion();
  }

  /**
   * Static singleton instance accessor
   * @return FacebookPartner instance
   */
  public static FacebookPartner getInstance()
  {
    // Constructing the instance registers it with FacebookController, so the first call here is
    // what wires up the event observers.
    if(_instance == null)
    {
      _instance = new FacebookPartner();
    }

    return _instance;
  }

  /**
   * Callback for login results
   */
  public interface LoginCallback
  {
    /**
     * Every shown caller passes empty strings for userName and userEmail, filling only the user id
     * and token.
     */
    void onLoginSuccess(String userName, String userId, String userEmail, String accessToken);
    void onLoginFailed(String errorMessage);
  };

  public interface FriendsListCallback
  {
    void onFriendsListSuccess(FriendInfo [] friendsList);
    void onFriendsListFailed(String errorMessage);
  };

  public interface InviteDialogCallback
  {
    /**
     * Receives an empty array when the dialog is cancelled or fails.
     */
    void onInviteDialogComplete(String [] selectedInvitees);
  }

  /**
   * Friend information
   */
  public static class FriendInfo
  {
    public FriendInfo(String id, String name)
    {
      _id = id;
      _name = name;
    }

    public String getId()
    {
      return _id;
    }

    public String getName()
    {
      return _name;
    }

    protected String _id;
    protected String _name;
  }

  /**
   * Initializes the Facebook session if not done yet
   */
  @Override
  public boolean Initialize()
  {
    // initializeSession sets the flag itself before anything else, so after a normal return the
    // second check is always true.
    if(IsInitialized())
    {
      return true;
    }
    else
    {
      // Initialize session first, there is no point continuing on otherwise
      initializeSession();

      return IsInitialized();
    }
  }

  ///////////////////////////////////////////////////////////////
  // Implementation
  ///////////////////////////////////////////////////////////////

  /**
   * Singleton instance
   */
  protected static FacebookPartner _instance = null;
  protected List<String> _defaultPermissions;
  protected CallbackManager _callbackManager;

  /**
   * Each slot holds at most one pending callback. A new request of the same kind overwrites the
   * previous one, which then never receives a result.
   */
  protected AtomicReference<FriendsListCallback> _currFriendsListCallback;
  protected AtomicReference<LoginCallback> _currLoginCallback;
  protected AtomicReference<InviteDialogCallback> _currInviteCallback;

  protected boolean _initialized;
  protected GameRequestDialog _gameRequestDialog;

  public static final String TAG = "jix";

  // Permission names
  public static final String kFriendListsPermissionName = "user_friends";

  public static final String kJavaFacebookIsAvailable = "FacebookIsAvailable";
  public static final String kJavaFacebookLoginSuccess = "FacebookLoginSuccess";
  public static final String kJavaFacebookLoginFailure = "FacebookLoginFailure";
  public static final String kJavaFacebookFriendsListSuccess = "FacebookFriendsListSuccess";
  public static final String kJavaFacebookFriendsListFailure = "FacebookFriendsListFailure";
  public static final String kJavaFacebookInviteDialogComplete = "FacebookInviteDialogComplete";

	/**
	 * FacebookPartner default constructor; registers itself with the FacebookController
	 */
  public FacebookPartner()
	{
   Core.logd("FacebookPartner");

   FacebookController.instance().SetPartner(this);

   // The default list starts with user_friends, so every login asks for friend access alongside
   // whatever init adds.
   _defaultPermissions = new ArrayList<String>();
   _defaultPermissions.add(kFriendListsPermissionName);

   _currFriendsListCallback = new AtomicReference<FriendsListCallback>(null);
   _currLoginCallback = new AtomicReference<LoginCallback>(null);
   _currInviteCallback = new AtomicReference<InviteDialogCallback>(null);
  }

  @Override
  public boolean IsInitialized()
  {
    return _initialized;
  }

  /**
   * FacebookPartner session initialization
   */
  protected void initializeSession()
  {
    // The flag is set before setup, while the null check below separately guards the one-time
    // creation of the SDK callbacks.
    _initialized = true;

    if(_callbackManager == null)
    {
      _callbackManager = CallbackManager.Factory.create();
      LoginManager.getInstance().registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
              @Override
              public void onSuccess(LoginResult loginResult) {
                  AccessToken accessToken = loginResult.getAccessToken();
                  // Both slots are cleared on every outcome. A pending login wins; otherwise a
                  // friend list request that forced this login is retried with the new token.
                  // Example: getInstalledFriendsList without user_friends fills the friends slot
                  // and calls _attemptLogin(null), which empties the login slot, so success lands
                  // in the else branch.
                  LoginCallback loginCallback = _currLoginCallback.getAndSet(null);
                  FriendsListCallback friendsCallback = _currFriendsListCallback.getAndSet(null);

                  if (loginCallback != null) {
                      loginCallback.onLoginSuccess("", accessToken.getUserId(), "", accessToken.getToken());

                  } else if (friendsCallback != null) {
                      _getInstalledFriendsList(friendsCallback);
                  }
              }

              @Override
              public void onCancel() {
                  LoginCallback loginCallback = _currLoginCallback.getAndSet(null);
                  FriendsListCallback friendsCallback = _currFriendsListCallback.getAndSet(null);

                  if (loginCallback != null) {
                    loginCallback.onLoginFailed("User cancelled login flow");

                  } else if (friendsCallback != null) {
                    // A cancelled or failed permission login reaches the friends requester as a
                    // denied-permissions failure, even when the cause is an SDK error.
                    friendsCallback.onFriendsListFailed("User denied permissions.");
                  }
              }

              @Override
              public void onError(FacebookException exception) {
                  LoginCallback loginCallback = _currLoginCallback.getAndSet(null);
                  FriendsListCallback friendsCallback = _currFriendsListCallback.getAndSet(null);

                  if (loginCallback != null) {
                    loginCallback.onLoginFailed(exception.getLocalizedMessage());

                  } else if (friendsCallback != null) {
                    friendsCallback.onFriendsListFailed("User denied permissions.");
                  }
              }
          });

      _gameRequestDialog = new GameRequestDialog(Core.getActivity());
      _gameRequestDialog.registerCallback(_callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
                @Override
                public void onSuccess(GameRequestDialog.Result result) {
                  // Converts the recipient id list to an array of the same size and order for the
                  // callback.
                  List<String> requestRecipientsList = result.getRequestRecipients();
                  String [] requestRecipientsArray = new String[requestRecipientsList.size()];

                  requestRecipientsArray =
                    requestRecipientsList.toArray(requestRecipientsArray);

                  InviteDialogCallback inviteCallback = _currInviteCallback.getAndSet(null);

                  if (inviteCallback != null) {
                    inviteCallback.onInviteDialogComplete(requestRecipientsArray);
                  }
                }

                @Override
                public void onCancel() {
                  InviteDialogCallback inviteCallback = _currInviteCallback.getAndSet(null);

                  if (inviteCallback != null) {
                    // Cancel is reported like an empty selection, with no recipients.
                    inviteCallback.onInviteDialogComplete(new String[0]);
                  }
                }

                @Override
                public void onError(FacebookException error) {
                  InviteDialogCallback inviteCallback = _currInviteCallback.getAndSet(null);

                  if (inviteCallback != null) {
                    inviteCallback.onInviteDialogComplete(new String[0]);
                  }
                }
            });
    }

    // Starts an asynchronous refresh of the cached access token that login and the friends request
    // read through getCurrentAccessToken.
    AccessToken.refreshCurrentAccessTokenAsync();
  }

  /**
   * Merges requested permissions into the defaults, skipping duplicates. Example: defaults
   * [user_friends] plus ["email", "user_friends"] give [user_friends, email]. Only later logins
   * see the change.
   */
  public void init(List<String> permissions)
  {
    Core.logd("FACEBOOK FacebookPartner.init: " + permissions.toString());

    for(String permission : permissions)
    {
      if(!_defaultPermissions.contains(permission))
      {
        _defaultPermissions.add(permission);
      }
    }
  }

  public void login(LoginCallback callback)
  {
    Core.logd("FACEBOOK FacebookPartner.login");

    // With a current token, success is reported synchronously on the caller's thread without any
    // SDK call; otherwise the login flow starts.
    if (AccessToken.getCurrentAccessToken() == null)
    {
      _attemptLogin(callback);

    } else
    {
      AccessToken accessToken = AccessToken.getCurrentAccessToken();

      callback.onLoginSuccess("", accessToken.getUserId(), "", accessToken.getToken());
    }
  }

  protected void _attemptLogin(LoginCallback callback)
  {
    Core.logd("FACEBOOK FacebookPartner._attemptLogin: Session is not open, re-opening");

    // Stored before launching so the LoginManager callback finds it. Passing null empties the
    // slot, which routes a login success to the friend list retry.
    _currLoginCallback.set(callback);

    // The outcome arrives through onActivityResult into the CallbackManager, then into the
    // callback registered in initializeSession.
    LoginManager.getInstance().logInWithReadPermissions(
        Core.getActivity(),
        _defaultPermissions
      );
  }

  public void logout()
  {
    Core.logd("FACEBOOK FacebookPartner.logout");

    // Reports nothing, and leaves any pending callbacks in their slots.
    LoginManager.getInstance().logOut();
  }

  public void getInstalledFriendsList(FriendsListCallback callback)
  {
    Core.logd("FACEBOOK FacebookPartner.getInstalledFriendsList");

    _getInstalledFriendsList(callback);
  }

  private void _getInstalledFriendsList(FriendsListCallback callback)
  {
    Core.logd("FACEBOOK FacebookPartner._getInstalledFriendsList");

    // Stored before branching: the Graph completion takes it on the request path, and the login
    // callbacks take it on the login path.
    _currFriendsListCallback.set(callback);

    AccessToken accessToken = AccessToken.getCurrentAccessToken();

    // Requires a token that already includes user_friends. Otherwise a login is started with the
    // default permissions, which include it.
    if (accessToken != null &&
        accessToken.getPermissions().contains(kFriendListsPermissionName))
    {
      GraphRequest request = GraphRequest.newMeRequest(
        AccessToken.getCurrentAccessToken(),
        new GraphRequest.GraphJSONObjectCallback() {
          @Override
          public void onCompleted(JSONObject jsonObject, GraphResponse response) {
            FacebookRequestError error = response.getError();

            // If another outcome already took the slot, this result is dropped silently.
            FriendsListCallback callback =
              _currFriendsListCallback.getAndSet(null);

            if (callback != null)
            {
              if (error != null)
              {
                callback.onFriendsListFailed(error.getErrorMessage());

              } else
              {
                try
                {
                  // Expects {"friends":{"data":[{"id":…,"name":…}, …]}}; a missing key throws
                  // JSONException and becomes a failure. Entries are copied in order, so two
                  // entries give a FriendInfo array of length 2.
                  JSONArray data = jsonObject.getJSONObject("friends").getJSONArray("data");

                  int numFriends = data.length();
                  FriendInfo [] friendInfos = new FriendInfo[numFriends];

                  for(int i = 0; i < numFriends; ++i)
                  {
                    JSONObject friendData = data.optJSONObject(i);
                    String id = friendData.getString("id");
                    String name = friendData.getString("name");
                    FriendInfo friend = new FriendInfo(id, name);

                    friendInfos[i] = friend;
                  }

                  callback.onFriendsListSuccess(friendInfos);

                } catch (JSONException e)
                {
                  callback.onFriendsListFailed("Error parsing JSON response: " +
                            e.getMessage());
                }
              }
            }
          }
        });

      Bundle parameters = new Bundle();
      // Asks the /me request for only its friends field.
      parameters.putString("fields", "friends");
      request.setParameters(parameters);
      request.executeAsync();

    } else
    {
      _attemptLogin(null);
    }
  }

  @Override
  public void onActivityResult(int request, int response, Intent data)
  {
    // Forwards activity results for both the login flow and the game request dialog.
    // _callbackManager exists only after Initialize has run.
    _callbackManager.onActivityResult(request, response, data);
  }

  public void launchInvitableFriendsDialog(
      String title,
      String message,
      HashMap<String, Object> optionalParams,
      InviteDialogCallback inviteDialogCallback
      )
  {
    // Stored before showing, so the dialog callbacks registered in initializeSession can hand it
    // the result.
    _currInviteCallback.set(inviteDialogCallback);

    GameRequestContent.Builder grcBuilder = new GameRequestContent.Builder();
    grcBuilder.setTitle(title);
    grcBuilder.setMessage(message);
    // APP_NON_USERS limits the dialog to people who do not already use the app.
    grcBuilder.setFilters(GameRequestContent.Filters.APP_NON_USERS);

    GameRequestContent grc = grcBuilder.build();

    _gameRequestDialog.show(Core.getActivity(), grc);
  }
}
