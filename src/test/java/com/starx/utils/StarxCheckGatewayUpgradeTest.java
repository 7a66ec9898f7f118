package com.starx.utils;

import com.fenbevel.ceres.whs.WHS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.fenbevel.ceres.whs.ProjectDefineValue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import standin.HttpStandIn;

@RunWith(RobolectricTestRunner.class)
public class StarxCheckGatewayUpgradeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final BlockingQueue<String> whs = new LinkedBlockingQueue<String>();
	private final BlockingQueue<String> finished = new LinkedBlockingQueue<String>();
	private File zip;
	private HandlerThread whsThread = new HandlerThread("whs");

	@Before
	public void serve() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File download = folder.newFolder("download");
		write(new File(download, "gateway_version.json"), "{\"version\":\"V1.0.3\"}".getBytes("UTF-8"));
		zip = new File(download, "gateway.zip");
		write(zip, new byte[20000]);
		HttpStandIn.start(new URL(ProjectDefineValue.getFwServerUrl()).getPort(), folder.getRoot());
		whsThread.start();
		WHS.mHandler = new Handler(whsThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				whs.add(msg.what + ":" + msg.obj);
			}
		};
	}

	@After
	public void stop() {
		HttpStandIn.stop();
		whsThread.quit();
	}

	private void check(String serverUrl, String curVersion) {
		StarxCheckGatewayUpgrade check = new StarxCheckGatewayUpgrade(Robolectric.buildActivity(Activity.class).get(),
				RuntimeEnvironment.getApplication(), serverUrl, "gateway_version.json", "gateway.zip", curVersion);
		check.setListenre(new StarxCheckGatewayUpgrade.GwDownloadListener() {
			@Override
			public void onDownloadFinish(String newVersion) {
				finished.add(newVersion);
			}
		});
		check.startCheckUpgrade();
	}

	@Test
	public void aNewerVersionIsDownloadedToTheWhsFolder() throws Exception {
		check(ProjectDefineValue.getFwServerUrl(), "V1.0.2");
		assertEquals("V1.0.3", finished.poll(10, TimeUnit.SECONDS));
		assertEquals("20000:gateway_firmware_downloading", whs.poll(10, TimeUnit.SECONDS));
		String path = StarxFileHandler.getSDRootPath() + "/WHS/gateway.zip";
		assertEquals(zip.length(), StarxFileHandler.getFileSizes(path));
		assertEquals(StarxFileHandler.md5sum(zip.getPath()), StarxFileHandler.md5sum(path));
	}

	@Test
	public void anEqualVersionOrNoVersionFileEndsTheCheckWithMessage20() throws Exception {
		check(ProjectDefineValue.getFwServerUrl(), "V1.0.3");
		assertEquals("20:gateway_firmware_is_latest", whs.poll(10, TimeUnit.SECONDS));
		check(ProjectDefineValue.getFwServerUrlV3(), "V3.0.0");
		assertEquals("20:can_not_get_gateway_version", whs.poll(10, TimeUnit.SECONDS));
		assertNull(finished.poll(200, TimeUnit.MILLISECONDS));
	}

	private static void write(File f, byte[] data) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		out.write(data);
		out.close();
	}
}
