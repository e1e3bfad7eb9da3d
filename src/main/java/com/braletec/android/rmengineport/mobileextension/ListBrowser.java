/*
 * Shows a list of file names in its own ListActivity and hands the user's choice back to the
 * caller. launch packs the title, ids, names and action codes into the intent extras, stores the
 * one pending callback and starts the activity with request code 2. A tap or a context-menu choice
 * writes selectedItem and selectedAction into the shared result intent and finishes. deliverResult
 * then clears the pending callback and calls it with the outcome. chooseItem wraps this in a
 * blocking call that waits on a monitor until the callback fires, and only one browse can be
 * pending at a time.
 */
package com.braletec.android.rmengineport.mobileextension;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.braletec.android.richmedia.AppConfig;

public class ListBrowser extends ListActivity
{
    private Bundle itemsBundle = null;
    /**
     * Shared between launch and the activity instance: the activity writes its result extras into
     * the same intent that started it.
     */
    private static Intent resultIntent;

    public interface ResultCallback {
        void onChosen(int chosenAction, int selectedFile);
    }

    /**
     * Non-null while a browse is in progress; launch refuses to start another until deliverResult
     * clears it.
     */
    private static ResultCallback pendingCallback;

    /**
     * aHint is not read. The callback is taken and cleared before it is invoked, so the callback
     * may start a new browse. A cancel reports (1, -1), and any other failure reports (-1, -1).
     */
    static public void	deliverResult(int aHint, int aResultCode, Intent aData) {
        ResultCallback callback = pendingCallback;

        pendingCallback = null;

        if (Activity.RESULT_OK == aResultCode && aData != null) {
            // Bundle.getInt yields 0 when a key is absent.
            int action = aData.getExtras().getInt("selectedAction"); // index of accepted action
            int fileIndex = aData.getExtras().getInt("selectedItem"); // index of the chosen file
            callback.onChosen(action, fileIndex);
        }
        else if (Activity.RESULT_CANCELED == aResultCode) {
            // cancelled dialog
            callback.onChosen(1, -1);
        }
        else {
            callback.onChosen(-1, -1); // any other failure
        }
    }

    static public boolean launch(String aTitle, int[] items, String[] files, int[] actions,  ResultCallback callback) {
        // The ids and names must be parallel arrays of equal length; the actions array may have
        // any length, including zero.
        if (pendingCallback != null || items == null || files == null || actions == null || files.length != items.length) {
            return false;
        }
        pendingCallback = callback;

        Bundle b = new Bundle();
        b.putString("title", aTitle);
        b.putIntArray("actions", actions);
        b.putIntArray("ids", items);
        b.putStringArray("values", files);

        resultIntent = new Intent(AppConfig.host.activity, ListBrowser.class);
        resultIntent.putExtras(b);

        AppConfig.host.activity.startActivityForResult(resultIntent, 2);
        return true;
    }

    /**
     * Returns {selectedFile, chosenAction}, in the reverse of the callback's argument order, or
     * {-1, -1} when launch refuses. The calling thread blocks in wait until onChosen notifies, so
     * it must not be the thread that will deliver the result.
     */
    static public int[] chooseItem(String aTitle, final int[] items, final String[] files, final int[] actions) {

        final Object mutex = new Object();
        final int[] results = { -1, -1 };
        boolean launched = launch(
                aTitle,
                items,
                files,
                actions,

                new ResultCallback() {
                    public void onChosen(int chosenAction, int selectedFile) {
                        // Both results are written before the notify, so the waiting thread sees
                        // them once it wakes.
                        results[0] = selectedFile;
                        results[1] = chosenAction;

                        synchronized(mutex) {
                            try {
                                mutex.notify();
                            }
                            catch (Exception e) {

                            }
                        }
                    }
                }

        );
        if (launched) {
            synchronized(mutex) {
                try {
                    mutex.wait();
                }
                catch (Exception e) {

                }
            }
        }
        return results;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen is applied only when the config string is exactly "TRUE".
        if(AppConfig.hideStatusBar.equals("TRUE")){
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        itemsBundle = getIntent().getExtras();
        if (itemsBundle == null) {
            throw new IllegalStateException("incorrect ListBrowser activation"); //illegal attempt to start this, internal app. crash
        }
        setTitle(itemsBundle.getString("title"));

        String[] values = itemsBundle.getStringArray("values");
        // List positions match indexes into the "ids" array, because launch requires both arrays
        // to have the same length.
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, values));

        getListView().setOnCreateContextMenuListener(this);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // A menu item whose id equals one of the action codes is consumed without producing a
        // result; anything else goes to the default handling.
        int[] actions = itemsBundle.getIntArray("actions");
        int ctxId = item.getItemId();
        for (int i = 0; i < actions.length; ++i) {
            if (actions[i] == ctxId) {
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onListItemClick(ListView l, View v, int position, long id) {

        // we obtain correct file ID (associated with index in list) and place it into result intent

        int[] actions = itemsBundle.getIntArray("actions");
        // A plain tap reports the first action code, or -1 when no actions were given.
        int action = -1;
        if (actions.length > 0) {
            action = actions[0]; // click action on file is primary action always
        }

        // The caller's id for the row is returned, not the list position; for example, position 2
        // with ids {7, 9, 4} reports 4.
        int itemID = itemsBundle.getIntArray("ids")[position];
        Bundle b = new Bundle();
        b.putInt("selectedItem", itemID);
        b.putInt("selectedAction", action);
        resultIntent.putExtras(b);

        this.setResult(RESULT_OK, resultIntent);
        this.finish();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        AdapterContextMenuInfo info;
        try {
            info = (AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

        String title = (String) getListAdapter().getItem(info.position);
        if (title == null) {
            return;
        }
        menu.setHeaderTitle(title);

        // get options available for the item
        int[] options = itemsBundle.getIntArray("actions");
        String label = "";

        // Each action code adds one entry: 0 gives id 0 with the primary label, 1 and 2 give id 1
        // with the select label, 3 gives 3 with the secondary label, 4 gives 4 with the primary
        // label, and 5 gives 5 with the delete label. Any other code adds id -1 with the previous
        // entry's label, or "" if it is the first entry.
        for (int i = 0; i < options.length; ++i) {
            int id = -1;
            int type = options[i];
            switch (type) {
                case 0:
                {
                    id=0;
                    label = AppConfig.BuildStrings.labelPrimary;
                }
                break;

                case 1:
                case 2:
                {
                    id=1;
                    label = AppConfig.BuildStrings.labelSelect;
                }
                break;

                case 3:
                {
                    id=3;
                    label = AppConfig.BuildStrings.labelSecondary;
                }
                break;

                case 4:
                {
                    id=4;
                    label = AppConfig.BuildStrings.labelPrimary;
                }
                break;

                case 5:
                {
                    id=5;
                    label = AppConfig.BuildStrings.labelDelete;
                }
                break;
            }

            menu.add(0, id, 0, label);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterContextMenuInfo info;
        try {
            info = (AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            return false;
        }

        // The menu id is returned, not the raw action code, so codes 1 and 2 both come back as
        // action 1.
        int action = item.getItemId();
        int itemID = itemsBundle.getIntArray("ids")[info.position];

        Bundle b = new Bundle();
        b.putInt("selectedItem", itemID);
        b.putInt("selectedAction", action);
        resultIntent.putExtras(b);

        this.setResult(RESULT_OK, resultIntent);
        this.finish();

        return false;
    }
}
