/*
 * Keeps recorded-video downloads running in the background. On creation it resumes queued entries
 * whose status is start, begin, wait or deny. It then listens for in-app add, delete, begin, stop
 * and list-refresh broadcasts and forwards them to the VOD downloader. The downloader reports back
 * through the OnDownloadListener callbacks, which write the new status (and, on finish, the local
 * path) into the database row for that download id. After most commands and callbacks, notifyData
 * snapshots the downloader's whole list and broadcasts it, so listeners receive the full list
 * rather than a single change.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

	private String currentVodId;

	/**
	 * Static counter stamped on each list broadcast as "index" and incremented after use, so it
	 * keeps rising across service instances within one process.
	 */
	private static int index = 0;

	private static final String TAG = "DownloadService";

	private static final int DURTIME = 2000;

	private VodDownLoader mVodDownLoader;

	private LiveReceiver receiver;

	private IntentFilter filter;

	private DatabaseUtil baseUtil;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		baseUtil = new DatabaseUtil(this);

		// 初始化聊天资源
		ChatResource.initChatResource(this);
		// 获取VOD下载实例
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		// 设置自动下载下一个
		mVodDownLoader.setAutoDownloadNext(true);
		// 恢复下载状态
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		// Entries left active or waiting are handed back to the downloader; entries in any other
		// status are left as they are.
		for (int i = 0; i < downloadList.size(); i++) {
			if (downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus()
					|| downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus()) {
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}
		// 注册广播
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.Zjkuaijizc.tiku.live.vod.add");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.live.vod.delete");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.live.vod.begin");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.live.vod.stop");
		filter.addAction("com.solvito.Zjkuaijizc.tiku.live.vod.notifylist.service");
		// From API 33 a runtime receiver must declare whether it is exported;
		// RECEIVER_NOT_EXPORTED keeps these actions limited to broadcasts from this app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}

	}

	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// The row is read, changed and written back under the same id, so only status and
		// localPath change.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FINISH.getStatus() + "";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- " + vodBean.status + ", localPath= " + localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		// Remembers the id being prepared, then marks its row with status "100" before the
		// download starts.
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.START.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose status is the empty string is left untouched, and no list broadcast is sent
		// for it.
		if (!"".equals(vodBean.status)) {
			vodBean.status = VodDownLoadStatus.STOP.getStatus() + "";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = VodDownLoadStatus.FAILED.getStatus() + "";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// The receiver is unregistered before release so that no later broadcast reaches a
		// released or null downloader.
		unregisterReceiver(receiver);

		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * Maps each action to one downloader call. Add goes through download() for its feedback toast
	 * and sends no list broadcast itself, while delete, begin and stop broadcast the refreshed
	 * list right after their call.
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: " + action);
			if ("com.solvito.Zjkuaijizc.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.Zjkuaijizc.tiku.live.vod.delete".equals(action)) {
				// Delete takes the whole string list under "vodlist", so several downloads can be
				// removed by one broadcast.
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			} else if ("com.solvito.Zjkuaijizc.tiku.live.vod.begin".equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			} else if ("com.solvito.Zjkuaijizc.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if ("com.solvito.Zjkuaijizc.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}
		}

	}

	/**
	 * Queues vodId and shows a toast for return codes 1, 3, 4, 5 and 6; any other code is silent.
	 * Auto-advance is switched on again first, so the queue moves on after this item.
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			switch (ret) {
			case 1:
				Toast.makeText(LiveDownloadService.this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3:
				Toast.makeText(LiveDownloadService.this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(LiveDownloadService.this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(LiveDownloadService.this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(LiveDownloadService.this, "下载地址为空", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds a serializable copy of the downloader list, holding status, subject, percent, id and
	 * length for each entry. The tag only changes logging (tag 5 logs the names once more); the
	 * broadcast always carries flag 0 and the next index.
	 */
	private void notifyData(int tag) {

		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if (tag == 5) {
			Log.v("LiveLoad", "downloadList : " + downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());

			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			VodDownEntity entity = new VodDownEntity();
			Log.e("LiveLoadDownload", "downloadList : " + downloadList.get(i).getNickName());
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}

		Intent intent_downlist = new Intent("com.solvito.Zjkuaijizc.tiku.live.vod.notifyWTKlist");
		// The ArrayList is cast to Serializable so that the whole list travels as one extra.
		intent_downlist.putExtra("vodentity", (Serializable) downlist);
		intent_downlist.putExtra("flag", 0);
		intent_downlist.putExtra("index", index++);
		sendBroadcast(intent_downlist);
	}
}
