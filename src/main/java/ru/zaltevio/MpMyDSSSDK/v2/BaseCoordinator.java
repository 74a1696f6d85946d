/*
 * Starts the SDK's screens and hands their outcomes back to the callback held by the
 * CallbackInvoker base. Each start method packs its inputs into a Bundle under "dsssdk_extra_"
 * keys, usually stores the DSSUser being worked on in currentUser, and goes through launchActivity
 * to one activity class. When that screen finishes, a matching deliver, finish or on method checks
 * that the saved callback has the expected interface, extracts it and reports the result. A
 * callback of the wrong type is only logged under the "UICoordinator" tag, so the callback saved
 * before a start must match the completion method the screen later calls.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSApproveRequestNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDeviceApprovalCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignCertificateRequestCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSSignResultNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSUserCallback;

/**
 * Базовый класс, отвечающий за запуск Активити и передачу результатов
 * в сохранённые колбэки.
 */
abstract class BaseCoordinator extends CallbackInvoker {

  /**
   * Constants travel to the common screen by name under "dsssdk_extra_desired_action", not by
   * ordinal, so renaming a constant changes the string the receiving side reads.
   */
  protected enum Action {
    SubmitPassword,
    ChangeProtectionMethod,
    AcceptAccountChanges,
    Revoke,
    SignCertificateRequest,
    RestoreFromBackup,
    InstallCertificate
  }

  /**
   * Passed by name under "dsssdk_extra_registration_way"; startApprovalCheck always sends
   * CheckApprovalStatus, while startRegistration sends whichever way the caller chose.
   */
  protected enum RegistrationWay {
    Online,
    KInit,
    AnotherDevice,
    CheckApprovalStatus
  }

  /**
   * Must be set before any start method is called, because launchActivity refuses every launch
   * while it is null.
   */
  protected Context appContext; // Контекст от Application для обеспечения работы с Активити

  /**
   * Six start methods overwrite it just before launching, but startRegistration does not; nothing
   * in this class clears it, so getUser keeps returning the last user passed even after that flow
   * has ended.
   */
  private DSSUser currentUser; // Текущий пользователь

  protected DSSUser getUser() {
    return currentUser;
  }

  //region launch center

  // отправка результата инициализации
  protected void deliverEmpty() {
    // Holding the lock on this keeps the instanceof check and the extraction together against
    // other code synchronized on this coordinator.
    synchronized (this) {
      if (getSavedCallback() instanceof MyDssCore.InitializationCallback) {
        MyDssCore.InitializationCallback initializationCallback =
            (MyDssCore.InitializationCallback) extractCallback();


        // Initialization is not reported here; the extracted callback is handed on to
        // configureSecurity of the MyDssCore singleton instead of being called directly.
        MyDssCore.getInstance().configureSecurity(initializationCallback);
      } else
        Logger.error("UICoordinator", "Callback is lost, cannot notify about results");
    }
  }

  // запуск DSSSecurityWarningsActivity
  protected void showSecurityWarnings(@Nullable Activity activity,
                                      boolean isDevelopmentMode,
                                      boolean isRootWarning,
                                      boolean noAntivirus,
                                      boolean spyApps) 
  {
    // All four keys are always written, false values included, and reach the security warnings
    // screen as intent extras.
    Bundle args = new Bundle();
    args.putBoolean("dsssdk_extra_is_development_mode",
            isDevelopmentMode);

    args.putBoolean("dsssdk_extra_is_root_warning",
            isRootWarning);

     args.putBoolean("dsssdk_extra_no_antivirus",
             noAntivirus);

     args.putBoolean("dsssdk_extra_spy_apps",
             spyApps);

     launchActivity(activity, __ui_activities_DSSSecurityWarningsActivity.class, args);
  }
  //endregion


  //region register center

