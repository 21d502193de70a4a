/*
 * Lists BLE scan results in a RecyclerView, one row per ScanResult. Each row shows the device
 * name, whether TyreController has the device's address paired to a wheel, and which wheel that
 * is. The row's pair button opens PairSettingActivity with the address as its extra. The list is
 * replaced as a whole through notifyDataSetChanged(List). Rows read pairing from the
 * TyreController singleton at bind time, so that controller must already be initialised when rows
 * are drawn.
 */
package com.obririx.tpms.adapter;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obririx.tpms.PairSettingActivity;
import com.obririx.tpms.R;
import com.obririx.tpms.bean.TyreData;
import com.obririx.tpms.control.TyreController;

import java.util.List;

public class BleDevAdapter extends BaseAdapter<BleDevAdapter.ViewHolder> {
    private static final String Tag = "DeviceAdapter";
    private List<ScanResult> mDataList;

    private Context mContext;

    public BleDevAdapter(Context context) {
        super(context);
        mContext = context;
    }


    @Override
    public void notifyDataSetChanged(List listData) {
        // Keeps the caller's list object itself and redraws all rows. Elements are expected to be
        // ScanResult; any other element fails only when its row is bound.
        mDataList = listData;
        super.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public BleDevAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_bledev_list, parent, false);
        return new ViewHolder(view);
    }


    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        holder.setData(mContext, mDataList.get(position));
    }

    @Override
    public int getItemCount() {
        // Before the first list arrives the adapter reports zero rows, so onBindViewHolder never
        // reads the null list.
        return mDataList == null ? 0 : mDataList.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tv_pair;
        private TextView tv_devname;
        private TextView tv_pair_state;
        private TextView tv_pair_site;


        public ViewHolder(View itemView) {
            super(itemView);

            tv_pair = itemView.findViewById(R.id.tv_pair);
            tv_devname = itemView.findViewById(R.id.tv_devname);
            tv_pair_state = itemView.findViewById(R.id.tv_pair_state);
            tv_pair_site = itemView.findViewById(R.id.tv_pair_site);
        }

        public void setData(Context context, ScanResult data) {
            tv_devname.setText(data.getDevice().getName());

            // Pairing is looked up on every bind, so a row shows pairing changes the next time it
            // is rebound.
            if (TyreController.getInstance().isPaired(data.getDevice().getAddress())) {
                tv_pair_state.setText("已配对");
                tv_pair.setText("修改配对");
            } else {
                tv_pair_state.setText("未配对");
                tv_pair.setText("配对");
            }

            // The listener is set again on each bind because holders are recycled. Each click
            // captures the ScanResult bound in that call, so it opens the page for the device the
            // row currently shows.
            tv_pair.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(PairSettingActivity.KEY_DATA, data.getDevice().getAddress());
                    intent.setClass(mContext, PairSettingActivity.class);
                    mContext.startActivity(intent);
                }
            });

            // An unpaired address gives the empty slot code, which TyreData.getType turns into an
            // empty label.
            String pair_site = TyreController.getInstance().getPairSite(data.getDevice().getAddress());
            tv_pair_site.setText(TyreData.getType(pair_site));

        }
    }
}
