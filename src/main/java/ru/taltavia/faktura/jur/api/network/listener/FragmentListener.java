package ru.taltavia.faktura.jur.api.network.listener;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import ru.taltavia.faktura.jur.ui.fragment.DataDroidFragment;
import ru.taltavia.faktura.jur.ui.view.ViewState;
import ru.taltavia.faktura.jur.ui.view.ViewStateInterface;
import ru.taltavia.faktura.jur.utils.FakturaApp;
import ru.taltavia.faktura.network.exception.CustomRequestException;
import ru.taltavia.faktura.network.listener.RequestListener;
import ru.taltavia.faktura.network.request.Request;

/**
 * Handles only requests found in the fragment's request list. Callbacks for any other request are
 * ignored. The subclasses use getType() 1 for over-content and 2 for instead-of-content.
 */
public abstract class FragmentListener<Fragment extends DataDroidFragment> implements RequestListener {
    // object of listener
    @NonNull
    protected Fragment fragment;
    // list of requests which was added to this listener
    protected List<Request> mRequestList;

    public FragmentListener(@NonNull Fragment fragment) {
        // The list is taken once, here. reattachContext replaces only the fragment and keeps this
        // list.
        mRequestList = fragment.getRequestList();
        this.fragment = fragment;
    }

    public void reattachContext(@NonNull DataDroidFragment fragment) {
        this.fragment = (Fragment) fragment;
    }

    @Nullable
    protected ViewStateInterface getViewState() {
        return fragment == null ? null : fragment.getViewState();
    }

    @Override
    public void onRequestFinished(@NonNull Request request, @NonNull Bundle resultData) {
        // If incoming request is not contained in our list return
        if (!mRequestList.contains(request)) {
            return;
        }

        // Removing the request means a repeated callback for it is ignored.
        mRequestList.remove(request);

        // Process received data
        if (getType() == 1 && null != getViewState())
            getViewState().setProgressRemove();

        setBundle(resultData);

        removeSwipeRefreshing();
    }

    @Override
    public void onRequestConnectionError(@NonNull Request request, String textError) {
        // If incoming request is not contained in our list return
        if (!mRequestList.contains(request)) {
            return;
        }
        // Process connection error.
        // WARNING!!!! DO NOT REMOVE FROM LIST

        ViewStateInterface state = getViewState();
        // The request is left in the list on a connection error, so a later callback for it is
        // still handled.
        if (state != null) state.progressHide();

        removeSwipeRefreshing();

        // The inline error layout is used only by type 2 with a ViewState. Every other case falls
        // back to a dialog.
        if (getType() == 2 && state instanceof ViewState) {
            // Connection error with error layout
            ((ViewState) state).setErrorShow(textError);
        } else {
            // Notify user with dialog
            fragment.showRequestErrorDialog(textError);
        }
    }

    @Override
    public void onRequestCustomError(@NonNull Request request, @NonNull CustomRequestException exc) {
        // If incoming request is not contained in our list return
        if (!mRequestList.contains(request)) {
            return;
        }

        mRequestList.remove(request);
        if (null != getViewState()) getViewState().progressHide();

        removeSwipeRefreshing();

        // Notify user with dialog
        fragment.showCustomErrorDialog(exc, request, getType());
    }

    @Override
    public void onProgress(double percentsDone) {

    }

    @Override
    public Context getContext() {
        // Uses the application context, so it does not depend on the fragment being attached.
        return FakturaApp.getContext();
    }


    /**
     * Should be overridden to process completed request
     *
     * @param resultData
     */
    public abstract void setBundle(Bundle resultData);

    /**
     * Does nothing by default. The two subclasses override it.
     */
    protected void removeSwipeRefreshing() {
    }

}
