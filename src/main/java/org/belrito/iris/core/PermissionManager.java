/*
 * Checks Android runtime permissions and drives permission requests through the Dexter library.
 * Each request method builds a listener and hands it to Dexter with its permission list: contacts
 * uses a SnackbarPermissionListener and the rest use a DialogPermissionListener. Dexter's report
 * then either runs the caller's granted Runnable or shows a denial prompt whose text comes from
 * getDeniedMessage. Static helpers map permission names to localized group labels and join them
 * into messages. In each dialog prompt, the positive button dismisses it, sometimes running a
 * callback, and the negative button opens a settings screen for this app.
 */
package org.belrito.iris.core;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.ikusicloud.SmartParrot.R;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.belrito.iris.util.IrisUtils;

public class PermissionManager {

	/**
	 * Defaults to true and turns false only on a negative check. From API 23 (M) the overlay grant
	 * is read from Settings.canDrawOverlays. On older releases a normal permission check against
	 * the given context decides.
	 */
	public static boolean hasOverlayPermission(final Context context) {
		boolean result = true;
		String permission = Manifest.permission.SYSTEM_ALERT_WINDOW;
		if (permission != null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (Settings.canDrawOverlays(context)) {
					result = true;
				} else {
					result = false;
				}
			} else {
				int res = context.checkCallingOrSelfPermission(permission);
				if (!(res == PackageManager.PERMISSION_GRANTED)) {
					result = false;
				}
			}
		}
		return result;
	}

	/**
	 * Checks against the context returned by IrisUtils.getContext() and stops at the first
	 * permission not granted; with no arguments the loop never runs and the result is true.
	 */
	public static boolean hasPermissions(final String... permissions) {
		for (final String permission : permissions) {
			if (ContextCompat.checkSelfPermission(IrisUtils.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Maps a permission name, compared ignoring case, to a localized group label so that related
	 * permissions share one label. For example, READ_CONTACTS and WRITE_CONTACTS both give
	 * permission_group_contacts. Any permission outside these seven groups returns null.
	 */
	public static String getPermissionGroupName(final String permission) {
		final Context context = IrisUtils.getContext();
		String tempPermission = null;
		if (permission.equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE)
				|| permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			tempPermission = context.getString(R.string.permission_group_storage);
		} else if (permission.equalsIgnoreCase(Manifest.permission.CALL_PHONE)
				|| permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
			tempPermission = context.getString(R.string.permission_group_calls);
		} else if (permission.equalsIgnoreCase(Manifest.permission.CAMERA)) {
			tempPermission = context.getString(R.string.permission_group_camera);
		} else if (permission.equalsIgnoreCase(Manifest.permission.READ_CONTACTS)
				|| permission.equalsIgnoreCase(Manifest.permission.WRITE_CONTACTS)) {
			tempPermission = context.getString(R.string.permission_group_contacts);
		} else if (permission.equalsIgnoreCase(Manifest.permission.RECORD_AUDIO)) {
			tempPermission = context.getString(R.string.permission_group_audio);
		} else if (permission.equalsIgnoreCase(Manifest.permission.ACCESS_COARSE_LOCATION)
				|| permission.equalsIgnoreCase(Manifest.permission.ACCESS_FINE_LOCATION)) {
			tempPermission = context.getString(R.string.permission_group_location);
		} else if (permission.equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
			tempPermission = context.getString(R.string.permission_group_drawoverapps);
		}
		return tempPermission;
	}

	/**
	 * Builds the denial text from the denied responses. Each name becomes its group label, repeats
	 * are dropped while first-seen order is kept, and the labels are joined with a bare comma and
	 * formatted into the permission_error string. For denied READ_EXTERNAL_STORAGE,
	 * WRITE_EXTERNAL_STORAGE and CAMERA, the labels reduce to storage then camera, joined as
	 * storage,camera in their localized form.
	 */
	public static String getDeniedMessage(final List<PermissionDeniedResponse> permissionDeniedResponseList) {
		final Context context = IrisUtils.getContext();
		final List<String> permissionList = new ArrayList<>();
		for (final PermissionDeniedResponse permissionDeniedResponse : permissionDeniedResponseList) {
			final String permission = permissionDeniedResponse.getPermissionName();
			final String tempPermission = getPermissionGroupName(permission);
			if (!permissionList.contains(tempPermission)) {
				permissionList.add(tempPermission);
			}
		}

		final StringBuilder builder = new StringBuilder();
		int index = 0;
		for (final String permission : permissionList) {
			builder.append(permission);
			// Appends the separator after every label except the last, so one label gives no comma
			// and three labels give two.
			if (permissionList.size() - 1 != index) {
				builder.append(",");
			}
			index++;
		}

		return String.format(context.getString(R.string.permission_error), builder.toString());
	}

	/**
	 * Uses the same label building and joining as getDeniedMessage, but from raw permission names;
	 * the request methods call it for the builder message before Dexter runs.
	 */
	public static String getPermissionErrorMessage(final String... permissions) {
		final Context context = IrisUtils.getContext();
		final List<String> permissionList = new ArrayList<>();
		for (final String permission : permissions) {
			final String tempPermission = getPermissionGroupName(permission);
			if (!permissionList.contains(tempPermission)) {
				permissionList.add(tempPermission);
			}
		}

		final StringBuilder builder = new StringBuilder();
		int index = 0;
		for (final String permission : permissionList) {
			builder.append(permission);
			if (permissionList.size() - 1 != index) {
				builder.append(",");
			}
			index++;
		}

		return String.format(context.getString(R.string.permission_error), builder.toString());
	}

	/**
	 * Request storage permission and add action when permission is granted or not.
	 * @param activity An instance of {@link Activity}
	 * @param runnable A {@link Runnable} that is executed when permission is granted
	 * @param failureRunnable A {@link Runnable} that is executed when the user opens the settings after a denial
	 */
	public static void requestStoragePermission(final Activity activity, Runnable runnable, final Runnable failureRunnable) {
		if (activity != null) {
			final String[] permissionList = new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			// The builder message is prepared here, but the listener's dialog shows the text that
			// getDeniedMessage builds from the permissions actually denied.
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					DialogPermissionListener.DialogBuilder
							.create(activity)
							.setPermissionId(7)
							.setTitle(activity.getString(R.string.permission_error_title))
							.setMessage(PermissionManager.getPermissionErrorMessage(permissionList))
							.setPositiveButtonRes(R.string.ok)
							.setNegativeButtonRes(R.string.settings)
							.setIconRes(R.mipmap.ic_launcher)
							.setOnGranted(runnable)
							.setClickListener((dialog, which) -> {
								// The positive button only closes the dialog; the granted runnable
								// does not run, so the caller's action is skipped after a denial.
								if (which == Dialog.BUTTON_POSITIVE) {
									dialog.dismiss();
								} else if (which == Dialog.BUTTON_NEGATIVE) {
									// The failure callback runs first, before startActivity is
									// called for the settings page.
									if (failureRunnable != null) {
										failureRunnable.run();
									}
									if (activity != null) {
										final Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										// A package URI for this app makes the details-settings
										// intent open this app's own page, where permissions can
										// be granted by hand.
										final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
										intent.setData(uri);
										activity.startActivity(intent);
									}
								}
							})
							.build();

			// Dexter requests any missing permissions and reports the outcome to the listener's
			// onPermissionsChecked, which either runs the granted runnable or shows the dialog.
			Dexter.withActivity(activity)
					.withPermissions(permissionList)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Requests READ_CONTACTS and reports a denial with a snackbar inside viewGroup instead of a
	 * dialog. Its Settings action opens this app's details page, and runnable runs only when the
	 * permission is granted. viewGroup must be non-null, because setButtonRes reads its context.
	 */
	public static void requestContactsPermission(final Activity activity, final ViewGroup viewGroup, final Runnable runnable) {
		if (activity != null) {
			final String permissionList = Manifest.permission.READ_CONTACTS;
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					SnackbarPermissionListener.SnackbarBuilder
							.create(viewGroup, PermissionManager.getPermissionErrorMessage(permissionList))
							.setOnGranted(runnable)
							.setButtonRes(R.string.settings, view -> {
								if (activity != null) {
									final Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
									intent.setData(uri);
									activity.startActivity(intent);
								}
							})
							.setCallback(new Snackbar.Callback() {
								@Override
								public void onShown(final Snackbar snackbar) {
									super.onShown(snackbar);
								}

								@Override
								public void onDismissed(final Snackbar transientBottomBar, final int event) {
									super.onDismissed(transientBottomBar, event);
								}
							})
							.build();

			// The single permission string is passed through Dexter's varargs withPermissions.
			Dexter.withActivity(activity)
					.withPermissions(permissionList)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Requests coarse and fine location with dialog id 8. The dialog appears if either one is
	 * denied, because the listener runs runnable only when the whole report is granted.
	 */
	public static void requestLocationPermission(final Activity activity, final Runnable runnable) {
		if (activity != null) {
			final String[] permissionList = new String[]{
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION
			};
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					DialogPermissionListener.DialogBuilder
							.create(activity)
							.setPermissionId(8)
							.setTitle(activity.getString(R.string.permission_error_title))
							.setMessage(PermissionManager.getPermissionErrorMessage(permissionList))
							.setPositiveButtonRes(R.string.ok)
							.setNegativeButtonRes(R.string.settings)
							.setIconRes(R.mipmap.ic_launcher)
							.setOnGranted(runnable)
							.setClickListener((dialog, which) -> {
								if (which == Dialog.BUTTON_POSITIVE) {
									dialog.dismiss();
								} else if (which == Dialog.BUTTON_NEGATIVE && activity != null) {
									final Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
									intent.setData(uri);
									activity.startActivity(intent);
								}
							})
							.build();

			Dexter.withActivity(activity)
					.withPermissions(permissionList)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Same dialog flow as location, for CAMERA alone with id 6: positive dismisses, negative opens
	 * the app details settings.
	 */
	public static void requestCameraPermission(final Activity activity, final Runnable runnable) {
		if (activity != null) {
			final String permission = Manifest.permission.CAMERA;
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					DialogPermissionListener.DialogBuilder
							.create(activity)
							.setPermissionId(6)
							.setTitle(activity.getString(R.string.permission_error_title))
							.setMessage(PermissionManager.getPermissionErrorMessage(permission))
							.setPositiveButtonRes(R.string.ok)
							.setNegativeButtonRes(R.string.settings)
							.setIconRes(R.mipmap.ic_launcher)
							.setOnGranted(runnable)
							.setClickListener((dialog, which) -> {
								if (which == Dialog.BUTTON_POSITIVE) {
									dialog.dismiss();
								} else if (which == Dialog.BUTTON_NEGATIVE && activity != null) {
									final Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
									intent.setData(uri);
									activity.startActivity(intent);
								}
							})
							.build();

			Dexter.withActivity(activity)
					.withPermissions(permission)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Same flow for CALL_PHONE with id 4; the denial text uses the calls group label, which
	 * READ_PHONE_STATE shares.
	 */
	public static void requestCallPermission(final Activity activity, final Runnable runnable) {
		if (activity != null) {
			final String permission = Manifest.permission.CALL_PHONE;
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					DialogPermissionListener.DialogBuilder
							.create(activity)
							.setPermissionId(4)
							.setTitle(activity.getString(R.string.permission_error_title))
							.setMessage(PermissionManager.getPermissionErrorMessage(permission))
							.setPositiveButtonRes(R.string.ok)
							.setNegativeButtonRes(R.string.settings)
							.setIconRes(R.mipmap.ic_launcher)
							.setOnGranted(runnable)
							.setClickListener((dialog, which) -> {
								if (which == Dialog.BUTTON_POSITIVE) {
									dialog.dismiss();
								} else if (which == Dialog.BUTTON_NEGATIVE && activity != null) {
									final Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
									intent.setData(uri);
									activity.startActivity(intent);
								}
							})
							.build();

			Dexter.withActivity(activity)
					.withPermissions(permission)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Requests the same permissions as requestStoragePermission but with id 5, and failureRunnable
	 * runs on either button. On positive it runs before the dialog is dismissed, and on negative
	 * before settings open.
	 */
	public static void requestStorageWithDenial(final Activity activity, Runnable runnable, final Runnable failureRunnable) {
		if (activity != null) {
			final String[] permissions = new String[]{
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					DialogPermissionListener.DialogBuilder
							.create(activity)
							.setPermissionId(5)
							.setTitle(activity.getString(R.string.permission_error_title))
							.setMessage(PermissionManager.getPermissionErrorMessage(permissions))
							.setPositiveButtonRes(R.string.ok)
							.setNegativeButtonRes(R.string.settings)
							.setIconRes(R.mipmap.ic_launcher)
							.setOnGranted(runnable)
							.setClickListener((dialog, which) -> {
								if (which == Dialog.BUTTON_POSITIVE) {
									if (failureRunnable != null) {
										failureRunnable.run();
									}
									dialog.dismiss();
								} else if (which == Dialog.BUTTON_NEGATIVE) {
									if (failureRunnable != null) {
										failureRunnable.run();
									}
									if (activity != null) {
										final Intent intent = new Intent();
										intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
										intent.setData(uri);
										activity.startActivity(intent);
									}
								}
							})
							.build();

			Dexter.withActivity(activity)
					.withPermissions(permissions)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Requests SYSTEM_ALERT_WINDOW with id 3, which the listener treats specially: a lone overlay
	 * denial shows the dialog here instead of running grantRunnable. failureRunnable runs on
	 * either button.
	 */
	public static void requestOverlayPermission(final Activity activity, Runnable grantRunnable, final Runnable failureRunnable) {
		if (activity != null) {
			final String permission = Manifest.permission.SYSTEM_ALERT_WINDOW;
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					DialogPermissionListener.DialogBuilder
							.create(activity)
							.setPermissionId(3)
							.setTitle(activity.getString(R.string.permission_error_title))
							.setMessage(PermissionManager.getPermissionErrorMessage(permission))
							.setPositiveButtonRes(R.string.ok)
							.setNegativeButtonRes(R.string.settings)
							.setIconRes(R.mipmap.ic_launcher)
							.setOnGranted(grantRunnable)
							.setClickListener((dialog, which) -> {
								if (which == Dialog.BUTTON_POSITIVE) {
									if (failureRunnable != null) {
										failureRunnable.run();
									}
									dialog.dismiss();
								} else if (which == Dialog.BUTTON_NEGATIVE) {
									if (failureRunnable != null) {
										failureRunnable.run();
									}
									if (activity != null) {
										if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
											// From API 23 the overlay grant is managed on the
											// manage-overlay settings screen, so that page is
											// opened for this package; older releases fall back to
											// the app details page.
											final Intent myIntent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
											final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
											myIntent.setData(uri);
											// Started for a result, so the activity's
											// onActivityResult receives request code 1020 when the
											// user returns; both branches use the same code.
											activity.startActivityForResult(myIntent, 1020);
										} else {
											final Intent intent = new Intent();
											intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
											final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
											intent.setData(uri);
											activity.startActivityForResult(intent, 1020);
										}
									}
								}
							})
							.build();

			Dexter.withActivity(activity)
					.withPermissions(permission)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Requests every permission the manifest declares except the two that getManifestPermissions
	 * removes, with id 1. Unlike the other dialog requests, the positive button runs runnable
	 * after dismissing, so the caller proceeds even when something was denied; runnable therefore
	 * must not be null.
	 */
	public static void requestManifestPermissions(final Activity activity, final Runnable runnable) {
		if (activity != null) {
			final String[] permissionList = getManifestPermissions(activity);
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					DialogPermissionListener.DialogBuilder
							.create(activity)
							.setPermissionId(1)
							.setTitle(activity.getString(R.string.permission_error_title))
							.setMessage(PermissionManager.getPermissionErrorMessage(permissionList))
							.setPositiveButtonRes(R.string.ok)
							.setNegativeButtonRes(R.string.settings)
							.setIconRes(R.mipmap.ic_launcher)
							.setOnGranted(runnable)
							.setClickListener((dialog, which) -> {
								if (which == Dialog.BUTTON_POSITIVE) {
									dialog.dismiss();
									runnable.run();
								} else if (which == Dialog.BUTTON_NEGATIVE && activity != null) {
									final Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
									intent.setData(uri);
									activity.startActivity(intent);
								}
							})
							.build();

			Dexter.withActivity(activity)
					.withPermissions(permissionList)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Reads the requested permissions from this package's PackageInfo and drops
	 * SYSTEM_ALERT_WINDOW and CHANGE_NETWORK_STATE before returning them as an array. Any
	 * exception is logged and yields an empty array. A package that declares no permissions has a
	 * null requestedPermissions, which throws in the list conversion and so also ends in an empty
	 * array.
	 */
	private static String[] getManifestPermissions(final Activity activity) {
		String[] permissionList;
		try {
			final PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
			final String[] requestedPermissions = packageInfo.requestedPermissions;
			final List<String> permissions = Arrays.asList(requestedPermissions);
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
			// remove on it would throw UnsupportedOperationException for an element that is
			// present.
			final List<String> permissionLists = new ArrayList<>(permissions);
			// remove(Object) deletes only the first match and does nothing when the permission is
			// absent.
			permissionLists.remove(Manifest.permission.SYSTEM_ALERT_WINDOW);
			permissionLists.remove(Manifest.permission.CHANGE_NETWORK_STATE);
			permissionList = new String[permissionLists.size()];
			permissionList = permissionLists.toArray(permissionList);
		} catch (final Exception e) {
			AppLogger.logError("ConnectionPermissionManager", "Failed to get permissions");
			permissionList = new String[0];
		}

		return permissionList;
	}

	/**
	 * Requests RECORD_AUDIO and CAMERA together with id 2. The denial dialog lists only the groups
	 * actually denied, for example audio alone if camera was already granted.
	 */
	public static void requestAudioCameraPermissions(final Activity activity, final Runnable runnable) {
		if (activity != null) {
			final String[] permissions = new String[]{
					Manifest.permission.RECORD_AUDIO,
					Manifest.permission.CAMERA
			};
			final MultiplePermissionsListener dialogMultiplePermissionsListener =
					DialogPermissionListener.DialogBuilder
							.create(activity)
							.setPermissionId(2)
							.setTitle(activity.getString(R.string.permission_error_title))
							.setMessage(PermissionManager.getPermissionErrorMessage(permissions))
							.setPositiveButtonRes(R.string.ok)
							.setNegativeButtonRes(R.string.settings)
							.setIconRes(R.mipmap.ic_launcher)
							.setOnGranted(runnable)
							.setClickListener((dialog, which) -> {
								if (which == Dialog.BUTTON_POSITIVE) {
									dialog.dismiss();
								} else if (which == Dialog.BUTTON_NEGATIVE && activity != null) {
									final Intent intent = new Intent();
									intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									final Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
									intent.setData(uri);
									activity.startActivity(intent);
								}
							})
							.build();

			Dexter.withActivity(activity)
					.withPermissions(permissions)
					.withListener(dialogMultiplePermissionsListener)
					.check();
		}
	}

	/**
	 * Dexter listener that runs onGranted when every requested permission is granted. Otherwise it
	 * shows an alert dialog through IrisUtils.showAlertDialog with the stored title, button texts
	 * and click listener. The dialog body is rebuilt from the denied responses rather than taken
	 * from the message field.
	 */
	public static class DialogPermissionListener extends BaseMultiplePermissionsListener {
		private final Context context;
		private final String title;
		private final String message;
		private final String positiveButtonText;
		private final String negativeButtonText;
		private final Drawable icon;
		private final DialogInterface.OnClickListener clickListener;
		private final Runnable onGranted;
		private int permissionId;

		private DialogPermissionListener(final int permissionId,
										 final Context context,
										 final String title,
										 final String message,
										 final String positiveButtonText,
										 final String negativeButtonText,
										 final Drawable icon,
										 final Runnable onGranted,
										 final DialogInterface.OnClickListener clickListener) {
			this.permissionId = permissionId;
			this.context = context;
			this.title = title;
			this.message = message;
			this.positiveButtonText = positiveButtonText;
			this.negativeButtonText = negativeButtonText;
			this.icon = icon;
			this.onGranted = onGranted;
			this.clickListener = clickListener;
		}

		@Override
		public void onPermissionsChecked(final MultiplePermissionsReport multiplePermissionsReport) {
			super.onPermissionsChecked(multiplePermissionsReport);
			if (!multiplePermissionsReport.areAllPermissionsGranted()) {

				// 3 is the id of the overlay permission request
				if (permissionId != 3) {
					// For any id other than 3, a report whose single denial is SYSTEM_ALERT_WINDOW
					// counts as a grant. For example, with id 1 and only the overlay denied,
					// onGranted runs and no dialog appears. Two denials, or one denial of another
					// permission, show the dialog.
					final List<PermissionDeniedResponse> deniedResponseList = multiplePermissionsReport.getDeniedPermissionResponses();
					if (deniedResponseList.size() == 1 &&
							deniedResponseList.get(0).getPermissionName().equalsIgnoreCase(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
						if (onGranted != null) {
							onGranted.run();
						}
					} else {
						final List<PermissionDeniedResponse> deniedResponseList1 = multiplePermissionsReport.getDeniedPermissionResponses();
						final String permissionDeniedMessage = PermissionManager.getDeniedMessage(deniedResponseList1);
						this.showDialog(permissionDeniedMessage);
					}
				} else {
					// With id 3, every denial shows the dialog, including a lone overlay denial.
					final List<PermissionDeniedResponse> deniedResponseList = multiplePermissionsReport.getDeniedPermissionResponses();
					final String permissionDeniedMessage = PermissionManager.getDeniedMessage(deniedResponseList);
					this.showDialog(permissionDeniedMessage);
				}
			} else {
				if (onGranted != null) {
					onGranted.run();
				}
			}
		}

		/**
		 * Casts context to Activity, so the listener must be built from an Activity; every builder
		 * call shown here passes one.
		 */
		private void showDialog(final String permissionDeniedMessage) {
			IrisUtils.showAlertDialog((Activity) context, title, permissionDeniedMessage, positiveButtonText, negativeButtonText, clickListener);
		}

		public static class DialogBuilder {
			private final Context context;
			private String title;
			private String message;
			private String positiveButtonText;
			private String negativeButtonText;
			private Drawable icon;
			private DialogInterface.OnClickListener clickListener;
			private Runnable onGranted;
			private int permissionId;

			private DialogBuilder(final Context context) {
				this.context = context;
			}

			public static DialogBuilder create(final Context context) {
				return new DialogBuilder(context);
			}

			/**
			 * Stays 0 when not set; 0 is not 3, so the lone-overlay-denial shortcut applies.
			 */
			public DialogBuilder setPermissionId(final int permissionId) {
				this.permissionId = permissionId;
				return this;
			}

			public DialogBuilder setTitle(final String title) {
				this.title = title;
				return this;
			}

			public DialogBuilder setMessage(final String message) {
				this.message = message;
				return this;
			}

			/**
			 * Resolves the string resource immediately through the builder's context, so that
			 * context must be usable when this is called.
			 */
			public DialogBuilder setPositiveButtonRes(final int buttonText) {
				positiveButtonText = context.getString(buttonText);
				return this;
			}

			public DialogBuilder setNegativeButtonRes(final int buttonText) {
				negativeButtonText = context.getString(buttonText);
				return this;
			}

			public DialogBuilder setClickListener(final DialogInterface.OnClickListener onClickListener) {
				clickListener = onClickListener;
				return this;
			}

			/**
			 * Loads the drawable immediately; the built listener keeps it in its icon field.
			 */
			public DialogBuilder setIconRes(final int iconResourceId) {
				icon = ContextCompat.getDrawable(context, iconResourceId);
				return this;
			}

			public DialogBuilder setOnGranted(final Runnable onGranted) {
				this.onGranted = onGranted;
				return this;
			}

			/**
			 * Null strings become empty strings, so the listener never passes null text to the
			 * dialog; the click listener, icon and onGranted may still be null.
			 */
			public DialogPermissionListener build() {
				if (title == null) {
					title = "";
				}

				if (message == null) {
					message = "";
				}

				if (positiveButtonText == null) {
					positiveButtonText = "";
				}

				if (negativeButtonText == null) {
					negativeButtonText = "";
				}

				return new DialogPermissionListener(permissionId, context, title, message, positiveButtonText, negativeButtonText, icon, onGranted, clickListener);
			}
		}
	}

	/**
	 * Snackbar-based counterpart of the dialog listener: any denial shows a snackbar on rootView,
	 * and only a full grant runs grantedRunnable. It has no special case for SYSTEM_ALERT_WINDOW.
	 */
	public static class SnackbarPermissionListener extends BaseMultiplePermissionsListener {
		private final ViewGroup rootView;
		private final String text;
		private final View.OnClickListener buttonListener;
		private final String buttonText;
		private final Snackbar.Callback snackbarCallback;
		private final int duration;
		private final Runnable grantedRunnable;

		private SnackbarPermissionListener(final ViewGroup rootView, final String text, final String buttonText,
										   final View.OnClickListener onButtonClickListener, final Snackbar.Callback snackbarCallback, final int duration,
										   final Runnable runnable) {
			this.rootView = rootView;
			this.text = text;
			this.buttonText = buttonText;
			this.buttonListener = onButtonClickListener;
			this.snackbarCallback = snackbarCallback;
			this.duration = duration;
			this.grantedRunnable = runnable;
		}

		@Override
		public void onPermissionsChecked(final MultiplePermissionsReport multiplePermissionsReport) {
			super.onPermissionsChecked(multiplePermissionsReport);
			if (!multiplePermissionsReport.areAllPermissionsGranted()) {
				this.showSnackbar();
			} else {
				if (grantedRunnable != null) {
					grantedRunnable.run();
				}
			}
		}

		private void showSnackbar() {
			final Snackbar snackbar = Snackbar.make(rootView, text, duration);
			// Looks up the snackbar's message view by R.id.snackbar_text and makes its text white;
			// the cast assumes that view is a TextView.
			final TextView view = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			view.setTextColor(Color.WHITE);
			// The action button is added only when both its text and its listener are set.
			if (buttonText != null && buttonListener != null) {
				snackbar.setAction(buttonText, buttonListener);
			}

			if (snackbarCallback != null) {
				snackbar.addCallback(snackbarCallback);
			}
			snackbar.show();
		}

		public static class SnackbarBuilder {
			private final ViewGroup rootView;
			private final String text;
			private Runnable grantedRunnable;
			private int duration;
			private String buttonText;
			private View.OnClickListener buttonListener;
			private Snackbar.Callback callback;

			private SnackbarBuilder(final ViewGroup rootView, final String text) {
				// 0 is Snackbar.LENGTH_LONG, and no builder method changes it, so every snackbar
				// built here uses the long duration.
				duration = 0;
				this.rootView = rootView;
				this.text = text;
			}

			public static SnackbarBuilder create(final ViewGroup rootView, final String text) {
				return new SnackbarBuilder(rootView, text);
			}

			public SnackbarBuilder setButton(final String buttonText, final View.OnClickListener onClickListener) {
				this.buttonText = buttonText;
				this.buttonListener = onClickListener;
				return this;
			}

			public SnackbarBuilder setButtonRes(final int buttonText, final View.OnClickListener onClickListener) {
				// Resolves the label from rootView's context, so rootView must be non-null when
				// this is called.
				return this.setButton(rootView.getContext().getString(buttonText), onClickListener);
			}

			public SnackbarBuilder setCallback(final Snackbar.Callback callback) {
				this.callback = callback;
				return this;
			}

			public SnackbarBuilder setOnGranted(final Runnable runnable) {
				this.grantedRunnable = runnable;
				return this;
			}

			/**
			 * No defaults are filled in: unset button text, listener and callback stay null, and
			 * showSnackbar skips them.
			 */
			public SnackbarPermissionListener build() {
				return new SnackbarPermissionListener(rootView, text, buttonText, buttonListener, callback, duration, grantedRunnable);
			}
		}

	}

	/**
	 * Checks one permission against the given context rather than the one from IrisUtils;
	 * checkCallingOrSelfPermission also counts a grant held by the calling process.
	 */
	public static boolean isPermissionGranted(final Context context, final String permission) {
		int result = context.checkCallingOrSelfPermission(permission);
		return result == PackageManager.PERMISSION_GRANTED;
	}
}
