/*
 * Drives an NFC token credential flow by reacting to view model states. State -26 checks NFC,
 * initializes the model, waits for a slot event and shows or reuses the reader fragment. State -27
 * puts that reader into its read state, and -25 shows the credentials fragment after the same NFC
 * check. States -29 and -28, which the dialogs shown by ensureNfcReady can set, open the NFC
 * settings or the token app's store page. onResume runs again after the user comes back from those
 * screens.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import androidx.fragment.app.Fragment;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.rutoken.rtpcsc.RtPcsc;

/**
 * Base activity for nfc related operations
 * @param <VIEW_MODEL> ViewModel class extended from {@link NfcModel}
 */
abstract class DssNfcActivity<VIEW_MODEL extends NfcModel> extends CredentialActivityBase<VIEW_MODEL>
{
	private final static String TAG = "DSSNfcActivity";

	/**
	 * Indicates whether activity's work was suspended (onPause called)
	 */
	private boolean wasPaused = false;


	/**
	 * Runs only after a pause, which covers the user coming back from the settings or store
	 * screens. With crypto available, a user ready to sign moves from -28 or -29 to -25. A user
	 * who is not ready gets the previous credentials type back and state -11. Without crypto, -28
	 * and -29 simply retry -25.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		if (wasPaused)
		{
			wasPaused = false;

			final int currentState = model.getStateValue();

			if (model.isCryptoAvailable())
			{
				boolean readyToSign = model.user.isReadyToSign();

				switch (currentState)
				{
					case -28:
					case -29:
						if (readyToSign)
							model.setState(-25);
						else
						{
							model.credentialsType = model.previousCredentialsType;
							removeCurrentFragment();
							model.postState(-11);
						}
						break;

					case -25:
					case -26:
						if (!readyToSign)
						{
							model.credentialsType = model.previousCredentialsType;
							removeCurrentFragment();
							model.postState(-11);
						}
						break;
				}
			}
			else if (currentState == -28 || currentState == -29)
			{
				model.setState(-25);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		wasPaused = true;
	}

	@Override
	protected void onViewModelStateReceived(int state)
	{
		super.onViewModelStateReceived(state);

		final Fragment currentFragment = getCurrentFragment();

		switch (state)
		{
			case -26:
				// Runs only when an NFC adapter exists, NFC is enabled and the token app is
				// installed; otherwise ensureNfcReady shows a message instead.
				ensureNfcReady(() ->
				{
					if (!model.init())
					{
						Logger.warn(TAG, "Init for waitForSlotEvent failed");
						model.closeWithError(new DSSError(30));
						return;
					}

					// getApplicationContext returns a permanent Context
					RtPcsc.setAppContext(getApplicationContext());
					// The app context is registered with RtPcsc before waitForSlotEvent starts.
					model.waitForSlotEvent();

					// Reuse the Reader Fragment if it is already shown
					if (currentFragment instanceof DSSNfcReaderFragment)
						((DSSNfcReaderFragment) currentFragment).setReadState(false);
					else
						showFragment(new DSSNfcReaderFragment());
				});
				break;

			case -30:
				if (currentFragment instanceof DSSCredentialsFragment)
					((DSSCredentialsFragment) currentFragment).requestFingerprintWithDetails(
							getString(R.string.dsssdk_title_use_fingerprint),
							getString(R.string.dsssdk_message_use_fingerprint_pin),
							getString(R.string.dsssdk_action_no_thanks));
				break;

			case -27:
				if (currentFragment instanceof DSSNfcReaderFragment)
					((DSSNfcReaderFragment) currentFragment).setReadState(true);
				break;

			case -25:
				ensureNfcReady(() -> showFragment(new DSSCredentialsFragment()));
				break;

			case -29:
				// Open system NFC settings
				try
				{
					startActivity(new Intent(Settings.ACTION_NFC_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				catch (Exception e)
				{
					Logger.error(TAG, "Cannot open NFC settings: ", e);
					model.closeWithError(new DSSError(50));
				}
				break;

			// When no app handles the market URI, the same page is opened over https. An
			// ActivityNotFoundException from this fallback is not caught.
			case -28:
				// Open the Rutoken app page in the store, falling back to the browser
				try
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.rutoken")));
				}
				catch (ActivityNotFoundException e)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ru.rutoken")));
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Checks three things in order: the adapter exists, NFC is enabled, and the token app is
	 * installed. readyListener runs only when all three pass. Without an adapter the flow closes
	 * with error 30. The other two failures show a message whose primary action sets -29 or -28
	 * and whose secondary action closes with error 21.
	 */
	private void ensureNfcReady(Runnable readyListener)
	{
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);

		if (nfcAdapter == null)
		{
			Logger.warn(TAG, "Nfc default adapter is null");
			model.closeWithError(new DSSError(30));
			return;
		}

		boolean isNfcEnabled = false;

		try
		{
			// isEnabled() is tried twice. If both calls throw, NFC is treated as disabled.
			isNfcEnabled = nfcAdapter.isEnabled();
		}
		catch (Exception e)
		{
			Logger.error(TAG, "First exception with nfc ignored", e);

			// Second attempt
			try
			{
				isNfcEnabled = nfcAdapter.isEnabled();
			}
			catch (Exception ex)
			{
				Logger.error(TAG, "First exception with nfc ignored", ex);
			}
		}


		if (!isNfcEnabled)
		{
			Logger.info(TAG, "Nfc is off");

			model.setMessage(new UiMessage()
					.setTitleId(R.string.dsssdk_title_nfc_disabled)
					.setDescription(getString(R.string.dsssdk_message_enable_nfc))
					.setPrimaryAction(getString(R.string.dsssdk_action_continue), () -> model.setState(-29))
					.setSecondaryAction(getString(R.string.dsssdk_action_no),
							() -> model.closeWithError(new DSSError(21))));
		}
		else if (!model.isRutokenAppIsInstalled())
		{
			Logger.info(TAG, "Rutoken app is not installed");

			model.setMessage(new UiMessage()
					.setTitleId(R.string.dsssdk_title_rutoken_app_required)
					.setDescription(getString(R.string.dsssdk_message_rutoken_app_requirement))
					.setPrimaryAction(getString(R.string.dsssdk_action_continue), () -> model.setState(-28))
					.setSecondaryAction(getString(R.string.dsssdk_action_no),
							() -> model.closeWithError(new DSSError(21))));
		}
		else
		{
			readyListener.run();
		}
	}
}
