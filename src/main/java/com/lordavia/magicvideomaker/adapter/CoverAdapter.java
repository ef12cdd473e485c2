/*
 * RecyclerView adapter that lists one row per filter style from CoverStyles. Each row shows the
 * style's name, and the selected row is marked through the TextView's selected state. A click
 * moves the selection, rebinds every row and then tells the listener the clicked position.
 * setSelectedPosition alone moves the mark without any callback, so code can set the selection
 * without triggering the listener.
 */
package com.lordavia.magicvideomaker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.magicvideomaker.util.CoverStyles;
import com.lordavia.pro.reversevideomaker.R;

/**
 * 滤镜样式列表，选中的样式高亮
 */
public class CoverAdapter extends RecyclerView.Adapter<CoverAdapter.ViewHolder> {

    public interface OnCoverSelectedListener {
        void onCoverSelected(int position, boolean isChecked);
    }

    private final LayoutInflater inflater;
    /**
     * Built once per adapter, in FilterType declaration order, so a row position is also the index
     * of its style.
     */
    private final CoverStyles.CoverStyle[] styles = CoverStyles.getStyles();
    private OnCoverSelectedListener onCoverSelectedListener;
    /**
     * Starts at 0, so the first style is marked until another one is chosen.
     */
    private int selectedPosition = 0;

    public CoverAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void setOnCoverSelectedListener(OnCoverSelectedListener listener) {
        onCoverSelectedListener = listener;
    }

    /**
     * 只标记选中的样式，不回调
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        // Rebinds every row because only the new index is stored, and both the old and the new row
        // have to redraw.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.item_cover, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.nameText.setText(styles[position].name);
        holder.nameText.setSelected(position == selectedPosition);
        // A new listener is set on every bind. It reads the position from the holder when the
        // click happens, not the position captured at bind time, so the position stays correct
        // after rows move.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int position = holder.getAdapterPosition();
                setSelectedPosition(position);
                if (onCoverSelectedListener != null) {
                    // Clicks always report isChecked as true.
                    onCoverSelectedListener.onCoverSelected(position, true);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return styles.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvCoverName);
        }
    }
}
