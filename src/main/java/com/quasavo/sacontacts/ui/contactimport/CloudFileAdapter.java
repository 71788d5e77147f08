/*
 * Shows a list of cloud storage entries, binding each one to a row that shows a folder icon for
 * directories or a size and modified time for files. The caller replaces the whole list with
 * setData. A tap on a row goes to the listener that is current at click time.
 */
package com.quasavo.sacontacts.ui.contactimport;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.cloudstorage.CloudStorageFile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CloudFileAdapter extends RecyclerView.Adapter<CloudFileAdapter.CloudFileViewHolder> {
    public interface OnCloudFileClickListener {
        void onCloudFileClick(CloudStorageFile file);
    }
    /**
     * Read when a row is clicked, not when it is bound, so a listener swapped in with the setter
     * applies to rows already on screen.
     */
    private OnCloudFileClickListener mListener;
    private List<CloudStorageFile> mData = new ArrayList<>();

    public CloudFileAdapter(OnCloudFileClickListener listener) {
        mListener = listener;
    }

    public void setOnCloudFileClickListener(OnCloudFileClickListener listener) {
        mListener = listener;
    }

    public void setData(List<CloudStorageFile> data) {
        // Stores the caller's list reference without copying it. A null list becomes an empty
        // list, so getItemCount and onBindViewHolder never see null.
        mData = data != null ? data : new ArrayList<>();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public CloudFileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cloud_file, parent, false);
        return new CloudFileViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull CloudFileViewHolder holder, int position) {
        CloudStorageFile file = mData.get(position);
        holder.textName.setText(file.fileName);
        // Both branches set visibility on every view because holders are recycled, and a row that
        // last showed a file may next show a folder, or the reverse.
        if (file.isDir) {
            holder.icon.setVisibility(View.VISIBLE);
            holder.icon.setImageResource(R.drawable.ic_folder_24dp);
            holder.textSize.setVisibility(View.GONE);
            holder.textTime.setVisibility(View.GONE);
        }
        else {
            holder.icon.setVisibility(View.GONE);
            holder.textSize.setVisibility(View.VISIBLE);
            holder.textSize.setText(formatSize(file.fileBytes));
            holder.textTime.setVisibility(View.VISIBLE);
            holder.textTime.setText(formatTime(file.modified));
        }
        // The lambda captures the entry bound at this moment, so a click reports the item the row
        // currently shows.
        holder.itemView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onCloudFileClick(file);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * Sizes under 1024 print as whole bytes. Larger sizes use the floored base-1024 exponent to
     * pick the unit letter at index exp-1 and divide by 1024^exp. For example, 1536 gives log
     * ratio about 1.06, so exp is 1, the unit is K, and the result is "1.50 KB".
     */
    private String formatSize(long fileBytes) {
        if (fileBytes < 1024) {
            return fileBytes + " B";    // byte
        }
        int exp = (int) (Math.log(fileBytes) / Math.log(1024));
        String str = "" + "KMGTPE".charAt(exp - 1);
        return String.format(Locale.US, "%.2f %sB", fileBytes / Math.pow(1024, exp), str);
    }

    private String formatTime(Date fileDate) {
        // Month abbreviation, day, year and 24-hour time, with a fixed US locale so month names do
        // not follow the device language.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy 'at' HH:mm:ss", Locale.US);
        return sdf.format(fileDate);
    }

    static class CloudFileViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView textName;
        TextView textSize;
        TextView textTime;

        CloudFileViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.icon);
            textName = itemView.findViewById(R.id.text_name);
            textSize = itemView.findViewById(R.id.text_size);
            textTime = itemView.findViewById(R.id.text_time);
        }
    }
}
