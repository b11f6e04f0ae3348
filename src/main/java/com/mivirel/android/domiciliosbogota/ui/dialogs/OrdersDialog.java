/*
 * Shows the user's orders from a caller-supplied OrdersAdapter in a titled list, and hands a
 * tapped order to the hosting activity. setup must run before the view is created, because
 * onCreateView attaches the stored adapter. The tapped row's order is fetched from the list's
 * adapter and passed, together with the list event, to OrderItemClickListener, which the host
 * activity must implement.
 */
package com.mivirel.android.domiciliosbogota.ui.dialogs;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivirel.android.domiciliosbogota.adapter.OrdersAdapter;
import com.mivirel.android.domiciliosbogota.ui.HomeActivity;
import com.mivirel.android.peru.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrdersDialog extends DialogFragment implements View.OnClickListener,AdapterView.OnItemClickListener{

    public SharedPreferences prefs;
    public JSONArray orders;
    public OrdersAdapter ordersAdapter;
    public HomeActivity activity;
    View dialogView;

    /**
     * The host receives the usual list-click arguments plus the order object at the tapped
     * position.
     */
    public interface OrderItemClickListener{
        public abstract void onOrderItemSelected(AdapterView<?> parent, View view, int position, long id, JSONObject order);
    }

    /**
     * Stores the activity, its settings preferences, the adapter and the adapter's order array.
     * None of these are restored from the arguments bundle.
     */
    public void setup(HomeActivity activity , OrdersAdapter ordersAdapter){
        this.prefs = activity.settingsPreferences;
        this.activity = activity;
        this.ordersAdapter = ordersAdapter;
        this.orders = ordersAdapter.getOrders();
    }

   	@Override
   	public void onCreate(Bundle savedInstanceState){
   		super.onCreate(savedInstanceState);

   	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		getDialog().setCancelable(true);
		dialogView = inflater.inflate(R.layout.fragment_dialog_orders, container);

        TextView title = (TextView)dialogView.findViewById(R.id.title_orders);
        ListView listView = (ListView)dialogView.findViewById(R.id.list_orders);

        listView.setAdapter(ordersAdapter);
        listView.setOnItemClickListener(this);

        // The title is always the fixed orders title, whatever the number of orders.
        title.setText(getString(R.string.pop_up_orders_title));

		return dialogView;
	}

	@Override
	public void onClick(View v) {
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
	}

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        OrderItemClickListener callback = (OrderItemClickListener) getActivity();
        // The adapter's getItem must return a JSONObject for position i, or the cast throws
        // ClassCastException. The dialog stays open after the callback.
        callback.onOrderItemSelected(adapterView, view, i, l, (JSONObject) adapterView.getAdapter().getItem(i));
    }
}
