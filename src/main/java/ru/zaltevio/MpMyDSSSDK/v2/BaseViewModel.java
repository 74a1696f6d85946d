/*
 * Base for the SDK's view models. It keeps an integer state and a UI message as lazily created
 * LiveData, tracks background tasks so they can be cancelled, and sends errors out through
 * ExternalCertificatesCoordinator. Subclasses implement initialize and resolveNextState, and may
 * override onWorkInterrupted and isResultDeliveredAsApproveRequest. On every error path,
 * isResultDeliveredAsApproveRequest decides whether the error goes out as an ApproveRequest built
 * from it or through finishWithError. closeWithError and interrupt set state -1 before reporting,
 * while notifyAboutError reports without touching the state.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSError;
import ru.zaltevio.MpMyDSSSDK.v2.utils.DSSNetworkError;

/**
 * Базовый класс для ViewModel'ей.
 */
abstract class BaseViewModel extends ViewModel {

    /**
     * Stays false until a subclass calls setInitialized(true).
     */
    private boolean initialized;
    private MutableLiveData<Integer> stateLiveData;
    private MutableLiveData<UiMessage> messageLiveData;
    /**
     * Created on first use by getTasks and filled only by addTask; cancelTasks cancels the tasks
     * but leaves them in the list.
     */
    private List<AsyncTask> tasks;

    @NonNull
    protected MutableLiveData<Integer> getState() {
        // Because of the lazy creation, the LiveData the UI observes and the one written by
        // setState and postState are the same instance for the life of the view model.
        if (stateLiveData == null) {
            stateLiveData = new MutableLiveData<>();
        }

        return stateLiveData;
    }

    protected int getStateValue() {
        Integer value = getState().getValue();
        // Before any state has been set, 0 is reported, which differs from every negative state
        // such as -1.
        if (value == null) {
            return 0;
        } else {
            return value;
        }
    }

    protected void setState(int newState) {
        Logger.info("DSSViewModel", "Setting state: " + newState);
        // LiveData.setValue notifies observers synchronously and must be called on the main
        // thread; background threads use postState instead.
        getState().setValue(newState);
    }

    protected void postState(int newState) {
        Logger.info("DSSViewModel", "Posting state: " + newState);
        // postValue hands the value to the main thread later; if several values are posted before
        // it runs, observers receive only the last one.
        getState().postValue(newState);
    }

    @NonNull
    protected MutableLiveData<UiMessage> getMessage() {
        if (messageLiveData == null) {
            messageLiveData = new MutableLiveData<>();
        }

        return messageLiveData;
    }

    protected void setMessage(UiMessage message) {
        getMessage().setValue(message);
    }

    protected void postMessage(UiMessage message) {
        getMessage().postValue(message);
    }

    protected abstract boolean initialize(Intent intent);

    protected abstract void resolveNextState();

    protected void onWorkInterrupted() {
        Logger.warn("DSSViewModel", "Default implementation of onWorkInterrupted() does nothing");
    }

    /**
     * A subclass returns true to have every error from closeWithError, notifyAboutError and
     * interrupt delivered as an ApproveRequest instead of through finishWithError.
     */
    protected boolean isResultDeliveredAsApproveRequest() {
        return false;
    }

    /**
     * Список тасков для ViewModel'и.
     */
    @NonNull
    List<AsyncTask> getTasks() {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }

        return tasks;
    }

    void cancelTasks() {
        Logger.verbose("DSSViewModel", "Cancelling " + getTasks().size() + " tasks");

        // Tasks are cancelled in insertion order; because the list is not cleared, a later call
        // reaches the same tasks again.
        for (AsyncTask task : getTasks()) {
            task.cancel();
        }
    }

    void addTask(@NonNull AsyncTask asyncTask) {
        Logger.verbose("DSSViewModel", "Adding a new task");
        getTasks().add(asyncTask);
    }

    /**
     * Достаем строку из ресурсов.
     */
    protected String getString(int stringRes) {
        Context context = MyDssCore.getContext();
        // Returns null instead of throwing when MyDssCore has no context.
        return (context == null) ? null : context.getString(stringRes);
    }

    /**
     * Достаем контекст.
     */
    protected Context getContext() {
        return MyDssCore.getContext();
    }

    protected boolean isInitialized() {
        return initialized;
    }

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /*================================= Helpers ======================================*/

    protected void closeWithError(@NonNull DSSError error) {
        // The state is set before the result is delivered, so observers already see -1 when the
        // coordinator reacts; setState means this must run on the main thread.
        setState(-1);
        if (isResultDeliveredAsApproveRequest()) {
            ExternalCertificatesCoordinator.getInstance().deliverApproveRequest(
                    new DSSOperationsManager.ApproveRequest
                            .Builder()
                            .build(error));
        } else {
            ExternalCertificatesCoordinator.getInstance().finishWithError(error);
        }
    }

    protected void notifyAboutError(@NonNull DSSError error) {
        if (isResultDeliveredAsApproveRequest()) {
            ExternalCertificatesCoordinator.getInstance().deliverApproveRequest(
                    new DSSOperationsManager.ApproveRequest
                            .Builder()
                            .build(error));
        } else {
            ExternalCertificatesCoordinator.getInstance().finishWithError(error);
        }
    }

    /**
     * Same flow as the DSSError overload, with the network error passed to the builder or to
     * finishWithError.
     */
    protected void closeWithError(@NonNull DSSNetworkError error) {
        setState(-1);
        if (isResultDeliveredAsApproveRequest()) {
            ExternalCertificatesCoordinator.getInstance().deliverApproveRequest(
                    new DSSOperationsManager.ApproveRequest
                            .Builder()
                            .build(error));
        } else {
            ExternalCertificatesCoordinator.getInstance().finishWithError(error);
        }
    }

    protected void notifyAboutError(@NonNull DSSNetworkError error) {
        if (isResultDeliveredAsApproveRequest()) {
            ExternalCertificatesCoordinator.getInstance().deliverApproveRequest(
                    new DSSOperationsManager.ApproveRequest
                            .Builder()
                            .build(error));
        } else {
            ExternalCertificatesCoordinator.getInstance().finishWithError(error);
        }
    }

    protected void interrupt() {
        Logger.debug("DSSViewModel", "Work interrupted, clearing state");
        // The order matters: the state drops to -1, running tasks are cancelled, and the subclass
        // hook clears its own work. Only then is DSSError(16) reported, through the same routing
        // as closeWithError.
        setState(-1);
        cancelTasks();
        onWorkInterrupted();

        DSSError error = new DSSError(16);
        if (isResultDeliveredAsApproveRequest()) {
            ExternalCertificatesCoordinator.getInstance().deliverApproveRequest(
                    new DSSOperationsManager.ApproveRequest
                            .Builder()
                            .build(error));
        } else {
            ExternalCertificatesCoordinator.getInstance().finishWithError(error);
        }
    }

}
