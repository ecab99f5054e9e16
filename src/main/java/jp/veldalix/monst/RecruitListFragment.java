/*
 * The fragment shares MainViewModel with its activity. onCreate binds the eighth ad into the
 * adapter, and onShown and onHidden pair loadTopWipe with releaseTopWipe. Each show checks
 * connectivity, then fetches the list on an OkHttp thread and hands the parsed bean to
 * onRecruitListLoaded on the UI thread, which fills the adapter and rebuilds both spinners. Any
 * spinner selection calls applyFilter with both current choices. Joining and recruiting start
 * child activities whose results come back through onActivityResult, told apart by the two request
 * codes.
 */
package jp.veldalix.monst;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import app.abuse.AbuseReporter;
import app.core.ApiClient;
import app.core.BaseFragment;
import app.home.table.RecruitListAdapter;
import jp.veldalix.monst.bean.AbuseReportBean;
import jp.veldalix.monst.bean.RecruitListBean;
import jp.veldalix.monst.core.BaseAppCompatActivity;

import popup.Toaster;

/**
 * Recruit list tab: the open recruitments from the app server, filtered by quest category and tag,
 * under the ad row fed from the activity-scoped MainViewModel. A tap on a recruitment joins it, and
 * the recruit button opens the recruit screen.
 */
public class RecruitListFragment extends BaseFragment implements RecruitListAdapter.Callbacks {
    /**
     * Implemented by the host activity, so this tab can send the user back to the home tab.
     */
    public interface HomeTabSelector {
        /**
         * Called from onActivityResult when the recruit screen asks to go home; the host activity
         * is cast to this interface unchecked, so it must implement it.
         */
        void selectHomeTab();
    }

    /**
     * Request codes that let onActivityResult tell a join result from a recruit result.
     */
    private static final int REQUEST_PARTICIPATE = 1;
    private static final int REQUEST_RECRUIT = 2;

