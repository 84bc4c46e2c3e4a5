/*
 * Callback for the list dialog: the chosen row's address, or a cancellation.
 */
package com.tortabex.bleplugin.mydialog;

public interface OnListItemClickListener {

    void onListItemClickListener(String address);

    void onCancelListener();
}
