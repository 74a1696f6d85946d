/*
 * Holds the layout resource ids for the SDK's fragment screens, starting from the built-in layouts
 * set in the constructor. Each screen has a getter and a setter, except the NFC reader layout,
 * which has only a getter. Every setter stores the new id and then marks the layouts mapper from
 * MyDss as changed.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import androidx.annotation.LayoutRes;

public abstract class FragmentLayoutIds {

    @LayoutRes private int createPasswordFragmentLayoutId;
    @LayoutRes private int scannerFragmentLayoutId;
    @LayoutRes private int profileFragmentLayoutId;
    @LayoutRes private int operationFragmentLayoutId;
    @LayoutRes private int credentialsFragmentLayoutId;
    @LayoutRes private int awaitingDeviceFragmentLayoutId;
    @LayoutRes private int operationInfoFragmentLayoutId;
    @LayoutRes private int documentFragmentLayoutId;
    @LayoutRes private int nfcReaderLayoutId;

    /**
     * Package-private constructor, so instances come from within this package, and every id starts
     * at the SDK's own layout.
     */
    FragmentLayoutIds() {
        createPasswordFragmentLayoutId = R.layout.dsssdk_fragment_create_password;
        scannerFragmentLayoutId = R.layout.dsssdk_fragment_scanner;
        profileFragmentLayoutId = R.layout.dsssdk_fragment_profile;
        operationFragmentLayoutId = R.layout.dsssdk_fragment_operation;
        credentialsFragmentLayoutId = R.layout.dsssdk_fragment_credentials;
        awaitingDeviceFragmentLayoutId = R.layout.dsssdk_fragment_awaiting_device;
        operationInfoFragmentLayoutId = R.layout.dsssdk_fragment_operation_info;
        documentFragmentLayoutId = R.layout.dsssdk_fragment_document;
        nfcReaderLayoutId = R.layout.dsssdk_fragment_nfc_reader;
    }

    @LayoutRes
    public int getCreatePasswordFragmentLayoutId() {
        return createPasswordFragmentLayoutId;
    }
    /**
     * Accepts any id without checking it, then raises the layouts-changed flag; the other setters
     * follow the same two steps.
     */
    public void setCreatePasswordFragmentLayoutId(@LayoutRes int createPasswordFragmentLayoutId) {
        this.createPasswordFragmentLayoutId = createPasswordFragmentLayoutId;
        MyDss.getLayoutsMapper().setLayoutsChanged(true);
    }

    @LayoutRes
    public int getScannerFragmentLayoutId() {
        return scannerFragmentLayoutId;
    }
    public void setScannerFragmentLayoutId(@LayoutRes int scannerFragmentLayoutId) {
        this.scannerFragmentLayoutId = scannerFragmentLayoutId;
        MyDss.getLayoutsMapper().setLayoutsChanged(true);
    }

    @LayoutRes
    public int getProfileFragmentLayoutId() {
        return profileFragmentLayoutId;
    }
    public void setProfileFragmentLayoutId(@LayoutRes int profileFragmentLayoutId) {
        this.profileFragmentLayoutId = profileFragmentLayoutId;
        MyDss.getLayoutsMapper().setLayoutsChanged(true);
    }

    @LayoutRes
    public int getOperationFragmentLayoutId() {
        return operationFragmentLayoutId;
    }
    public void setOperationFragmentLayoutId(@LayoutRes int operationFragmentLayoutId) {
        this.operationFragmentLayoutId = operationFragmentLayoutId;
        MyDss.getLayoutsMapper().setLayoutsChanged(true);
    }

    @LayoutRes
    public int getCredentialsFragmentLayoutId() {
        return credentialsFragmentLayoutId;
    }
    public void setCredentialsFragmentLayoutId(@LayoutRes int credentialsFragmentLayoutId) {
        this.credentialsFragmentLayoutId = credentialsFragmentLayoutId;
        MyDss.getLayoutsMapper().setLayoutsChanged(true);
    }

    @LayoutRes
    public int getAwaitingDeviceFragmentLayoutId() {
        return awaitingDeviceFragmentLayoutId;
    }
    public void setAwaitingDeviceFragmentLayoutId(@LayoutRes int awaitingDeviceFragmentLayoutId) {
        this.awaitingDeviceFragmentLayoutId = awaitingDeviceFragmentLayoutId;
        MyDss.getLayoutsMapper().setLayoutsChanged(true);
    }

    @LayoutRes
    public int getOperationInfoFragmentLayoutId() {
        return operationInfoFragmentLayoutId;
    }
    public void setOperationInfoFragmentLayoutId(@LayoutRes int operationInfoFragmentLayoutId) {
        this.operationInfoFragmentLayoutId = operationInfoFragmentLayoutId;
        MyDss.getLayoutsMapper().setLayoutsChanged(true);
    }

    @LayoutRes
    public int getDocumentFragmentLayoutId() {
        return documentFragmentLayoutId;
    }
    public void setDocumentFragmentLayoutId(@LayoutRes int documentFragmentLayoutId) {
        this.documentFragmentLayoutId = documentFragmentLayoutId;
        MyDss.getLayoutsMapper().setLayoutsChanged(true);
    }

    /**
     * This field is assigned only in the constructor, so it always holds the built-in NFC reader
     * layout.
     */
    @LayoutRes
    public int getNfcReaderLayoutId() {
        return nfcReaderLayoutId;
    }
}
