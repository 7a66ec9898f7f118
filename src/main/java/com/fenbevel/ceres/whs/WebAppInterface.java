/*
 * Each bridge method wraps its WHS call in a lambda and gives it to an onMain helper: onMain runs
 * it as a FutureTask through runOnUiThread and blocks the bridge thread on get() until the main
 * thread has run it. The typed helpers shape the result for the page, as text, nothing or a
 * boolean, and turn a failure into null or false after logging it. The three gateway requests skip
 * this and call WHS straight from the bridge thread.
 */
package com.fenbevel.ceres.whs;

import android.util.Log;
import android.webkit.JavascriptInterface;


import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The page's bridge to WHS, exposed as window.native. Calls arrive on the bridge's own thread:
 * each one runs on the main thread and its result is handed back, except the gateway requests,
 * which block on the network and so run where they are called. Arrays go back as strings.
 */
public class WebAppInterface
{
	private final WHS mWhs;

	public WebAppInterface(WHS whs)
	{
		mWhs = whs;
	}

	private <T> T onMain(Callable<T> call)
	{
		FutureTask<T> task = new FutureTask<T>(call);
		// runOnUiThread runs the task at once when already on the main thread and queues it
		// otherwise; get() has no time limit, so a long main-thread call holds the page's script
		// until it ends.
		mWhs.runOnUiThread(task);
		try {
			return task.get();
		} catch (Exception e) {
			// An exception from the call arrives wrapped by get(); it and an interrupt are logged
			// and give null.
			Log.e("WebAppInterface", "call failed", e);
			return null;
		}
	}

	private String onMainString(final Callable<?> call)
	{
		return onMain(() -> {
			Object result = call.call();
			// A non-null result becomes its String.valueOf text, e.g. Boolean true gives "true";
			// null stays null.
			return result == null ? null : String.valueOf(result);
		});
	}

	private void onMainVoid(final Runnable run)
	{
		onMain(() -> {
			// The result is dropped, so the page learns of a failure only through the log.
			run.run();
			return null;
		});
	}

	private boolean onMainBoolean(Callable<Boolean> call)
	{
		Boolean result = onMain(call);
		// null from a failure or from WHS counts as false, so the page cannot tell an error from a
		// no.
		return result != null && result;
	}

	// ----- gateway list -----
	@JavascriptInterface
	public String addGateway(final String name, final String did, final String password) {
		// The parameters are final so the lambda can capture them; they reach WHS unchanged once
		// the main thread runs the call.
		return onMainString(() -> mWhs.addGateway(name, did, password));
	}

	@JavascriptInterface
	public String modifyGateway(final String oldDid, final String name, final String did, final String password) {
		return onMainString(() -> mWhs.modifyGateway(oldDid, name, did, password));
	}

	@JavascriptInterface
	public String removeGateway(final String did) {
		return onMainString(() -> mWhs.removeGateway(did));
	}

	@JavascriptInterface
	public String getGatewayList() {
		// Whatever WHS returns reaches the page as its String.valueOf text.
		return onMainString(() -> mWhs.getGatewayList());
	}

	@JavascriptInterface
	public String launchAppGetGatewayList() {
		return onMainString(() -> mWhs.launchAppGetGatewayList());
	}

	@JavascriptInterface
	public String getConnectGatewayDID() {
		return onMainString(() -> mWhs.getConnectGatewayDID());
	}

	@JavascriptInterface
	public String getConnectGatewayVersion() {
		return onMainString(() -> mWhs.getConnectGatewayVersion());
	}

	// ----- gateway requests: they wait for the gateway's reply -----
	@JavascriptInterface
	public String request_devicejsontree() {
		// Not run through onMain: the call blocks while the gateway answers, which would stall the
		// main thread, so the page's script waits on the bridge thread instead.
		return mWhs.request_devicejsontree();
	}

	@JavascriptInterface
	public String request_command(String param) {
		// param goes to WHS exactly as the page gave it.
		return mWhs.request_command(param);
	}

	@JavascriptInterface
	public String request_command_loop(String param) {
		return mWhs.request_command_loop(param);
	}

	// ----- searches -----
	@JavascriptInterface
	public String searchGatewayInfo() {
		return onMainString(() -> mWhs.searchGatewayInfo());
	}

	@JavascriptInterface
	public void userTerminateSearchAction() {
		// Returns only after WHS has run the call, so the page can count on it being done.
		onMainVoid(() -> mWhs.userTerminateSearchAction());
	}

	@JavascriptInterface
	public String searchCameraWizard() {
		return onMainString(() -> mWhs.searchCameraWizard());
	}

	@JavascriptInterface
	public String searchCameraLan() {
		return onMainString(() -> mWhs.searchCameraLan());
	}

	@JavascriptInterface
	public String i_WiFi_Wizard_run0() {
		return onMainString(() -> mWhs.i_WiFi_Wizard_run0());
	}

	@JavascriptInterface
	public String i_WiFi_Wizard_run_close() {
		return onMainString(() -> mWhs.i_WiFi_Wizard_run_close());
	}

