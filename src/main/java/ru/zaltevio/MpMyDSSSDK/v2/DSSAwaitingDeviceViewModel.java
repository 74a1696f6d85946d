/*
 * Handles a scanned QR code for a new device and then approves or rejects that device.
 * checkRecognizedQR accepts only a DSSQRCodeNewDevice. It lists the user's devices, keeps the one
 * whose kid matches the code if its status is ApproveRequired, and moves to state 1; in every
 * other case it closes with an error. Later, processDevice sends an approve or reject request for
 * that stored device, depending on the flag set by setDeviceToBeApproved. On success it sets state
 * -1 and notifies ExternalCertificatesCoordinator. Every request hands its created task to
 * addTask.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.NonNull;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSDevicesNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkCallback;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

/**
 * ViewModel экрана ожидания устройства
 */
public final class DSSAwaitingDeviceViewModel extends QrScannerViewModel {

    /**
     * Read only by processDevice: true approves, false (the default) rejects.
     */
    private boolean deviceToBeApproved;
    /**
     * Assigned only when the matching listed device awaits approval; approveDevice and
     * rejectDevice send it, so processDevice relies on checkRecognizedQR having reached state 1
     * first.
     */
    private DSSDevice deviceToApprove;
    /**
     * Kept so the list callback can compare each device's kid with the scanned one.
     */
    protected DSSQRCodeNewDevice newDeviceCode;

    protected void setDeviceToBeApproved(boolean deviceToBeApproved) {
        this.deviceToBeApproved = deviceToBeApproved;
    }

    /**
     * Обрабатывает следующее состояние
     */
    @Override
    protected void resolveNextState() {
        // Only state 0 leads anywhere (to -21); any other state is left unchanged.
        switch (getStateValue()) {
            case 0:
                setState(-21);
                break;
        }
    }

    /**
     * Проверяет, что QR-код относится к новому устройству, и ищет это устройство
     *
     * @param qrCode QR-код
     */
    @Override
    protected void checkRecognizedQR(@NonNull DSSQRCode qrCode) {
        if (qrCode instanceof DSSQRCodeNewDevice) {
            newDeviceCode = (DSSQRCodeNewDevice) qrCode;
            setState(-2);
            DSSDevicesManager.listDevices(user, new DSSDevicesNetworkCallback() {
                @Override
                public void success(@NonNull DSSDevice[] devices) {
                    for (DSSDevice device : devices) {
                        // The first device with a matching kid decides the outcome, and the return
                        // below stops the loop, so error 30 is reached only when no device
                        // matches.
                        if (device.kid.equals(newDeviceCode.getKid())) {
                            if (device.status == DSSDevice.DSSDeviceStatus.ApproveRequired) {
                                deviceToApprove = device;
                                setState(1);
                            } else {
                                // A matching device in any status other than ApproveRequired
                                // closes with error 29.
                                closeWithError(new DSSError(29));
                            }
                            return;
                        }
                    }
                    closeWithError(new DSSError(30));

                }

                @Override
                public void error(@NonNull DSSNetworkError error) {
                    closeWithError(error);
                }

                @Override
                public void onTaskCreated(@NonNull AsyncTask task) {
                    addTask(task);
                }
            });
        } else {
            // Any other kind of QR code closes with error 18 before any request is sent.
            closeWithError(new DSSError(18));
        }
    }

    /**
     * Вызывает обработку устройства в зависимости от флага {@link #deviceToBeApproved}
     */
    protected void processDevice() {
        // If checkKey fails, nothing is sent and the state stays as it was.
        if (checkKey()) {
            setState(-2);
            if (deviceToBeApproved) {
                approveDevice();
            } else {
                rejectDevice();
            }
        }
    }

    /**
     * Одобряет устройство
     */
    private void approveDevice() {
        DSSDevicesManagerNonQual.approve(user, deviceToApprove, new DSSNetworkCallback() {
            @Override
            public void success() {
                // The state becomes -1 before ExternalCertificatesCoordinator is told about the approval.
                setState(-1);
                ExternalCertificatesCoordinator.getInstance().notifyAction(DSSDevicesManager.Action.Approve);
            }

            @Override
            public void error(@NonNull DSSNetworkError error) {
                // A failed request closes with the network error itself rather than a new
                // DSSError.
                closeWithError(error);
            }

            @Override
            public void onTaskCreated(@NonNull AsyncTask task) {
                addTask(task);
            }
        });
    }

    /**
     * Отклоняет устройство
     */
    private void rejectDevice() {
        // Mirrors approveDevice; only the manager call and the reported action differ.
        DSSDevicesManagerNonQual.reject(user, deviceToApprove, new DSSNetworkCallback() {
            @Override
            public void success() {
                // The state becomes -1 before ExternalCertificatesCoordinator is told about the rejection.
                setState(-1);
                ExternalCertificatesCoordinator.getInstance().notifyAction(DSSDevicesManager.Action.Reject);
            }

            @Override
            public void error(@NonNull DSSNetworkError error) {
                closeWithError(error);
            }

            @Override
            public void onTaskCreated(@NonNull AsyncTask task) {
                addTask(task);
            }
        });

    }
}
