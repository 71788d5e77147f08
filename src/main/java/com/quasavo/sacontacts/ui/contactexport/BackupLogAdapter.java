/*
 * Shows backup schedule log entries in a RecyclerView list, one row per log, and passes row taps
 * to a listener supplied by the owner. The adapter keeps a reference to the caller's list, not a
 * copy, so updateLogs swaps that reference and redraws every row. Each view holder looks up its
 * four text views once and fills them in bind from the log's start time, status text, target file
 * name and messages.
 */
package com.quasavo.sacontacts.ui.contactexport;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.AppArrays;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.SAContactsApplication;
import com.quasavo.sacontacts.csdk.SACBackupScheduleLog;
import com.quasavo.sacontacts.utils.DateUtil;

import java.util.List;

public class BackupLogAdapter extends RecyclerView.Adapter<BackupLogAdapter.BackupLogViewHolder> {
    /**
     * May be null; the click handler checks for that before calling it.
     */
    private OnBackupLogClickListener mListener;
    private List<SACBackupScheduleLog> mLogs;

    public BackupLogAdapter(List<SACBackupScheduleLog> logs, OnBackupLogClickListener listener) {
        mLogs = logs;
        mListener = listener;
    }

    @NonNull
    @Override
    public BackupLogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_backup_log, parent, false);
        return new BackupLogViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BackupLogViewHolder holder, int position) {
        // Captured for the click listener below; each bind installs a fresh listener, so a
        // recycled row reports the log it now shows.
        final SACBackupScheduleLog scheduleLog = mLogs.get(position);
        holder.bind(scheduleLog);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onBackupLogClick(scheduleLog);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mLogs.size();
    }

    /**
     * Replaces the list reference and redraws every row, since no finer-grained change
     * notifications are computed.
     */
    public void updateLogs(List<SACBackupScheduleLog> logs) {
        mLogs = logs;
        notifyDataSetChanged();
    }

    public interface OnBackupLogClickListener {
        void onBackupLogClick(SACBackupScheduleLog scheduleLog);
    }

    static class BackupLogViewHolder extends RecyclerView.ViewHolder {
        public TextView startAtTextView;
        public TextView statusTextView;
        public TextView filenameTextView;
        public TextView messageTextView;

        public BackupLogViewHolder(View itemView) {
            super(itemView);

            // The lookups run once per holder, so bind only sets text and does no view searching
            // while scrolling.
            startAtTextView = itemView.findViewById(R.id.start_at);
            statusTextView = itemView.findViewById(R.id.status);
            filenameTextView = itemView.findViewById(R.id.filename);
            messageTextView = itemView.findViewById(R.id.message);
        }

        public void bind(SACBackupScheduleLog scheduleLog) {
            String startAt = DateUtil.getDateTimeString(scheduleLog.startAt());
            startAtTextView.setText(startAt);
            // The numeric status is mapped to display text by AppArrays, using the
            // application-wide context.
            String statusString = AppArrays.getBackupStatus(SAContactsApplication.sContext, scheduleLog.status());
            statusTextView.setText(statusString);
            filenameTextView.setText(scheduleLog.targetFilename());
            String message = scheduleLog.progressMessage();
            // When the status equals 3, the error message is added on its own line below the
            // progress message, giving progress + "\n" + error.
            if (scheduleLog.status() == 3) {
                message += "\n" + scheduleLog.errorMessage();
            }
            messageTextView.setText(message);
        }
    }
}