  // запуск регистрации
  protected void startRegistration(@Nullable Activity activity,
                                   @Nullable String userKey,
                                   @Nullable String alias,
                                   @NonNull String newKeyName, 
                                   @Nullable String serviceUrl, 
                                   @NonNull String deviceName, 
                                   @Nullable PushNotificationData pushNotificationData, 
                                   boolean isPasswordRequired, 
                                   @Nullable String uid, 
                                   float secondsToCheckStatus, 
                                   RegistrationWay registrationWay,
                                   @Nullable DSSQRCodeKinit qrCodeKinit) {
    // Every key is written even when its value is null, so the screen finds a key mapped to null
    // rather than a missing key; registrationWay must not be null because name() is called on it.
    Bundle args = new Bundle();
    args.putString("dsssdk_extra_external_id", userKey);
    args.putString("dsssdk_extra_alias", alias);
    args.putString("dsssdk_extra_key_name", newKeyName);
    args.putString("dsssdk_extra_service_url", serviceUrl);
    args.putString("dsssdk_extra_device_name", deviceName);
    args.putSerializable("dsssdk_extra_push_notification_data",
            pushNotificationData);
    args.putBoolean("dsssdk_extra_is_password_required", isPasswordRequired);
    args.putString("dsssdk_extra_uid", uid);
    // Interval in seconds as a float, for example 2.5f for two and a half seconds;
    // startApprovalCheck writes the same key.
    args.putFloat("dsssdk_extra_checking_interval", secondsToCheckStatus);
    args.putString("dsssdk_extra_registration_way", registrationWay.name());
    args.putSerializable("dsssdk_extra_dss_qr_code_kinit", qrCodeKinit);

    launchActivity(activity, __ui_activities_DSSRegistrationActivity.class, args);
  }

  // завершение регистрации
  protected void deliverUser(@NonNull DSSUser newUser) {
    // Only a DSSUserCallback can receive the new user; with any other saved callback nothing is
    // extracted and the caller is not notified by this method.
    if (getSavedCallback() instanceof DSSUserCallback) {
      DSSUserCallback userCallback = (DSSUserCallback) extractCallback();
      finishWithSuccess(userCallback, newUser);
    } else Logger.warn("UICoordinator", "Wrong callback for completing registration: "
        + getSavedCallback());
  }

  // завершение смены ключа
  protected void deliverRenewedUser(@NonNull DSSUser newUser) {
    // Identical to deliverUser apart from the log text.
    if (getSavedCallback() instanceof DSSUserCallback) {
      DSSUserCallback callback = (DSSUserCallback) extractCallback();

      finishWithSuccess(callback, newUser);
    } else Logger.warn("UICoordinator", "Wrong callback for completing renew: "
        + getSavedCallback());
  }

  /**
   * Reuses the registration screen with only the interval and the CheckApprovalStatus way; the
   * user goes through currentUser rather than the bundle, so keys such as the service URL or
   * device name are absent.
   */
  protected void startApprovalCheck(@Nullable Activity activity,
                                    @NonNull DSSUser user,
                                    float secondsToCheckStatus) {
    Bundle args = new Bundle();
    currentUser = user;
    args.putFloat("dsssdk_extra_checking_interval", secondsToCheckStatus);
    args.putString("dsssdk_extra_registration_way",
            RegistrationWay.CheckApprovalStatus.name());

    launchActivity(activity, __ui_activities_DSSRegistrationActivity.class, args);

  }

  //endregion

  //region commonActions
  protected void startRenew(@Nullable Activity activity,
                            @NonNull DSSUser user,
                            @NonNull String newKeyName, 
                            @NonNull String deviceName) {
    // Stored before the launch so getUser already returns this user when the renew screen starts;
    // only the device name and new key name go into the bundle.
    currentUser = user;

    Bundle args = new Bundle();
    args.putString("dsssdk_extra_device_name", deviceName);
    args.putString("dsssdk_extra_key_name", newKeyName);

    launchActivity(activity, __ui_activities_DSSRenewActivity.class, args);
  }

  protected void startAwaitingDevice(@Nullable Activity activity, @NonNull DSSUser user) {
    // Nothing is put in the bundle; the user reaches the awaiting screen only through currentUser.
    Bundle args = new Bundle();
    currentUser = user;
    launchActivity(activity, __ui_activities_DSSAwaitingDeviceActivity.class, args);
  }

