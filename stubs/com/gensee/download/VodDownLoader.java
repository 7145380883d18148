/*
 * 替身: 代替 Gensee SDK 的 VodDownLoader 和它的点播服务器（没有仓库提供两者）。
 * 服务器地址取自系统属性 gensee.vod.server，指向本机（如 file:/tmp/vod/、http://127.0.0.1:8080/vod/）；
 * 录制件 <地址><vodId> 经 java.net.URL 逐个下到下载目录，列表存在该目录的 vodlist 文件里。
 */
package com.gensee.download;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class VodDownLoader {

	public static final String SERVER = "gensee.vod.server";

	public interface OnDownloadListener {
		void onDLPrepare(String downLoadId);
		void onDLStart(String downLoadId);
		void onDLPosition(String downLoadId, int percent);
		void onDLFinish(String downLoadId, String localPath);
		void onDLStop(String downLoadId);
		void onDLError(String downLoadId, int errorCode);
	}

	private final OnDownloadListener listener;
	private final File dir;
	private final List<VodDownLoadEntity> list = new ArrayList<VodDownLoadEntity>();
	private final List<VodDownLoadEntity> queue = new ArrayList<VodDownLoadEntity>();
	private VodDownLoadEntity current;
	private Thread worker;
	private boolean autoNext;

	@SuppressWarnings("unchecked")
	private VodDownLoader(Context context, OnDownloadListener listener, String dir) {
		this.listener = listener;
		this.dir = dir != null ? new File(dir) : new File(context.getFilesDir(), "vod");
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(this.dir, "vodlist")))) {
			list.addAll((List<VodDownLoadEntity>) in.readObject());
		} catch (IOException | ClassNotFoundException e) {
			// 还没有列表
		}
	}

	public static VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		return new VodDownLoader(context, listener, dir);
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<VodDownLoadEntity>(list);
	}

	public synchronized int download(String vodId) {
		String server = System.getProperty(SERVER, "");
		if (vodId == null || vodId.isEmpty()) {
			return 5;
		}
		if (server.isEmpty()) {
			return 6;
		}
		VodDownLoadEntity entity = find(vodId);
		if (entity != null && (queue.contains(entity) || entity == current
				|| entity.nStatus == VodDownLoadStatus.FINISH.getStatus())) {
			return 1;
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return 3;
		}
		try {
			new URL(server + vodId).openStream().close();
		} catch (IOException e) {
			return 4;
		}
		if (entity == null) {
			entity = new VodDownLoadEntity(vodId);
			list.add(entity);
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		queue.add(entity);
		save();
		next();
		return 0;
	}

	public synchronized void stop(String vodId) {
		VodDownLoadEntity entity = find(vodId);
		if (entity != null && (entity == current || queue.remove(entity))) {
			end(entity);
			entity.nStatus = VodDownLoadStatus.STOP.getStatus();
			save();
			listener.onDLStop(vodId);
		}
	}

	public synchronized void delete(List<String> vodIds) {
		for (String vodId : vodIds) {
			VodDownLoadEntity entity = find(vodId);
			if (entity != null) {
				end(entity);
				queue.remove(entity);
				list.remove(entity);
				new File(dir, vodId).delete();
			}
		}
		save();
	}

	public synchronized void release() {
		current = null;
		worker = null;
		queue.clear();
	}

	private VodDownLoadEntity find(String vodId) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(vodId)) {
				return entity;
			}
		}
		return null;
	}

	/** 结束该录制件的传输，按设置开始下一个 */
	private void end(VodDownLoadEntity entity) {
		if (entity == current) {
			current = null;
			worker = null;
			if (autoNext) {
				next();
			}
		}
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "vodlist")))) {
			out.writeObject(new ArrayList<VodDownLoadEntity>(list));
		} catch (IOException e) {
			// 下载目录不可用，列表只在内存里
		}
	}

	/** 空闲时在新线程里开始下一个等待的录制件 */
	private void next() {
		if (worker == null && !queue.isEmpty()) {
			final VodDownLoadEntity entity = current = queue.remove(0);
			worker = new Thread() {
				public void run() {
					transfer(entity, this);
				}
			};
			worker.start();
		}
	}

	/** 各回调都在锁内、且本线程仍是当前传输时才调用，停止或释放后不再回调 */
	private void transfer(VodDownLoadEntity entity, Thread self) {
		String vodId = entity.downLoadId;
		File file = new File(dir, vodId);
		synchronized (this) {
			if (worker != self) {
				return;
			}
			listener.onDLPrepare(vodId);
		}
		long done = 0;
		boolean failed = false;
		try {
			URLConnection connection = new URL(System.getProperty(SERVER) + vodId).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				long total = connection.getContentLengthLong();
				synchronized (this) {
					if (worker != self) {
						return;
					}
					entity.nStatus = VodDownLoadStatus.START.getStatus();
					entity.nPercent = 0;
					entity.nLength = Math.max(total, 0);
					save();
					listener.onDLStart(vodId);
				}
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					synchronized (this) {
						if (worker != self) {
							return;
						}
						out.write(buffer, 0, n);
						done += n;
						int percent = total > 0 ? (int) (done * 100 / total) : 0;
						if (percent != entity.nPercent) {
							entity.nPercent = percent;
							listener.onDLPosition(vodId, percent);
						}
					}
				}
			}
		} catch (IOException e) {
			failed = true;
		}
		synchronized (this) {
			if (worker != self) {
				return;
			}
			entity.nStatus = (failed ? VodDownLoadStatus.FAILED : VodDownLoadStatus.FINISH).getStatus();
			if (!failed) {
				entity.nPercent = 100;
				entity.nLength = done;
			}
			save();
			if (failed) {
				listener.onDLError(vodId, 1);
			} else {
				listener.onDLFinish(vodId, file.getPath());
			}
			end(entity);
		}
	}
}
