/*
 * Shows a list of devices in a RecyclerView, one row per Device, inside ConnectActivity.
 * onCreateViewHolder inflates the row layout, and DeviceViewHolder looks up its three views once.
 * onBindViewHolder then fills the label and wires the WLAN button to the activity's IP field and
 * sign-in button, so tapping a row reuses the activity's own connect flow.
 */
package com.pelbevik.braina;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelbevik.braina.data.model.Device;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    private List<Device> devices;
    ConnectActivity activity;

    public DeviceAdapter(List<Device> devices, ConnectActivity activity) {
        this.devices = devices;
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, final int i) {

        Device d = devices.get(i);
        String type = d.getType();
        // The empty check keeps substring(0, 1) from throwing; a type of "pc" becomes "Pc".
        if (!type.equals(""))
            type = type.substring(0, 1).toUpperCase() + type.substring(1);
        // Rows are numbered from 1, so position 0 shows as "1) name (Pc)".
        holder.nameText.setText(String.valueOf(i+1) + ") " + d.getName() + " (" + type + ")");
        Button connect = holder.connectButton;
        Button connectViaWifi = holder.connectViaWifiButton;
        if (d.isOnline()) {
            connectViaWifi.setText("Connect\nvia\nWLAN/WiFi");
        } else {
            connectViaWifi.setText("Offline");
        }
        // The listener is set on every bind because holders are recycled and it must capture this
        // row's device. It fills the activity's ip_text field and then clicks btnSignIn, so the
        // activity connects as if the address had been typed.
        connectViaWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AutoCompleteTextView)activity.findViewById(R.id.ip_text)).setText(d.getIp());
                activity.findViewById(R.id.btnSignIn).callOnClick();
            }
        });
        // The plain connect button is always disabled and hidden; only the WLAN button is used,
        // and it is enabled only for online devices.
        connect.setEnabled(false);
        connect.setVisibility(View.GONE);
        connectViaWifi.setEnabled(d.isOnline());

    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.item_device, viewGroup, false);

        return new DeviceViewHolder(itemView);
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public Button connectButton;
        public Button connectViaWifiButton;

        public DeviceViewHolder(View v) {
            super(v);
            nameText = v.findViewById(R.id.device_name);
            connectButton = v.findViewById(R.id.connect_button);
            connectViaWifiButton = v.findViewById(R.id.connect_viawifi_button);
        }
    }
}