  protected void notifyAction(DSSDevicesManager.Action action) {
    // The device action goes to success through finishWithSuccess; with any other callback type
    // nothing is reported.
    if (getSavedCallback() instanceof DSSDeviceApprovalCallback) {
      DSSDeviceApprovalCallback deviceActionCallback = (DSSDeviceApprovalCallback)
          extractCallback();
      finishWithSuccess(deviceActionCallback, action);
    } else Logger.warn("UICoordinator", "Wrong callback for device processing: "
        + getSavedCallback());

  }

  // общие действия для DSSUser
  protected void startCommonAction(@Nullable Activity activity,
                                   @NonNull DSSUser user,
                                   @NonNull Action action,
                                   @Nullable DSSCertificate certificateRequest,
                                   @Nullable KeysSourceIdentifier keysSourceIdentifier, 
                                   boolean isPasswordRequired, 
                                   boolean shouldUpdatePolicy) {
    Bundle args = new Bundle();
    currentUser = user;
    args.putString("dsssdk_extra_desired_action", action.name());
    // The optional values are put only when non-null, so the screen sees the key as missing rather
    // than mapped to null.
    if (certificateRequest != null)
      args.putSerializable("dsssdk_extra_certificate_request", certificateRequest);
    if (keysSourceIdentifier != null)
      args.putParcelable("dsssdk_extra_keys_source_identifier", keysSourceIdentifier);
    args.putBoolean("dsssdk_extra_is_password_required", isPasswordRequired);
    args.putBoolean("dsssdk_extra_should_update_policy", shouldUpdatePolicy);

    launchActivity(activity, __ui_activities_DSSCommonActivity.class, args);
  }

  // оповещение об успешном завершении действия с пользователем
  protected void finishWithUser(@NonNull DSSUser user) {
    if (getSavedCallback() instanceof DSSUserCallback) {
      DSSUserCallback callback = (DSSUserCallback) extractCallback();
      // Unlike deliverUser, this calls success on the callback itself rather than going through
      // finishWithSuccess.
      callback.success(user);
    } else Logger.warn("UICoordinator", "Wrong callback for working with DSSUser: "
        + getSavedCallback());
  }

  protected void finishWithSignedRequest(@NonNull DSSUser user, 
                                            @NonNull DSSCertificate rawCertificate, 
                                            @NonNull KeysSource keysSource) {
    if (getSavedCallback() instanceof DSSSignCertificateRequestCallback) {
      DSSSignCertificateRequestCallback certificateRequestCallback =
          (DSSSignCertificateRequestCallback) extractCallback();
      // The user, rawCertificate and keysSource go back together in one success call, exactly as
      // given.
      certificateRequestCallback.success(user, rawCertificate, keysSource);
    } else Logger.warn("UICoordinator", "Wrong callback for signing a request: "
        + getSavedCallback());
  }

  //endregion

  //region datamodel

  // запуск операции
  protected void startOperation(@Nullable Activity activity,
                                @NonNull DSSUser user,
                                @NonNull String id, 
                                @Nullable DSSOperationsManager.SignMode signMode, 
                                boolean canSelectCertificate, 
                                boolean isSkippingSnippet, 
                                boolean shouldCheckCertificate) {
    // A null mode falls back to Online, so the mode name written below is never null.
    if (signMode == null) signMode = DSSOperationsManager.SignMode.Online;

    currentUser = user;
    Bundle args = new Bundle();
    args.putString("dsssdk_extra_operation_id", id);
    // Sent as the enum constant's name, which is "Online" for the default.
    args.putString("dsssdk_extra_sign_mode", signMode.name());
    args.putBoolean("dsssdk_extra_is_selection_enabled", canSelectCertificate);
    args.putBoolean("dsssdk_extra_is_skipping_snippet", isSkippingSnippet);
    args.putBoolean("dsssdk_extra_check_certificate", shouldCheckCertificate);

    launchActivity(activity, __ui_activities_DSSOperationActivity.class, args);
  }

