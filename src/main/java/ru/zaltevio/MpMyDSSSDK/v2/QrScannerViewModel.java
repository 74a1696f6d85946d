/*
 * Base view model for screens that read a QR code from a camera or from a gallery image. Camera
 * ids are recorded only after the parent initialization succeeds. A gallery image is decoded on a
 * background thread with ZXing, and any text found goes to analyzeQR on the main thread. analyzeQR
 * parses it with MyDss.analyzeQR and either closes with an error or hands the parsed code to the
 * subclass through checkRecognizedQR. Progress and error text go out through a lazily created
 * message LiveData.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.MutableLiveData;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;

abstract
class QrScannerViewModel
	extends DSSViewModelWithUser
{
	@Nullable private String frontCameraId;
	@Nullable private String backCameraId;
	@Nullable private MutableLiveData<String> messageLiveData;


	// Remembers the ids of the front and back cameras
	private void detectCameras()
	{
		try
		{
			CameraManager manager = getContext().getSystemService(CameraManager.class);
			String[] cameras = manager.getCameraIdList();

			// Every camera id is checked; if several share a facing, the last one listed is kept,
			// and other facings are ignored, so both ids stay null when none match.
			for (String cameraId : cameras)
			{
				CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
				int facing = characteristics.get(CameraCharacteristics.LENS_FACING);

				if (facing == CameraCharacteristics.LENS_FACING_FRONT)
				{
					frontCameraId = cameraId;
				} else if (facing == CameraCharacteristics.LENS_FACING_BACK)
				{
					backCameraId = cameraId;
				}
			}
		} catch (CameraAccessException e)
		{
			Logger.error("DSSViewModelWithScanner", "Failed to check available cameras", e);
		} catch (Exception e)
		{
			Logger.error("DSSViewModelWithScanner", "Unexpected exception when detecting available cameras", e);
		}
	}


	/**
	 * Called from analyzeQR only after the code is parsed and reports itself correct.
	 */
	protected abstract void checkRecognizedQR(@NonNull DSSQRCode qrCode);


	@NonNull
	MutableLiveData<String> getMessageLiveData()
	{
		if (messageLiveData == null)
		{
			messageLiveData = new MutableLiveData<>();
		}
		return messageLiveData;
	}


	@Override
	@CallSuper
	protected boolean initialize(Intent data)
	{
		// Cameras are detected only when the parent accepts the intent; otherwise the ids stay
		// null.
		if (super.initialize(data))
		{
			detectCameras();
			return true;
		}
		return false;
	}


	@Nullable
	protected String getFrontCameraId()
	{
		return frontCameraId;
	}


	@Nullable
	protected String getBackCameraId()
	{
		return backCameraId;
	}


	/**
	 * Parses the string representation of QR-code into the
	 * {@link ru.zaltevio.MpMyDSSSDK.v2.DSSQRCode} object.
	 */
	protected void analyzeQR(@NonNull String recognizedQrCode)
	{
		Logger.debug("DSSViewModelWithScanner", "Checking QR " + recognizedQrCode);

		String qrText = recognizedQrCode;
		// Example: the quoted text "{\"k\":1}" loses its first and last characters and every
		// backslash, leaving {"k":1}.
		if (recognizedQrCode.startsWith("\""))
		{
			// Strip the surrounding quotes and all backslashes
			qrText = recognizedQrCode.substring(1, recognizedQrCode.length() - 1).replaceAll("\\\\", "");

		}

		DSSQRCode qrCode = MyDss.analyzeQR(qrText);
		Logger.info("DSSViewModelWithScanner", "Got QR code type: " + (qrCode == null ? "null" : qrCode.getClass().getSimpleName()));

		// An unrecognized code closes with error 33 carrying the raw input, and a recognized but
		// incorrect one closes with error 18; neither reaches checkRecognizedQR.
		if (qrCode == null)
		{
			// Code was not recognized
			closeWithError(new DSSError(33, recognizedQrCode));
			return;
		}

		// QR code was recognized but is not correct
		if (!qrCode.isCorrect())
		{
			closeWithError(new DSSError(18));
			return;
		}

		checkRecognizedQR(qrCode);
	}


	public void analyzeImage(@NonNull ContentResolver resolver, @Nullable Uri uri)
	{
		// A null uri only posts a message; no thread starts.
		if (uri == null)
		{
			getMessageLiveData().postValue(getString(R.string.dsssdk_error_cannot_access_image));
			return;
		}

		// Decoding runs off the main thread, so message updates use postValue, which LiveData
		// accepts from any thread.
		new Thread(() -> {
			Bitmap bitmap;
			String result = null;
			try
			{
				postState(-23);
				try (InputStream image = resolver.openInputStream(uri))
				{
					bitmap = BitmapFactory.decodeStream(image);
				}
				// decodeStream gives null for data that is not an image; the error text stays for
				// 1.3 seconds, then the camera prompt and state -24 replace it.
				if (bitmap == null)
				{
					getMessageLiveData().postValue(getString(R.string.dsssdk_error_file_is_not_image));
					try
					{
						Thread.sleep(1300);
						getMessageLiveData().postValue(getString(R.string.dsssdk_message_focus_camera));
						postState(-24);
					} catch (InterruptedException ignored)
					{
					}
					return;
				} else
				{
					getMessageLiveData().postValue(getString(R.string.dsssdk_message_analysing_image));
				}

				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] intArray = new int[width * height];
				//copy pixel data from the Bitmap into the 'intArray' array
				bitmap.getPixels(intArray, 0, width, 0, 0, width, height);
				// The pixels now live in intArray, which is all the luminance sources below read,
				// so the bitmap can be released.
				bitmap.recycle();

				try
				{
					Logger.info("DSSViewModelWithScanner", "Image bitmap is ready, setting up QR recognizer");
					RGBLuminanceSource source = new RGBLuminanceSource(width, height, intArray);

					Map<DecodeHintType, Object> hints = new HashMap<>();
					ArrayList<BarcodeFormat> formats = new ArrayList<>(1);
					formats.add(BarcodeFormat.QR_CODE);
					hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);

					MultiFormatReader reader = new MultiFormatReader();
					reader.setHints(hints);

					BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
					Logger.info("DSSViewModelWithScanner", "QR recognizer is set up, trying to decode QR-code");
					result = reader.decodeWithState(binaryBitmap).getText();

				} catch (NotFoundException e)
				{
					try
					{
						Logger.info("DSSViewModelWithScanner", "Failed to decode QR, retrying", e);
						// The retry builds a new source from the same pixels and widens the search
						// with more effort, a pure-barcode assumption and every barcode format; a
						// second miss leaves result null.
						RGBLuminanceSource source = new RGBLuminanceSource(width, height, intArray);
						Map<DecodeHintType, Object> hints = new HashMap<>();
						hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
						hints.put(DecodeHintType.PURE_BARCODE, Boolean.TRUE);
						hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.allOf(BarcodeFormat.class));
						MultiFormatReader reader = new MultiFormatReader();
						reader.setHints(hints);
						result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();

					} catch (NotFoundException ex)
					{
						Logger.info("DSSViewModelWithScanner", "Failed to decode QR twice, quitting", ex);
					}
				}

				// Both passes failed, so the same message, 1.3-second pause and reset as for a
				// non-image follow.
				if (result == null)
				{
					getMessageLiveData().postValue(getString(R.string.dsssdk_error_qr_not_recognized));
					try
					{
						Thread.sleep(1300);
						getMessageLiveData().postValue(getString(R.string.dsssdk_message_focus_camera));
						postState(-24);
					} catch (InterruptedException ignored)
					{
					}
					return;
				}

				final String resultText = result;
				// The text is posted to the main looper so analyzeQR, and with it
				// checkRecognizedQR or closeWithError, runs on the main thread.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(() -> analyzeQR(resultText));
			} catch (Exception e)
			{
				// Any other failure, such as the stream not opening, skips the pause and resets
				// straight to the camera prompt and state -24.
				Logger.error("DSSViewModelWithScanner", "Caught exception while parsing image from gallery", e);
				getMessageLiveData().postValue(getString(R.string.dsssdk_message_focus_camera));
				postState(-24);
			}
		}).start();
	}


	public void permissionNotGranted()
	{
		Logger.info("DSSViewModelWithScanner", "Permission not granted. Work interrupted, clearing state");
		// State is cleared and pending tasks cancelled before reporting; error 48 then goes out by
		// the channel chosen for results, as an approve request or as a finishing error.
		setState(-1);
		cancelTasks();
		onWorkInterrupted();
		DSSError error = new DSSError(48);
		if (isResultDeliveredAsApproveRequest())
		{
			ExternalCertificatesCoordinator.getInstance().deliverApproveRequest(
				new DSSOperationsManager.ApproveRequest.Builder()
					.build(error)
			);
		} else
		{
			ExternalCertificatesCoordinator.getInstance().finishWithError(error);
		}
	}
}
