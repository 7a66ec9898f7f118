/*
 * Searches the LAN for cameras on a worker thread, lists the DIDs it finds and passes the same
 * results to WHS. Only one wizard is tracked, in ms_self, so the static WiFi_Wizard either
 * searches again in it or starts a new one, and exitActivityWizard closes it from another thread.
 * WHS.b_Run_Wizard is true while a wizard exists, and WHS.wait_dialog holds the progress dialog
 * from search until showResult. A pick stores the DID in str_did before WHS.Live_View() runs.
 */
package com.velvalia.app02hd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbevel.ceres.whs.WHS;
import com.p2p.pppp_api.SearchDID;
import com.p2p.pppp_api.SearchLAN_Result;
import com.velvalia.app02shc.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Camera wizard: searches the LAN for cameras and hands the list [{did, ipaddr}] to WHS as the
 * result of request code 10 (extra "saerch_result"). Picking a camera in the list opens it in the
 * live view through WHS.Live_View().
 */
public class ActivityWizard extends Activity {
	/** DID of the camera picked in the list, read by WHS.Live_View(). */
	public static String str_did = null;

	/**
	 * The wizard being shown, or null. It is set in onCreate and cleared in onDestroy only if it
	 * still points at this instance, so a newer wizard is not forgotten.
	 */
	private static ActivityWizard ms_self = null;

	private boolean m_bSearching = false;
	private TextView m_txtStatus;
	private ArrayAdapter<String> m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard);
		m_txtStatus = (TextView) findViewById(R.id.txtWizardStatus);
		ListView list = (ListView) findViewById(R.id.listWizardResult);
		m_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				str_did = m_adapter.getItem(position);
				WHS.Live_View();
				// The wizard closes once the pick is handed over.
				finish();
			}
		});

		ms_self = this;
		// WHS routes a LAN search that ends while the wizard is shown back to the wizard
		WHS.b_Run_Wizard = true;
		WiFi_Wizard();
	}

	/** Searches the LAN again in the wizard that is shown, or opens the wizard. */
	public static void WiFi_Wizard() {
		// With no wizard shown and no WHS.SELF, nothing happens.
		if (ms_self != null) {
			ms_self.search();
		} else if (WHS.SELF != null) {
			WHS.SELF.startActivity(new Intent(WHS.SELF, ActivityWizard.class));
		}
	}

	/** Closes the wizard that is shown, if any (WHS calls it from the page's bridge thread). */
	public static void exitActivityWizard() {
		final ActivityWizard self = ms_self;
		if (self != null) {
			self.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					self.finish();
				}
			});
		}
	}

	private void search() {
		// A second call during a search is ignored; the flag is cleared only in showResult, on the
		// UI thread.
		if (m_bSearching)
			return;
		m_bSearching = true;
		m_txtStatus.setText(R.string.searching);
		WHS.wait_dialog = ProgressDialog.show(this, null, getString(R.string.searching), true);
		new Thread(new Runnable() {
			@Override
			public void run() {
				final JSONArray jarr = new JSONArray();
				try {
					int nNum[] = {0};
					SearchLAN_Result[] result = SearchDID.searchLAN(nNum, 2);
					// The number of entries is taken from SearchDID.i_lan_search_number.
					for (int i = 0; i < SearchDID.i_lan_search_number; i++) {
						JSONObject jobj = new JSONObject();
						jobj.put("did", result[i].getDevId());
						jobj.put("ipaddr", result[i].getIPAddr());
						jarr.put(jobj);
					}
				} catch (Exception e) {
					// Any failure, a null result included, keeps the entries added so far, so
					// showResult still runs and the progress dialog still closes.
					e.printStackTrace();
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showResult(jarr);
					}
				});
			}
		}).start();
	}

	private void showResult(JSONArray jarr) {
		m_bSearching = false;
		// The dialog may already be gone if the wizard was destroyed during the search.
		if (WHS.wait_dialog != null) {
			WHS.wait_dialog.dismiss();
			WHS.wait_dialog = null;
		}
		m_adapter.clear();
		for (int i = 0; i < jarr.length(); i++)
			m_adapter.add(jarr.optJSONObject(i).optString("did"));
		m_txtStatus.setText(jarr.length() == 0 ? R.string.wizard_cam_search_null : R.string.wizard_pick_camera);

		// The full array, ipaddr included, goes to WHS as the result of request code 10 even when
		// nothing was found; in that case the extra is "[]".
		Intent intent = new Intent();
		intent.putExtra("saerch_result", jarr.toString());
		if (WHS.SELF != null)
			WHS.SELF.doActivityResult(10, RESULT_OK, intent);
	}

	@Override
	public void onBackPressed() {
		// the page's next close_run_wizard() must not open the wizard again
		WHS.b_Run_Wizard_exit = true;
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		if (WHS.wait_dialog != null) {
			WHS.wait_dialog.dismiss();
			WHS.wait_dialog = null;
		}
		// From here on, WHS no longer routes search results to the wizard.
		WHS.b_Run_Wizard = false;
		if (ms_self == this)
			ms_self = null;
		super.onDestroy();
	}
}