  /**
   * Shares the operation screen with startOperation but sends document ids, sign params and an
   * offline flag; no operation id or sign mode key is set here.
   */
  protected void startDocumentSigning(@Nullable Activity activity,
                                      @NonNull DSSUser user,
                                      @NonNull ArrayList<String> documentIds, 
                                      @NonNull DSSOperationsManager.SignParams signParams,
                                      boolean isOfflineSigning) {
    currentUser = user;
    Bundle args = new Bundle();
    args.putSerializable("dsssdk_extra_sign_params", signParams);
    args.putStringArrayList("dsssdk_extra_document_ids", documentIds);
    args.putBoolean("dsssdk_extra_is_signing_offline", isOfflineSigning);

    launchActivity(activity, __ui_activities_DSSOperationActivity.class, args);
  }

  // завершение операции
  protected void onApproveSuccess(DSSOperationsManager.ApproveRequest approveRequest) {
    if (getSavedCallback() instanceof DSSApproveRequestNetworkCallback) {
      DSSApproveRequestNetworkCallback callback =
          (DSSApproveRequestNetworkCallback) extractCallback();
      callback.success(approveRequest);
    } else Logger.warn("UICoordinator", "Wrong callback for processing operation: "
        + getSavedCallback());
  }

  protected void onApproveError(DSSOperationsManager.ApproveRequest approveRequest) {
    // Same check as onApproveSuccess, but it always calls error whatever approveRequest contains.
    if (getSavedCallback() instanceof DSSApproveRequestNetworkCallback) {
      DSSApproveRequestNetworkCallback callback =
          (DSSApproveRequestNetworkCallback) extractCallback();
      callback.error(approveRequest);
    } else Logger.warn("UICoordinator", "Wrong callback for processing operation: "
        + getSavedCallback());
  }

  // запрос, собранный из ошибки: уходит в success или error по его полям
  protected void deliverApproveRequest(DSSOperationsManager.ApproveRequest approveRequest) {
    if (getSavedCallback() instanceof DSSApproveRequestNetworkCallback) {
      finishWithResult((DSSApproveRequestNetworkCallback) extractCallback(), approveRequest);
    } else Logger.warn("UICoordinator", "Wrong callback for processing operation: "
        + getSavedCallback());
  }

  // завершение подписи
  protected void onSignResults(DSSOperationsManager.SignResults[] signResults) {
    if (getSavedCallback() instanceof DSSSignResultNetworkCallback) {
      DSSSignResultNetworkCallback callback = (DSSSignResultNetworkCallback) extractCallback();
      // The whole array goes to success in one call, whatever its length.
      callback.success(signResults);
    } else Logger.warn("UICoordinator", "Wrong callback for signing documents: "
        + getSavedCallback());
  }

  //endregion

  // вызов активити, запускаемой из Application контекста или аплинканутой
  void launchActivity(@Nullable Activity activity,
                      @NonNull Class<?> targetClass,
                      @Nullable Bundle args) {
    // ctx starts as the given activity and is replaced by appContext only when no activity was
    // supplied.
    Context ctx = activity;
    // This check runs before activity is looked at, so a null appContext stops the launch even
    // with a valid activity and the callback gets DSSError(24) through finishWithError.
    if (appContext == null) {
      Logger.error("UICoordinator", "App context is null, quitting");
      finishWithError(new DSSError(24));
      return;
    }

    int flags;


    if (activity == null) {
      ctx = appContext;
      // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK;
      // CLEAR_TASK also removes activities already in that task, so the SDK screen becomes its
      // only one.
      flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    } else {
      // From an existing activity the screen joins that activity's task and only the transition
      // animation is turned off.
      flags = Intent.FLAG_ACTIVITY_NO_ANIMATION;
    }

    Intent intent = new Intent(ctx, targetClass);
    intent.addFlags(flags);
    // A null bundle simply means the intent carries no extras.
    if (args != null) intent.putExtras(args);

    ctx.startActivity(intent);
  }
}
