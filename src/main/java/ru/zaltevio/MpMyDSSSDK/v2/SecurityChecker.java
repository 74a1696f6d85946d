/*
 * Static device checks run against the context held by MyDssCore: root detection through RootBeer,
 * detection of listed antivirus packages or of an antivirus built into this app, and a search for
 * installed packages on a fixed block list. Each check catches its own exceptions and falls back
 * to a fixed answer or a map instead of throwing, and the fallbacks differ from check to check.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.scottyab.rootbeer.RootBeer;

/**
 * Checks the device for root access, installed antiviruses and apps from the black list.
 */
final
class SecurityChecker
{

	/**
	 * Double-brace initialization builds an anonymous ArrayList subclass holding three package
	 * names, which findBlacklistedApps matches by exact package name.
	 */
	private final static List<String> blacklistedPackages = new ArrayList<String>()
	{
		{
			add("com.teamviewer.quicksupport.market");
			add("com.teamviewer.host.market");
			add("com.teamviewer.pilot");
		}
	};

	protected static boolean isRooted()
	{
		Logger.debug("SecurityManager", "Checking root access");
		RootBeer beer = new RootBeer(MyDssCore.getContext());
		// RootBeer logging is turned on only when the low four bits of the log level are all set.
		beer.setLogging(
			(Logger.getLogLevel() & 0xf) == 15);
		try
		{
			// Any throwable during detection makes the method report not rooted.
			return beer.isRootedWithoutBusyBoxCheck();
		} catch (Throwable t)
		{
			Logger.error("SecurityManager", "Cannot check root access", t);
		}
		return false;
	}

	protected static boolean hasAntivirus()
	{
		Logger.debug("SecurityManager", "Checking if an antivirus is installed");

		Context context = MyDssCore.getContext();
		// Without a context the answer is false, unlike a failing package query below, which
		// answers true.
		if (context == null)
		{
			Logger.error("SecurityManager", "App context is not passed or lost, cannot check for dangerous apps");
			return false;
		}

		/*
		 * Known antiviruses to check for:
		 * <ul>
		 *     <li>Kaspersky</li>
		 * </ul>
		 */
		List<String> targets = new ArrayList<>(Arrays.asList(
			"com.kaspersky.kes",
			"com.kms.free"
		));

		try
		{
			List<PackageInfo> apps = context
										 .getPackageManager()
										 .getInstalledPackages(PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
			boolean found = false;
			for (PackageInfo app : apps)
			{
				// Packages with null requestedPermissions are skipped even if their name is on the
				// target list.
				if (app == null)
					continue;
				if (app.requestedPermissions == null)
					continue;
				if (targets.contains(app.packageName))
				{
					found = true;
					break;
				}
			}
			if (found)
			{
				return true;
			}
			// The built-in check runs only when no listed package is installed.
			return hasBuiltInAntivirus(context);
		} catch (Exception e)
		{
			Logger.error("SecurityManager", "Virus installation checkup has failed");
		}
		// Reached only through the catch, so a failed package query is reported as an antivirus
		// being present.
		return true;
	}

	static HashMap<String, String> findBlacklistedApps()
	{
		Logger.debug("SecurityManager", "Checking apps from black list");
		HashMap<String, String> discoveredApps = new HashMap<>();
		Context context = MyDssCore.getContext();
		if (context == null)
		{
			Logger.error("SecurityManager", "App context is not passed or lost, cannot check for apps from the black list");
			return discoveredApps;
		}
		try
		{
			PackageManager pm = context.getPackageManager();
			List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
			for (PackageInfo app : apps)
			{
				if (app == null)
					continue;

				// The result maps each matched package name to its visible label; entries found
				// before an exception are still returned.
				if (blacklistedPackages.contains(app.packageName))
				{
					String applicationName = pm.getApplicationLabel(app.applicationInfo).toString();
					discoveredApps.put(app.packageName, applicationName);
					Logger.warn("SecurityManager", "App from black list found: package = " + app.packageName + ", applicationName = " + applicationName);
				}
			}
			Logger.debug("SecurityManager", "Finished searching for apps from black list");
		} catch (Exception e)
		{
			Logger.error("SecurityManager", "Failed to obtain apps from black list", e);
		}
		return discoveredApps;
	}

	private static boolean hasBuiltInAntivirus(@NonNull Context context)
	{
		/*
		 * An antivirus built into the app is detected by its raw resources
		 * ("bases" or "avbases") and by its native library in the app's
		 * native libraries directory.
		 */

		try
		{
			PackageManager pm = context.getPackageManager();
			Resources resources = context.getResources();

			int basesId = resources.getIdentifier("bases", "raw", context.getPackageName());
			int avBasesId = resources.getIdentifier("avbases", "raw", context.getPackageName());

			Logger.debug("SecurityManager", "Built-in antivirus resources ids: " + basesId + ";" + avBasesId);
			// getIdentifier returns 0 for an unknown resource, so the library scan runs only if at
			// least one of the two raw resources exists.
			if ((basesId != 0) || (avBasesId != 0))
			{
				String nativeLibraryDir = pm.getApplicationInfo(context.getPackageName(), 0).nativeLibraryDir;
				Logger.debug("SecurityManager", "Antivirus native libs dir: " + nativeLibraryDir);
				if (nativeLibraryDir == null)
				{
					return false;
				}
				File[] libs = new File(nativeLibraryDir).listFiles();
				if (libs == null)
				{
					return false;
				}
				for (File file : libs)
				{
					String fileName = file.getName();
					Logger.debug("SecurityManager", "Antivirus lib detected " + fileName);
					// The file name is compared ignoring case, and the first match ends the scan
					// with true.
					if (fileName.equalsIgnoreCase("libapp_services.so"))
					{
						Logger.debug("SecurityManager", "KFP lib found: " + fileName);
						return true;
					}
				}
			}
		} catch (Exception e)
		{
			Logger.error("SecurityManager", "Caught an exception while checking if the antivirus is built in the app", e);
		}

		return false;
	}
}
