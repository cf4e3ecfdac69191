/*
 * Receives the result of the upload started by HistoryAdapter.uploadLogFile, reports it through
 * the adapter's listener, then dismisses the adapter's progress dialog. A 2xx status marks the
 * entry's folder as uploaded in the provider and asks the listener to refresh; other statuses and
 * failures only show a message.
 */
package com.dorravex.bosch.tdl.adapters;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.database.model.HistoryEntry;
import com.dorravex.bosch.tdl.provider.HistoryContract;
import com.dorravex.bosch.tdl.util.AppUtils;

import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the result of a log file upload.
 */
class UploadCallback implements Callback<ResponseBody> {
  UploadCallback(HistoryAdapter owner, HistoryEntry logFile) {
    this.owner = owner;
    this.logFile = logFile;
  }
  @Override
  public void onFailure(Call<ResponseBody> call, Throwable t) {
    // The IOException split changes only the logged text; the user always sees the generic failure
    // message.
    String strMessage = "";
    if(t instanceof IOException)
    {
      strMessage = "NETWORK ISSUE:"+ t.getMessage();
    }
    else
    {
      strMessage = "auth ISSUE:"+ t.getMessage();
    }
    Log.d("error",strMessage);
    owner.listener.showMessage(owner.context.getString(R.string.upload_failed));
    if (owner.progressDialog != null) {
      owner.progressDialog.dismiss();
    }
  }

  @Override
  public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
    String strMessage = "resp :"+response.code()+" "+response.errorBody()+" -- "+response.message()+" -- "+response.body();
    Log.d("status",strMessage);

    int httpStatus = response.code();
    // Any status outside 200 to 299 is a failure: 401 or 403 means the session expired, a 500 with
    // an error body shows the server's message when one can be read, and every other status shows
    // the generic failure.
    if (httpStatus < 200 || httpStatus > 299) {
      if (httpStatus == 401 || httpStatus == 403)
        owner.listener.showMessage(owner.context.getString(R.string.session_expired));
      else if (httpStatus == 500 && response.errorBody() != null) {
        String serverMessage = AppUtils.getErrorMessage(response);
        if (TextUtils.isEmpty(serverMessage))
          serverMessage = owner.context.getString(R.string.upload_failed);
        owner.listener.showMessage(serverMessage);
      } else {
        owner.listener.showMessage(owner.context.getString(R.string.upload_failed));
      }
    } else {
      ContentResolver resolver = owner.context.getContentResolver();
      ContentValues values = new ContentValues();
      values.put("data_uploaded", true);
      // Every data row with this folder name is updated, so entries sharing a folder share the
      // uploaded flag.
      String whereClause = "folder_name=?";
      resolver.update(HistoryContract.CONTENT_URI.buildUpon().appendPath("data").build(), values, whereClause,
          new String[]{String.valueOf(logFile.getFolderName())});
      owner.listener.refresh();
      owner.listener.showMessage(owner.context.getString(R.string.uploaded_successfully));
    }
    if (owner.progressDialog != null) {
      owner.progressDialog.dismiss();
    }
  }

  final HistoryAdapter owner;
  final HistoryEntry logFile;
}