	@JavascriptInterface
	public String close_run_wizard() {
		return onMainString(() -> mWhs.close_run_wizard());
	}

	// ----- events -----
	@JavascriptInterface
	public String beginGetAllCamEventlist(final long start, final long end) {
		return onMainString(() -> mWhs.beginGetAllCamEventlist(start, end));
	}

	@JavascriptInterface
	public void releaseSourceAfterLeaveEventPage() {
		onMainVoid(() -> mWhs.releaseSourceAfterLeaveEventPage());
	}

	@JavascriptInterface
	public String showSearchFilter() {
		return onMainString(() -> mWhs.showSearchFilter());
	}

	@JavascriptInterface
	public void saveSensorEvent(final String eventString, final String eventDateTime, final String eventSensorType) {
		onMainVoid(() -> mWhs.saveSensorEvent(eventString, eventDateTime, eventSensorType));
	}

	@JavascriptInterface
	public void saveCameraEvent(final String eventUtcStartTime, final String eventCameraName, final String eventCameraDID) {
		onMainVoid(() -> mWhs.saveCameraEvent(eventUtcStartTime, eventCameraName, eventCameraDID));
	}

	@JavascriptInterface
	public void delete_all_event_file() {
		onMainVoid(() -> mWhs.delete_all_event_file());
	}

	@JavascriptInterface
	public void updateEventNotify(final boolean bEvent) {
		onMainVoid(() -> mWhs.updateEventNotify(bEvent));
	}

	// ----- items and pages -----
	@JavascriptInterface
	public boolean checkIfSensorExisting(final String sensorBind) {
		return onMainBoolean(() -> mWhs.checkIfSensorExisting(sensorBind));
	}

	@JavascriptInterface
	public boolean checkDidIsDWH(final String did) {
		return onMainBoolean(() -> mWhs.checkDidIsDWH(did));
	}

	@JavascriptInterface
	public void updateSensorStatusByTrigger(final String itemID, final String itemStatus) {
		onMainVoid(() -> mWhs.updateSensorStatusByTrigger(itemID, itemStatus));
	}

	@JavascriptInterface
	public void confirmToDeleteItem(final String functionName, final String functionParameter) {
		onMainVoid(() -> mWhs.confirmToDeleteItem(functionName, functionParameter));
	}

	@JavascriptInterface
	public void backToPreviousPage(final String previousPage) {
		onMainVoid(() -> mWhs.backToPreviousPage(previousPage));
	}

	@JavascriptInterface
	public void enterStatusPage() {
		onMainVoid(() -> mWhs.enterStatusPage());
	}

	@JavascriptInterface
	public void leaveStatusPage() {
		onMainVoid(() -> mWhs.leaveStatusPage());
	}

	@JavascriptInterface
	public void disconnAllIPCams() {
		onMainVoid(() -> mWhs.disconnAllIPCams());
	}

	// ----- settings -----
	@JavascriptInterface
	public String getSimpleMode() {
		return onMainString(() -> mWhs.getSimpleMode());
	}

	@JavascriptInterface
	public String setSimpleMode(final String yesno, final String did) {
		return onMainString(() -> mWhs.setSimpleMode(yesno, did));
	}

	@JavascriptInterface
	public String getAdvanceMode() {
		return onMainString(() -> mWhs.getAdvanceMode());
	}

	@JavascriptInterface
	public String setAdvanceMode(final String yesno) {
		return onMainString(() -> mWhs.setAdvanceMode(yesno));
	}

	@JavascriptInterface
	public String getPINLockEnabled() {
		return onMainString(() -> mWhs.getPINLockEnabled());
	}

	@JavascriptInterface
	public String setPINLockEnabled(final String yesno) {
		return onMainString(() -> mWhs.setPINLockEnabled(yesno));
	}

	@JavascriptInterface
	public String getApkVersion() {
		return onMainString(() -> mWhs.getApkVersion());
	}

	@JavascriptInterface
	public boolean showResetButton() {
		return onMainBoolean(() -> mWhs.showResetButton());
	}

	@JavascriptInterface
	public boolean resetAllGateway() {
		// A false here may also mean the reset threw on the main thread.
		return onMainBoolean(() -> mWhs.resetAllGateway());
	}

	@JavascriptInterface
	public void stopFirmwareUpgrade() {
		// As with the other void calls, a failure is only logged.
		onMainVoid(() -> mWhs.stopFirmwareUpgrade());
	}

	// ----- documents and exit -----
	@JavascriptInterface
	public void launchManualPdf() {
		onMainVoid(() -> mWhs.launchManualPdf());
	}

	@JavascriptInterface
	public void launchQsgPdf() {
		onMainVoid(() -> mWhs.launchQsgPdf());
	}

	@JavascriptInterface
	public void launchGNU() {
		onMainVoid(() -> mWhs.launchGNU());
	}

	@JavascriptInterface
	public void exitAPP() {
		// Returns to the page only after WHS's method has returned on the main thread.
		onMainVoid(() -> mWhs.exitAPP());
	}

	@JavascriptInterface
	public void fullExitApp() {
		onMainVoid(() -> mWhs.fullExitApp());
	}
}
