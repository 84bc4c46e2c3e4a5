/*
 * Owns one context, a reusable list dialog, a progress dialog and on-demand message alerts, so
 * callers add, clear, show and listen through one object. Entries added here are stored in the
 * ListDialog's map and appear once that dialog is shown.
 */
package com.tortabex.bleplugin.mydialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogManager {

    Context mContext;

    ListDialog mListDialog;
    ProgressDialog mProgressDialog;
    AlertDialog mMessageDialog;

    public DialogManager(Context context){

        mContext = context;

        mListDialog = new ListDialog(mContext);
        // Placeholder only: ListDialog.onCreate registers itself as the cancel listener on first
        // show, replacing this one.
        mListDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });
        mProgressDialog = new ProgressDialog(mContext);
    }

    public void  showListDialog(String title, String desc){

        mListDialog.show();
    }

    /**
     * Adds one entry rather than rebuilding the list: title becomes the shown name and desc the
     * address key, so a repeated address is ignored.
     */
    public void refreshListDialog(String title, String desc){

        mListDialog.addListItem(title, desc);
    }

    public void showListDialog(){
        mListDialog.show();
    }

    public void listClear(){
        mListDialog.clearList();
    }

    public void setOnItemListClickListener(OnListItemClickListener callback){
        mListDialog.setOnListItemClickListener(callback);
    }

    public void showProgressView(){
        mProgressDialog.show();
    }

    public void dissmissProgressView(){
        mProgressDialog.dismiss();
    }

    /**
     * Builds a new alert on every call, with a single positive button whose only action is to
     * dismiss it.
     */
    public void showMessageView(String msg){

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(msg).setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }
}