    /**
     * Created in onCreateView; the ad observer and the load callbacks use it, so they rely on the
     * view having been made.
     */
    private RecruitListAdapter adapter;
    private Spinner categorySpinner;
    private Spinner tagSpinner;
    private MainViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Scoped to the activity, so other fragments of the same activity get this same instance;
        // it is fetched before super.onCreate, so it is already set while the base class's
        // onCreate runs.
        viewModel = ViewModelProviders.of(requireActivity()).get(MainViewModel.class);
        super.onCreate(savedInstanceState);
        // LiveData delivers to this observer only while the fragment is at least started, which
        // comes after onCreateView has created the adapter; a null ad is skipped.
        viewModel.getEighthAd().observe(this, adg -> {
            if (adg != null) {
                adapter.setAdView(adg);
            }
        });
    }

    /**
     * The null check covers a hide that happens before onCreate has assigned viewModel.
     */
    @Override
    protected void onHidden() {
        if (null != viewModel) {
            viewModel.releaseTopWipe();
        }
    }

    /**
     * Every show loads the list again, since recruitments open and close all the time.
     */
    @Override
    protected void onShown() {
        // Each show acquires the top wipe and onHidden releases it, so the two calls stay paired.
        viewModel.loadTopWipe();
        ((App) getActivity().getApplication()).logScreenView(getString(R.string.title_recruit));
        loadRecruitList();
    }

    /**
     * Without a connection the offline row is shown and nothing is sent. A failed load shows the
     * retry row, unless handleError took the error over.
     */
    private void loadRecruitList() {
        // getActiveNetworkInfo is null when there is no network; that or a network that is not
        // connected adds the offline row instead of sending a request.
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            adapter.addOfflineItem();
            return;
        }
        // The response is handled on an OkHttp worker thread, not the UI thread.
        ApiClient.getInstance().get("/api/v1/recruit_list", new HashMap(), new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Once the fragment is detached there is no screen left to update.
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                if (response.isSuccessful()) {
                    // The body is read and parsed on the worker thread; only the finished bean
                    // crosses to the UI thread.
                    RecruitListBean recruitList = new Gson().fromJson(response.body().string(), RecruitListBean.class);
                    activity.runOnUiThread(() -> onRecruitListLoaded(recruitList));
                } else if (!ApiClient.handleError(activity, response)) {
                    activity.runOnUiThread(() -> adapter.addRetryItem());
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure, with no response at all, adds the retry row whenever the
                // fragment is still attached.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> adapter.addRetryItem());
                }
            }
        });
    }

    /**
     * The list goes into the adapter first, because the category and tag choices are read back
     * from it; the adapter's current selections are passed along so they can survive the reload.
     */
    private void onRecruitListLoaded(RecruitListBean recruitList) {
        adapter.setRecruitList(recruitList);
        setChoices(categorySpinner, adapter.getQuestCategories(), adapter.getSelectedCategory());
        setChoices(tagSpinner, adapter.getFilterTags(), adapter.getSelectedTag());
    }

    /**
     * Keeps the current choice when the new list still offers it, else falls back to the first,
     * the "all" choice.
     */
    private void setChoices(Spinner spinner, List choices, String selected) {
        spinner.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, choices));
        // indexOf gives -1 for a choice the new list lacks and max turns that into 0; with choices
        // ["All", "A", "B"], a kept "B" selects 2 and a vanished "C" selects 0.
        spinner.setSelection(Math.max(choices.indexOf(selected), 0));
    }

    private void applyFilter() {
        // Both spinners hold strings, so the casts hold; the filter always takes both current
        // choices, whichever spinner changed.
        adapter.setFilter((String) categorySpinner.getSelectedItem(), (String) tagSpinner.getSelectedItem());
        // Called after setFilter so the rows are rebuilt with the new filter.
        adapter.rebuildItems();
    }

    /**
     * Both onReload and onRetry fetch the whole list from the server again.
     */
    @Override
    public void onReload() {
        loadRecruitList();
    }

    @Override
    public void onRetry() {
        loadRecruitList();
    }

    @Override
    public void onQuestClick(RecruitListBean.WantedListBean bean) {
        Intent intent = new Intent(getActivity(), MatchingParticipateActivity.class);
        // The chosen recruitment travels as JSON under "itemJsonString", so the join screen must
        // read the same bean shape.
        intent.putExtra("itemJsonString", new Gson().toJson(bean));
        startActivityWithTransition(intent, REQUEST_PARTICIPATE, BaseAppCompatActivity.ANIM_SLIDE_IN_BOTTOM);
    }

    @Override
    public void onArticleClick(RecruitListBean.WantedListBean bean) {
        // The quest name becomes the page title and the article URL the page opened.
        ApiClient.openPage(getActivity(), bean.getQuest_info().getQuest_name(), bean.getQuest_info().getArticle_url());
    }

    private void startRecruit() {
        Intent intent = new Intent(getActivity(), MatchingRecruitActivity.class);
        startActivityWithTransition(intent, REQUEST_RECRUIT, BaseAppCompatActivity.ANIM_SLIDE_IN_RIGHT);
    }

    /**
     * A join that opened a game returns the report on the player it joined, and the user may
     * report that player. The recruit screen's close asks for the home tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A child that closed without result data leads to nothing.
        if (data == null) {
            return;
        }
        if (requestCode == REQUEST_PARTICIPATE && resultCode == Activity.RESULT_OK) {
            // Only a join that returned RESULT_OK carries the report, read back as a serializable
            // extra and cast to AbuseReportBean.
            showAbuseReportDialog((AbuseReportBean) data.getSerializableExtra(MatchingParticipateActivity.INTENT_KEY_LAST_PLAYED_REPORT));
        } else if (requestCode == REQUEST_RECRUIT && data.getBooleanExtra(MatchingRecruitActivity.INTENT_KEY_SHOULD_GO_TO_HOME, false)) {
            ((HomeTabSelector) getActivity()).selectHomeTab();
        }
    }

    private void showAbuseReportDialog(AbuseReportBean report) {
        // Labels are built in enum order, so the tapped index maps straight back to
        // reasons[which].
        AbuseReporter.AbuseReportReason[] reasons = AbuseReporter.AbuseReportReason.values();
        String[] labels = new String[reasons.length];
        for (int i = 0; i < reasons.length; i++) {
            labels[i] = getString(reasons[i].getMessageResId());
        }
        new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setTitle(R.string.abuse_report_title)
                .setItems(labels, (dialog, which) -> submitAbuseReport(report, reasons[which]))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The listener runs on the callback thread, so the toast is posted to the UI thread.
     */
    private void submitAbuseReport(AbuseReportBean report, AbuseReporter.AbuseReportReason reason) {
        // The activity is captured now, so the toast posted after the submit completes uses it
        // even though the callback comes after this method returns.
        Activity activity = getActivity();
        // The chosen reason is written into the report before it is sent.
        report.setReasonId(reason.getReasonId());
        AbuseReporter.submit(report, () -> activity.runOnUiThread(() -> new Toaster(activity).showMessage(activity.getString(R.string.abuse_report_sent))));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recruit_list, container, false);

        categorySpinner = view.findViewById(R.id.category_spinner);
        tagSpinner = view.findViewById(R.id.tag_spinner);
        // One listener serves both spinners, so a change on either reruns applyFilter with both
        // values.
        AdapterView.OnItemSelectedListener filterListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selected, int position, long id) {
                applyFilter();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        categorySpinner.setOnItemSelectedListener(filterListener);
        tagSpinner.setOnItemSelectedListener(filterListener);
        // The recruit button opens the recruit screen under REQUEST_RECRUIT.
        view.findViewById(R.id.btn_recruit).setOnClickListener(v -> startRecruit());

        RecyclerView recyclerView = view.findViewById(R.id.recruit_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // The "all" labels go to the adapter, which supplies the category and tag choices the
        // spinners later show.
        adapter = new RecruitListAdapter(this, getString(R.string.filter_all_categories), getString(R.string.filter_all_tags));
        recyclerView.setAdapter(adapter);

        return view;
    }
}
