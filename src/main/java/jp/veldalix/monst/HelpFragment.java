/*
 * Shows the help screen, whose two action rows open the feedback page and the terms page through
 * ApiClient.openWebPage under one shared title string. The hosting context must implement
 * OnHelpInteractionListener or attaching throws. onShown logs a screen view through the App
 * instance using getScreenTitle.
 */
package jp.veldalix.monst;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.core.BaseFragment;
import jp.veldalix.monst.core.BaseAppCompatActivity;

import app.core.ApiClient;

public class HelpFragment extends BaseFragment {
    public interface OnHelpInteractionListener {
    }

    private OnHelpInteractionListener listener;
    private String param1;
    private String param2;

    @Override
    protected void onHidden() {

    }

    /**
     * Casts the hosting activity's application to App, so the fragment must be attached when this
     * runs.
     */
    @Override
    protected void onShown() {

        ((App) getActivity().getApplication()).logScreenView(getScreenTitle());
    }

    public String getScreenTitle() {
        return getString(2131820586);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnHelpInteractionListener) {
            listener = (OnHelpInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them param1 and param2 stay null.
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(2131427395, container, false);

        // The activity and title are read once while the view is built and captured by both click
        // listeners below.
        final BaseAppCompatActivity activity = (BaseAppCompatActivity) getActivity();
        final String title = getString(2131820860);

        view.findViewById(R.id.help_action_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.openWebPage(activity, title, "https://portal.example/help/show/feedback_home");
            }
        });

        view.findViewById(R.id.help_action_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiClient.openWebPage(activity, title, "https://portal.example/terms");
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the listener stays null until onAttach runs again, even if a new view is
        // created.
        listener = null;
    }
}
