/*
 * A search-and-pick dialog that shows m_suggestions in a list under a search box, with the
 * subclass supplying updateSuggestions and onItemClicked. Each edit of the box asks for a refresh
 * of the suggestions, either at once or, when isDelayedAutocomplete returns true, 1500 ms after
 * the last edit of a burst. Delayed refreshes run on a Timer thread and are posted to mHandler, so
 * updateSuggestions runs on the thread that built the Handler in onStart. onCreateView builds
 * searchBox before onStart uses it, and onStart must run before any delayed edit, since mTimer and
 * mHandler are made there.
 */
package com.dordanor.Metadata.Controllers;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AbstractPickerController<T> extends BaseController {

    /**
     * Milliseconds, the unit Timer.schedule takes.
     */
    private static final int AUTOCOMPLETE_DELAY = 1500;

    private Timer mTimer;
    /**
     * The task waiting on mTimer, kept so the next edit can cancel it.
     */
    private TimerTask mUpdateSuggestionsTask;
    protected Handler mHandler;
    protected EditText searchBox;
    /**
     * The adapter is built over this very list, so subclasses change it in place and then call
     * notifyDataSetChanged on m_adapter.
     */
    protected ArrayList<T> m_suggestions;
    protected ArrayAdapter<T> m_adapter;
    protected TextView emptyView;

    @Override
    public void onStart() {
        super.onStart();

        // Cancelling the old timer on each restart ends its thread and drops any task still
        // pending from before.
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mHandler = new Handler();

        // Puts the caret after any existing text, so typing appends to it.
        searchBox.setSelection(searchBox.getText().length());
        UIUtils.showKeyboard(searchBox, 500);
    }

    /**
     * Called by onCreateView only after m_suggestions exists; overrides can change the row layout
     * but must wrap that same list.
     */
    protected ArrayAdapter<T> createAdapter(Context ctx){
        return new ArrayAdapter<>(ctx, R.layout.picker_line, m_suggestions);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_picker, null, false);
        addButtonsToView(view);

        // Must come before createAdapter, which hands this list to the adapter.
        m_suggestions = new ArrayList<>();
        ListView m_list = (ListView) view.findViewById(R.id.list);
        m_adapter = createAdapter(m_list.getContext());

        m_adapter.notifyDataSetChanged();
        m_list.setAdapter(m_adapter);
        m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(position);
            }
        });

        emptyView = (TextView)view.findViewById(R.id.empty) ;
        m_list.setEmptyView(emptyView);

        searchBox = (EditText) view.findViewById(R.id.search_box);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Cancelling the pending task means that of several quick edits only the last one
                // refreshes.
                if (mUpdateSuggestionsTask != null) {
                    mUpdateSuggestionsTask.cancel();
                }

                // A new TimerTask is built every time because a TimerTask cannot be scheduled
                // twice; it reads searchBox at run time, so it sees the latest text rather than s.
                mUpdateSuggestionsTask = new TimerTask() {
                    @Override
                    public void run() {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateSuggestions(searchBox.getText());
                            }
                        });
                    }
                };

                if (isDelayedAutocomplete()) {
                    mTimer.schedule(mUpdateSuggestionsTask, AUTOCOMPLETE_DELAY);
                } else {
                    // The immediate path calls straight through on the thread delivering the text
                    // events, with no Timer or Handler.
                    updateSuggestions(s);
                }
            }
        });

        searchBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, boolean hasFocus) {
                // Losing focus also hides the soft keyboard.
                if (!hasFocus) {
                    final InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

       // The first fill passes null, so subclasses must treat null as an empty query.
       updateSuggestions(null);

        view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, so a refresh for the empty query is
                // started or scheduled before onSearchCleared runs.
                searchBox.setText("");
                onSearchCleared();
            }
        });

        return view;
    }

    /**
     * Hook run after the clear button empties the box; empty by default.
     */
    protected void onSearchCleared(){

    }

    protected boolean isDelayedAutocomplete() {
        return false;
    }

    /**
     * Forces focus and the keyboard onto the search box once the dialog is visible.
     */
    public void didAppear() {
        searchBox.requestFocus();
        InputMethodManager imm = (InputMethodManager)searchBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchBox, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Only hides the keyboard of whichever view has focus, if any; it does not close the dialog.
     */
    public void performBack() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Receives null on the first fill, then the box's text after edits.
     */
    public abstract void updateSuggestions(Editable s);

    public abstract void onItemClicked(int position);

}
