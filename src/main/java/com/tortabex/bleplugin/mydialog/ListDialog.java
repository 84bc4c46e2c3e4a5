/*
 * Shows entries as name and address rows, backed by a map from address to name that the inner
 * adapter reads by position. Entries can be added or cleared before or after the first show. The
 * adapter and views exist only after onCreate, so earlier refreshes are skipped and onCreate's
 * empty check uses the current count. Tapping a row reports its address to the listener and closes
 * the dialog; cancelling closes it on the Unity activity's UI thread and reports the cancel.
 */
package com.tortabex.bleplugin.mydialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tortabex.bleplugin.R;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;

public class ListDialog extends Dialog implements AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {

    ListView listView;
    TextView mEmptyMsgView;
    /**
     * Keyed by address; HashMap iteration order, not insertion order, decides which row each entry
     * occupies.
     */
    HashMap<String, String> mList = new HashMap<>();
    MyAdapter mAdapter;

    OnListItemClickListener mCallback;

    public ListDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_list);

        mAdapter = new MyAdapter(getContext());

        listView = findViewById(R.id.dialog_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Set here rather than in the constructor, so it replaces any cancel listener a caller set
        // before the first show.
        setOnCancelListener(this);

        mEmptyMsgView = findViewById(R.id.dialog_nodata);
        if(mAdapter.getCount() == 0){
            mEmptyMsgView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }

    public void setOnListItemClickListener(OnListItemClickListener callback){
        this.mCallback = callback;
    }


    public void addListItem(String name, String address){

        // The first name stored for an address is kept; a later add with the same address changes
        // nothing but still refreshes the views.
        if(mList != null && !mList.containsKey(address)){

            mList.put(address, name);
        }
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    public void clearList(){
        mList.clear();
        if(mAdapter != null){
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mCallback != null)
        {
            // getItem returns the address key, not the displayed name.
            mCallback.onListItemClickListener(mAdapter.getItem(position));
        }
        dismiss();
    }

    class MyAdapter extends BaseAdapter {

        private Context context;
        public MyAdapter(Context context){
            this.context = context;
        }
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public String getItem(int position) {

            return getKey(position);
        }

        /**
         * Walks the key iterator position+1 times: position 2 calls next() three times and returns
         * the third key, so each row lookup costs time linear in its position. Positions below
         * getCount are always in range; a larger one would throw NoSuchElementException.
         */
        public String getKey(int position){
            Iterator<String> iter = mList.keySet().iterator();
            String ret = "";
            for(int i = 0; i < (position+1); i++){
                ret = iter.next();
            }
            return ret;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            String key = getKey(position);
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, null, false);
            }

            TextView textView1 = convertView.findViewById(android.R.id.text1);
            TextView textView2 = convertView.findViewById(android.R.id.text2);
            String name = mList.get(key);
            // A missing or empty name is shown as the literal text null above the address.
            if(name == null || name.length() == 0)
                name = "null";
            textView1.setText(name);
            textView2.setText(key);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Runs after every add or clear once the adapter exists: an empty map shows the
            // message view, anything else shows the list.
            if(mAdapter.getCount() == 0){
                mEmptyMsgView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);
            }
            else{
                mEmptyMsgView.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Posts a further dismiss onto the Unity activity's UI thread after the default back
        // handling has run.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListDialog.this.dismiss();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ListDialog.this.dismiss();
            }
        });

        // Runs for every cancel, including a back press when the dialog is cancelable, because
        // onCreate registered this object as the cancel listener.
        if(mCallback != null){
            mCallback.onCancelListener();
        }
    }
}
