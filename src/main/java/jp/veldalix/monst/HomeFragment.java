/*
 * Shows the home screen as a RecyclerView filled from the server's home table contents, with
 * pull-to-refresh, a loading dialog and ad slots supplied by MainViewModel. When the fragment is
 * shown, onShown opens the loading dialog and calls loadTableContents. The OkHttp callback parses
 * the JSON body with Gson on its own thread, then moves to the UI thread to scroll to the top,
 * hand the data to HomeTableAdapter and clear the dialog and refresh spinner. Failures go through
 * showLoadErrorOnUiThread to showLoadError. onCreate ties seven ad LiveData streams to adapter
 * slots, and the lifecycle hooks load or release the view model's bottom wipe.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuItemCompat;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.google.gson.Gson;
import com.socdm.d.adgeneration.ADG;

import java.io.IOException;
import java.util.HashMap;

import app.core.ActionProviderView;
import app.core.BaseFragment;
import jp.veldalix.monst.bean.HomeTableContentsBean;

import app.home.table.HomeTableAdapter;

import dialog.LoadingDialog;
import popup.Toaster;

import app.core.ApiClient;

public class HomeFragment extends BaseFragment {
    public interface OnHomeInteractionListener {
    }

    private RecyclerView recyclerView;
    private HomeTableAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MainViewModel viewModel;
    private LoadingDialog loadingDialog;

    /**
     * Clearing the field makes repeated calls harmless, which matters because both the success
     * path and the error paths call this.
     */
    private void dismissLoadingDialog() {
        if (null != loadingDialog) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Runs on the UI thread. With no rows yet, the adapter shows its own message with a reload
     * option; once rows exist they stay and only a toast appears.
     */
    private void showLoadError() {
        swipeRefreshLayout.setRefreshing(false);
        if (adapter.getItemCount() <= 0) {
            adapter.showMessageAndReload(getActivity());
        } else {
            new Toaster(getActivity()).show();
        }
    }

    /**
     * Each apply method skips null emissions, so a null value from the view model leaves the ad
     * already placed in that slot.
     */
    private void applyHeaderAd(ADG adg) {
        if (adg != null) {
            adapter.setHeaderAd(adg);
        }
    }

    private void applyFooterAd(ADG adg) {
        if (adg != null) {
            adapter.setFooterAd(adg);
        }
    }

    private void applyTopAdOne(ADG adg) {
        if (adg != null) {
            adapter.setTopAdOne(adg);
        }
    }

    private void applyTopAdTwo(ADG adg) {
        if (adg != null) {
            adapter.setTopAdTwo(adg);
        }
    }

    private void applyTopAdThree(ADG adg) {
        if (adg != null) {
            adapter.setTopAdThree(adg);
        }
    }

    private void applyMiddleAdOne(ADG adg) {
        if (adg != null) {
            adapter.setMiddleAdOne(adg);
        }
    }

    private void applyMiddleAdTwo(ADG adg) {
        if (adg != null) {
            adapter.setMiddleAdTwo(adg);
        }
    }

    /**
     * The view argument is ignored; this starts an ACTION_VIEW intent for a fixed site outside the
     * app.
     */
    private void openHomePage(View view) {
        Uri uri = Uri.parse("https://wiki.portal.example/");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    private void loadTableContents() {
        // The request sends no query parameters.
        HashMap params = new HashMap<>();

        ApiClient.getInstance().get(
                "/api/v1/app/monst/home/table_contents", params, new Callback() {
                    private void onContentsLoaded(HomeTableContentsBean contents) {
                        // Scrolling to the top before replacing the data means a refresh always
                        // starts the list at its first row.
                        recyclerView.scrollToPosition(0);
                        adapter.setData(contents);
                        dismissLoadingDialog();
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        // Once the fragment is detached there is no screen left to update.
                        Activity activity = getActivity();
                        if (activity == null) {
                            return;
                        }
                        if (response.isSuccessful()) {
                            // The body is read and parsed on the callback's thread, so only the
                            // finished bean crosses to the UI thread.
                            final HomeTableContentsBean contents = new Gson().fromJson(response.body().string(), HomeTableContentsBean.class);

                            activity.runOnUiThread(() -> onContentsLoaded(contents));

                        } else {
                            // When ApiClient.handleError returns true this returns at once,
                            // leaving the loading dialog and refresh spinner untouched; only a
                            // false result leads to the generic error.
                            if (ApiClient.handleError(activity, response)) {
                                return;
                            }
                            dismissLoadingDialog();
                            showLoadErrorOnUiThread();
                        }
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Covers requests that end without any HTTP response, such as a lost
                        // connection.
                        dismissLoadingDialog();
                        showLoadErrorOnUiThread();
                    }
                }
        );

    }

    /**
     * Does nothing once the fragment is detached, as there is no screen left to show the error on.
     */
    private void showLoadErrorOnUiThread() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> showLoadError());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // The bottom wipe is loaded and released only once the inherited contentReady flag is set,
        // pairing onResume with onPause.
        if (contentReady) {
            viewModel.loadBottomWipe();
        }
    }

    @Override
    public void onPause() {
        if (contentReady) {
            viewModel.releaseBottomWipe();
        }
        super.onPause();
    }

    @Override
    protected void onHidden() {
        // The null check lets this run before onCreate has set viewModel.
        if (null != viewModel) {
            viewModel.releaseBottomWipe();
        }
    }

    @Override
    protected void onShown() {
        viewModel.loadBottomWipe();

        ((App) getActivity().getApplication()).logScreenView(getScreenTitle());

        // When the fragment is not interactive it returns here, so neither the table load nor the
        // rating check runs.
        if (!isInteractive()) {
            return;
        }

        if (isInteractive()) {
            // A new loading dialog is made on each show. Pull-to-refresh never makes one, so
            // dismissLoadingDialog does nothing on those reloads.
            loadingDialog = new LoadingDialog(getContext());
            loadingDialog.show();

            loadTableContents();
        }

        // The rating check runs after the load starts, on the UI thread, using AppRatingHelper's
        // stored launch count.
        AppRatingHelper.maybeShowRateDialog(getActivity());
    }

    public String getScreenTitle() {
        return getString(2131820580);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnHomeInteractionListener) {
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The view model comes from the activity scope, so every fragment of the same activity
        // shares one instance and its ads. Each observer is bound to this fragment's lifecycle:
        // the first and second ads feed the header and footer, the third to fifth feed the three
        // top slots, and the sixth and seventh feed the two middle slots.
        viewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel.class);
        super.onCreate(savedInstanceState);
        viewModel.getFirstAd().observe(this, adg -> applyHeaderAd(adg));
        viewModel.getSecondAd().observe(this, adg -> applyFooterAd(adg));
        viewModel.getThirdAd().observe(this, adg -> applyTopAdOne(adg));
        viewModel.getFourthAd().observe(this, adg -> applyTopAdTwo(adg));
        viewModel.getFifthAd().observe(this, adg -> applyTopAdThree(adg));
        viewModel.getSixthAd().observe(this, adg -> applyMiddleAdOne(adg));
        viewModel.getSeventhAd().observe(this, adg -> applyMiddleAdTwo(adg));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu must contain action_open_home, whose action provider is replaced with
        // a view that opens the home page.
        inflater.inflate(2131558400, menu);

        ActionProviderView home = new ActionProviderView(getActivity());
        home.setTitleResource(2131820734).setIconResource(2131165413).setClickListener((view) -> this.openHomePage(view));

        MenuItem homeMenuItem = menu.findItem(R.id.action_open_home);
        MenuItemCompat.setActionProvider(homeMenuItem, home);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is never called.
        setHasOptionsMenu(true);

        View view = inflater.inflate(2131427393, container, false);

        recyclerView = view.findViewById(R.id.home_recycler_view);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);

        LinearLayoutManager manager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        adapter = new HomeTableAdapter(this);
        recyclerView.setAdapter(adapter);

        // Pull-to-refresh reuses loadTableContents, and the callback stops the spinner on success
        // or in showLoadError.
        swipeRefreshLayout.setOnRefreshListener(() -> loadTableContents());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
