/*
 * Base activity that binds one view model, whose class the subclass supplies, and turns that
 * model's LiveData into screen changes. onCreate checks that the coordinator exists, runs the
 * subclass hook, logs the intent extras and styles the system bars. It then obtains the view
 * model, initializes it once and subscribes to its state and message streams. States -3, -2 and -1
 * hide the loader, show it and close the activity; every other value goes to
 * onViewModelStateReceived. The remaining methods are helpers for subclasses: fragment add,
 * replace and remove in a container, tag-keyed loader and message dialogs, and permission checks
 * sent with request code 100.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

abstract class ActivityPresenter<VIEW_MODEL extends BaseViewModel>
        extends AppCompatActivity {

    /**
     * Null until onCreate reaches the ViewModelProvider call; the back handler and the loader
     * listener both call interrupt on it.
     */
    protected VIEW_MODEL viewModel;
    /**
     * Assigned from getSupportFragmentManager in onCreate. Every fragment and dialog helper below
     * reads it, so they can only be used after that point.
     */
    protected FragmentManager fragmentManager;

    protected VIEW_MODEL getViewModel() {
        return viewModel;
    }

    @NonNull
    protected abstract Class<VIEW_MODEL> getViewModelClass();

    /**
     * Called before fragmentManager and viewModel are assigned, so an implementation must not use
     * either of them or the fragment and dialog helpers.
     */
    protected abstract void onCreateDSSActivity();

    /**
     * Receives every state other than -3, -2 and -1, after the loader has been hidden. This
     * includes other negative codes, such as the -21 and -22 that CredentialActivityBase handles.
     */
    protected abstract void onViewModelStateReceived(int state);

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The coordinator is a static instance. Without it the activity closes before the subclass
        // hook or the view model is touched.
        if (ExternalCertificatesCoordinator.instance == null) {
            Logger.error("DSSActivity", "Coordinator instance is lost");
            finish();
            return;
        }

        onCreateDSSActivity();

        // Extras are only logged. Any exception while reading or printing them is caught, so it
        // cannot stop the rest of onCreate.
        try {
            if (getIntent() != null) {
                Logger.debug("DSSActivity", "Activity is passed the intent: ");
                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    for (String key : bundle.keySet()) {
                        Object value = bundle.get(key);
                        Logger.debug("DSSActivity", key + ": "
                                + (value == null
                                ? "null"
                                : "[" + value.getClass()
                                        .getSimpleName() + "] " +
                                        value.toString()));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("DSSActivity",
                    "Unexpected exception (while checking if the activity was " +
                            "passed any intent)", e);
        }

        fragmentManager = getSupportFragmentManager();

        applyBarColors();

        // ViewModelProvider returns the same instance when the activity is recreated, for example
        // after rotation. That is why the initialization below is guarded by isInitialized.
        viewModel = new ViewModelProvider(this).get(getViewModelClass());

        if (!viewModel.isInitialized()) {
            Logger.debug("DSSActivity", "Initializing new " +
                    viewModel.getClass().getSimpleName());
            // Only a true result from initialize marks the model initialized. On false the model
            // is closed with a DSSError and the activity ends without subscribing.
            if (viewModel.initialize(getIntent())) {
                viewModel.setInitialized(true);
            } else {
                Logger.error("DSSActivity", "Initialization of " +
                        getViewModelClass().getSimpleName() + " failed");
                viewModel.closeWithError(
                        new DSSError(36));
                // The state observer below is not attached yet, so the screen closes here.
                finish();
                return;
            }
            // The first state is resolved before the observer exists. LiveData keeps the latest
            // value and delivers it once the observer below becomes active, so the value is not
            // lost. On a recreated activity this branch is skipped, and the stored state is
            // redelivered the same way.
            viewModel.resolveNextState();
        } else {
            Logger.debug("DSSActivity", viewModel.getClass().getSimpleName() +
                    " already initialized");
        }

        viewModel.getState().observe(this, item -> {
            Logger.debug("DSSActivity", "Observed state: " + item);
            // A null state is dropped here, because unboxing it in the switch would throw.
            if (item == null) {
                return;
            }

            switch (item) {
                // -3 only hides the loader. The default branch also hides it before forwarding, so
                // only -2 and -1 leave the loader as it was.
                case -3:
                    hideLoader();
                    break;
                case -2:
                    showLoader();
                    break;
                case -1:
                    // Finish current activity and leave no transition behind
                    finish();
                    overridePendingTransition(0, 0);
                    break;
                default:
                    hideLoader();
                    onViewModelStateReceived(item);
            }
        });

        // Only a non-null message opens a dialog. The message object itself is not passed on, and
        // showMessage skips if a message dialog is already found under its tag.
        viewModel.getMessage().observe(this, message -> {
            Logger.debug("DSSActivity", "Observed message: " + message);
            if (message == null) {
                return;
            }

            showMessage();
        });
    }

    /**
     * Colours the navigation and status bars with resource ids from the shared Appearance; an id
     * of 0 leaves that bar as the system set it. The icon tone follows the matching light flag. On
     * API 30 and above this goes through the insets controller, whose mask argument limits the
     * change to that one bit. Below that, the flag is set or cleared in the decor view's
     * visibility bits. Any exception is logged, so styling never aborts onCreate.
     */
    private void applyBarColors() {
        try {
            Window window = getWindow();
            Appearance appearance = MyDssCore.getAppearance();

            if (appearance != null) {
                if (appearance.baseAppearance.navigationBarColor != 0) {
                    // The stored value is a colour resource id, resolved to a colour value without
                    // a theme.
                    window.setNavigationBarColor(ResourcesCompat.getColor(
                            getResources(),
                            appearance.baseAppearance.navigationBarColor, null));

                    // Light or dark navigation bar icons
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window.getInsetsController()
                                .setSystemBarsAppearance(
                                        (appearance.baseAppearance.isLightNavigationBar
                                                ? WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                                                : 0),
                                        WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                    } else {
                        View decorView = window.getDecorView();
                        // The light navigation bar flag exists only from API 26, so on older
                        // versions only the bar colour changes.
                        if (decorView != null
                                && Build.VERSION.SDK_INT >=
                                Build.VERSION_CODES.O) {
                            int flags = decorView.getWindowSystemUiVisibility();
                            // For a light bar the flag bit is ORed in; for a dark one it is masked
                            // out with its complement. All other visibility bits stay as they
                            // were.
                            flags = appearance.baseAppearance.isLightNavigationBar
                                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
                            decorView.setSystemUiVisibility(flags);
                        }
                    }
                }

                if (appearance.baseAppearance.statusBarColor != 0) {
                    window.setStatusBarColor(ResourcesCompat.getColor(
                            getResources(),
                            appearance.baseAppearance.statusBarColor, null));

                    // Light or dark status bar icons
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window.getInsetsController()
                                .setSystemBarsAppearance(
                                        (appearance.baseAppearance.isLightStatusBar
                                                ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                                : 0),
                                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    } else {
                        View decorView = window.getDecorView();
                        if (decorView != null) {
                            int flags = decorView.getWindowSystemUiVisibility();
                            flags = appearance.baseAppearance.isLightStatusBar
                                    ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                                    : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                            decorView.setSystemUiVisibility(flags);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("DSSActivity", "Caught exception while adjusting status and " +
                    "navigation bars", e);
        }
    }

    /**
     * Every item is reported as handled. Only the toolbar home button does anything, and it takes
     * the same path as the back key.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return true;
    }

    /**
     * super is not called, so the system never closes the activity on back. The screen closes only
     * if the view model, after interrupt, later emits -1.
     */
    public void onBackPressed() {
        Logger.info("DSSActivity", " -- onBackPressed()");
        viewModel.interrupt();
    }

    /**
     * Shows fragment in the container fragmentLayout. If the container already holds a fragment of
     * the same class and forceRefresh is false, nothing happens. With forceRefresh and an existing
     * fragment, that fragment is replaced and leaves with its own exit animation when it is a
     * DSSFragment. Otherwise the new fragment is added on top, so an existing fragment of another
     * class stays underneath. The tag is the container id in hex: 0x7f0a0012 gives "7f0a0012".
     * Failures are only logged.
     */
    protected void showFragment(@NonNull DSSFragment<?> fragment,
                                int fragmentLayout,
                                boolean forceRefresh) {
        try {
            int enterAnim = fragment.getEnterAnimation();
            int exitAnim = R.anim.nothing;

            Logger.debug("DSSActivity", "Showing fragment of type " +
                    fragment.getClass().getSimpleName());

            Fragment currentFragment =
                    fragmentManager.findFragmentById(fragmentLayout);

            Logger.debug("DSSActivity", "Current fragment is " +
                    (currentFragment == null
                    ? null
                    : currentFragment.getClass()
                    .getSimpleName()));

            // Fragment already exists
            if (currentFragment != null && !forceRefresh && currentFragment
                    .getClass().equals(fragment.getClass())) {
                Logger.debug("DSSActivity", fragment.getClass().getSimpleName() +
                        " already exists, not adding a new one");
                return;
            }

            // Fragment exists but needs to be refreshed
            if (currentFragment != null && forceRefresh) {
                if (currentFragment instanceof DSSFragment) {
                    exitAnim = ((DSSFragment<?>) currentFragment)
                            .getExitAnimation();
                }

                Logger.debug("DSSActivity",
                        "Replacing existing fragment with a new one");
                // replace removes every fragment previously added to this container, not just the
                // topmost one. commitAllowingStateLoss keeps the commit from throwing after the
                // activity state has been saved.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(enterAnim, exitAnim)
                        .replace(fragmentLayout, fragment,
                                Integer.toHexString(fragmentLayout))
                        .commitAllowingStateLoss();
            } else {
                Logger.debug("DSSActivity",
                        "Adding a new fragment without replacing any " +
                                "existing ones");
                fragmentManager.beginTransaction()
                        .setCustomAnimations(enterAnim, exitAnim)
                        .add(fragmentLayout, fragment,
                                Integer.toHexString(fragmentLayout))
                        .commitAllowingStateLoss();
            }
        } catch (Exception e) {
            Logger.error("DSSActivity",
                    "Unexpected exception while showing fragment", e);
        }
    }

    @Nullable
    protected Fragment getCurrentFragment(int fragmentLayout) {
        return fragmentManager.findFragmentById(fragmentLayout);
    }

    /**
     * Removes the topmost fragment in the container with an empty enter animation. It uses the
     * fragment's exit animation only when it is a DSSFragment and that animation is nonzero. With
     * no fragment present it only logs a warning.
     */
    protected void removeCurrentFragment(int fragmentLayout) {
        Logger.debug("DSSActivity", " -- removeCurrentFragment()");

        try {
            Fragment fragment =
                    fragmentManager.findFragmentById(fragmentLayout);
            if (fragment != null) {
                int exitAnimation = 0;
                if (fragment instanceof DSSFragment) {
                    exitAnimation = ((DSSFragment<?>) fragment)
                            .getExitAnimation();
                }

                FragmentTransaction transaction =
                        fragmentManager.beginTransaction();

                if (exitAnimation != 0) {
                    transaction.setCustomAnimations(R.anim.nothing,
                            exitAnimation);
                }

                transaction.remove(fragment).commitAllowingStateLoss();

                Fragment lastAdded = fragmentManager
                        .findFragmentById(fragmentLayout);
                if (lastAdded != null) {
                    Logger.debug("DSSActivity", "Previous fragment" +
                            " of type " + lastAdded.getClass().getSimpleName() +
                            " found in given container");
                }
            } else {
                Logger.warn("DSSActivity",
                        "No fragment found in target container to be " +
                                "removed");
            }
        } catch (Exception e) {
            Logger.error("DSSActivity",
                    "Unexpected exception while removing fragment", e);
        }
    }

    /**
     * Can be called from any thread, since the work is posted to the UI thread. A loader already
     * found under the tag stops a second one from being added. The dialog is cancelable, and its
     * listener routes both cancel and dismiss into viewModel.interrupt.
     */
    protected void showLoader() {
        runOnUiThread(() -> {
            Fragment existingLoader = fragmentManager
                    .findFragmentByTag("dialog_loader_fragment_tag");

            if (existingLoader
                    instanceof DSSLoaderDialogFragment) {
                Logger.warn("DSSActivity",
                        "Loader dialog is already shown, quitting");
                return;
            }

            DSSLoaderDialogFragment loader =
                    new DSSLoaderDialogFragment();
            loader.setCancelable(true);
            loader.setListener(new DialogInterface() {
                @Override public void cancel() {
                    Logger.debug("DSSActivity", "Cancelling loader dialog");
                    viewModel.interrupt();
                }

                @Override public void dismiss() {
                    Logger.debug("DSSActivity", "Dismissing loader dialog");
                    viewModel.interrupt();
                }
            });

            fragmentManager.beginTransaction()
                    .add(loader, "dialog_loader_fragment_tag")
                    .commitAllowingStateLoss();
        });
    }

    /**
     * Runs on the calling thread, unlike showLoader; the state observer calls it on the main
     * thread. The dialog is dismissed and also removed by a transaction under the same tag.
     */
    protected void hideLoader() {
        Fragment loader = fragmentManager
                .findFragmentByTag("dialog_loader_fragment_tag");

        if (loader instanceof DSSLoaderDialogFragment) {
            Logger.debug("DSSActivity", "Found loader dialog, hiding");

            ((DSSLoaderDialogFragment) loader).tryDismiss();
            fragmentManager.beginTransaction().remove(loader)
                    .commitAllowingStateLoss();
        }
    }

    /**
     * Like showLoader, it posts to the UI thread and skips when a message dialog already exists.
     * The dialog is not cancelable, so it closes only through its own actions.
     */
    protected void showMessage() {
        runOnUiThread(() -> {
            Fragment existingMessage = fragmentManager
                    .findFragmentByTag(
                            "dialog_message_fragment_tag");
            if (existingMessage
                    instanceof DSSMessageDialogFragment) {
                Logger.warn("DSSActivity",
                        "Message dialog is already shown, quitting");
                return;
            }

            DSSMessageDialogFragment messageFragment =
                    new DSSMessageDialogFragment();
            messageFragment.setCancelable(false);
            fragmentManager.beginTransaction()
                    .add(messageFragment,
                            "dialog_message_fragment_tag")
                    .commitAllowingStateLoss();
        });
    }

    /**
     * Any result other than PERMISSION_GRANTED counts as not granted.
     */
    protected boolean isPermissionGranted(@NonNull String permission) {
        return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * CredentialActivityBase's onRequestPermissionsResult matches on the fixed request code 100.
     */
    public void requestPermission(@NonNull String permission) {
        requestPermissions(new String[] { permission }, 100);
    }
}
