/*
 * Manages offline downloads of recorded sessions through VodDownLoader, which calls back into this
 * service because the service registers itself as the listener. On creation it re-queues downloads
 * left unfinished, then accepts add, delete, begin, stop and refresh requests as broadcasts
 * handled by LiveReceiver. Each downloader callback writes the new status into the matching
 * LiveVod row through DatabaseUtil. Every change ends in notifyData, which copies the downloader's
 * current list and broadcasts it for the download screen. mVodDownLoader exists only between
 * onCreate and onDestroy, and the receiver and callbacks rely on that.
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

/**
 * 类描述: 支持离线WNKjiaoshi的下载服务
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener {

	private static final String TAG = "DownloadService";

	private static final int DURTIME = 2000;

	private VodDownLoader mVodDownLoader;
	private IntentFilter filter;
	private LiveReceiver receiver;

	private DatabaseUtil baseUtil;
	private String currentVodId;
	/**
	 * Static, so the counter is not reset in onDestroy and keeps rising for as long as the process
	 * lives; it goes up by one for every list broadcast.
	 */
	private static int index = 0;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means nothing can bind to this service; it is driven only by the
		// broadcasts registered in onCreate.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		
		ChatResource.initChatResource(this);

		 // Because this service is passed as the listener, every onDL* callback below arrives
		 // here. Auto-download-next is set again before each add in download().
		 mVodDownLoader = VodDownLoader.instance(this, this, null);
		 mVodDownLoader.setAutoDownloadNext(true);

		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();

		// Only entries left in START, BEGIN, WAIT or DENY are resubmitted. Finished, stopped and
		// failed entries stay as they are.
		for (int i = 0; i < downloadList.size(); i++) {
			// 之前未下载的视频，断点续传
			if ((downloadList.get(i).getnStatus() == VodDownLoadStatus.START
					.getStatus())
					|| (downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN
							.getStatus())
					|| (downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT
							.getStatus())
					|| (downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY
							.getStatus()))
			{
				mVodDownLoader.download(downloadList.get(i).getDownLoadId());
			}
		}

		receiver = new LiveReceiver(); // 广播处理类
		filter = new IntentFilter();
		filter.addAction("com.solvito.WNKjiaoshi.tiku.live.vod.add"); // 添加
		filter.addAction("com.solvito.WNKjiaoshi.tiku.live.vod.delete"); // 删除
		filter.addAction("com.solvito.WNKjiaoshi.tiku.live.vod.begin"); // 开始
		filter.addAction("com.solvito.WNKjiaoshi.tiku.live.vod.stop"); // 停止
		filter.addAction("com.solvito.WNKjiaoshi.tiku.live.vod.notifylist.service"); // 列表
		// RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering these
		// actions; older releases use the two-argument overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED); // 注册广播
		} else {
			registerReceiver(receiver, filter); // 注册广播
		}
	}
	
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// Status is stored as the decimal string of the downloader's status code. The local path
		// is saved with it so the finished file can be found later.
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status=VodDownLoadStatus.FINISH.getStatus()+"";
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- "+vodBean.status+", localPath= "+localPath);
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status= "100";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status= VodDownLoadStatus.START.getStatus()+"";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A record whose status is the empty string is left untouched and no broadcast is sent.
		// Any other status, FINISH included, is overwritten with STOP.
		if(! "".equals(vodBean.status)){
			vodBean.status= VodDownLoadStatus.STOP.getStatus()+"";
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status= VodDownLoadStatus.FAILED.getStatus()+"";
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}

	@Override
	public void onDestroy() {
		// The receiver is removed before the downloader is released and nulled, so no later
		// broadcast can reach the null field.
		unregisterReceiver(receiver);
		/* 释放 Offline */
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}

	/**
	 * Used only for the add action. Unlike begin, it checks the downloader's return code and shows
	 * a toast for codes 1 and 3 to 6; 0 and any other code show nothing. It does not broadcast the
	 * list itself, because the downloader's callbacks do that.
	 */
	private void download(String vodId) {
		mVodDownLoader.setAutoDownloadNext(true);

		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);

			switch (ret) {
			case 0:

				break;
			case 1: {
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			}
			case 3: {
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			}
			case 4: {
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			}
			case 5: {
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			}
			case 6: {
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * 广播处理类
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+action);
			// Extras are vodId for add, begin and stop, and vodlist for delete. Every branch
			// except add ends with a list broadcast.
			if ("com.solvito.WNKjiaoshi.tiku.live.vod.add".equals(action)) {
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			} else if ("com.solvito.WNKjiaoshi.tiku.live.vod.delete".equals(action)) { 
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			} else if ("com.solvito.WNKjiaoshi.tiku.live.vod.begin".equals(action)) {
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			} else if ("com.solvito.WNKjiaoshi.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			} else if ("com.solvito.WNKjiaoshi.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}
		}
	}

	/**
	 * 通知下载界面更新
	 */
	private void notifyData(int tag) {
		// The tag only changes logging: for 5, the callback after a finished download, the size
		// and each nickname of the list are logged too. The broadcast payload is the same for
		// every tag.
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		List<VodDownEntity> downlist = new ArrayList<VodDownEntity>();
		if(tag==5){
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		for (int i = 0; i < downloadList.size(); i++) {
			// Only status, subject, percent, download id and length are copied into each
			// VodDownEntity.
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}

		Intent intent = new Intent(
				"com.solvito.WNKjiaoshi.tiku.live.vod.notifyWTKlist");
		// ArrayList is Serializable, so the whole list travels as one extra alongside the running
		// index.
		intent.putExtra("vodentity", (Serializable) downlist);
		intent.putExtra("index", index++);
		sendBroadcast(intent);
	}

}
